// Stand-in for Google mobile ads' AdView: an ad service, not rebuilt. An empty view group,
// as the real one is a view group: with no child it takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Serves no ad. */
    public void loadAd(AdRequest request) {
    }
}
