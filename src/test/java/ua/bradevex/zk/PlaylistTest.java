/*
 * Checks the playlist toggle and that it lasts across starts: rows added from the main list
 * survive destroy and a new start. Toggling a row inside the playlist (menu id 2) removes it from
 * both the shown tracks and activity.playlist.
 */
package ua.bradevex.zk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import player.zk.fm.R;

public class PlaylistTest extends AppTest {
    private void toggle(int row) {
        activity.adapter.getView(row, null, list()).findViewById(R.id.to_playlist).performClick();
    }

    @Test
    public void rowButtonAddsKeepsAcrossStartsAndRemovesInsideThePlaylist() {
        start();
        toggle(0);
        assertEquals("Трек добавлен в плейлист", ShadowToast.getTextOfLatestToast());
        // Outside the playlist a second toggle on the same row reports a duplicate instead of
        // removing it.
        toggle(0);
        assertEquals("Этот трек уже в Вашем плейлисте", ShadowToast.getTextOfLatestToast());
        toggle(2);
        controller.pause().stop().destroy();

        start();
        // Rows 0 and 2 were added, and both appear in the order they were added.
        choose(2);
        assertEquals(2, activity.tracks.size());
        assertEquals("Северный Ветер", activity.tracks.get(0)[0]);
        assertEquals("Stone Harbor", activity.tracks.get(1)[0]);
        toggle(0);
        assertEquals("Трек удалён из плейлиста", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.tracks.size());
        assertEquals("Stone Harbor", activity.playlist.get(0)[0]);
        controller.pause().stop().destroy();

        // A third start shows that the removal was stored too.
        start();
        assertEquals(1, activity.playlist.size());
    }
}
