package velrerio.pro.unlimited.internet.connect;

// What the VPN service tells the screen it is attached to
public interface VpnStateListener {
    void onVpnDisconnected();
}
