// Stand-in for Google mobile ads' InterstitialAd: an ad service, not rebuilt. It serves no ad: it
// counts as loaded once loadAd was called, and showing it only closes it again.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return false;
    }

    /** Shows the ad, which closes at once. */
    public void show() {
        loaded = false;
        listener.onAdClosed();
    }
}
