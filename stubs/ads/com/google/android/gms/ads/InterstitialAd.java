// Stand-in for the Google Mobile Ads SDK (no ad service is rebuilt): loaded from onAdLoaded until
// show(), which closes the ad at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loading, loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The unit ID is ignored, while the SDK requests ads for it.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        request.load(new AdListener() {
            @Override
            public void onAdLoaded() {
                loading = false;
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;
                if (listener != null) listener.onAdFailedToLoad(errorCode);
            }
        });
    }

    public void show() {
        if (loaded) {
            loaded = false;
            if (listener != null) listener.onAdClosed();
        }
    }
}
