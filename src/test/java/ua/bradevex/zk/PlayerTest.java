/*
 * Drives PlanA's MediaPlayer through taps, play and pause, seek bar drags, next, auto-advance,
 * audio focus loss, the background notification, destroy and the back key. Time passes through
 * advance, which idles the main looper by whole seconds and so runs both the activity's periodic
 * progress updates and the shadow player's clock. HeaderRecordingMediaPlayer is installed for the
 * whole class, so any test can read the headers the last stream was opened with. Every stream
 * lasts 180000 ms (set in AppTest), which fixes the 03:00 label, the seek bar maximum and when
 * completion fires.
 */
package ua.bradevex.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import player.zk.fm.R;

@Config(shadows = PlayerTest.HeaderRecordingMediaPlayer.class)
public class PlayerTest extends AppTest {
    /** Keeps the headers a stream was opened with, which Robolectric's MediaPlayer drops. */
    @Implements(MediaPlayer.class)
    public static class HeaderRecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static so the test can read it without the shadow instance; it holds the map from the
         * most recent setDataSource call.
         */
        static Map<String, String> headers;

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            HeaderRecordingMediaPlayer.headers = headers;
            // Delegating keeps the shadow's own data source state, which assertPlaying reads.
            super.setDataSource(context, uri, headers);
        }
    }

    private void assertPlaying(int row) {
        // Field 2 of a row is its stream url, which must be the player's current source.
        assertEquals(DataSource.toDataSource(activity.tracks.get(row)[2]), shadowOf(activity.mediaPlayer).getDataSource());
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void tappedRowPlaysWithControlsSeekBarAutoAdvanceAndFocusLoss() {
        start();
        MediaPlayer player = tap(1);
        assertPlaying(1);
        // The stream must be opened with PlanA's userAgent sent as the User-Agent header.
        assertEquals(PlanA.userAgent, HeaderRecordingMediaPlayer.headers.get("User-Agent"));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(180000, seekBar.getMax());
        advance(65);
        // 65 s of looper time gives about 65000 ms of progress, within 200 ms; that position shows
        // as 01:05, and the 180000 ms duration as 03:00.
        assertEquals(65000, seekBar.getProgress(), 200);
        assertEquals("01:05", text(R.id.mus_time));
        assertEquals("03:00", text(R.id.fixed_time));

        activity.findViewById(R.id.butplay).performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, icon(R.id.butplay));
        activity.findViewById(R.id.butplay).performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause, icon(R.id.butplay));

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // While the thumb is held, moving the progress must not seek, so the position stays near
        // 65000; on release it seeks to 150000, and one more second gives about 151000.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(150000);
        assertEquals(65000, player.getCurrentPosition(), 200);
        drag.onStopTrackingTouch(seekBar);
        advance(1);
        assertEquals(151000, player.getCurrentPosition(), 200);

        activity.findViewById(R.id.butnext).performClick();
        waitFor(() -> activity.mediaPlayer.isPlaying());
        assertPlaying(2);
        // Idling 181 s runs past the 180 s end, so completion must start the next row, index 3.
        advance(181);
        waitFor(() -> activity.currentIndex == 3 && activity.mediaPlayer.isPlaying());
        assertPlaying(3);

        // A transient focus loss must pause playback and switch the control back to the play icon.
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, icon(R.id.butplay));

        // On the last row neither next nor completion moves past the end, so currentIndex stays at
        // last.
        int last = activity.tracks.size() - 1;
        tap(last);
        activity.findViewById(R.id.butnext).performClick();
        advance(181);
        assertEquals(last, activity.currentIndex);
    }

    @Test
    public void radioListsFifteenStationsAndPlaysOne() {
        start();
        // Menu id 29 fills the list at once, since nothing is awaited before the size check; field
        // 0 of row 1 is the station name.
        choose(29);
        assertEquals(15, activity.tracks.size());
        assertEquals("Europa Plus", activity.tracks.get(1)[0]);
        tap(1);
        assertPlaying(1);
    }

    @Test
    public void notificationWhilePlayingInBackgroundDrivesThePlayer() {
        start();
        MediaPlayer player = tap(0);
        // Pausing the activity while a track plays must post notification 1; its RemoteViews are
        // inflated here so its buttons can be clicked.
        controller.pause();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        View panel = notification.contentView.apply(activity.getApplicationContext(), null);
        assertEquals("Северный Ветер - Белые ночи", ((TextView) panel.findViewById(R.id.songname)).getText().toString());

        // The play button must pause the player, and the next button must move to row 1 and play
        // it.
        panel.findViewById(R.id.play_notify).performClick();
        waitFor(() -> !player.isPlaying());
        panel.findViewById(R.id.next_notify).performClick();
        waitFor(() -> activity.currentIndex == 1 && activity.mediaPlayer.isPlaying());

        controller.resume();
        // Resuming the activity must cancel the notification.
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void destroyReleasesThePlayerAndAudioFocusAndStopsTheTicker() {
        start();
        MediaPlayer player = tap(0);
        // Destroy must release the player (END state), abandon the same focus listener it
        // requested, and leave no looper task scheduled after 5 s, which shows the periodic
        // updates have stopped.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
        advance(5);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void backWarnsOnceThenExitsWithinTwoSeconds() {
        start();
        MediaPlayer player = tap(0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed (returns true) and shows the warning toast without
        // finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Нажмите ещё раз для выхода!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After 3 s the two-second window has passed, so the next press warns again; only the
        // press right after it finishes the activity and releases the player.
        advance(3);
        ShadowToast.reset();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Нажмите ещё раз для выхода!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
