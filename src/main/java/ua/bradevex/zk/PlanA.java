/*
 * Builds the main screen of a music player. It fetches paged track lists from a web site with
 * jsoup in an AsyncTask, shows them in a ListView through TrackAdapter, and streams the tapped row
 * with a single MediaPlayer. Rows are String arrays shared between tracks, the list on screen, and
 * playlist, which is persisted through AppConfig.db. category picks the source: "radio" and
 * "playlist" are filled locally, and any other value is fetched page by page using pageOffset,
 * with loadGeneration keeping a load started before a clear away from the new list. Playback runs
 * playCurrent, then prepareAsync, then onPrepared, which starts the sound and the progressTicker;
 * onCompletion moves on through playNext. A RemoteViews notification mirrors the play state while
 * the activity is in the background, and downloads go through PRDownloader into the Download
 * folder.
 */
package ua.bradevex.zk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;
import com.yandex.mobile.ads.InterstitialAd;
import com.yandex.mobile.ads.InterstitialEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jsoup.nodes.Document;

import player.zk.fm.R;

public class PlanA extends android.support.v7.app.AppCompatActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, NavigationView.OnNavigationItemSelectedListener, TrackActionListener {

    /**
     * Sent as the User-Agent header on page fetches and on stream requests. onCreate replaces it
     * with the default user agent of a WebView when that succeeds, so this literal is only used if
     * that lookup throws.
     */
    public static String userAgent =
            "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";
    /**
     * Prefix for every category request, and for any data-file path that does not already start
     * with "http".
     */
    String baseUrl = "http://muzmo.ru";
    /**
     * Every use in this class first assigns it from element 2 of the current row, in playCurrent
     * and DownloadClick.
     */
    String currentUrl = "http://dll.zk.fm/music/9/8b/hiti_2018_-_dan_balan__matteo_-_allegro_ventigo_(zf.fm).mp3";
    TextView currentTimeView, durationView;
    Toolbar toolbar;
    NavigationView navigationView;
    ViewFlipper viewFlipper;
    /**
     * Null before the first play and after releasePlayer; playCurrent creates a new instance for
     * each track.
     */
    MediaPlayer mediaPlayer;
    SeekBar seekBar;
    RemoteViews notificationView;
    NotificationManager notificationManager;
    Notification notification;
    ListView trackList;
    ProgressBar loadingIndicator;
    // entries: {name, subtitle, stream url, image url, info, id}
    ArrayList<String[]> tracks, playlist;
    TrackAdapter adapter;
    /**
     * Set by a search submit and reset only in onCreate; loadMoreIfNeeded reads it to decide
     * whether a search list may page further.
     */
    Boolean searching = false;
    /**
     * Cleared while the user drags the seek bar, so progressTicker stops moving the thumb under
     * the finger.
     */
    Boolean updateProgress = true;
    /**
     * The "&start=" value sent with the next page request. It is reset to 0 together with
     * loadGeneration under the activity's lock.
     */
    int pageOffset = 0;
    // Bumped whenever the list is cleared for a new category or search; a load started before
    // that leaves the new list and its offset alone.
    int loadGeneration = 0;
    /**
     * False from playCurrent until onPrepared. Seeking and the completion handler both wait on it.
     */
    Boolean prepared = false;
    /**
     * Index into tracks of the row being played or last played; list clicks and playNext set it.
     */
    int currentIndex = 0;
    /**
     * Either a path and query appended to baseUrl, or one of the local sources "radio" and
     * "playlist". The initial value is the list fetched at startup.
     */
    String category = "top?sort=3";
    /**
     * Navigation entries built in onCreate. Each entry's id is the menu item id, and its target
     * becomes category when that item is chosen.
     */
    List<MenuEntry> menuItems;
    /**
     * Created during field initialisation on the main thread, so progressTicker and its reposts
     * run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept so onDestroy abandons the same listener that requestAudioFocus registered.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Last buffering percentage reported by the current player's buffering listener.
     */
    int bufferPercent = 0;
    /**
     * True for 2000 ms after the first Back press; see onKeyDown.
     */
    Boolean exitPending = false;
    /**
     * The last "first + count" value that started a page load. It keeps the scroll listener from
     * loading again while the list end stays in view.
     */
    int lastScrollPosition;
    /**
     * Set by loadTracks from category; both are cleared for web categories.
     */
    Boolean playlistMode = false, radioMode = false;
    /**
     * True between onPause and onResume. setPlayingState posts the notification only while this is
     * true.
     */
    Boolean inBackground = false;
    /**
     * Drawable pair for the on-screen play button. The theme methods swap these between the light
     * and dark sets.
     */
    int playIcon = R.drawable.play, pauseIcon = R.drawable.pause;

