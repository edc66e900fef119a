// Stand-in for Google Mobile Ads' AdView: no ad service answers here, so it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /** Loads nothing: the view stays empty. */
    public void loadAd(AdRequest adRequest) {
    }
}
