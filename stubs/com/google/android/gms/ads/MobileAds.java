// Stand-in for Google mobile ads' MobileAds, which starts the service: an ad service, not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
