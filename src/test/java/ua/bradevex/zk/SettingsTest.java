/*
 * Covers the drawer header's theme switch, the share, rate and policy drawer items, and the two
 * banner providers. The theme is checked through the toolbar colour, the control icons and the
 * "dark" flag in the "zk" shared preferences, before and after a destroy and new start. The banner
 * text and the interstitial dialog message include the unit ids from AppConfig, so the ad checks
 * compare plain strings.
 */
package ua.bradevex.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import player.zk.fm.R;

public class SettingsTest extends AppTest {
    private int color(int id) {
        // getColor without a theme returns the raw resource colour to compare with.
        return activity.getResources().getColor(id);
    }

    private int toolbarColor() {
        // Assumes the toolbar background is a ColorDrawable; the cast throws otherwise.
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    private Switch themeSwitch() {
        return (Switch) ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.change_theme);
    }

    @Test
    public void themeSwitchAppliesSavesAndIsRestoredAtTheNextStart() {
        start();
        // A track is playing, so the play control shows pause, and its dark icon (blpause) can be
        // checked.
        tap(0);
        // Checking the switch must apply the dark colours at once and store dark=true.
        themeSwitch().setChecked(true);
        assertEquals(color(R.color.darkColorPrimary), toolbarColor());
        assertEquals(R.drawable.blnext, icon(R.id.butnext));
        assertEquals(R.drawable.blpause, icon(R.id.butplay));
        assertTrue(activity.getSharedPreferences("zk", 0).getBoolean("dark", false));
        controller.pause().stop().destroy();

        start();
        // The next start must restore the switch state and the dark icons from the stored flag.
        assertTrue(themeSwitch().isChecked());
        assertEquals(color(R.color.darkColorPrimary), toolbarColor());
        assertEquals(R.drawable.bldownload, icon(R.id.butdownload));
        themeSwitch().setChecked(false);
        assertEquals(color(R.color.colorPrimary), toolbarColor());
        assertEquals(R.drawable.next, icon(R.id.butnext));
        assertEquals(R.drawable.play, icon(R.id.butplay));
        // A default of true makes sure a stored false is read, not a missing key.
        assertTrue(!activity.getSharedPreferences("zk", 0).getBoolean("dark", true));
    }

    @Test
    public void shareSendsAChooserAndRateFallsBackToTheWebLink() {
        start();
        choose(R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains(activity.getString(R.string.app_name)));
        // The shared text is the web store page for AppConfig.appId.
        assertEquals("https://play.google.com/store/apps/details?id=player.zk.fm", share.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.nav_send);
        assertEquals(Uri.parse("market://details?id=player.zk.fm"), shadowOf(activity).getNextStartedActivity().getData());
        // With checkActivities on, startActivity throws when no activity resolves the intent. Only
        // the web URL gets a resolver, so the market intent fails and the web intent is started
        // instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=player.zk.fm");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        choose(R.id.nav_send);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void policyDialogItemsOpenPolicyWithTheirOwnText() {
        start();
        String[] texts = new String[2];
        for (int item = 0; item < 2; item++) {
            choose(R.id.politic);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Each policy dialog item starts Policy; the intent is run in its own Policy instance
            // to read the text that item selects.
            shadowOf(dialog).clickOnItem(item);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            Policy policy = Robolectric.buildActivity(Policy.class, intent).setup().get();
            texts[item] = ((TextView) policy.findViewById(R.id.policy_text)).getText().toString();
        }
        assertEquals(activity.getString(R.string.privacy_policy), texts[0]);
        assertEquals(activity.getString(R.string.rightholders), texts[1]);
    }

    @Test
    public void adsPlaceTheChosenBannerAndShowTheInterstitialOnceLoaded() {
        try {
            // Runs the same checks for both banner types; the finally block restores false so
            // later tests get the default.
            for (boolean yandex : new boolean[]{false, true}) {
                AppConfig.useYandexAds = yandex;
                start();
                // The Yandex banner sits in banner_view; otherwise the banner is the second child
                // of forad.
                TextView banner = (TextView) (yandex ? activity.findViewById(R.id.banner_view)
                        : ((android.view.ViewGroup) activity.findViewById(R.id.forad)).getChildAt(1));
                assertEquals(yandex ? com.yandex.mobile.ads.AdView.class : com.google.android.gms.ads.AdView.class, banner.getClass());
                assertEquals("Реклама: banner", banner.getText().toString());
                activity.showInterstitialAd();
                waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
                assertEquals("Реклама: interstitial", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                ShadowAlertDialog.reset();
                // Each pass destroys its activity before the next one starts.
                controller.pause().stop().destroy();
            }
        } finally {
            AppConfig.useYandexAds = false;
        }
    }
}
