// Stand-in for Yandex Mobile Ads' interstitial listener: see InterstitialAd.
package com.yandex.mobile.ads;

/**
 * Only the loaded event here; the Yandex listener also reports load failure, showing, dismissal
 * and clicks.
 */
public interface InterstitialEventListener {
    void onInterstitialLoaded();

    class SimpleInterstitialEventListener implements InterstitialEventListener {
        @Override
        public void onInterstitialLoaded() {
        }
    }
}
