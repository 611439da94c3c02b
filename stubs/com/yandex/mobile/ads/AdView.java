// Stand-in for Yandex Mobile Ads' banner (an ad service, not rebuilt): a plain view, inflated from
// the layout, that shows its block id once it is asked to load.
package com.yandex.mobile.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Never fetches an ad and ignores the request. The size only sets a minimum height, with no width.
 */
public class AdView extends TextView {
    private String blockId;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight(adSize.height);
    }

    public void loadAd(AdRequest request) {
        setText("Реклама: " + blockId);
    }
}
