/*
 * Checks how PlanA fills tracks when a drawer category is chosen, a search is submitted, the list
 * is scrolled to its end, or a page comes back empty or fails. Each test starts on the default
 * first page, then drives the toolbar SearchView, drawer menu ids and ListView selection. It
 * compares the listed rows as a string built by names() from fields 0 and 1 of each row.
 */
package ua.bradevex.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.SearchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import player.zk.fm.R;
import site.MusicSite;

public class BrowseTest extends AppTest {
    private String names() {
        StringBuilder names = new StringBuilder();
        for (String[] track : activity.tracks) {
            names.append(track[0]).append(" - ").append(track[1]).append("; ");
        }
        return names.toString();
    }

    private void search(String query) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menuSearch).getActionView()).setQuery(query, true);
    }

    private void scrollToEnd() {
        // getCount includes the single footer view, so count - 2 is the last track row, and
        // selecting it reaches the end of the list.
        list().setSelection(list().getCount() - 2);
        settle();
    }

    @Test
    public void drawerCategoryReplacesTheListWithItsFirstPageAndClosesTheDrawer() {
        start();
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        // computeScroll is called on each pass so the drawer's slide keeps moving while the looper
        // is advanced.
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
        choose(7);
        waitFor(() -> !activity.tracks.isEmpty());
        assertEquals("Stone Harbor - Broken Radio; Железный Маяк - Гроза; Stone Harbor - Last Train; ", names());
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(Gravity.START);
        });
    }

    @Test
    public void categoryPickedWhileAPageLoadsListsOnlyItsOwnFirstPage() {
        start();
        // Choosing 3 and then 7 at once checks that the first request's late result neither
        // replaces nor joins the second list; settle gives it time to arrive.
        choose(3);
        choose(7);
        waitFor(() -> !activity.tracks.isEmpty());
        settle();
        assertEquals("Stone Harbor - Broken Radio; Железный Маяк - Гроза; Stone Harbor - Last Train; ", names());
    }

    @Test
    public void searchPassesTheBusyPageThenListsTheMatches() {
        start();
        // The all-capitals query still lists rows whose names contain "Harbor", so the match
        // ignores case.
        search("HARBOR");
        waitFor(() -> !activity.tracks.isEmpty());
        assertEquals("Stone Harbor - Broken Radio; Echo Valley - Harbor Lights; Stone Harbor - Last Train; ", names());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageButAShortSearchDoesNot() {
        start();
        search("e");
        // A one-letter query matches more than one page, so reaching the end appends exactly one
        // row from page two.
        waitFor(() -> activity.tracks.size() == MusicSite.PAGE_SIZE);
        scrollToEnd();
        waitFor(() -> activity.tracks.size() == MusicSite.PAGE_SIZE + 1);
        assertEquals("Red Comet", activity.tracks.get(MusicSite.PAGE_SIZE)[0]);

        // Two matches are fewer than PAGE_SIZE, so reaching the end must neither request more rows
        // nor raise the retry dialog.
        search("stone");
        waitFor(() -> activity.tracks.size() == 2);
        scrollToEnd();
        assertEquals(2, activity.tracks.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptyPageOrFailedRequestShowsTheRetryDialogWhoseRetryAsksAgain() throws Exception {
        start();
        // Menu id 18 returns an empty page, which must raise the same retry dialog as a failed
        // request and leave tracks empty.
        choose(18);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(activity.tracks.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();

        int closedPort;
        // Binding port 0 and then closing the socket gives a local port with no listener, so the
        // proxied request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        choose(3);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(activity.tracks.isEmpty());
        // The proxy is restored before Retry is pressed, so the repeated request for id 3 succeeds
        // and lists its first page.
        site.useAsProxy();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.tracks.size() >= MusicSite.PAGE_SIZE);
        assertEquals("Северный Ветер", activity.tracks.get(0)[0]);
    }
}
