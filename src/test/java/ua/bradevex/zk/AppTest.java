/*
 * Base for the Robolectric tests: useSite runs before each test, which then usually calls start
 * and drives PlanA through these helpers. MusicSite is built once per JVM and kept in a static
 * field, but useAsProxy runs again before every test because BrowseTest repoints http.proxyPort.
 * waitFor is the one waiting primitive. It alternates a real 20 ms sleep, which lets background
 * threads move on, with advancing the paused main looper by the same 20 ms, so delayed posts and
 * network callbacks both make progress.
 */
package ua.bradevex.zk;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import player.zk.fm.R;
import site.MusicSite;

/** Runs PlanA under Robolectric against the site stand-in, with every stream playable. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static MusicSite site;
    ActivityController<PlanA> controller;
    PlanA activity;

    @Before
    public void useSite() throws Exception {
        if (site == null) {
            site = new MusicSite("stubs/site/catalogue.tsv");
        }
        site.useAsProxy();
        // Every data source reports a duration of 180000 ms (03:00) and prepares with no delay;
        // PlayerTest relies on this for the seek bar maximum and for when completion fires.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** Starts PlanA and waits until its first page is listed. */
    void start() {
        controller = Robolectric.buildActivity(PlanA.class).setup();
        activity = controller.get();
        // Returns once at least PAGE_SIZE rows are present, that is, once the first page has been
        // fetched and listed.
        waitFor(() -> activity.tracks.size() >= MusicSite.PAGE_SIZE);
    }

    /** Picks a drawer entry as a tap on it does. */
    void choose(int menuId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuId, 0);
    }

    /** Lets background work and the main looper run for a while. */
    static void settle() {
        // Has no condition of its own: it runs waitFor for 500 ms of wall time so pending work
        // gets both thread and looper time.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The drawable resource an ImageView of PlanA shows. */
    int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a row and waits until its stream plays. */
    MediaPlayer tap(int position) {
        // Only position and id are passed, so the view argument can be null; the wait covers
        // whatever the tap does before playback starts.
        list().performItemClick(null, position, position);
        waitFor(() -> activity.mediaPlayer.isPlaying());
        return activity.mediaPlayer;
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** Runs the main looper, its clock in step, until the condition holds, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(20);
                // Moving the paused looper's clock by the time just slept keeps scheduled tasks in
                // step with the wall clock.
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            // Only exceptions from the condition or the sleep land here; the timeout's
            // AssertionError is an Error, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }
}
