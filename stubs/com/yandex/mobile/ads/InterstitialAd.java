// Stand-in for Yandex Mobile Ads' interstitial (an ad service, not rebuilt): loadAd reports
// "loaded" on the main thread; show() opens a plain dialog in the ad's place.
package com.yandex.mobile.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Always reports loaded and never a failure. Here show() opens a plain dialog instead of a
 * full-screen ad, and sends no shown or dismissed events.
 */
public class InterstitialAd {
    private final Context context;
    private String blockId;
    private InterstitialEventListener listener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInterstitialLoaded());
    }

    public void show() {
        new AlertDialog.Builder(context).setMessage("Реклама: " + blockId).show();
    }
}
