// Stand-in for the Google Mobile Ads SDK (no ad service is rebuilt): only the members the app calls.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp, heightDp;

    /**
     * Package-private here, but public in the SDK.
     */
    AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
