// Stand-in for Google mobile ads' start-up (MobileAds): an ad service, not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;

public class h {

    /** Starts the ad service. */
    public static void a(Context context, String appId) {
    }
}
