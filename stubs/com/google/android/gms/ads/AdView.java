// Stand-in for Google Mobile Ads' banner (an ad service, not rebuilt): a plain view that shows
// its unit id once it is asked to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Never fetches an ad. It does not check that size and unit id are set, where Google's loadAd
 * throws if they are not. The size only sets a minimum height.
 */
public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight(adSize.height);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        setText("Реклама: " + adUnitId);
    }
}
