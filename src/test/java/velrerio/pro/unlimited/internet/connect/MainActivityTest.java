package velrerio.pro.unlimited.internet.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static velrerio.pro.unlimited.internet.connect.AppHost.serverLines;
import static velrerio.pro.unlimited.internet.connect.AppHost.waitFor;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.Permission;
import java.time.Duration;
import java.util.Collections;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer("80", "8443");
        controller = AppHost.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        MobileAds.setLoadErrorCode(-1);
        controller.pause().stop().destroy();
        AppHost.binder.disconnect();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String text(TextView view) {
        return view.getText().toString();
    }

    private void connect() throws Exception {
        activity.connectButton.performClick();
        waitFor(20, () -> text(activity.connectButton).equals("DISCONNECT"));
    }

    // Opens the dialog behind one of the stealth dialog's buttons, with stealth and that setting on
    private AlertDialog openFromStealth(String settingKey, int buttonId) {
        activity.prefs.edit().putBoolean("KEY_STEALTH_CHECKED", true).putBoolean(settingKey, true).commit();
        activity.settingsContainer.performClick();
        latestDialog().findViewById(buttonId).performClick();
        return latestDialog();
    }

    private void setStealth(String port, int protocol, String headers) {
        activity.prefs.edit().putBoolean("KEY_STEALTH_CHECKED", true).putInt("KEY_CONNECTION_PROTOCOL", protocol)
                .putString("KEY_CONNECTION_PORT", port).putBoolean("KEY_CUSTOM_HEADER_CHECKED", headers != null)
                .putString("KEY_CUSTOM_HEADER_STRING", headers).commit();
    }

    // Writes an ICMP echo request to the server's tunnel address into the device; returns what comes out
    private static byte[] ping() throws Exception {
        byte[] packet = new byte[28];
        packet[0] = 0x45;
        packet[3] = 28;
        packet[8] = 64;
        packet[9] = 1;
        System.arraycopy(ShadowTunBuilder.address.getAddress(), 0, packet, 12, 4);
        packet[16] = 10;
        packet[17] = 8;
        packet[19] = 1;
        packet[20] = 8;
        SocketChannel device = ShadowTunBuilder.device;
        device.write(ByteBuffer.wrap(packet));
        device.configureBlocking(false);
        ByteBuffer reply = ByteBuffer.allocate(28);
        waitFor(10, () -> {
            try {
                device.read(reply);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !reply.hasRemaining();
        });
        return reply.array();
    }

    private static String lastServerLine(int before) throws Exception {
        waitFor(10, () -> serverLines.size() > before);
        return serverLines.get(serverLines.size() - 1);
    }

    @Test
    public void opensMainScreen() {
        assertEquals("United States", text(activity.serverText));
        assertEquals("Stealth: OFF", text(activity.comboSettingText));
        assertEquals("0 B", text(activity.txNumText) + " " + text(activity.txUnitText));
        assertEquals("0 B", text(activity.rxNumText) + " " + text(activity.rxUnitText));
        assertEquals("CONNECT", text(activity.connectButton));
        assertTrue(activity.bannerContainer.getChildAt(0) instanceof AdView);
    }

    @Test
    public void picksRegion() {
        activity.serverContainer.performClick();
        AlertDialog dialog = latestDialog();
        dialog.getListView().performItemClick(null, 1, 1);

        assertEquals("Netherlands", text(activity.serverText));
        assertEquals(1, activity.prefs.getInt("LOCATION_INDEX", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void stealthSettingsEnableSaveCancelAndReset() {
        activity.settingsContainer.performClick();
        AlertDialog dialog = latestDialog();
        SwitchCompat stealth = dialog.findViewById(R.id.stealth_switch);
        SwitchCompat proxy = dialog.findViewById(R.id.proxy_switch);
        View proxyButton = dialog.findViewById(R.id.btn_parentproxy);
        assertFalse(proxy.isEnabled());
        assertFalse(dialog.findViewById(R.id.protocol_spinner).isEnabled());

        proxy.setChecked(true);
        assertFalse(proxyButton.isEnabled());
        stealth.setChecked(true);
        assertTrue(proxyButton.isEnabled());
        assertFalse(dialog.findViewById(R.id.btn_headers).isEnabled());
        assertEquals("Stealth: ON", text(activity.comboSettingText));

        ((Spinner) dialog.findViewById(R.id.protocol_spinner)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.connection_port)).setText("70000");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("65535", activity.prefs.getString("KEY_CONNECTION_PORT", null));
        assertEquals(1, activity.prefs.getInt("KEY_CONNECTION_PROTOCOL", 0));
        assertTrue(activity.prefs.getBoolean("KEY_STEALTH_CHECKED", false));
        assertTrue(activity.prefs.getBoolean("KEY_PARENT_PROXY_CHECKED", false));
        assertFalse(dialog.isShowing());

        activity.settingsContainer.performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.connection_port)).setText("");
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("65535", activity.prefs.getString("KEY_CONNECTION_PORT", null));

        activity.settingsContainer.performClick();
        dialog = latestDialog();
        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        AlertDialog ask = latestDialog();
        assertTrue(ask != dialog && ask.isShowing());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.prefs.contains("KEY_STEALTH_CHECKED"));
        assertFalse(activity.prefs.contains("KEY_CONNECTION_PORT"));
        assertEquals("Stealth settings reset", ShadowToast.getTextOfLatestToast());
        assertEquals("8080", text((EditText) dialog.findViewById(R.id.connection_port)));
    }

    @Test
    public void savesParentProxy() {
        AlertDialog dialog = openFromStealth("KEY_PARENT_PROXY_CHECKED", R.id.btn_parentproxy);
        ((EditText) dialog.findViewById(R.id.proxy_host)).setText("proxy.example");
        ((EditText) dialog.findViewById(R.id.proxy_port)).setText("");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();

        assertEquals("proxy.example", activity.prefs.getString("KEY_PARENT_PROXY_HOST", null));
        assertEquals("0", activity.prefs.getString("KEY_PARENT_PROXY_PORT", null));
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void generatesValidatesAndSavesHeaders() {
        AlertDialog dialog = openFromStealth("KEY_CUSTOM_HEADER_CHECKED", R.id.btn_headers);
        ((EditText) dialog.findViewById(R.id.txt_urlhost)).setText("example.com");
        ((Spinner) dialog.findViewById(R.id.request_method)).setSelection(3);
        ((Spinner) dialog.findViewById(R.id.inject_method)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.hdr_online_host)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.hdr_user_agent)).setChecked(true);
        dialog.findViewById(R.id.btn_generate).performClick();

        String payload = "CONNECT [host_port] HTTP/1.1[crlf]\nHost: example.com[crlf]\n"
                + "X-Online-Host: example.com[crlf]\nUser-Agent: [ua][crlf]\n[crlf]\n"
                + "CONNECT [host_port] HTTP/1.1[crlf]\nHost: example.com[crlf]\n[crlf]";
        assertEquals(payload, text((EditText) dialog.findViewById(R.id.editor_edittext)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_editor).getVisibility());
        assertEquals("Generator", text(dialog.getButton(Dialog.BUTTON_NEUTRAL)));

        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals(payload.replace("\n", ""), ShadowToast.getTextOfLatestToast());

        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_generate).getVisibility());
        assertEquals("Editor", text(dialog.getButton(Dialog.BUTTON_NEUTRAL)));

        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(payload, activity.prefs.getString("KEY_CUSTOM_HEADER_STRING", null));
        assertEquals(3, activity.prefs.getInt("KEY_CUSTOM_HEADER_REQMETHOD", 0));
        assertEquals(1, activity.prefs.getInt("KEY_CUSTOM_HEADER_INJMETHOD", 0));
        assertEquals("1;0;0;0;1", activity.prefs.getString("KEY_CUSTOM_HEADER_XTRHEADER", null));
    }

    @Test
    public void savesAdvancedSsl() {
        AlertDialog dialog = openFromStealth("KEY_ADV_SSL_CHECKED", R.id.btn_ssladvanced);
        CheckBox trueSsl = dialog.findViewById(R.id.checkbox_truessl);
        CheckBox spoofSsl = dialog.findViewById(R.id.checkbox_spoofssl);
        EditText spoofHost = dialog.findViewById(R.id.input_spoof_host);
        assertFalse(spoofSsl.isEnabled());
        trueSsl.setChecked(true);
        assertTrue(spoofSsl.isEnabled());
        assertFalse(spoofHost.isEnabled());
        spoofSsl.setChecked(true);
        assertTrue(spoofHost.isEnabled());

        spoofHost.setText("example.org");
        ((EditText) dialog.findViewById(R.id.input_spoof_port)).setText("99999");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.prefs.getBoolean("KEY_ADV_SSL_TRUESSL_CHECKED", false));
        assertTrue(activity.prefs.getBoolean("KEY_ADV_SSL_SPOOFSSL_CHECKED", false));
        assertEquals("example.org", activity.prefs.getString("KEY_ADV_SSL_SPOOFHOST", null));
        assertEquals("65535", activity.prefs.getString("KEY_ADV_SSL_SPOOFPORT", null));
    }

    @Test
    public void connectsCarriesPacketsAndCounts() throws Exception {
        int lines = serverLines.size();
        connect();
        String line = lastServerLine(lines);
        assertTrue(line, line.endsWith(" on port 80: node=us app=1.0 (1) sni=- payload=POST http://m.facebook.com/ HTTP/1.0"));
        assertEquals(1500, ShadowTunBuilder.mtu);
        assertEquals("8.8.8.8", ShadowTunBuilder.dnsServers.get(0).getHostAddress());

        byte[] reply = ping();
        assertEquals(0, reply[20]);
        assertEquals(1, reply[15]);
        waitFor(5, () -> text(activity.txNumText).equals("28") && text(activity.rxNumText).equals("28"));
    }

    @Test
    public void connectsInStealthModeThroughProxyWithSpoofedTls() throws Exception {
        setStealth("80", 1, "CONNECT [host_port] HTTP/1.1[crlf]\nHost: example.org[crlf]\n[crlf]");
        activity.prefs.edit().putInt("LOCATION_INDEX", 1)
                .putBoolean("KEY_PARENT_PROXY_CHECKED", true).putString("KEY_PARENT_PROXY_HOST", "localhost")
                .putString("KEY_PARENT_PROXY_PORT", "80").putBoolean("KEY_ADV_SSL_CHECKED", true)
                .putBoolean("KEY_ADV_SSL_TRUESSL_CHECKED", true).putBoolean("KEY_ADV_SSL_SPOOFSSL_CHECKED", true)
                .putString("KEY_ADV_SSL_SPOOFHOST", "example.org").putString("KEY_ADV_SSL_SPOOFPORT", "8443").commit();
        controller.pause().resume();
        int lines = serverLines.size();
        connect();

        String line = lastServerLine(lines);
        assertTrue(line, line.contains(" on port 80: node=nl app=1.0 (1) sni=example.org payload=CONNECT "));
        assertTrue(line, line.endsWith(":8443 HTTP/1.1"));
        assertEquals(0, ping()[20]);
    }

    @Test
    public void disconnectsAfterConfirming() throws Exception {
        connect();
        activity.connectButton.performClick();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(activity.disconnectAdView.getParent() != null);

        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(10, () -> text(activity.connectButton).equals("CONNECT"));
        assertFalse(AppHost.binder.isConnected());
    }

    @Test
    public void connectionErrorsReachTheScreen() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        setStealth("" + port, 0, null);
        activity.connectButton.performClick();
        waitFor(10, () -> "Unlimited VPN: Connection error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Connection refused"));
        waitFor(10, () -> text(activity.connectButton).equals("CONNECT") && !AppHost.binder.isConnected());

        AppHost.binder.reconnect();
        waitFor(10, () -> "Unlimited VPN: Reconnection failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void httpModeNeedsStatus200WhereTcpModePassesAnswersOver() throws Exception {
        setStealth("80", 1, "GET / HTTP/1.1[crlf]\n[crlf]");
        activity.connectButton.performClick();
        waitFor(10, () -> "Unlimited VPN: Connection error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("HTTP/1.1 400 Bad Request"));
        waitFor(10, () -> text(activity.connectButton).equals("CONNECT") && !AppHost.binder.isConnected());

        activity.prefs.edit().putInt("KEY_CONNECTION_PROTOCOL", 0).commit();
        connect();
    }

    @Test
    public void regionAndSettingsRefusedWhileConnected() throws Exception {
        connect();
        Dialog before = ShadowDialog.getLatestDialog();
        activity.serverContainer.performClick();
        assertEquals("disconnect to change region", ShadowToast.getTextOfLatestToast());
        activity.settingsContainer.performClick();
        assertEquals("disconnect to change setting", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void adBlockerCheckStopsAndReconnectsUnlessNoAdsAreAvailable() throws Exception {
        MobileAds.setLoadErrorCode(AdRequest.ERROR_CODE_NO_FILL);
        connect();
        int lines = serverLines.size();
        AppHost.binder.lastActivityMillis -= 181_000;
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.adBlockDialog == null);
        assertEquals(lines, serverLines.size());

        MobileAds.setLoadErrorCode(0);
        AppHost.binder.disconnect();
        waitFor(10, () -> text(activity.connectButton).equals("CONNECT"));
        connect();
        lines = serverLines.size();
        AppHost.binder.lastActivityMillis -= 181_000;
        waitFor(10, () -> activity.adBlockDialog != null && activity.adBlockDialog.isShowing());
        lastServerLine(lines);
        waitFor(10, () -> text(activity.connectButton).equals("DISCONNECT"));
    }

    @Test
    public void reconnectsEveryTwoHours() throws Exception {
        connect();
        int lines = serverLines.size();
        activity.tickCount = 2 * 60 * 60 - 1;
        lastServerLine(lines);
        waitFor(10, () -> text(activity.connectButton).equals("DISCONNECT") && activity.tickCount < 60);
    }

    @Test
    public void menuShowsAboutAndQuitShutsDown() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.about);
        assertTrue(text(latestDialog().findViewById(R.id.about_text)).contains("1.0"));

        connect();
        shadowOf(activity).clickMenuItem(R.id.quit);
        AlertDialog quit = latestDialog();
        assertTrue(quit.isShowing());
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            quit.getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(AppHost.binder.isConnected());
        assertTrue(shadowOf(AppHost.service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsRunningServiceWhenComingBack() throws Exception {
        connect();
        ping();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, AppVpnService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            waitFor(10, () -> text(second.get().connectButton).equals("DISCONNECT")
                    && text(second.get().txNumText).equals("28"));
        } finally {
            second.pause().stop().destroy();
        }
        // The destroyed screen's status timer is cancelled
        assertThrows(IllegalStateException.class, () -> second.get().statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void showsBannersAndConnectInterstitialBehindProgress() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.disconnectAdView.findViewById(R.id.banner_ad_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.quitAdView.findViewById(R.id.banner_ad_layout).getVisibility());

        connect();
        waitFor(10, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, activity.lastConnectAdMillis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.lastConnectAdMillis > 0);
    }
}
