/*
 * Checks the state right after start: four drawer groups with 3, 3, 15 and 8 entries, the ListView
 * wrapping TrackAdapter with one footer, the storage permission request, and the field layout of a
 * listed row.
 */
package ua.bradevex.zk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.HeaderViewListAdapter;

import org.junit.Test;

import java.util.Arrays;

import player.zk.fm.R;

public class StartTest extends AppTest {
    @Test
    public void startBuildsTheDrawerAsksForStorageAndListsTheDefaultCategory() {
        start();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        int[] sizes = new int[4];
        for (int i = 0; i < 4; i++) {
            // Each top-level menu item is a group header whose submenu holds that group's entries.
            sizes[i] = menu.getItem(i).getSubMenu().size();
        }
        assertArrayEquals(new int[]{3, 3, 15, 8}, sizes);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list().getAdapter();
        assertTrue(adapter.getWrappedAdapter() instanceof TrackAdapter);
        assertEquals(1, adapter.getFootersCount());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        String[] first = activity.tracks.get(0);
        // A row is {artist, title, stream url, image url (empty here), duration and size joined by
        // a blank line, id}.
        assertArrayEquals(new String[]{"Северный Ветер", "Белые ночи", "http://muzmo.ru/music/1.mp3", "",
                "03:41\n\n5.07 Mb", "1000"}, first);
        // Row 4's url has a different host from row 0's, so each row must keep its own url as
        // listed.
        assertEquals("http://dl.muzmo.ru/music/5.mp3", activity.tracks.get(4)[2]);
    }
}
