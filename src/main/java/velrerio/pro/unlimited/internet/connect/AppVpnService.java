package velrerio.pro.unlimited.internet.connect;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

// The VPN engine: carries the device's IP packets to the server of the chosen region and back
public class AppVpnService extends VpnService {
    private final VpnBinder binder = new VpnBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action; the app's screen with its own intent
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    // Tell the screen about a connection state
    private void sendState(String state, String message) {
        Intent intent = new Intent("combovpn.connectionstate");
        intent.putExtra("CONNECTION_STATE", "combovpn.connectionstate" + state);
        intent.putExtra("CONNECTION_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public class VpnBinder extends Binder {
        // Last ad activity seen by the screen, and whether the idle check is suspended
        public volatile long lastActivityMillis;
        public volatile boolean idleSuspended;

        private VpnStateListener listener;
        private VpnConfig lastConfig;
        private Tunnel tunnel;
        private final AtomicLong txBytes = new AtomicLong();
        private final AtomicLong rxBytes = new AtomicLong();

        // Starts a connection with the config; false when one runs already or the config can't be read
        public synchronized boolean connect(VpnConfig config) {
            return start(config, false);
        }

        private synchronized boolean start(VpnConfig config, boolean reconnecting) {
            if (tunnel != null || config == null) {
                return false;
            }
            JSONObject json;
            try {
                json = new JSONObject(config.configJson);
            } catch (Exception e) {
                return false;
            }
            lastConfig = config;
            txBytes.set(0);
            rxBytes.set(0);
            tunnel = new Tunnel(json, reconnecting);
            tunnel.start();
            return true;
        }

        // True from the start of a connection until it ends
        public synchronized boolean isConnected() {
            return tunnel != null;
        }

        public synchronized void disconnect() {
            if (tunnel != null) {
                tunnel.close();
            }
        }

        // Ends the connection if there is one and connects again with the last config
        public synchronized void reconnect() {
            disconnect();
            sendState("reconnecting", null);
            start(lastConfig, true);
        }

        public void shutdown() {
            disconnect();
            stopSelf();
        }

        public void attachActivity(MainActivity activity) {
            listener = activity;
        }

        public long getTxBytes() {
            return txBytes.get();
        }

        public long getRxBytes() {
            return rxBytes.get();
        }
    }

    // One connection to the server, from the first byte until it ends
    private class Tunnel extends Thread {
        private final JSONObject config;
        private final boolean reconnecting;
        private final AtomicBoolean closed = new AtomicBoolean();
        private volatile Socket socket;
        private volatile ParcelFileDescriptor tun;

        Tunnel(JSONObject config, boolean reconnecting) {
            this.config = config;
            this.reconnecting = reconnecting;
        }

        @Override
        public void run() {
            sendState("connecting", null);
            try {
                String host = serverHost(config.optString("node"));
                int port = config.optInt("server_port", 80);
                boolean advSsl = config.optInt("using_advssl") == 1;
                boolean spoofSsl = advSsl && config.optInt("using_advssl_spoofssl") == 1;
                if (spoofSsl) {
                    port = config.optInt("adv_ssl_spoofport");
                }

                Socket s = new Socket();
                socket = s;
                protect(s);
                if (config.optInt("using_proxy") == 1) {
                    s.connect(new InetSocketAddress(config.optString("proxy_host"), config.optInt("proxy_port")), 10000);
                } else {
                    s.connect(new InetSocketAddress(host, port), 10000);
                }
                if (advSsl && config.optInt("using_advssl_truessl") == 1) {
                    SSLSocket ssl = (SSLSocket) trustingSsl().getSocketFactory()
                            .createSocket(s, spoofSsl ? config.optString("adv_ssl_spoofhost") : host, port, true);
                    socket = ssl;
                    ssl.startHandshake();
                }
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

                if (config.optInt("using_http_headers") == 1) {
                    String payload = config.optString("http_headers")
                            .replace("[crlf]", "\r\n")
                            .replace("[host_port]", host + ":" + port)
                            .replace("[ua]", System.getProperty("http.agent", "Mozilla/5.0 (Linux; Android)"));
                    out.write(payload.getBytes("ISO-8859-1"));
                    out.flush();
                    // One answer for each request head of the payload
                    for (int i = payload.indexOf("\r\n\r\n"); i >= 0; i = payload.indexOf("\r\n\r\n", i + 4)) {
                        String status = readLine(in);
                        while (!readLine(in).isEmpty()) {
                        }
                        if (config.optInt("connection_mode") == 1 && !status.matches("HTTP/\\d\\.\\d 200\\b.*")) {
                            throw new IOException(status);
                        }
                    }
                }

                out.write((config.toString() + "\n").getBytes("UTF-8"));
                out.flush();
                InetAddress address = InetAddress.getByName(readLine(in));

                Builder builder = new Builder()
                        .addAddress(address, 32)
                        .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                        .setMtu(config.optInt("vpn_mtu_size", 1500));
                if ("true".equals(config.optString("vpn_google_dns"))) {
                    builder.addDnsServer(InetAddress.getByName("8.8.8.8"))
                            .addDnsServer(InetAddress.getByName("8.8.4.4"));
                }
                tun = builder.establish();
                if (tun == null) {
                    throw new IOException("VPN permission not granted");
                }
                if (closed.get()) {
                    tun.close();
                    return;
                }
                sendState("connected", null);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendPackets(out);
                    }
                }).start();

                // Packets from the server into the interface
                FileOutputStream tunOut = new FileOutputStream(tun.getFileDescriptor());
                byte[] packet = new byte[65535];
                while (true) {
                    int length = in.readUnsignedShort();
                    in.readFully(packet, 0, length);
                    tunOut.write(packet, 0, length);
                    binder.rxBytes.addAndGet(length);
                }
            } catch (Exception e) {
                if (!closed.get()) {
                    sendState("connectionmessage", e.getMessage() != null ? e.getMessage() : e.toString());
                    sendState(reconnecting ? "reconnectionerror" : "connectionerror", null);
                }
            } finally {
                close();
            }
        }

        // Packets from the interface to the server, each after its 2-byte length
        private void sendPackets(DataOutputStream out) {
            try {
                FileInputStream tunIn = new FileInputStream(tun.getFileDescriptor());
                byte[] packet = new byte[65535];
                int length;
                while ((length = tunIn.read(packet)) >= 0) {
                    out.writeShort(length);
                    out.write(packet, 0, length);
                    out.flush();
                    binder.txBytes.addAndGet(length);
                }
            } catch (IOException e) {
            } finally {
                close();
            }
        }

        // Ends the connection once and tells the screen
        void close() {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            closeQuietly(socket);
            closeQuietly(tun);
            synchronized (binder) {
                if (binder.tunnel == this) {
                    binder.tunnel = null;
                }
            }
            sendState("disconnected", null);
        }
    }

    // Server host of a region node, from the app's settings
    private String serverHost(String node) throws IOException {
        int id = getResources().getIdentifier("node_" + node, "string", getPackageName());
        if (id == 0) {
            throw new IOException("Unknown region: " + node);
        }
        return getString(id);
    }

    // TLS that accepts any server certificate: a spoofed server name can't match it
    private static SSLContext trustingSsl() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException("Connection closed by the server");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }
}
