package velrerio.pro.unlimited.internet.connect;

// Connection settings handed to the VPN service
public class VpnConfig {
    // Settings as the JSON object that MainActivity builds
    public String configJson;
    // Traffic values as text, "-" when a connection starts
    public String rxValue;
    public String txValue;
}
