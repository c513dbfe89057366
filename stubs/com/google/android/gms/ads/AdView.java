// Stand-in for Google mobile ads' AdView: an ad service, not rebuilt. The view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Serves no ad. */
    public void loadAd(AdRequest request) {
    }
}