    /**
     * Defers seeking until the finger is lifted. Progress changes only record the position, touch
     * start pauses the ticker through updateProgress, and touch stop seeks (if the player is
     * prepared) and restarts the ticker.
     */
    private class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
        Integer seekPosition;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Also fires for the ticker's own setProgress calls; only the value held at touch
            // release is used.
            seekPosition = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // progressTicker sees false on its next run, removes its pending callbacks and stops
            // reposting.
            updateProgress = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seek) {
            try {
                if (prepared) {
                    // onPrepared sets the bar's max to the duration in milliseconds, so this
                    // progress value is a position in milliseconds.
                    mediaPlayer.seekTo(seekPosition);
                }
            } catch (Exception ex) {
            }
            // The ticker removed itself while dragging, so it must be posted again. It runs 100 ms
            // later, and the flag set on the next line is already true by then.
            handler.postDelayed(progressTicker, 100);
            updateProgress = true;

        }

    }

    /**
     * Reposts itself every 100 ms while updateProgress holds. On each run it moves the seek bar to
     * the player's position and refreshes the mm:ss labels for position and duration.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            // Stops the chain. onStopTrackingTouch and onPrepared are what start it again.
            if (!updateProgress) {
                handler.removeCallbacks(progressTicker);
                return;
            }
            try {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                int timeMs = mediaPlayer.getCurrentPosition();
                // Minutes, then the seconds left over. For example, 125000 ms gives 2 minutes and
                // 125 - 120 = 5 seconds, shown as "02:05".
                String currentTime = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(timeMs),
                        TimeUnit.MILLISECONDS.toSeconds(timeMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMs))
                );
                currentTimeView.setText(currentTime);
                // With no player the calls throw NullPointerException, which the catch absorbs, so
                // the labels keep their old text.
                timeMs = mediaPlayer.getDuration();
                String durationTime = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(timeMs),
                        TimeUnit.MILLISECONDS.toSeconds(timeMs) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMs))
                );
                durationView.setText(durationTime);
            } catch (Exception ex) {
            }
            // Reposted after the try, so a failed update does not end the chain.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * True only when every listed permission is granted; an empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the notification and its custom RemoteViews layout once. Afterwards, playCurrent
     * changes the song text and setPlayingState swaps the play icon and re-posts with id 1.
     * Tapping the body brings this activity forward, and the play and next buttons send broadcasts
     * with custom action strings.
     */
    private void buildNotification(String songName) {
        int icon = R.mipmap.ic_launcher;
        CharSequence tickerText = null;
        long when = System.currentTimeMillis();
        notification = new Notification(icon, tickerText, when);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationView = new RemoteViews(getPackageName(), R.layout.notifaction_controll);
        notificationView.setTextViewText(R.id.songname, songName);
        Intent intent = new Intent(this, PlanA.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notification.contentView = notificationView;
        notification.contentIntent = pendingIntent;
        // Tapping the notification removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent buttonIntent = new Intent("tj.fsociety.zk.ACTION_PLAY");
        // Both button PendingIntents use request code 100. Their actions differ, so Android keeps
        // them as two separate PendingIntents and the next button does not replace the play
        // button.
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(this, 100, buttonIntent, 0);
        notificationView.setOnClickPendingIntent(R.id.play_notify, buttonPendingIntent);

        buttonIntent = new Intent("tj.fsociety.zk.ACTION_NEXT");
        buttonPendingIntent = PendingIntent.getBroadcast(this, 100, buttonIntent, 0);
        notificationView.setOnClickPendingIntent(R.id.next_notify, buttonPendingIntent);
    }

    /**
     * Requests lasting focus for the music stream. The listener reacts only to a transient loss,
     * by flipping the button and pausing; every other focus change is ignored.
     */
    private void requestAudioFocus() {
        AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                try {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && mediaPlayer != null) {
                        setPlayingState(false);
                        mediaPlayer.pause();
                    }
                } catch (Exception ex) {
                }
            }
        };
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        audioFocusListener = listener;

    }

    /**
     * Called by the scroll listener when the list end comes into view. Local sources never page. A
     * search pages only once the list holds more than 13 rows, so a search that returned 10 rows
     * stops there while one that returned 20 asks for the next page.
     */
    private void loadMoreIfNeeded() {
        if (category.equals("playlist") || category.equals("radio")) {
            return;
        }
        if (!searching || tracks.size() > 13) {
            loadTracks();
        }
    }

    /**
     * Recolours the bars, the drawer, the list and the bottom panel, and sets the shared AppConfig
     * text and accent colours. It then notifies the adapter so rows redraw with the new colours.
     */
    private void applyDarkTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.darkColorPrimaryDark));
        }
        toolbar.setBackgroundColor(getResources().getColor(R.color.darkColorPrimary));
        navigationView.setBackgroundResource(R.color.darkColorPrimary);
        navigationView.setItemTextColor(ColorStateList.valueOf(Color.WHITE));
        navigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor("#949494")));
        AppConfig.textColor = Color.WHITE;
        AppConfig.accentColor = Color.parseColor("#5A5A5A");
        ((ImageView) findViewById(R.id.butnext)).setImageResource(R.drawable.blnext);
        ((ImageView) findViewById(R.id.butdownload)).setImageResource(R.drawable.bldownload);
        pauseIcon = R.drawable.blpause;
        playIcon = R.drawable.blplay;
        // Redraws the play button from the new icon pair, matching what the player is doing right
        // now.
        setPlayingState(mediaPlayer != null && mediaPlayer.isPlaying());
        ListView list = (ListView) findViewById(R.id.list);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        list.setBackgroundColor(getResources().getColor(R.color.darkColorPrimary));
        bottom.setBackgroundColor(getResources().getColor(R.color.darkColorPrimaryDark));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirror of applyDarkTheme with the light colours and the default icon set.
     */
    private void applyLightTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        navigationView.setBackgroundColor(Color.WHITE);
        navigationView.setItemTextColor(ColorStateList.valueOf(Color.BLACK));
        navigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor("#6D6D6D")));
        AppConfig.textColor = Color.parseColor("#6D6D6D");
        AppConfig.accentColor = Color.parseColor("#3466D5");
        ((ImageView) findViewById(R.id.butnext)).setImageResource(R.drawable.next);
        ((ImageView) findViewById(R.id.butdownload)).setImageResource(R.drawable.download);
        pauseIcon = R.drawable.pause;
        playIcon = R.drawable.play;
        setPlayingState(mediaPlayer != null && mediaPlayer.isPlaying());
        ListView list = (ListView) findViewById(R.id.list);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        list.setBackgroundColor(Color.WHITE);
        bottom.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void Back(View v) {
        // Child 0 holds the track list; downloadFile and the download menu item switch to child 1.
        viewFlipper.setDisplayedChild(0);
    }

    /**
     * Returns silently when there is no list, or when currentIndex points past its end (for
     * example after the list was cleared for a new category). Otherwise it downloads the current
     * row as "name subtitle.mp3".
     */
    public void DownloadClick(View v) {
        if (tracks == null) {
            return;
        }
        if (tracks.size() < 1) {
            return;
        }
        if (currentIndex >= tracks.size()) {
            return;
        }
        currentUrl = tracks.get(currentIndex)[2];
        downloadFile(currentUrl, tracks.get(currentIndex)[0] + " " + tracks.get(currentIndex)[1] + ".mp3");
    }

    public void NextClick(View v) {
        playNext();
    }

    /**
     * With an existing player this toggles pause and play and updates the button. With none, it
     * starts the row at currentIndex, which is 0 on a fresh start.
     */
    public void PlayClick(View v) {
        if (mediaPlayer != null) {
            boolean playState = true;
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
                playState = false;
            }
            setPlayingState(playState);
            return;
        }
        if (tracks == null || tracks.size() == 0) {
            return;
        }
        playCurrent();
    }

    /**
     * Returns part as a whole percentage of total. For example, total = 2000, part = 500 gives 25.
     * When total is 0 the division throws, the catch logs it, and 100 is returned.
     */
    public int percent(long total, long part) {
        int result = 100;
        try {
            result = (int) (part * 100 / total);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Matches on element 5, the row id. Radio rows carry ids "-1" to "-15", so stations can be
     * stored in the playlist too.
     */
    public Boolean isInPlaylist(String fileId) {
        Boolean result = false;
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i)[5].equals(fileId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Outside the playlist view, a new track is added and a track already present only produces a
     * notice. Inside the playlist view, a present track is removed from both playlist and the
     * shown list, and the highlight and currentIndex go back to row 0. An out-of-range index
     * throws and is caught and logged.
     */
    @Override
    public void onPlaylistToggle(final int index) {
        try {
            Toast message = null;
            if (!isInPlaylist(tracks.get(index)[5])) {
                // The same array object ends up in both lists.
                playlist.add(tracks.get(index));
                message = Toast.makeText(this, "Трек добавлен в плейлист", Toast.LENGTH_SHORT);
            } else {
                if (category.equals("playlist")) {
                    removeFromPlaylist(tracks.get(index)[5]);
                    currentIndex = 0;
                    tracks.remove(index);
                    adapter.setPlayingPosition(0);
                    adapter.notifyDataSetChanged();
                    message = Toast.makeText(this, "Трек удалён из плейлиста", Toast.LENGTH_SHORT);
                } else {
                    message = Toast.makeText(this, "Этот трек уже в Вашем плейлисте", Toast.LENGTH_SHORT);
                }
            }
            message.show();
            // Persisted on every toggle, including when nothing changed.
            savePlaylist();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The app button uses the theme's icon pair. The notification button always uses the light
     * drawables. Notification errors are swallowed so the app button still updates when
     * buildNotification failed.
     */
    public void setPlayingState(Boolean playingState) {
        int butDrawable = 0;
        ImageView img = (ImageView) findViewById(R.id.butplay);
        if (playingState) {
            try {
                notificationView.setImageViewResource(R.id.play_notify, R.drawable.pause);
                if (inBackground) {
                    // Uses id 1, the same id onPause posts, so this replaces the visible
                    // notification instead of adding another.
                    notificationManager.notify(1, notification);
                }
            } catch (Exception ex) {
            }
            butDrawable = pauseIcon;
        } else {
            try {
                notificationView.setImageViewResource(R.id.play_notify, R.drawable.play);
                if (inBackground) {
                    notificationManager.notify(1, notification);
                }
            } catch (Exception ex) {
            }
            butDrawable = playIcon;
        }
        img.setImageResource(butDrawable);
    }

    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Share, rate and policy are handled directly. Any other id selects a category from
        // menuItems; an id that matches no entry keeps the old category and reloads it from the
        // start.
        if (id == R.id.nav_share) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Я использую приложения " + getString(R.string.app_name) + " и Вам рекомендую!");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + AppConfig.appId);
            startActivity(Intent.createChooser(sendIntent, "Поделиться"));
            return true;
        } else if (id == R.id.nav_send) {
            try {
                // The market: scheme opens the store app. If no activity handles it,
                // ActivityNotFoundException falls through to the web store page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppConfig.appId)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AppConfig.appId)));
            }
            return true;
        } else if (id == R.id.politic) {
            showPolicyDialog();
            return true;
        }

        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).id == id) {
                category = menuItems.get(i).target;
            }
        }
        viewFlipper.setDisplayedChild(0);
        // The generation bump and the offset reset happen together under the same lock the
        // background loader takes before advancing pageOffset. A load still running for the old
        // list therefore neither shows its rows nor moves the new offset.
        synchronized (this) {
            loadGeneration++;
            pageOffset = 0;
        }
        // Reset so the scroll listener fires again when the end of the new list appears.
        lastScrollPosition = 0;
        tracks.clear();
        // -1 highlights no row, because the playing track is not part of the new list.
        adapter.setPlayingPosition(-1);
        adapter.notifyDataSetChanged();
        loadTracks();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Characters before the first separator go into the first element and everything after it into
     * the second. Every later separator is dropped. For example, "A - B" with "-" gives {"A", "B"},
     * and "A-B-C" gives {"A", "BC"}. Each character is compared as a one-character string, so only
     * a single-character separator can ever match. A null input is caught and yields {"", ""}.
     */
    public String[] splitArtistTitle(String text, String separator) {
        String artist = "", title = "";
        Boolean writeToArtist = true;
        try {
            for (int i = 0; i < text.length(); i++) {
                if (!text.substring(i, i + 1).equals(separator)) {
                    if (writeToArtist) {
                        artist += text.substring(i, i + 1);
                    } else {
                        title += text.substring(i, i + 1);
                    }
                } else {
                    writeToArtist = false;
                    continue;
                }

            }
        } catch (Exception ex) {

        }
        return new String[]{artist.trim(), title.trim()};
    }

    @Override
    public void onDownloadClick(int index) {
        // Same file naming as DownloadClick, but for the row whose download button was tapped.
        downloadFile(tracks.get(index)[2], tracks.get(index)[0] + " " + tracks.get(index)[1] + ".mp3");
    }

    /**
     * Removes entries whose element 5 equals fileId, comparing the id of each entry in turn.
     */
    public void removeFromPlaylist(String fileId) {
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i)[5].equals(fileId)) {
                playlist.remove(i);
            }
        }
    }

    /**
     * Without storage permission this only asks for it, with request code 1, and returns, so the
     * user has to tap again after granting. Otherwise it adds a progress row to the fordowns
     * container, starts the download, wires the row's hide button to cancel it, switches to the
     * downloads page and shows an interstitial ad.
     */
    public void downloadFile(final String url, String fileName) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        // Strips / " * < > : and ? from the name. For example, "AC/DC - Hit?.mp3" becomes "ACDC -
        // Hit.mp3".
        fileName = fileName.replace("/", "").replace("\"", "").replace("*", "").replace("<", "").replace(">", "").replace(":", "").replace("?", "");
        // The limit counts the ".mp3" suffix and applies after stripping. A longer name is
        // replaced by the current millisecond time plus ".mp3".
        if (fileName.length() > 50) {
            fileName = System.currentTimeMillis() + ".mp3";
        }
        final String finalName = fileName;
        final RelativeLayout downloadProgres = (RelativeLayout) getLayoutInflater().inflate(R.layout.download_progress, null);
        final TextView title = (TextView) downloadProgres.findViewById(R.id.title);
        ImageView hide = (ImageView) downloadProgres.findViewById(R.id.hide);
        title.setText("Загрузка...");
        final LinearLayout forDownloads = (LinearLayout) findViewById(R.id.fordowns);
        final ProgressBar pb = (ProgressBar) downloadProgres.findViewById(R.id.progress_down);
        forDownloads.addView(downloadProgres);

        // The Download folder at the root of external storage, created if missing.
        String destPath = Environment.getExternalStorageDirectory() + "/Download";
        Log.e("dirPath", destPath);
        File file = new File(destPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Initialised again before each download, always with the application context.
        PRDownloader.initialize(getApplicationContext());
        final int id = PRDownloader.download(url, destPath, fileName)
                .build()
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress prog) {
                        // When totalBytes is 0 the division inside percent throws, so the row
                        // shows 100 %.
                        int percent = percent(prog.totalBytes, prog.currentBytes);
                        title.setText(percent + " % - " + finalName);
                        pb.setProgress(percent);
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        title.setText("Файл сохранен в Download");
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        title.setText("Ошибка");
                    }
                });

        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels by the id returned from start. removeAllViews empties the progress row,
                // while the emptied row stays in forDownloads.
                PRDownloader.cancel(id);
                downloadProgres.removeAllViews();
            }
        });
        viewFlipper.setDisplayedChild(1);
        showInterstitialAd();
    }

    /**
     * Stored under "dark" in the private "zk" preferences, which isDarkTheme reads. apply writes
     * in the background.
     */
    public void saveThemePreference(boolean value) {
        SharedPreferences sharedPref = getSharedPreferences("zk", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("dark", value);
        editor.apply();
    }

    /**
     * Основной цикл загрузки страницы
     */

    @SuppressLint("StaticFieldLeak")
    public void loadTracks() {
        // Local sources set their mode flag, fill the list on the spot and return before any
        // network work.
        if (category.equals("radio")) {
            radioMode = true;
            loadRadioStations();
            return;
        }
        if (category.equals("playlist")) {
            playlistMode = true;
            showPlaylist();
            return;
        }
        // Web categories clear both flags before the fetch.
        radioMode = false;
        playlistMode = false;
        try {
            // The indicator is the list footer; onPostExecute hides it again for a current load.
            loadingIndicator.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }

        // Fetching and parsing run on a background thread; rows reach tracks only in onPostExecute
        // on the main thread.
        new AsyncTask<Void, Void, Void>() {
            ArrayList<String[]> result;
            Boolean emptyResult = false, siteBusy = false;
            // Captured on the main thread when the task is created, before execute. It is compared
            // later to spot a clear that happened in between.
            int generation = loadGeneration;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    result = new ArrayList<String[]>();
                    String trackUrl = "";
                    Document response = org.jsoup.Jsoup
                            .connect(baseUrl + "/" + category + "&start=" + pageOffset)
                            .timeout(10000)
                            .header("User-Agent", userAgent)
                            .get();
                    // the site is still preparing search results; wait and retry afterwards
                    if (response.html().contains("Результаты поиска будут доступны в течении нескольких секунд")) {
                        siteBusy = true;
                        try {
                            // The sleep runs on the background thread. Rows from this page are
                            // still added, and onPostExecute then starts another load instead of
                            // showing the retry dialog.
                            Thread.sleep(2000);
                        } catch (Exception ex) {

                        }
                    }

                    // Each row comes from a td.play cell (data-file, id, data-title). The
                    // td.song-time cell at the same position supplies duration and size.
                    org.jsoup.select.Elements playCells = response.select("td.play");
                    org.jsoup.select.Elements timeCells = response.select("td.song-time");
                    int rowCount = playCells.size();
                    // The offset advances by the rows found before they are parsed, and the next
                    // request sends it as "&start=". For example, if the first page yields 20
                    // rows, the next call asks for start=20. A page with zero rows leaves the
                    // offset where it was, and so does a load whose list was cleared meanwhile.
                    synchronized (PlanA.this) {
                        if (generation == loadGeneration) {
                            pageOffset += rowCount;
                        }
                    }
                    for (int i = 0; i < playCells.size(); i++) {
                        trackUrl = playCells.get(i).attr("data-file");
                        String trackId = playCells.get(i).attr("id");
                        // Relative links get baseUrl prefixed, so "/x.mp3" becomes baseUrl +
                        // "/x.mp3".
                        if (!trackUrl.startsWith("http")) {
                            trackUrl = baseUrl + trackUrl;
                        }
                        // Splits at the first "-": "Artist - Song" gives {"Artist", "Song"}.
                        String pair[] = splitArtistTitle(playCells.get(i).attr("data-title"), "-");
                        String size = "";
                        String time = "--:--";
                        try {
                            // Reads nested children; a missing cell or a different layout leaves
                            // "--:--" and an empty size.
                            time = timeCells.get(i).child(0).child(0).text();
                            size = timeCells.get(i).child(2).child(0).text();
                        } catch (Exception ex) {
                        }
                        // The image field is left empty, and the info field is the time, a blank
                        // line, then the size.
                        result.add(new String[]{pair[0], pair[1], trackUrl, "", time + "\n\n" + size, trackId});
                    }
                    if (rowCount == 0) {
                        emptyResult = true;
                    }
                } catch (IOException e) {
                    // A network failure is treated the same as a page with no rows, so the user is
                    // asked to retry.
                    emptyResult = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    // UI updates are skipped once the activity is finishing, or once the list was
                    // cleared for another category or search, so a late result never touches a
                    // closing screen or another list.
                    if (!isFinishing() && generation == loadGeneration) {
                        loadingIndicator.setVisibility(View.GONE);
                        tracks.addAll(result);
                        adapter.notifyDataSetChanged();
                        // After its rows are added, a busy page starts another load at the
                        // advanced offset, and no retry dialog appears.
                        if (siteBusy) {
                            loadTracks();
                            super.onPostExecute(aVoid);
                            return;
                        }
                        // Retrying goes through loadTracks again, for the same category at the
                        // unchanged offset.
                        if (emptyResult) {
                            showRetryDialog();
                        }
                    }
                } catch (Exception ex) {
                    Log.e("onPostExecute", "UI failed");
                }
                super.onPostExecute(aVoid);
            }

        }.execute();
    }

    /**
     * No wrap-around: with 5 rows and currentIndex 4 nothing happens, so playback ends after the
     * last row.
     */
    public void playNext() {
        if (tracks.size() > currentIndex + 1) {
            currentIndex += 1;
            playCurrent();
        }
    }

    /**
     * Stops and resets only a player that is currently playing, then releases it and clears the
     * field. Errors from either step are caught.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            } catch (Exception ex) {
            }
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Each track gets a new MediaPlayer. prepareAsync returns at once, and onPrepared starts the
     * sound, while the button already shows pause. An index past the end returns without changing
     * anything.
     */
    public void playCurrent() {
        if (currentIndex >= tracks.size()) {
            return;
        }
        adapter.setPlayingPosition(currentIndex);
        adapter.notifyDataSetChanged();
        // Cleared before the old player is released, so seeks and completion callbacks are ignored
        // until the new player reports prepared.
        prepared = false;
        try {
            currentUrl = tracks.get(currentIndex)[2];
            releasePlayer();
            try {
                // Notification text is "name - subtitle". If buildNotification failed, the view is
                // missing and this step is skipped.
                notificationView.setTextViewText(R.id.songname, tracks.get(currentIndex)[0] + " - " + tracks.get(currentIndex)[1]);
            } catch (Exception ex) {
            }
            setTitle(tracks.get(currentIndex)[0]);
            mediaPlayer = new MediaPlayer();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", userAgent);
            // Streams are requested with the same User-Agent as the page fetches.
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(currentUrl), headers);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    bufferPercent = percent;
                }
            });
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
            // The button switches to pause before preparation finishes.
            setPlayingState(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Cannot be dismissed by tapping outside it. Retry runs loadTracks again for the current
     * category and offset, and cancel simply closes the dialog.
     */
    public void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage("Запрос вернул пустой результат, но Вы можете попробовать ещё раз!")
                .setCancelable(false)
                .setPositiveButton("Попробовать еще раз", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadTracks();
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Closes an open drawer instead of leaving the screen; otherwise it uses the default Back
        // handling.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // MediaPlayer also reports completion after an error when no error listener returns true.
        // The prepared check keeps a stream that failed to prepare from skipping straight to the
        // next row.
        if (prepared) {
            playNext();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters further down: the database opens before loadPlaylist, the notification
        // exists before any play, and tracks, the footer and the adapter are in place before the
        // first loadTracks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan);
        // Publishes this activity through a static AppConfig field for other classes.
        AppConfig.activity = this;

        try {
            AppConfig.db = DBFactory.open(this);
        } catch (SnappydbException e) {
        }

        try {
            buildNotification(getString(R.string.app_name));
        } catch (Exception ex) {

        }
        try {
            // A throwaway WebView supplies the device's default user agent. If that throws, the
            // constant is kept.
            userAgent = (new WebView(this)).getSettings().getUserAgentString();
        } catch (Exception ex) {
        }
        viewFlipper = (ViewFlipper) findViewById(R.id.vf);
        durationView = (TextView) findViewById(R.id.fixed_time);
        currentTimeView = (TextView) findViewById(R.id.mus_time);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The layout's defaults are the light theme, so only the dark theme needs applying at
        // startup.
        if (isDarkTheme()) {
            applyDarkTheme();
        }
        Menu menu = navigationView.getMenu();
        // The navigation menu needs at least four top items, each with a submenu, at indexes 0 to
        // 3.
        Menu latest = menu.getItem(0).getSubMenu();
        Menu pop = menu.getItem(1).getSubMenu();
        Menu genres = menu.getItem(2).getSubMenu();
        Menu tops = menu.getItem(3).getSubMenu();
        menuItems = new ArrayList<MenuEntry>();
        menuItems.add(new MenuEntry(1, "Новинки", "new.php?sort=0", 1, R.drawable.new_music));
        menuItems.add(new MenuEntry(2, "Плейлист", "playlist", 1, R.drawable.playlist));
        menuItems.add(new MenuEntry(29, "Радио", "radio", 1, R.drawable.radio_menu));

        menuItems.add(new MenuEntry(3, "День", "top?sort=0", 2, R.drawable.popular));
        menuItems.add(new MenuEntry(4, "Неделя", "top?sort=1", 2, R.drawable.popular));
        menuItems.add(new MenuEntry(5, "Месяц", "top?sort=3", 2, R.drawable.popular));

        menuItems.add(new MenuEntry(6, "Поп", "genre?genre_id=2", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(7, "Рок", "genre?genre_id=6", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(8, "Рэп и хип-хоп", "genre?genre_id=3", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(9, "Альтернатива", "genre?genre_id=7", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(10, "Электроника", "genre?genre_id=8", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(11, "Шансон", "genre?genre_id=14", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(12, "Саундтреки", "genre?genre_id=4", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(13, "Метал", "genre?genre_id=10", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(14, "Классика", "genre?genre_id=28", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(15, "Танцевальная", "genre?genre_id=11", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(16, "Легкая", "genre?genre_id=16", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(17, "R’n’B", "genre?genre_id=19", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(18, "Джаз", "genre?genre_id=39", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(19, "Регги", "genre?genre_id=30", 3, R.drawable.menunav));
        menuItems.add(new MenuEntry(20, "Другое", "genre?genre_id=13", 3, R.drawable.menunav));

        menuItems.add(new MenuEntry(21, "HotCharts TOP-20", "charts/chart?idc=1", 4, R.drawable.top));
        menuItems.add(new MenuEntry(22, "Еврохит TOP-40", "charts/chart?idc=2", 4, R.drawable.top));
        menuItems.add(new MenuEntry(23, "Радио DFM: D-Чарт", "charts/chart?idc=3", 4, R.drawable.top));
        menuItems.add(new MenuEntry(24, "Big Love 20", "charts/chart?idc=5", 4, R.drawable.top));
        menuItems.add(new MenuEntry(25, "Shazam: Top 100", "charts/chart?idc=24", 4, R.drawable.top));
        menuItems.add(new MenuEntry(26, "SKY Парад", "charts/chart?idc=10", 4, R.drawable.top));
        menuItems.add(new MenuEntry(27, "Energy NRJ Hot 30", "charts/chart?idc=11", 4, R.drawable.top));
        menuItems.add(new MenuEntry(28, "SuperChart", "charts/chart?idc=22", 4, R.drawable.top));

        // Group numbers 1 to 4 map to submenus 0 to 3 of the navigation menu. Entry ids are the
        // menu item ids that onNavigationItemSelected matches against.
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).group == 1) {
                latest.add(0, menuItems.get(i).id, 0, menuItems.get(i).title)
                        .setIcon(menuItems.get(i).icon).setCheckable(true);
            } else if (menuItems.get(i).group == 2) {
                pop.add(0, menuItems.get(i).id, 0, menuItems.get(i).title)
                        .setIcon(menuItems.get(i).icon).setCheckable(true);
            } else if (menuItems.get(i).group == 3) {
                genres.add(0, menuItems.get(i).id, 0, menuItems.get(i).title)
                        .setIcon(menuItems.get(i).icon).setCheckable(true);
            } else if (menuItems.get(i).group == 4) {
                tops.add(0, menuItems.get(i).id, 0, menuItems.get(i).title)
                        .setIcon(menuItems.get(i).icon).setCheckable(true);
            }
        }
        // Removes the action bar shadow.
        getSupportActionBar().setElevation(0f);
        searching = false;
        Bundle extras = new Bundle();
        // Passed only to the Google ads request, as AdMob network extras.
        extras.putString("max_ad_content_rating", "MA");
        // The Google ads banner is used when AppConfig.useYandexAds is false, and the Yandex banner
        // when it is true. The same rule applies in showInterstitialAd.
        if (!AppConfig.useYandexAds) {
            final com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
            adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
            adView.setAdUnitId(AppConfig.bannerUnitId);
            final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.forad);
            adContainer.addView(adView);

            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            adView.loadAd(adRequest);
        } else {
            final AdView adView = (AdView) findViewById(R.id.banner_view);
            adView.setBlockId(AppConfig.bannerUnitId);
            adView.setAdSize(AdSize.BANNER_320x50);
            final AdRequest adRequest = AdRequest.builder().build();
            adView.loadAd(adRequest);
        }
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Asked at startup with request code 1; onRequestPermissionsResult handles both this
        // request and downloadFile's.
        if (!hasPermissions(this, PERMISSIONS)) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }

        // If the database failed to open, the playlist starts empty.
        loadPlaylist();
        tracks = new ArrayList<String[]>();
        trackList = (ListView) findViewById(R.id.list);
        // The footer is added before setAdapter; older ListView versions accept footers only
        // before an adapter is set.
        loadingIndicator = (ProgressBar) getLayoutInflater().inflate(R.layout.progressfooter, null);
        loadingIndicator.setVisibility(View.GONE);
        // false makes the footer not selectable.
        trackList.addFooterView(loadingIndicator, null, false);

        trackList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int count, int total) {
                // total includes the footer. For example, 20 rows plus the footer give total 21,
                // and first 14 with count 7 give last 21, which starts a load. Until rows are
                // added, last stays 21 and matches lastScrollPosition, so no second load starts.
                int last = first + count;
                if (last == total && lastScrollPosition != last) {
                    lastScrollPosition = last;
                    loadMoreIfNeeded();
                }
            }
        });

        adapter = new TrackAdapter(this, tracks);
        trackList.setAdapter(adapter);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new ProgressSeekListener());
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // No header views are added, so position equals the index in tracks.
                currentIndex = position;
                playCurrent();
            }
        });
        loadTracks();
        // Focus is requested once at startup, not for each track.
        requestAudioFocus();
        Switch themeSwitch = (Switch) navigationView.getHeaderView(0).findViewById(R.id.change_theme);
        if (isDarkTheme()) {
            themeSwitch.setChecked(true);
        }
        // The listener is attached after the saved state is restored, so checking the switch above
        // neither reapplies the theme nor shows an ad.
        themeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    applyDarkTheme();
                } else {
                    applyLightTheme();
                }
                showInterstitialAd();
                saveThemePreference(isChecked);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.menuSearch);
        final SearchView searchView = (SearchView) item.getActionView();
        // A submit clears the list the same way a navigation choice does, then loads the search
        // category from offset 0.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                searching = true;
                synchronized (PlanA.this) {
                    loadGeneration++;
                    pageOffset = 0;
                }
                tracks.clear();
                adapter.setPlayingPosition(-1);
                adapter.notifyDataSetChanged();
                // The query is URL-encoded, so "dan balan" is sent as "dan%20balan".
                category = "search?_pjax=%23mcont&q=" + Uri.encode(query);
                viewFlipper.setDisplayedChild(0);
                loadTracks();
                // false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        try {
            // Removes the player notification so it does not outlive the screen.
            notificationManager.cancelAll();
        } catch (Exception ex) {

        }
        try {
            // Closes the database that onCreate opened; savePlaylist calls after this fail and are
            // ignored.
            AppConfig.db.close();
        } catch (SnappydbException e) {
        }
        // Playback, the ticker and audio focus end with the screen that controls them.
        handler.removeCallbacks(progressTicker);
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
        super.onDestroy();
    }

    /**
     * The first Back press arms exit for 2000 ms. A second press within that window releases the
     * player and finishes. With the drawer open, Back goes on to onBackPressed, which closes it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START)) {
                return super.onKeyDown(keyCode, event);
            }
            if (exitPending) {
                if (mediaPlayer != null) {
                    // finish leads to onDestroy, which also runs releasePlayer.
                    mediaPlayer.release();
                }
                finish();
                return true;
            } else {
                exitPending = true;
                Toast.makeText(this, "Нажмите ещё раз для выхода!", Toast.LENGTH_SHORT).show();
                // A new Handler on the main thread clears the flag after 2000 ms, which closes the
                // exit window.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
            // Back is consumed, so the first press does not leave the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.download) {
            // Child 1 is the page downloadFile switches to, where the progress rows are shown.
            viewFlipper.setDisplayedChild(1);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // From here on setPlayingState also posts the notification.
        inBackground = true;
        try {
            // The notification appears only if sound is playing as the screen leaves the
            // foreground. A null player throws, which the catch absorbs.
            if (mediaPlayer.isPlaying()) {
                notificationManager.notify(1, notification);
            }
        } catch (Exception ex) {
        }
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Setting the max to the duration in milliseconds is what makes seek bar progress equal to
        // the playback position.
        seekBar.setMax(mediaPlayer.getDuration());
        mp.start();
        // Starts the ticker for the new track.
        handler.postDelayed(progressTicker, 100);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 is used both at startup and by downloadFile.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Загрузка файлов разрешен", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Вы запретили загрузку файлов", Toast.LENGTH_LONG).show();
                }
                return;
        }
    }

    @Override
    protected void onResume() {
        inBackground = false;
        try {
            // The notification is only wanted while the screen is hidden, so it is removed on
            // return.
            notificationManager.cancelAll();
        } catch (Exception ex) {

        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Copies the playlist's row references into tracks in insertion order; no network request is
     * made.
     */
    public void showPlaylist() {
        tracks.clear();
        adapter.notifyDataSetChanged();
        for (int i = 0; i < playlist.size(); i++) {
            tracks.add(playlist.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    public void loadPlaylist() {
        ArrayList<String[]> res = new ArrayList<String[]>();
        try {
            // Reads the whole list stored under "playlist". If the read fails, for example because
            // no list was saved yet or the database did not open, the empty list created above is
            // kept.
            res = AppConfig.db.getObject("playlist", ArrayList.class);
        } catch (Exception ex) {
        }
        playlist = res;
    }

    public void savePlaylist() {
        try {
            // Stores the whole list under "playlist", replacing the previous value; errors are
            // dropped.
            AppConfig.db.put("playlist", playlist);
        } catch (Exception ex) {
        }
    }

    /**
     * The chosen item's index, 0 or 1, is passed as a string extra "position" to Policy.
     */
    public void showPolicyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Пользовательское соглашение");
        builder.setItems(new String[]{"Политика конфиденциальности", "Правообладателям"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            notificationManager.cancelAll();
                        } catch (Exception ex) {

                        }
                        Intent policyIntent = new Intent(PlanA.this, Policy.class);
                        policyIntent.putExtra("position", which + "");
                        startActivity(policyIntent);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void loadRadioStations() {
        // Replaces the list with 15 fixed stations. Each has a name, a city, a stream URL, an
        // image URL, empty info and a negative string id.
        tracks.clear();
        adapter.notifyDataSetChanged();
        tracks.add(new String[]{"XIT FM", "Киев", "http://195.95.206.17/HitFM", "http://z1.fm/userdata/radio/20c36a401d69c001e5c39dccddc6a0d4.jpg", "", "-1"});
        tracks.add(new String[]{"Europa Plus", "Москва", "http://ep256.hostingradio.ru:8052/europaplus256.mp3", "http://z1.fm/userdata/radio/9dafb8fae7d990a8a8236660205c6b92.jpg", "", "-2"});
        tracks.add(new String[]{"Russian Mix", "Санкт-Петербург", "http://air.radiorecord.ru:8102/rus_320", "http://z1.fm/userdata/radio/9dd6987a6cb17cfa8bf92d0940515cfc.jpg", "", "-3"});
        tracks.add(new String[]{"Супердискотэка 90-х", "Санкт-Петербург", "http://online.radiorecord.ru:8102/sd90_128", "http://z1.fm/userdata/radio/745bbd94f784798b5c87c92c271b94a2.jpg", "", "-4"});
        tracks.add(new String[]{"Русское Радио", "Киев", "http://online-rusradio.tavrmedia.ua:8000/RusRadio", "http://z1.fm/userdata/radio/9b68b61093b18828eeb56f3e37f5cf83.jpg", "", "-5"});
        tracks.add(new String[]{"Kiss Fm", "Киев", "http://online-kissfm.tavrmedia.ua/KissFM", "http://z1.fm/userdata/radio/694e7fbc2a803dc542fc3796eae33983.jpg", "", "-6"});
        tracks.add(new String[]{"Nrj", "Москва", "http://ic2.101.ru:8000/v1_1", "http://z1.fm/userdata/radio/1e26fb4a082d0c8118756e6a1a732abe.jpg", "", "-7"});
        tracks.add(new String[]{"Русское Радио", "Москва", "http://rmgradio.gcdn.co/rr_m.mp3", "http://z1.fm/userdata/radio/d72b5868112abd62fffd886b11d4e0ea.jpg", "", "-8"});
        tracks.add(new String[]{"Record", "Санкт-Петербург", "http://online.radiorecord.ru:8101/rr_128", "http://z1.fm/userdata/radio/65f86ce09276af769efbb69aca52c41e.jpg", "", "-9"});
        tracks.add(new String[]{"Золотой Граммофон", "Москва", "http://icecast.russkoeradio.cdnvideo.ru/st31.mp3", "http://z1.fm/userdata/radio/0c380df825f691c7af83afadc027efd6.jpg", "", "-10"});
        tracks.add(new String[]{"Nrj", "Киев", "http://myradio.ua:8000/europaplusfm128.mp3", "http://z1.fm/userdata/radio/76d5481fadb964f0e259436204185300.jpg", "", "-11"});
        tracks.add(new String[]{"Люкс Фм", "Киев", "http://icecastdc.luxnet.ua/lux", "http://z1.fm/userdata/radio/89a595c0e3a45971e7cdf51ef223a42d.jpg", "", "-12"});
        tracks.add(new String[]{"Dfm Russian Dance", "Москва", "http://icecast.radiodfm.cdnvideo.ru/st03.mp3", "http://z1.fm/userdata/radio/7b0ca56823082e2edbd51632a5691914.jpg", "", "-13"});
        tracks.add(new String[]{"Record Rock", "Санкт-Петербург", "http://air.radiorecord.ru:8102/rock_320", "http://z1.fm/userdata/radio/5b6dd0bc2a1dbe0a0c78935532d2674f.jpg", "", "-14"});
        tracks.add(new String[]{"Авторадио", "Киев", "http://cast.radiogroup.com.ua:8000/avtoradio", "http://z1.fm/userdata/radio/8aef40b5d92529cc5af6128629ada190.jpg", "", "-15"});
        adapter.notifyDataSetChanged();
    }

    /**
     * Defaults to the light theme when nothing was saved.
     */
    public Boolean isDarkTheme() {
        SharedPreferences sharedPref = getSharedPreferences("zk", MODE_PRIVATE);
        return sharedPref.getBoolean("dark", false);
    }

    /**
     * Creates a new interstitial on each call and shows it as soon as it loads. Callers are
     * downloadFile and the theme switch, and AppConfig.useYandexAds picks the ad network.
     */
    public void showInterstitialAd() {
        final Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "MA");
        if (!AppConfig.useYandexAds) {
            final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(this);
            interstitial.setAdUnitId(AppConfig.interstitialUnitId);
            interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    interstitial.show();
                }
            });
            final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            interstitial.loadAd(adRequest);
        } else {
            final InterstitialAd interstitialAd = new InterstitialAd(this);
            interstitialAd.setBlockId(AppConfig.interstitialUnitId);
            final AdRequest adRequest = AdRequest.builder().build();
            interstitialAd.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {
                @Override
                public void onInterstitialLoaded() {
                    interstitialAd.show();
                }
            });
            interstitialAd.loadAd(adRequest);
        }
    }
}
