/*
 * Covers saving streams into the external Download folder: the storage permission gate, the
 * progress rows added to fordowns on page 1 of the ViewFlipper, file naming and failures. Each
 * download appends one row at the next index, and waitForTitle polls that row's title until it
 * reports the result. Saved files are compared byte for byte with what the site serves for the
 * same track index.
 */
package ua.bradevex.zk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import player.zk.fm.R;

public class DownloadTest extends AppTest {
    private ViewGroup downloads() {
        return (ViewGroup) activity.findViewById(R.id.fordowns);
    }

    /** Waits until the title of progress row `row` on the downloads page reads `text`. */
    private void waitForTitle(int row, String text) {
        waitFor(() -> ((TextView) downloads().getChildAt(row).findViewById(R.id.title)).getText().toString().equals(text));
    }

    private static File downloaded(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
    }

    @Test
    public void bottomButtonAsksForStorageThenDownloadsTheCurrentRowWithProgressAndAnAd() throws Exception {
        start();
        // Keeps the request made at start, so the next assertion can tell that pressing the button
        // without permission issued a new one.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.findViewById(R.id.butdownload).performClick();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        // No progress row yet: without the grant nothing is downloaded.
        assertEquals(0, downloads().getChildCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.butdownload).performClick();
        // Child 1 is the downloads page; a tap with the grant switches to it at once.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.vf)).getDisplayedChild());
        waitForTitle(0, "Файл сохранен в Download");
        assertEquals(100, ((ProgressBar) downloads().getChildAt(0).findViewById(R.id.progress_down)).getProgress());
        assertArrayEquals(site.trackBytes(0), Files.readAllBytes(downloaded("Северный Ветер Белые ночи.mp3").toPath()));
        // The interstitial appears as an alert dialog whose message names
        // AppConfig.interstitialUnitId.
        assertEquals("Реклама: interstitial", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void rowButtonSavesUnderTheCleanedNameAndFailuresAndHideShowInTheRow() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // getView builds a fresh row for position 4, so its download button can be clicked without
        // scrolling the list.
        activity.adapter.getView(4, null, list()).findViewById(R.id.to_download).performClick();
        waitForTitle(0, "Файл сохранен в Download");
        assertArrayEquals(site.trackBytes(4), Files.readAllBytes(downloaded("Urban Tales Late Night Cipher.mp3").toPath()));

        // This name is saved as a name of 13 digits plus .mp3; digits sort before letters, so
        // after sorting that file comes first.
        activity.downloadFile(activity.tracks.get(1)[2], "A very long artist name - and an even longer song title.mp3");
        waitForTitle(1, "Файл сохранен в Download");
        String[] names = downloaded("").list();
        Arrays.sort(names);
        assertTrue(names[0], names[0].matches("\\d{13}\\.mp3"));

        // A 404 from the site must end with the error title in row 2, not with a saved file.
        activity.downloadFile("http://muzmo.ru/music/404.mp3", "missing.mp3");
        waitForTitle(2, "Ошибка");

        // Calling the listener method directly adds row 3, whose hide button must empty the row of
        // its children.
        activity.onDownloadClick(2);
        ViewGroup row = (ViewGroup) downloads().getChildAt(3);
        row.findViewById(R.id.hide).performClick();
        assertEquals(0, row.getChildCount());
    }

    @Test
    public void toolbarItemOpensTheDownloadsPageAndBackReturns() {
        start();
        ViewFlipper pages = (ViewFlipper) activity.findViewById(R.id.vf);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.download, 0);
        assertEquals(1, pages.getDisplayedChild());
        ((ViewGroup) pages.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(0, pages.getDisplayedChild());
    }
}
