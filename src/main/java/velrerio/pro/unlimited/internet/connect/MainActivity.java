package velrerio.pro.unlimited.internet.connect;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements VpnStateListener {
    static String vpnStatus = "";
    SharedPreferences prefs;
    AdView bottomBannerAd;
    View disconnectAdView, quitAdView;
    InterstitialAd connectedInterstitial, disconnectedInterstitial, periodicInterstitial;
    private AppVpnService.VpnBinder vpnBinder;
    RelativeLayout serverContainer, settingsContainer;
    LinearLayout bannerContainer;
    ImageView serverImage;
    TextView serverText, comboSettingText, rxNumText, rxUnitText, txNumText, txUnitText;
    Button connectButton;
    private boolean serviceBound = false;

    AlertDialog stealthDialog, adBlockDialog, aboutDialog;

    // Status timer
    Timer statusTimer = null;
    int tickCount;
    AlertDialog disconnectDialog = null;
    AdView disconnectAd = null;
    AlertDialog quitDialog = null;
    AdView quitAd = null;

    // Request region
    int regionIndex = 0;
    final String[] regionNames = {"United States", "Netherlands"};
    final String[] regionCodes = {"us", "nl"};
    final int[] regionImages = {R.drawable.us, R.drawable.nl};
    volatile boolean paused = false;
    boolean adsEnabled = true;
    private AlertDialog regionDialog;


    // Re-arms the idle check once 300 seconds have passed since the last activity
    private synchronized void checkIdleTimeout() {
        if (vpnBinder != null) {
            if ((System.currentTimeMillis() - vpnBinder.lastActivityMillis) / 1000 >= 300) {
                vpnBinder.lastActivityMillis = System.currentTimeMillis();
                vpnBinder.idleSuspended = false;
            }
        }
    }

    // Suspends the idle timeout while an ad is being viewed
    private synchronized void suspendIdleCheck() {
        if (vpnBinder != null) {
            vpnBinder.idleSuspended = true;
        }
    }

    // AdBlocker Detector Dialog
    private void showAdBlockerDialog() {
        if (adBlockDialog != null) {
            if (adBlockDialog.isShowing()) {
                return;
            }

            adBlockDialog.show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);

        builder.setPositiveButton("DISMISS", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
            }
        });

        View v = getLayoutInflater().inflate(R.layout.dialog_traffic, null);

        ((TextView) v.findViewById(R.id.p1)).setText("ADBLOCKER DETECTED");

        ((TextView) v.findViewById(R.id.p2)).setText("We have detected that you have ad blocker enabled on your mobile device, please disable ad block for 'Combo VPN' to function properly.");

        ((TextView) v.findViewById(R.id.p3)).setText("Ads are necessary to keep this app 100% free and unlimited.");

        ((TextView) v.findViewById(R.id.p4)).setText("Please disable ad blocker and try again.\n\nAlso, Make sure you're using only the official 'Combo VPN' from PlayStore.");

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Ruda-Regular.ttf");
        TextView[] texts = {
                ((TextView) v.findViewById(R.id.p2)),
                ((TextView) v.findViewById(R.id.p3))
        };
        for (TextView text : texts)
            text.setTypeface(typeface);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Ruda-Bold.ttf");
        ((TextView) v.findViewById(R.id.p1)).setTypeface(typeface);
        ((TextView) v.findViewById(R.id.p4)).setTypeface(typeface);

        builder.setView(v);

        adBlockDialog = builder.create();
        adBlockDialog.show();
    }


    // Show an interstitial after a progress dialog delay
    private void showInterstitialWithProgress(int delayMillis, final InterstitialAd ad) {
        try {
            final ProgressDialog progress = new ProgressDialog(this);

            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCanceledOnTouchOutside(false);
            progress.setCancelable(false);
            progress.setMessage("please wait");
            progress.show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        progress.dismiss();
                        ad.show();
                    } catch (Exception e) {
                        e.printStackTrace(new PrintStream(System.out));
                    }
                }
            }, delayMillis);
        } catch (Exception e) {
        }
    }

    // Check if service is running
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Create a banner ad inside a dialog view
    private Object[] createBannerAd(String id) {
        View banner = getLayoutInflater().inflate(R.layout.dialog_ad, null);
        final LinearLayout adLayout = banner.findViewById(R.id.banner_ad_layout);
        final AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(id);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                suspendIdleCheck();    // Suspends the idle timeout while an ad is being viewed
                adLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adLayout.setVisibility(View.GONE);

                // Failures other than no-fill let the idle timer keep running
                if (errorCode != AdRequest.ERROR_CODE_NO_FILL) {
                    checkIdleTimeout();
                } else {
                    // No ads are available, so don't count any time toward the timeout
                    suspendIdleCheck();
                }
            }
        });
        adLayout.addView(adView);

        return new Object[]{banner, adView};
    }

    // Update request region
    private void updateRegion(int index) {
        serverImage.setImageResource(regionImages[index]);
        serverText.setText(regionNames[index]);
    }

    // Show interstitial ads
    private void showInterstitial(InterstitialAd ad) {
        // When paused show at once, otherwise behind a short progress dialog
        if (paused) {
            ad.show();
        } else {
            showInterstitialWithProgress(1200, ad);
        }
    }

    // Format bytes value to human readable units
    private static String formatBytes(long bytes) {
        String bytesPrefix[] = {"", "K", "M", "G", "T", "P", "E"};
        if (bytes <= 1024) {
            return bytes + " B";
        } else {
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            return String.format(
                    Locale.getDefault(),
                    "%.1f %sB", bytes / Math.pow(1024, exp), bytesPrefix[exp]);
        }
    }


    private boolean sendVpnConfig()
    {
        VpnConfig config = new VpnConfig();

        config.rxValue = "-";
        config.txValue = "-";

        try {
            JSONObject jsonvpn = new JSONObject();

            if (prefs.getBoolean("KEY_STEALTH_CHECKED", false)) {

                jsonvpn.put("connection_mode", prefs.getInt("KEY_CONNECTION_PROTOCOL", 0));
                jsonvpn.put("server_port", prefs.getString("KEY_CONNECTION_PORT", "80"));


                jsonvpn.put("using_proxy", (prefs.getBoolean("KEY_PARENT_PROXY_CHECKED", false)
                        ? 1 : 0));

                jsonvpn.put("proxy_host", prefs.getString("KEY_PARENT_PROXY_HOST", ""));
                jsonvpn.put("proxy_port", prefs.getString("KEY_PARENT_PROXY_PORT", "0"));


                jsonvpn.put("using_http_headers", (prefs.getBoolean("KEY_CUSTOM_HEADER_CHECKED", false)
                        ? 1 : 0));

                jsonvpn.put("http_headers", prefs.getString("KEY_CUSTOM_HEADER_STRING", "")
                        .replaceAll("\n", ""));

                jsonvpn.put("http_inject_method", prefs.getInt("KEY_CUSTOM_HEADER_INJMETHOD", 0));


                jsonvpn.put("using_advssl", (prefs.getBoolean("KEY_ADV_SSL_CHECKED", false)
                        ? 1 : 0));

                jsonvpn.put("using_advssl_truessl", (prefs.getBoolean("KEY_ADV_SSL_TRUESSL_CHECKED", false)
                        ? 1 : 0));
                jsonvpn.put("using_advssl_spoofssl", (prefs.getBoolean("KEY_ADV_SSL_SPOOFSSL_CHECKED", false)
                        ? 1 : 0));

                jsonvpn.put("adv_ssl_spoofhost", prefs.getString("KEY_ADV_SSL_SPOOFHOST", ""));
                jsonvpn.put("adv_ssl_spoofport", prefs.getString("KEY_ADV_SSL_SPOOFPORT", "0"));

            } else {

                jsonvpn.put("connection_mode", 1);
                jsonvpn.put("server_port", 80);
                jsonvpn.put("using_http_headers", 1);
                jsonvpn.put("http_headers", "POST http://m.facebook.com/ HTTP/1.0[crlf]Host: m.facebook.com[crlf][crlf]");

            }

            jsonvpn.put("vpn_compression", false);

            jsonvpn.put("vpn_mtu_size", prefs.getString("KEY_MTU_SIZE", "1500"));


            jsonvpn.put("vpn_google_dns", (prefs.getBoolean("KEY_GOOGLE_DNS_CHECKED", true)
                    ? "true" : "false"));

            jsonvpn.put("node", regionCodes[regionIndex]);

            jsonvpn.put("app-version-code", getVersionCode());
            jsonvpn.put("app-version-name", getVersionName());

            jsonvpn.put("app-version-xxxx", "E7:E8:99:95:71:B7:29:10:57:22:D6:C1:B4:32:FB:45:48:C5:11:21");
            jsonvpn.put("app-version-pppp", "E7:E8:99:95:71:B7:29:10:57:22:D6:C1:B4:32:FB:45:48:C5:11:21");

            config.configJson = jsonvpn.toString();

        } catch (Exception e) {
            e.printStackTrace(new PrintStream(System.out));
            Toast.makeText(MainActivity.this,
                    "Configuration Error.\nOne or more parameters are invalid.\n" +
                            e.getMessage(),
                    Toast.LENGTH_LONG).show();
            return false;
        }

        return vpnBinder.connect(config);
    }

    // Disconnect call
    private synchronized void stopVpn() {
        if (vpnBinder != null) {
            if (vpnBinder.isConnected()) {
                vpnBinder.disconnect();
            }
        }
    }

    // Get application versionName
    private String getVersionName() {
        String version = "0.0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return version;
    }

    // Get application versionCode
    private int getVersionCode() {
        int code = 0;
        try {
            code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return code;
    }

    private class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "combovpn.connectionstate":
                    switch (intent.getStringExtra("CONNECTION_STATE")) {
                        case "combovpn.connectionstateconnecting":
                            // Connecting ...
                            if (vpnBinder != null)
                                vpnBinder.lastActivityMillis = System.currentTimeMillis();

                            startStatusTimer();
                            connectButton.setText(getString(R.string.connecting));
                            break;
                        case "combovpn.connectionstateconnected":
                            // Vpn connection established
                            onVpnConnected();
                            break;
                        case "combovpn.connectionstatereconnecting":
                            // Vpn reconnecting ...
                            break;
                        case "combovpn.connectionstateconnectiontimemillisfinished":
                            // Connection timer finished
                            break;
                        case "combovpn.connectionstatedisconnecting":
                            // Vpn disconnecting ...
                            break;
                        case "combovpn.connectionstatedisconnected":
                            // Vpn disconnected
                            try {
                                statusTimer.cancel();
                            } catch (Exception e) {
                            } finally {
                                timerRunning = false;
                            }
                            onVpnDisconnected();
                            break;
                        case "combovpn.connectionstatewaitingnetwork":
                            // Waiting for network ...
                            break;
                        case "combovpn.connectionstateconnectionerror":
                            // Connection error occurred
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.app_name) +
                                    ": " + getString(R.string.connection_error),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case "combovpn.connectionstatereconnectionerror":
                            // Reconnection error occurred
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.app_name) +
                                    ": " + getString(R.string.reconnection_timeout),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case "combovpn.connectionstateconnectionmessage":
                            // Connection message
                            Toast.makeText(MainActivity.this,
                                    intent.getStringExtra("CONNECTION_MESSAGE"),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case "combovpn.connectionstateconnectiontimemillis":
                            // Connection time millis
                            long conMillis = Long.parseLong(intent.getStringExtra("CONNECTION_MESSAGE")) / 1000;
                            long seconds = conMillis  % 60;
                            long minutes = (conMillis  / 60) % 60;
                            long hours = ((conMillis  / 60) / 60) % 24;
                            DecimalFormat timeFormat = new DecimalFormat("00");
                            break;
                    }
                    break;
            }
        }
    }

    private ConnectionStateReceiver stateReceiver;

    // Register broadcast controller
    private void registerStateReceiver() {
        if(stateReceiver == null) {
            stateReceiver = new ConnectionStateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("combovpn.connectionstate");

        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(stateReceiver, intentFilter);
    }

    // Unregister broadcast controller
    private void unregisterStateReceiver() {
        try {
            if(stateReceiver != null) {
                LocalBroadcastManager
                        .getInstance(this)
                        .unregisterReceiver(stateReceiver);
            }
        } catch (Exception e) {}
    }

    volatile boolean timerRunning = false;

    // Updating ui information
    private void startStatusTimer() {
        if (!timerRunning) {
            try{
                statusTimer.cancel();
            }catch(Exception e){}finally{
                statusTimer = new Timer();
                tickCount = 0;
            }

            statusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Update tx stats
                                updateTxStats(vpnBinder.getTxBytes());
                                // Update rx stats
                                updateRxStats(vpnBinder.getRxBytes());
                            } catch (NullPointerException e) {
                            }

                            // Check idle timeout
                            if (vpnBinder != null) {

                                if (vpnBinder.isConnected()) {
                                    // No ad activity for three minutes: treat it as an ad blocker
                                    if (!vpnBinder.idleSuspended) {
                                        if ((System.currentTimeMillis() - vpnBinder.lastActivityMillis) / 1000 >= 180) {

                                            stopVpn(); // stop vpn

                                            try {
                                                vpnBinder.reconnect(); // Do vpn reconnect after stop vpn
                                            } catch (Exception e) {
                                            }

                                            try {
                                                showAdBlockerDialog();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }

                                    // Tick count
                                    tickCount++;
                                    // Auto reconnect every 2 hours
                                    if (tickCount >= 2*60*60) {

                                        tickCount = 0; // Reset timer
                                        // Do reconnect
                                        if(vpnBinder != null) {
                                            vpnBinder.reconnect();
                                        }
                                        // Load an ad after reconnecting
                                        loadInterstitial(periodicInterstitial);
                                    }
                                }
                            }
                        }
                    });
                }
            }, 0, 1000);
            timerRunning = true;
        }
    }

    long lastAdShownMillis = 0;

    long lastConnectAdMillis = 0;

    // Ad loader
    private void loadInterstitialAds() {
        connectedInterstitial = new InterstitialAd(this);
        connectedInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        connectedInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                suspendIdleCheck(); // Suspends the idle timeout while an ad is being viewed

                adFailed = false;

                if (paused) {
                    if (pendingInitialAd) {
                        pendingInitialAd = false;

                        if (adsEnabled) {
                            showInterstitial(connectedInterstitial);
                        }
                    }
                } else if ((lastConnectAdMillis == 0 || ((System.currentTimeMillis() - lastConnectAdMillis) / 1000 > 60)) && adsEnabled) {
                    showInterstitial(connectedInterstitial);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adFailed = true;

                // Failures other than no-fill let the idle timer keep running
                if (errorCode != AdRequest.ERROR_CODE_NO_FILL) {
                    checkIdleTimeout();
                } else {
                    suspendIdleCheck();   // No ads are available, so don't count any time toward the timeout
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                lastConnectAdMillis = System.currentTimeMillis();
            }
        });

        disconnectedInterstitial = new InterstitialAd(this);
        disconnectedInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        disconnectedInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                suspendIdleCheck(); // Suspends the idle timeout while an ad is being viewed
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // Failures other than no-fill let the idle timer keep running
                if (errorCode != AdRequest.ERROR_CODE_NO_FILL) {
                    checkIdleTimeout();
                } else {
                    suspendIdleCheck();   // No ads are available, so don't count any time toward the timeout
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                lastAdShownMillis = System.currentTimeMillis();
                loadInterstitial(disconnectedInterstitial);
            }
        });

        periodicInterstitial = new InterstitialAd(this);
        periodicInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        periodicInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                suspendIdleCheck(); // Suspends the idle timeout while an ad is being viewed
                // Show ads with progress
                showInterstitialWithProgress(2500, periodicInterstitial);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // Failures other than no-fill let the idle timer keep running
                if (errorCode != AdRequest.ERROR_CODE_NO_FILL) {
                    checkIdleTimeout();
                } else {
                    suspendIdleCheck();   // No ads are available, so don't count any time toward the timeout
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                lastAdShownMillis = System.currentTimeMillis();
            }
        });
    }

    // Update receiver stats
    public void updateRxStats(long rxbytes) {
        String[] rx = formatBytes(rxbytes).split(" ");
        // Update rx number
        rxNumText.setText(rx[0]);
        // Update rx unit
        rxUnitText.setText(rx[1]);
    }

    // Banner ad loader
    void loadBannerAd(AdView ad) {
        if (adsEnabled) {
            ad.loadAd(new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build());
        }
    }

    // Interstitial ad loader
    void loadInterstitial(InterstitialAd ad) {
        if (adsEnabled) {
            if ((!ad.isLoading()) && (!ad.isLoaded())) {
                ad.loadAd(new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build());
            }
        }
    }

    // Update transmitter stats
    public void updateTxStats(long txbytes) {
        String[] tx = formatBytes(txbytes).split(" ");
        // Update tx number
        txNumText.setText(tx[0]);
        // Update transmitter unit
        txUnitText.setText(tx[1]);
    }

    // On vpn connected function
    public void showConnectedState(boolean showInterstitial) {
        if (connectedInterstitial.isLoaded()) {
            // Don't show ads if the activity is paused
            if (!paused) {
                if (adsEnabled) {
                    showInterstitial(connectedInterstitial);
                }
            }
        } else {
            loadInterstitial(connectedInterstitial);
        }

        loadBannerAd(bottomBannerAd);

        // Change button state
        connectButton.setText(getString(R.string.disconnect));
        connectButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        loadBannerAd(bottomBannerAd);
    }

    // On vpn disconnected function
    public void showDisconnectedState(boolean showInterstitial) {
        // Change button state
        connectButton.setText(getString(R.string.connect));
        connectButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        if ((disconnectedInterstitial.isLoaded()) && (!paused)) {
            long timeElapsed = (System.currentTimeMillis() - lastConnectAdMillis) / 1000;

            if (((lastConnectAdMillis == 0) || (timeElapsed > 60)) && adsEnabled) {
                showInterstitial(disconnectedInterstitial);
            }
        } else {
            loadInterstitial(disconnectedInterstitial);
        }

        if (vpnBinder != null) {
            vpnBinder.idleSuspended = false;
            vpnBinder.lastActivityMillis = System.currentTimeMillis();
        }
    }

    // Show region picker dialog
    void showRegionPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Region");
        builder.setSingleChoiceItems(regionNames, regionIndex, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                if (which != regionIndex) {
                    // Set region code
                    regionIndex = which;
                    if (regionIndex > regionNames.length - 1) {
                        regionIndex = 0;
                    }
                    // Save region index
                    prefs.edit().putInt("LOCATION_INDEX", regionIndex).apply();
                    // Update region
                    updateRegion(regionIndex);
                }
                // Dismiss the dialog
                regionDialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", null);

        regionDialog = builder.create();
        regionDialog.show();
    }

    // Connection settings dialog
    SwitchCompat comboSwitch;

    void showStealthSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        builder.setTitle("Stealth Settings");

        View myView = inflater.inflate(R.layout.stealth_layout, null);

        comboSwitch = (SwitchCompat) myView.findViewById(R.id.stealth_switch);

        final Spinner protocolSpinner = (Spinner) myView.findViewById(R.id.protocol_spinner);
        final EditText connectionPort = (EditText) myView.findViewById(R.id.connection_port);

        final SwitchCompat proxySwitch = (SwitchCompat) myView.findViewById(R.id.proxy_switch);
        final SwitchCompat headerSwitch = (SwitchCompat) myView.findViewById(R.id.header_switch);

        final Button btnParentProxy = (Button) myView.findViewById(R.id.btn_parentproxy);
        final Button btnHeaders = (Button) myView.findViewById(R.id.btn_headers);
        final SwitchCompat sslSwitch = (SwitchCompat) myView.findViewById(R.id.ssl_switch);
        final Button btnSslAdvanced = (Button) myView.findViewById(R.id.btn_ssladvanced);

        btnParentProxy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProxySettings();
            }
        });

        btnHeaders.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeaderSettings();
            }
        });

        btnSslAdvanced.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSslSettings();
            }
        });

        comboSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isChecked = comboSwitch.isChecked();

                comboSettingText.setText((isChecked) ? R.string.combo_on : R.string.combo_off);

                protocolSpinner.getSelectedView();
                protocolSpinner.setEnabled(isChecked);
                connectionPort.setEnabled(isChecked);

                proxySwitch.setEnabled(isChecked);
                btnParentProxy.setEnabled((proxySwitch.isChecked() && proxySwitch.isEnabled()));

                headerSwitch.setEnabled(isChecked);
                btnHeaders.setEnabled((headerSwitch.isChecked() && headerSwitch.isEnabled()));

                sslSwitch.setEnabled(isChecked);
                btnSslAdvanced.setEnabled((sslSwitch.isChecked() && sslSwitch.isEnabled()));
            }
        });


        proxySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btnParentProxy.setEnabled((proxySwitch.isChecked() && comboSwitch.isChecked()));
            }
        });

        headerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btnHeaders.setEnabled((headerSwitch.isChecked() && comboSwitch.isChecked()));
            }
        });

        sslSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btnSslAdvanced.setEnabled((sslSwitch.isChecked() && comboSwitch.isChecked()));
            }
        });

        boolean checked = prefs.getBoolean("KEY_STEALTH_CHECKED", false);
        comboSwitch.setChecked(checked);
        protocolSpinner.getSelectedView();
        protocolSpinner.setEnabled(checked);
        protocolSpinner.setSelection(prefs.getInt("KEY_CONNECTION_PROTOCOL", 0), true);
        connectionPort.setText(prefs.getString("KEY_CONNECTION_PORT", "8080"));
        proxySwitch.setChecked(prefs.getBoolean("KEY_PARENT_PROXY_CHECKED", false));
        headerSwitch.setChecked(prefs.getBoolean("KEY_CUSTOM_HEADER_CHECKED", false));
        sslSwitch.setChecked(prefs.getBoolean("KEY_ADV_SSL_CHECKED", false));

        builder.setView(myView);

        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("Cancel", null);
        builder.setNeutralButton("Reset", null);

        stealthDialog = builder.create();

        stealthDialog.show();
        stealthDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("KEY_STEALTH_CHECKED", comboSwitch.isChecked());
                editor.putInt("KEY_CONNECTION_PROTOCOL", protocolSpinner.getSelectedItemPosition());
                int cp = (connectionPort.getText().toString().trim().equals("")) ? 0 : Integer.valueOf(connectionPort.getText().toString());
                cp = (cp > 65535 ? 65535 : cp);
                connectionPort.setText("" + cp);
                editor.putString("KEY_CONNECTION_PORT", "" + cp);
                editor.putBoolean("KEY_PARENT_PROXY_CHECKED", proxySwitch.isChecked());
                editor.putBoolean("KEY_CUSTOM_HEADER_CHECKED", headerSwitch.isChecked());
                editor.putBoolean("KEY_ADV_SSL_CHECKED", sslSwitch.isChecked());

                editor.apply();

                Toast.makeText(MainActivity.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
                stealthDialog.dismiss();
            }
        });
        stealthDialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stealthDialog.dismiss();
            }
        });
        stealthDialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                b.setTitle(getString(R.string.app_name));
                b.setMessage(R.string.reset_combo_query);
                b.setIcon(R.mipmap.ic_launcher);
                b.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                        clearStealthPrefs();
                        protocolSpinner.setSelection(prefs.getInt("KEY_CONNECTION_PROTOCOL", 0), true);
                        connectionPort.setText(prefs.getString("KEY_CONNECTION_PORT", "8080"));
                        comboSwitch.setChecked(false);
                        proxySwitch.setChecked(false);
                        headerSwitch.setChecked(false);
                        sslSwitch.setChecked(false);

                        Toast.makeText(MainActivity.this, R.string.reset_combo_ok1, Toast.LENGTH_SHORT).show();
                    }
                });
                b.setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                    }
                });
                b.show();
            }
        });
    }

    // Parent proxy settings dialog
    void showProxySettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        builder.setTitle("Parent Proxy Settings");

        View myView = inflater.inflate(R.layout.proxy_layout, null);

        EditText inputProxyHost = (EditText) myView.findViewById(R.id.proxy_host);
        EditText inputProxyPort = (EditText) myView.findViewById(R.id.proxy_port);

        inputProxyHost.setText(prefs.getString("KEY_PARENT_PROXY_HOST", ""));
        inputProxyPort.setText(prefs.getString("KEY_PARENT_PROXY_PORT", "0"));

        builder.setView(myView);

        LinearLayout layout = (LinearLayout) myView.findViewById(R.id.my_layout);
        layout.requestFocus();

        builder.setPositiveButton("Ok", null);
        builder.setNegativeButton("Cancel", null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("KEY_PARENT_PROXY_HOST", inputProxyHost.getText().toString());
                int pport = (inputProxyPort.getText().toString().trim().equals("")) ? 0 : Integer.valueOf(inputProxyPort.getText().toString());
                pport = (pport > 65535 ? 65535 : pport);
                editor.putString("KEY_PARENT_PROXY_PORT", "" + pport);
                editor.apply();
                Toast.makeText(MainActivity.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // Http headers dialog
    void showHeaderSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        builder.setTitle("HTTP Headers");

        View myView = inflater.inflate(R.layout.header_layout, null);

        final View headerLayoutGenerate = myView.findViewById(R.id.layout_generate);
        final View headerLayoutEditor = myView.findViewById(R.id.layout_editor);

        EditText headerEditorField = (EditText) myView.findViewById(R.id.editor_edittext);

        EditText txtUrlHost = (EditText) myView.findViewById(R.id.txt_urlhost);

        final Spinner spinnerRequestMethod = (Spinner) myView.findViewById(R.id.request_method);
        final Spinner spinnerInjectMethod = (Spinner) myView.findViewById(R.id.inject_method);

        final CheckBox checkQueryFront = (CheckBox) myView.findViewById(R.id.front_query);
        final CheckBox checkQueryBack = (CheckBox) myView.findViewById(R.id.back_query);

        final CheckBox[] checkExtraHeaders = {
                (CheckBox) myView.findViewById(R.id.hdr_online_host),
                (CheckBox) myView.findViewById(R.id.hdr_forward_host),
                (CheckBox) myView.findViewById(R.id.hdr_reverse_proxy),
                (CheckBox) myView.findViewById(R.id.hdr_keep_alive),
                (CheckBox) myView.findViewById(R.id.hdr_user_agent)
        };

        final String[] extraHeaderNames = {
                "X-Online-Host",
                "X-Forward-Host",
                "X-Forwarded-For",
                "Connection: Keep-Alive",
                "User-Agent: [ua]"
        };

        spinnerRequestMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                if (spinnerRequestMethod.getSelectedItemPosition() != 0) {
                    checkQueryFront.setChecked(false);
                    checkQueryBack.setChecked(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                if (spinnerRequestMethod.getSelectedItemPosition() != 0) {
                    checkQueryFront.setChecked(false);
                    checkQueryBack.setChecked(false);
                }
            }
        });

        checkQueryFront.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkQueryFront.isChecked()) {
                    checkQueryBack.setChecked(false);
                    if (spinnerRequestMethod.getSelectedItemPosition() != 0) {
                        spinnerRequestMethod.setSelection(0, true);
                    }
                }
            }
        });

        checkQueryBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkQueryBack.isChecked()) {
                    checkQueryFront.setChecked(false);
                    if (spinnerRequestMethod.getSelectedItemPosition() != 0) {
                        spinnerRequestMethod.setSelection(0, true);
                    }
                }
            }
        });

        txtUrlHost.setText(prefs.getString("KEY_CUSTOM_HEADER_URLHOST",
                getString(R.string.m_facebook_com)));

        spinnerRequestMethod.setSelection(prefs.getInt("KEY_CUSTOM_HEADER_REQMETHOD", 0), true);

        spinnerInjectMethod.setSelection(prefs.getInt("KEY_CUSTOM_HEADER_INJMETHOD", 0), true);

        int qryMethod = prefs.getInt("KEY_CUSTOM_HEADER_QRYMETHOD", 0);
        checkQueryFront.setChecked((qryMethod == 1));
        checkQueryBack.setChecked((qryMethod == 2));

        String[] extraHeaderState = prefs.getString("KEY_CUSTOM_HEADER_XTRHEADER", "0;0;0;0;0").split(";");
        if (extraHeaderState.length > 0) {
            for (int i = 0; i < extraHeaderState.length; i++) {
                switch (extraHeaderState[i]) {
                    case "1":
                        checkExtraHeaders[i].setChecked(true);
                        break;
                }
            }
        }

        String defaultHeader = getString(R.string.header_editor_hint);

        headerEditorField.setText(prefs.getString("KEY_CUSTOM_HEADER_STRING", defaultHeader));

        builder.setView(myView);

        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("Validate", null);
        builder.setNeutralButton("Editor", null);


        final AlertDialog dialog = builder.create();

        dialog.show();

        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("KEY_CUSTOM_HEADER_URLHOST", txtUrlHost.getText().toString());

                editor.putInt("KEY_CUSTOM_HEADER_REQMETHOD", spinnerRequestMethod.getSelectedItemPosition());

                editor.putInt("KEY_CUSTOM_HEADER_INJMETHOD", spinnerInjectMethod.getSelectedItemPosition());

                editor.putInt("KEY_CUSTOM_HEADER_QRYMETHOD", ((checkQueryFront.isChecked()) ? 1 :
                        (checkQueryBack.isChecked() ? 2 : 0)));

                String xheader = "";
                for (CheckBox chk : checkExtraHeaders) {
                    xheader += (chk.isChecked() ? "1;" : "0;");
                }
                xheader = xheader.substring(0, xheader.lastIndexOf(";"));

                editor.putString("KEY_CUSTOM_HEADER_XTRHEADER", xheader);

                editor.putString("KEY_CUSTOM_HEADER_STRING", headerEditorField.getText().toString());

                editor.apply();
                Toast.makeText(MainActivity.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headerLayoutEditor.getVisibility() == View.VISIBLE) {
                    Toast.makeText(MainActivity.this, headerEditorField.getText().toString().replaceAll("\\n", ""), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                android.widget.Button btn = dialog.getButton(Dialog.BUTTON_NEUTRAL);
                if (btn.getText().toString().toLowerCase().equals("editor")) {
                    headerLayoutEditor.setVisibility(View.VISIBLE);
                    headerLayoutGenerate.setVisibility(View.GONE);
                    btn.setText(R.string.generator_txt);
                } else {
                    headerLayoutEditor.setVisibility(View.GONE);
                    headerLayoutGenerate.setVisibility(View.VISIBLE);
                    btn.setText(R.string.editor_txt);
                }
            }
        });


        View btnGenerate = myView.findViewById(R.id.btn_generate);
        btnGenerate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String requestMethod = (String) spinnerRequestMethod.getSelectedItem();
                String injectMethod = (String) spinnerInjectMethod.getSelectedItem();
                String urlHost = txtUrlHost.getText().toString();


                String headers = "";
                for (int i = 0; i < checkExtraHeaders.length; i++) {
                    CheckBox chk = checkExtraHeaders[i];

                    int headerType = (((i >= 0) && (i <= 2))
                            ? 1 : (((i >= 3) && (i <= 4)) ? 2 : 0));

                    if (chk.isChecked()) {
                        switch (headerType) {
                            case 1:
                                headers += extraHeaderNames[i] + ": " + urlHost + "[crlf]";
                                break;
                            case 2:
                                headers += extraHeaderNames[i] + "[crlf]";
                                break;
                        }
                    }
                }

                String qryHostFront = ((checkQueryFront.isChecked()) ? urlHost + "@" : "");
                String qryHostBack = ((checkQueryBack.isChecked()) ? "@" + urlHost : "");

                String httpData = String.format("%s %s HTTP/1.1[crlf]Host: %s[crlf]%s[crlf]", requestMethod,
                        (qryHostFront + ((requestMethod.equals("CONNECT")) ? "[host_port]" : ("http://" + urlHost + qryHostBack))),
                        urlHost,
                        headers);

                String httpData2 = String.format("%s %s HTTP/1.1[crlf]Host: %s[crlf]%s[crlf]", requestMethod,
                        ((requestMethod.equals("CONNECT")) ? "[host_port]" : ("http://" + urlHost + qryHostBack)),
                        urlHost,
                        "");

                httpData = (injectMethod.equals("Front Inject")) ? httpData + httpData2 : httpData;
                httpData = (injectMethod.equals("Back Inject")) ? httpData2 + httpData : httpData;

                headerEditorField.setText(httpData
                        .replace("[crlf]", "[crlf]\n").trim());

                android.widget.Button btn = dialog.getButton(Dialog.BUTTON_NEUTRAL);
                if (btn.getText().toString().toLowerCase().equals("editor")) {
                    headerLayoutEditor.setVisibility(View.VISIBLE);
                    headerLayoutGenerate.setVisibility(View.GONE);
                    btn.setText(R.string.generator_txt);
                } else {
                    headerLayoutEditor.setVisibility(View.GONE);
                    headerLayoutGenerate.setVisibility(View.VISIBLE);
                    btn.setText(R.string.editor_txt);
                }
            }
        });
    }

    // ssl settings dialog
    void showSslSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        builder.setTitle("Advanced SSL Settings");

        View myView = inflater.inflate(R.layout.advssl_layout, null);

        final CheckBox checkTrueSsl = (CheckBox) myView.findViewById(R.id.checkbox_truessl);

        final CheckBox checkSpoofSsl = (CheckBox) myView.findViewById(R.id.checkbox_spoofssl);

        final EditText spoofHost = (EditText) myView.findViewById(R.id.input_spoof_host);
        final EditText spoofPort = (EditText) myView.findViewById(R.id.input_spoof_port);

        checkTrueSsl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isChecked = checkTrueSsl.isChecked();

                checkSpoofSsl.setEnabled(isChecked);

                spoofHost.setEnabled(checkSpoofSsl.isChecked() && checkSpoofSsl.isEnabled());
                spoofPort.setEnabled(checkSpoofSsl.isChecked() && checkSpoofSsl.isEnabled());
            }
        });

        checkSpoofSsl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spoofHost.setEnabled(checkSpoofSsl.isChecked() && checkSpoofSsl.isEnabled());
                spoofPort.setEnabled(checkSpoofSsl.isChecked() && checkSpoofSsl.isEnabled());
            }
        });

        checkTrueSsl.setChecked(prefs.getBoolean("KEY_ADV_SSL_TRUESSL_CHECKED", false));
        checkSpoofSsl.setChecked(prefs.getBoolean("KEY_ADV_SSL_SPOOFSSL_CHECKED", false));

        spoofHost.setText(prefs.getString("KEY_ADV_SSL_SPOOFHOST", ""));
        spoofPort.setText(prefs.getString("KEY_ADV_SSL_SPOOFPORT", "0"));

        builder.setView(myView);

        LinearLayout layout = (LinearLayout) myView.findViewById(R.id.my_layout);
        layout.requestFocus();

        builder.setPositiveButton("Ok", null);
        builder.setNegativeButton("Cancel", null);

        final AlertDialog dialog = builder.create();

        dialog.show();

        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("KEY_ADV_SSL_TRUESSL_CHECKED", checkTrueSsl.isChecked());
                editor.putBoolean("KEY_ADV_SSL_SPOOFSSL_CHECKED",
                        (checkSpoofSsl.isEnabled() && checkSpoofSsl.isChecked()));
                editor.putString("KEY_ADV_SSL_SPOOFHOST", "" + spoofHost.getText());
                int spport = (spoofPort.getText().toString().trim().equals("")) ? 0 : Integer.valueOf(spoofPort.getText().toString());
                spport = (spport > 65535 ? 65535 : spport);
                editor.putString("KEY_ADV_SSL_SPOOFPORT", "" + spport);
                editor.apply();

                Toast.makeText(MainActivity.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    final int vpnRequestCode = 11011;

    // Lets the first loaded connect ad show even while the activity is paused
    private boolean pendingInitialAd = true;

    // Set when the connect ad failed to load
    volatile boolean adFailed = false;

    public void onVpnConnected() {
        showConnectedState(true);
    }

    @Override
    public void onVpnDisconnected() {
        showDisconnectedState(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        bannerContainer = (LinearLayout) this.findViewById(R.id.bottom_banner_container);

        bottomBannerAd = new AdView(this);
        bottomBannerAd.setAdSize(AdSize.BANNER);
        bottomBannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        bottomBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                suspendIdleCheck(); // Suspends the idle timeout while an ad is being viewed
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // Failures other than no-fill let the idle timer keep running
                if (errorCode != AdRequest.ERROR_CODE_NO_FILL) {
                    checkIdleTimeout();
                } else {
                    suspendIdleCheck();   // No ads are available, so don't count any time toward the timeout
                }
            }
        });

        bannerContainer.addView(bottomBannerAd);


        serverContainer = (RelativeLayout) findViewById(R.id.server_container);
        serverImage = (ImageView) findViewById(R.id.server_image);
        serverText = (TextView) findViewById(R.id.server_text);
        settingsContainer = (RelativeLayout) findViewById(R.id.settings_main);
        connectButton = (Button) findViewById(R.id.connect_button);
        comboSettingText = (TextView) findViewById(R.id.combo_setting);
        rxNumText = (TextView) findViewById(R.id.rx_num);
        rxUnitText = (TextView) findViewById(R.id.rx_unit);
        txNumText = (TextView) findViewById(R.id.tx_num);
        txUnitText = (TextView) findViewById(R.id.tx_unit);

        serverContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vpnBinder != null) {
                    if (vpnBinder.isConnected()) {
                        Toast.makeText(MainActivity.this, "disconnect to change region", Toast.LENGTH_SHORT).show();
                    } else {
                        showRegionPicker();
                    }
                } else {
                    showRegionPicker();
                }
            }
        });

        settingsContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vpnBinder != null) {
                    if (vpnBinder.isConnected()) {
                        Toast.makeText(MainActivity.this, "disconnect to change setting", Toast.LENGTH_SHORT).show();
                    } else {
                        showStealthSettings();
                    }
                } else {
                    showStealthSettings();
                }
            }
        });

        connectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connection state is disconnected
                if (connectButton.getText().equals(getString(R.string.connect))) {
                    // Request vpn Permission
                    Intent intent = VpnService.prepare(MainActivity.this);
                    if (intent != null) {
                        // Vpn permission not granted
                        startActivityForResult(intent, vpnRequestCode);
                    } else {
                        // Vpn permission already granted
                        onActivityResult(vpnRequestCode, RESULT_OK, null);
                    }
                }
                // Connection state is connected
                else if (connectButton.getText().equals(getString(R.string.disconnect))) {

                    if (disconnectDialog != null) {
                        if (disconnectDialog.isShowing()) {
                            disconnectDialog.dismiss();
                        }
                        disconnectDialog.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Disconnect?");
                        builder.setIcon(R.mipmap.ic_launcher);

                        builder.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                                // Disconnect ...
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopVpn();
                                    }
                                }).start();
                            }
                        });

                        builder.setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                            }
                        });

                        builder.setView(disconnectAdView);

                        disconnectDialog = builder.create();
                        disconnectDialog.show();
                    }
                } else {
                    // Any other button state: stop the vpn
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            stopVpn();
                        }
                    }).start();
                }
            }
        });

        registerStateReceiver();
        loadInterstitialAds();

        Object[] ads = createBannerAd("YOUR_BANNER_AD_UNIT_ID");
        disconnectAdView = (View) ads[0];
        disconnectAd = (AdView) ads[1];

        ads = createBannerAd("YOUR_BANNER_AD_UNIT_ID");
        quitAdView = (View) ads[0];
        quitAd = (AdView) ads[1];

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Ruda-Regular.ttf");
        TextView[] texts = {
                ((TextView) findViewById(R.id.server_text)),
                ((TextView) findViewById(R.id.combo_setting)),
                ((TextView) findViewById(R.id.rx_num)),
                ((TextView) findViewById(R.id.rx_unit)),
                ((TextView) findViewById(R.id.tx_num)),
                ((TextView) findViewById(R.id.tx_unit)),
                ((TextView) findViewById(R.id.region_text)),
                ((TextView) findViewById(R.id.settings_text)),
                ((TextView) findViewById(R.id.uploaded_text)),
                ((TextView) findViewById(R.id.downloaded_text)),
        };
        for (TextView text : texts)
            text.setTypeface(typeface);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Ruda-Bold.ttf");
        connectButton.setTypeface(typeface);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (statusTimer != null)
            statusTimer.cancel();

        unregisterStateReceiver();

        if (serviceBound) {
            try {
                unbindService(vpnConnection);
            } catch (Exception e) {
            }

            try {
                unbindService(reconnectConnection);
            } catch (Exception e) {
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.about:

                if (aboutDialog != null) {
                    if (aboutDialog.isShowing()) {
                        aboutDialog.dismiss();
                    }
                    aboutDialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                        }
                    });

                    aboutDialog = builder.create();

                    View v = getLayoutInflater().inflate(R.layout.about_view, null);

                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Ruda-Regular.ttf");

                    TextView aboutText = ((TextView) v.findViewById(R.id.about_text));

                    aboutText.setTypeface(typeface);

                    aboutText.setText("Anonytunes VPN" + getVersionName() +
                            "\n100% Free and Unlimited VPN.");

                    aboutDialog.setView(v);

                    aboutDialog.show();
                }

                return true;
            case R.id.quit:
                if (quitDialog != null) {
                    if (quitDialog.isShowing()) {
                        quitDialog.dismiss();
                    }
                    quitDialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle("Exit " + getString(R.string.app_name) + "?");
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int whichButton) {
                            if (vpnBinder != null) {
                                vpnBinder.shutdown();
                            }
                            finish();
                            System.exit(0);
                        }
                    });
                    builder.setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int whichButton) {
                        }
                    });

                    builder.setView(quitAdView);

                    quitDialog = builder.create();
                    quitDialog.show();
                }

                return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        loadBannerAd(bottomBannerAd);
        loadInterstitial(disconnectedInterstitial);
        loadBannerAd(quitAd);
        loadBannerAd(disconnectAd);

        if (vpnBinder != null) {
            // Show a loaded connect ad or retry a failed one
            if (connectedInterstitial.isLoaded()) {
                long timeElapsed = (System.currentTimeMillis() - lastAdShownMillis) / 1000;

                if ((lastAdShownMillis == 0 || timeElapsed > 60) &&
                        vpnBinder != null && vpnBinder.isConnected() && adsEnabled) {
                    showInterstitialWithProgress(2500, connectedInterstitial);
                }
            } else if (adFailed) {
                loadInterstitial(connectedInterstitial);
            }
        }

        boolean checked = prefs.getBoolean("KEY_STEALTH_CHECKED", false);
        comboSettingText.setText((checked) ? R.string.combo_on : R.string.combo_off);

        // Load region index
        regionIndex = prefs.getInt("LOCATION_INDEX", 0);
        updateRegion(regionIndex);

        if (vpnBinder != null) {
            // Update vpn stats
            updateTxStats(vpnBinder.getTxBytes());
            updateRxStats(vpnBinder.getRxBytes());
        } else {
            if (isServiceRunning(AppVpnService.class)) {
                Intent intent = new Intent(this, AppVpnService.class);

                startService(intent);

                bindService(intent, reconnectConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle selected result
        if (requestCode == vpnRequestCode) {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case vpnRequestCode:
                        Intent intent = new Intent(this, AppVpnService.class);

                        startService(intent);

                        bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE);

                        if (vpnBinder != null) {
                            sendVpnConfig();
                        }
                        break;
                }
            }
        }
    }

    // Clear combo preferences
    void clearStealthPrefs() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("KEY_STEALTH_CHECKED");
        editor.remove("KEY_CONNECTION_PROTOCOL");
        editor.remove("KEY_CONNECTION_PORT");

        editor.remove("KEY_PARENT_PROXY_CHECKED");
        editor.remove("KEY_PARENT_PROXY_HOST");
        editor.remove("KEY_PARENT_PROXY_PORT");

        editor.remove("KEY_CUSTOM_HEADER_CHECKED");
        editor.remove("KEY_CUSTOM_HEADER_URLHOST");
        editor.remove("KEY_CUSTOM_HEADER_REQMETHOD");
        editor.remove("KEY_CUSTOM_HEADER_INJMETHOD");
        editor.remove("KEY_CUSTOM_HEADER_QRYMETHOD");
        editor.remove("KEY_CUSTOM_HEADER_XTRHEADER");
        editor.remove("KEY_CUSTOM_HEADER_STRING");

        editor.remove("KEY_ADV_SSL_CHECKED");
        editor.remove("KEY_ADV_SSL_TRUESSL_CHECKED");
        editor.remove("KEY_ADV_SSL_SPOOFSSL_CHECKED");
        editor.remove("KEY_ADV_SSL_SPOOFHOST");
        editor.remove("KEY_ADV_SSL_SPOOFPORT");

        editor.apply();
    }

    private ServiceConnection reconnectConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnBinder = (AppVpnService.VpnBinder) service;
            vpnBinder.attachActivity(MainActivity.this);
            updateTxStats(vpnBinder.getTxBytes());
            updateRxStats(vpnBinder.getRxBytes());

            if (vpnBinder.isConnected()) {
                startStatusTimer();
                showConnectedState(false);
            } else {
                showDisconnectedState(false);
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnBinder = null;
            serviceBound = false;
        }
    };

    private ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnBinder = (AppVpnService.VpnBinder) service;
            vpnBinder.attachActivity(MainActivity.this);

            // Now send vpn configuration
            sendVpnConfig();

            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnBinder = null;
            serviceBound = false;
        }
    };
}
