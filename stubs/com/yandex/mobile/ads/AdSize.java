// Stand-in for Yandex Mobile Ads' banner size: see AdView.
package com.yandex.mobile.ads;

/**
 * Keeps only a 50-pixel height, where the Yandex size is 320 by 50 density-independent pixels.
 */
public class AdSize {
    public static final AdSize BANNER_320x50 = new AdSize(50);
    final int height;

    AdSize(int height) {
        this.height = height;
    }
}
