// Stand-in for Google Mobile Ads' banner size: see AdView.
package com.google.android.gms.ads;

/**
 * Holds a fixed 50-pixel height, where Google's smart banner fits its height and full width to the
 * screen.
 */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);
    final int height;

    AdSize(int height) {
        this.height = height;
    }
}
