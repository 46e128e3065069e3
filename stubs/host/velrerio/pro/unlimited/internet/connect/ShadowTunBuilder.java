// Stand-in for the device's VPN (TUN) interface, which Robolectric lacks: a shadow of VpnService.Builder whose
// establish() returns a descriptor that reads and writes one end of a Unix-domain socket pair. The other end,
// `device`, is the interface's outside: IP packets written into it reach the app, and what the app writes comes out.
// It keeps what the builder was given. Installed by src/test/resources/robolectric.properties.
package velrerio.pro.unlimited.internet.connect;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    public static volatile InetAddress address;
    public static volatile int mtu;
    public static final List<InetAddress> dnsServers = new CopyOnWriteArrayList<>();
    public static volatile SocketChannel device;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        // The first call for a new interface: forget the last one's DNS servers
        ShadowTunBuilder.address = address;
        dnsServers.clear();
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        // Routes are dropped, while on a device they decide which traffic enters the interface.
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        ShadowTunBuilder.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        Path path = Files.createTempFile("tun", ".sock");
        Files.delete(path);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            SocketChannel outside = SocketChannel.open(server.getLocalAddress());
            // A TUN read gives one whole packet, but this stream socket keeps no packet
            // boundaries, so a read may hold part of a packet or several packets.
            SocketChannel inside = server.accept();
            device = outside;
            return new Descriptor(inside);
        } finally {
            Files.delete(path);
        }
    }

    static class Descriptor extends ParcelFileDescriptor {
        private final SocketChannel channel;
        private final FileDescriptor fd;

        Descriptor(SocketChannel channel) throws Exception {
            super(ParcelFileDescriptor.open(new File("/dev/null"), MODE_READ_WRITE));
            this.channel = channel;
            fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(channel);
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        // Like closing a TUN interface: the app's reads end
        @Override
        public void close() throws IOException {
            channel.shutdownInput();
            channel.close();
            super.close();
        }
    }
}
