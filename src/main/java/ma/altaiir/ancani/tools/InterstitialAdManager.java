/*
 * Throttles a full-screen interstitial ad. The counter and the last-shown time are static and
 * shared by every instance, while each instance loads its own ad and reloads it after it is
 * closed.
 */
package ma.altaiir.ancani.tools;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdManager {

    private Activity activity;
    private InterstitialAd interstitialAd;
    private static int showCount = 0;
    /**
     * Starts a minute in the past, so the time check passes right after the class loads.
     */
    private static long lastShownTime = System.currentTimeMillis() - (60 * 1000);

    public InterstitialAdManager(Activity activity, int adUnitId) {
        this.activity = activity;
        interstitialAd = new InterstitialAd(this.activity);
        interstitialAd.setAdUnitId(this.activity.getResources().getString(adUnitId));
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAd();
            }
        });
        loadAd();
    }

    private void loadAd() {
        // Create ad request
        AdRequest adRequest = new AdRequest.Builder().build();
        // Prepare ad for display
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the ad only when a minute has passed since the last showing, an ad is loaded, and at
     * least three earlier calls have been counted. Example: with an ad loaded and the minute
     * passed, calls one to three raise showCount to 3, and the fourth call shows the ad and resets
     * the count. Calls made inside the minute also count.
     */
    public void showAdIfReady() {
        long now = System.currentTimeMillis();
        if(now - lastShownTime >= 60 * 1000) {
            if (interstitialAd.isLoaded()) {
                if(showCount >= 3) {
                    interstitialAd.show();
                    showCount = 0;
                    lastShownTime = now;
                } else {
                    showCount++;
                }
            } else if (!interstitialAd.isLoading()) {
                loadAd();
            }
        } else {
            showCount++;
        }
    }

}
