package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.FeedServer;

/**
 * The jobs of every podcast's list and episode screens, through the screens and the services they
 * start and bind, with the feed server stand-in serving the shipped feeds and streams.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
    private static final String PACKAGE = "com.mivorio.dev22397.app218710.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> variants() {
        return Arrays.asList(new Object[][] {{"2838"}});
    }

    private final String id;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PodcastSystem system = new PodcastSystem();
    private HttpServer feeds;

    public PodcastScreensTest(String id) {
        this.id = id;
    }

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        feeds = FeedServer.start(8389, new File("stubs/www"));
    }

    @After
    public void tearDown() {
        system.stop();
        feeds.stop(0);
    }

    private Class<? extends Activity> screen(String suffix) throws ClassNotFoundException {
        return Class.forName(PACKAGE + "Podcast" + id + suffix).asSubclass(Activity.class);
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier("Podcast" + id + "_track_" + name, "array", app.getPackageName()));
    }

    /** Opens the list from the dashboard and waits for its tracks, the feeds expanded. */
    private Activity openList() throws Exception {
        Intent intent = AppStartTest.tapEntry(AppStartTest.openDashboard(), PACKAGE + "Podcast" + id);
        Activity list = system.open(screen(""), intent);
        system.runUntil(() -> rows(list) > 0 && refreshItem(list).getActionView() == null);
        return list;
    }

    /** The status that the playlist manager keeps in its preferences. */
    private String managerStatus() {
        return app.getSharedPreferences(PACKAGE + "Podcast" + id + ".PlaylistManager", 0).getString("STATUS", "");
    }

    /** How many tracks the list shows. */
    private static int rows(Activity list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private static MenuItem refreshItem(Activity screen) {
        return option(screen, R.id.refresh);
    }

    private static MenuItem option(Activity screen, int itemId) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    /** The row of the track at the position, scrolled into view. */
    private static View row(Activity list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles that the list's rows show. */
    private static List<String> rowTitles(Activity list) throws Exception {
        Screens.show(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) {
            titles.add(text(row(list, i), R.id.title_text));
        }
        return titles;
    }

    private static String text(View view, int viewId) {
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    @Test
    public void listOpensFromTheDashboardWithItsTracksAndItsFeedExpandedAndSaved() throws Exception {
        Intent intent = AppStartTest.tapEntry(AppStartTest.openDashboard(), PACKAGE + "Podcast" + id);
        Activity list = system.open(screen(""), intent);
        // Nothing saved yet: the manager's load fails and the feed is expanded, with the spinner.
        system.runUntil(() -> refreshItem(list).getActionView() != null);
        system.runUntil(() -> refreshItem(list).getActionView() == null);
        List<String> titles = rowTitles(list);
        String[] types = array("types");
        String[] trackTitles = array("titles");
        int episodes = titles.size();
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("podcast")) {
                assertFalse(titles.contains(trackTitles[i]));
            } else {
                assertTrue(titles.contains(trackTitles[i]));
                episodes--;
            }
        }
        assertTrue("the feed's episodes", episodes > 0);
        File saved = app.getFileStreamPath("Podcast" + id + "_playlist.json");
        system.runUntil(saved::exists);

        // Opened again with the feed server down, the list comes from the saved file.
        feeds.stop(0);
        Activity again = system.open(screen(""), intent);
        system.runUntil(() -> rows(again) == titles.size());
        assertEquals(titles, rowTitles(again));
        system.runUntil(() -> managerStatus().equals("SAVED"));

        // The refresh item expands the feed again, and the result is saved.
        feeds = FeedServer.start(8389, new File("stubs/www"));
        assertTrue(saved.delete());
        again.onOptionsItemSelected(refreshItem(again));
        assertNotNull(refreshItem(again).getActionView());
        system.runUntil(() -> refreshItem(again).getActionView() == null && saved.exists());
        assertEquals(titles, rowTitles(again));
    }
}
