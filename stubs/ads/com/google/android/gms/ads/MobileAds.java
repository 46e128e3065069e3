// Stand-in for the Google Mobile Ads SDK (no ad service is rebuilt): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    // -1: loads succeed; else every load fails with this error code. Set only by a test's own call.
    static int loadErrorCode = -1;

    /**
     * Ignores both arguments, while the SDK starts up here.
     */
    public static void initialize(Context context, String applicationId) {
    }

    public static void setLoadErrorCode(int errorCode) {
        loadErrorCode = errorCode;
    }
}
