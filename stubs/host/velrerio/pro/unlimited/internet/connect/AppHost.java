// The host's part of starting the app here, as its users run it: starts the VPN server replacement
// (stubs/server) on port 80, answers the VPN consent with OK, hands bindService the binder of the real
// AppVpnService and launches MainActivity under Robolectric; the TUN stand-in comes from robolectric.properties.
// Run: mvn -q test -Dtest=AppHost
package velrerio.pro.unlimited.internet.connect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final List<String> serverLines = new CopyOnWriteArrayList<>();
    private static Process server;

    // Starts the server replacement once, on the given ports, and waits for its start line
    static synchronized void startServer(String... ports) throws Exception {
        if (server != null) {
            return;
        }
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("stubs/server/VpnServer.java");
        command.addAll(Arrays.asList(ports));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("[server] " + line);
                    serverLines.add(line);
                }
            } catch (Exception e) {
            }
        });
        pump.setDaemon(true);
        pump.start();
        waitFor(60, () -> !serverLines.isEmpty());
    }

    // The app's service as the system hands it to bindService, and the screen
    static AppVpnService service;
    static AppVpnService.VpnBinder binder;

    static ActivityController<MainActivity> launch() {
        // prepare() now returns null, as if the user had already allowed the VPN; on a device the
        // first prepare() returns an intent for the system's consent dialog.
        ShadowVpnService.setPrepareResult(null);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AppVpnService.class);
        service = Robolectric.buildService(AppVpnService.class, intent).create().get();
        binder = (AppVpnService.VpnBinder) service.onBind(intent);
        // On a device, bindService makes the system create the service and call onBind; here the
        // service is built above and its binder is handed back directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppVpnService.class), binder);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // Runs the main thread's tasks until the condition holds (Robolectric's clock stands still: counts real sleeps)
    static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            if (waited > seconds * 1000) {
                throw new AssertionError("timed out");
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
    }

    static String screen(MainActivity activity) {
        return activity.serverText.getText() + " | " + activity.comboSettingText.getText()
                + " | uploaded " + activity.txNumText.getText() + " " + activity.txUnitText.getText()
                + " | downloaded " + activity.rxNumText.getText() + " " + activity.rxUnitText.getText()
                + " | " + activity.connectButton.getText();
    }

    @Test
    public void start() throws Exception {
        startServer("80");
        MainActivity activity = launch().get();
        System.out.println("[app] " + screen(activity));
        activity.connectButton.performClick();
        waitFor(30, () -> activity.connectButton.getText().toString().equals("DISCONNECT"));
        System.out.println("[app] " + screen(activity));
    }
}
