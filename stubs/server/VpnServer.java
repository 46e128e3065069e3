// Replacement for the VPN servers of the app's regions, which can't be had here: a small working server of the
// app's tunnel protocol, its own program. Run: java stubs/server/VpnServer.java PORT [PORT ...]
// It answers each HTTP request head (200, or 400 without Host:), speaks TLS when the client starts with a TLS
// handshake, reads the config line, gives each client a tunnel address, answers ICMP echo requests sent to its own
// tunnel address and drops other packets (there is no internet here), and prints one line per client.
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class VpnServer {
    static final byte[] OWN_ADDRESS = {10, 8, 0, 1};
    static final AtomicInteger nextClient = new AtomicInteger(2);
    static SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        tls = serverTls();
        for (String port : args) {
            ServerSocket server = new ServerSocket(Integer.parseInt(port));
            new Thread(() -> {
                while (true) {
                    try {
                        Socket client = server.accept();
                        new Thread(() -> serve(client)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
        }
        System.out.println("VPN server replacement listening on port " + String.join(", ", args)
                + ", tunnel address " + address(OWN_ADDRESS, 0));
    }

    // A key and self-signed certificate made at start with the JDK's keytool
    static SSLSocketFactory serverTls() throws Exception {
        File store = File.createTempFile("vpnserver", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-alias", "server", "-dname", "CN=vpn-server", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }

    static void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Socket connection = socket;
            String sni = "-";
            in.mark(1);
            if (in.read() == 0x16) {
                in.reset();
                SSLSocket ssl = (SSLSocket) tls.createSocket(socket, in, true);
                ssl.startHandshake();
                List<SNIServerName> names = ((ExtendedSSLSession) ssl.getSession()).getRequestedServerNames();
                if (!names.isEmpty()) {
                    sni = ((SNIHostName) names.get(0)).getAsciiName();
                }
                connection = ssl;
                in = new BufferedInputStream(ssl.getInputStream());
            } else {
                in.reset();
            }
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());

            // HTTP request heads until the config line
            String payload = "-";
            String line;
            while (!(line = readLine(in)).startsWith("{")) {
                if (payload.equals("-")) {
                    payload = line;
                }
                boolean hasHost = false;
                while (!line.isEmpty()) {
                    line = readLine(in);
                    hasHost |= line.regionMatches(true, 0, "Host:", 0, 5);
                }
                out.write((hasHost ? "HTTP/1.1 200 OK\r\n\r\n" : "HTTP/1.1 400 Bad Request\r\n\r\n").getBytes("ISO-8859-1"));
                out.flush();
            }

            String clientAddress = address(OWN_ADDRESS, nextClient.getAndIncrement());
            System.out.println("client " + clientAddress + " on port " + socket.getLocalPort() + ": node=" + field(line, "node")
                    + " app=" + field(line, "app-version-name") + " (" + field(line, "app-version-code") + ")"
                    + " sni=" + sni + " payload=" + payload);
            out.write((clientAddress + "\n").getBytes("ISO-8859-1"));
            out.flush();

            DataInputStream packets = new DataInputStream(in);
            while (true) {
                byte[] packet = new byte[packets.readUnsignedShort()];
                packets.readFully(packet);
                if (answerEcho(packet)) {
                    out.writeShort(packet.length);
                    out.write(packet);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // The client is gone
        }
    }

    // Turns an IPv4 ICMP echo request to the server's own tunnel address into its reply
    static boolean answerEcho(byte[] p) {
        int headerLength = (p[0] & 15) * 4;
        if (p.length < headerLength + 8 || (p[0] >> 4) != 4 || p[9] != 1 || p[headerLength] != 8) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (p[16 + i] != OWN_ADDRESS[i]) {
                return false;
            }
        }
        for (int i = 12; i < 16; i++) {
            byte source = p[i];
            p[i] = p[i + 4];
            p[i + 4] = source;
        }
        p[headerLength] = 0;
        checksum(p, headerLength, p.length, headerLength + 2);
        checksum(p, 0, headerLength, 10);
        return true;
    }

    // Writes the Internet checksum of p[from, to) at p[at]
    static void checksum(byte[] p, int from, int to, int at) {
        p[at] = 0;
        p[at + 1] = 0;
        int sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((p[i] & 255) << 8) | (i + 1 < to ? p[i + 1] & 255 : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        p[at] = (byte) (~sum >> 8);
        p[at + 1] = (byte) ~sum;
    }

    static String address(byte[] network, int host) {
        return (network[0] & 255) + "." + (network[1] & 255) + "." + (network[2] & 255) + "."
                + (host == 0 ? network[3] & 255 : host);
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "-";
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
