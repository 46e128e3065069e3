// Stand-in for the Google Mobile Ads SDK (no ad service is rebuilt): only the members the app calls.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    // Reports the load's outcome to the listener on the main thread.
    void load(final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // No ad is fetched, while the SDK requests one over the network.
                if (MobileAds.loadErrorCode < 0) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(MobileAds.loadErrorCode);
                }
            }
        });
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
