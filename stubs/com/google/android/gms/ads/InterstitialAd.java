// Stand-in for Google Mobile Ads' interstitial (an ad service, not rebuilt): loadAd reports
// "loaded" on the main thread; show() opens a plain dialog in the ad's place.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Always reports loaded and never a failure. Google's loadAd throws when no ad unit id is set.
 * Here show() opens a dialog even before loading, instead of a full-screen ad.
 */
public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded());
    }

    public void show() {
        new AlertDialog.Builder(context).setMessage("Реклама: " + adUnitId).show();
    }
}
