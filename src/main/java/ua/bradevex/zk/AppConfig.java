/*
 * Process-wide static state read across the app: NotificationReceiver ignores broadcasts while
 * activity is null, and TrackAdapter colours every row from textColor and accentColor each time it
 * binds one.
 */
package ua.bradevex.zk;

import android.graphics.Color;

import com.snappydb.DB;

/**
 * Shared state of the app: the running activity, the key-value store and the theme colours the
 * list rows are drawn with, plus the store and ad identifiers.
 */
public class AppConfig {
    public static PlanA activity;
    public static DB db;
    public static int textColor = Color.parseColor("#6D6D6D");
    public static int accentColor = Color.parseColor("#3466D5");
    public static String appId = "player.zk.fm";
    /**
     * SettingsTest sets this before each start to try both banner types, then resets it to false.
     */
    public static boolean useYandexAds = false;
    public static String bannerUnitId = "banner";
    public static String interstitialUnitId = "interstitial";
}
