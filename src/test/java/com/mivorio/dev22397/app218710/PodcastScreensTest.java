/*
 * Runs every listed podcast variant through the same jobs. The parameterized runner builds one
 * instance per id, and the helpers derive class names, resource arrays, preference files and
 * broadcast actions from that id. setUp gives every media file a ten-second length, marks external
 * storage as mounted and starts the feed server. tearDown stops the PodcastSystem and the server
 * and clears the cache maps, so tests do not share state. The static helpers find rows, menu
 * items, context entries and dialog text, and the per-podcast test classes reuse them. Instance
 * helpers such as openList, trackInfo, play and openEpisode drive the screens and wait through
 * system.runUntil.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import stubs.FeedServer;

/**
 * The jobs of every podcast's list and episode screens, through the screens and the services they
 * start and bind, with the feed server stand-in serving the shipped feeds and streams; then the
 * rules they rest on. Each screen shown is printed and saved as a PNG (Screens).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PodcastScreensTest {
    /**
     * Ends with a dot so that "Podcast" plus the id, and the other suffixes, append to it
     * directly.
     */
    private static final String PACKAGE = "com.mivorio.dev22397.app218710.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> variants() {
        // Each id gives one run of every test, named Podcast plus the id. An id added here needs
        // its list class, its _Episode and _PlaylistManager classes and its track arrays, because
        // the helpers look all of them up by name.
        return Arrays.asList(new Object[][] {{"2838"}, {"2839"}, {"2840"}, {"2883"}, {"5646"}, {"5647"}, {"5648"}, {"5649"}, {"5650"}, {"5652"}, {"2842"}});
    }

    /** The podcasts that show a file whose tags can't be read without them, not with a toast. */
    private static final List<String> INFO_WITHOUT_TAGS_ON_FAILURE = Arrays.asList("2840", "2883", "5646", "5648", "5649", "5650", "5652", "2842");

    /**
     * The podcast id from the parameter list; every class, resource, preference and action name
     * below is built from it.
     */
    private final String id;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Package-visible, like feeds, because the per-podcast tests reach them as screens.system and
     * screens.feeds.
     */
    final PodcastSystem system = new PodcastSystem();
    HttpServer feeds;

    public PodcastScreensTest(String id) {
        this.id = id;
    }

    @Before
    public void setUp() throws Exception {
        // Every media file reports a duration of 10000 ms and no preparation delay; the episode
        // test's 0:10 total depends on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        feeds = startFeeds();
    }

    /** The feed server on the port that the shipped URLs name, once no other run holds it. */
    static HttpServer startFeeds() throws Exception {
        // Retries every 200 ms for up to two minutes while another run holds the port. Past the
        // deadline, the assertion fails the test instead of looping on.
        for (long deadline = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            try {
                return FeedServer.start(8389, new File("stubs/www"));
            } catch (BindException e) {
                assertTrue("port 8389 stays taken", System.currentTimeMillis() < deadline);
            }
        }
    }

    /**
     * The feed server keeps its port, so that no other run on this machine takes it, but answers
     * every request with an error.
     */
    void failFeeds() {
        // Swapping the root context keeps the socket bound, whereas stopping the server would free
        // the port.
        feeds.removeContext("/");
        feeds.createContext("/", exchange -> {
            // A length of -1 tells HttpServer there is no body, so every request gets a bare 503.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        system.stop();
        feeds.stop(0);
        // The process ends: the cache maps that its static registry keeps go with it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Each podcast registers its cache map under its own file name, so both the shared name
        // and this id's name are cleared.
        AudioCacheService.registerCacheMap("Podcast" + id + "_cache.dat", null);
    }

    private Class<? extends Activity> screen(String suffix) throws ClassNotFoundException {
        // For example, id 2838 with suffix _Episode resolves PACKAGE plus Podcast2838_Episode.
        // asSubclass throws ClassCastException if that class is not an Activity.
        return Class.forName(PACKAGE + "Podcast" + id + suffix).asSubclass(Activity.class);
    }

    private String[] array(String name) {
        // Looks up the string array Podcast<id>_track_<name> by name. getIdentifier returns 0 when
        // it is missing, and getStringArray then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier("Podcast" + id + "_track_" + name, "array", app.getPackageName()));
    }

    /** Opens the list from the dashboard and waits for its tracks, the feeds expanded. */
    Activity openList() throws Exception {
        // The intent is the one the dashboard's entry for this podcast gives, as produced by
        // openDashboard and tapEntry.
        Intent intent = AppStartTest.tapEntry(AppStartTest.openDashboard(), PACKAGE + "Podcast" + id);
        Activity list = system.open(screen(""), intent);
        // Rows alone are not enough: the refresh spinner must also be gone, so the feed expansion
        // is over before a test reads the list.
        system.runUntil(() -> rows(list) > 0 && refreshItem(list).getActionView() == null);
        return list;
    }

    /** The status that the playlist manager keeps in its preferences. */
    private String managerStatus() {
        // An empty string when the manager has stored no status yet.
        return app.getSharedPreferences(PACKAGE + "Podcast" + id + ".PlaylistManager", 0).getString("STATUS", "");
    }

    /** A request to the podcast's playlist manager about its playlist file. */
    private Intent toManager(String action) {
        // Action, target class and file name all carry the id, so each run talks only to its own
        // podcast's manager and playlist file.
        return new Intent(PACKAGE + "Podcast" + id + ".PlaylistManager.action." + action)
                .setClassName(app, PACKAGE + "Podcast" + id + "_PlaylistManager")
                .putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", "Podcast" + id + "_playlist.json");
    }

    /** Sends the request and returns the broadcast that answers it. */
    private Intent answer(Intent request) throws Exception {
        // Collects every answer, but runUntil waits only for the first, and that one is returned.
        List<Intent> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PACKAGE + "Podcast" + id + ".PlaylistManager.broadcast." + name);
        }
        // A broadcast sent with the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        };
        // Registered before startService so an answer sent at once is not missed, and unregistered
        // after so broadcasts from later requests don't land in this list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.startService(request);
        system.runUntil(() -> !answers.isEmpty());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return answers.get(0);
    }

    /** How many tracks the list shows. */
    static int rows(Activity list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        // Returns 0 before the adapter is set, so runUntil can poll this from the moment the
        // screen opens.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    static MenuItem refreshItem(Activity screen) {
        return option(screen, R.id.refresh);
    }

    static MenuItem option(Activity screen, int itemId) {
        // Reads the toolbar's own menu, so it works on any screen with R.id.toolbar; returns null
        // when the item is absent.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    /** The row of the track at the position, scrolled into view. */
    static View row(Activity list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Scrolling and idling the main looper let the RecyclerView lay out the row.
        // findViewHolderForAdapterPosition returns null for a position that has no laid-out row.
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

    /** Long-presses the view and chooses the context menu entry with the title. */
    static void choose(Activity screen, View view, int titleId) {
        // Builds the context menu as a long-press would and matches entries by their shown title,
        // so the ids each variant gives them don't matter. Throws AssertionError when no entry
        // carries the title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(titleId));
    }

    /** The position of the first track of the list that is bundled, remote or a live stream. */
    static int track(Activity list, String kind) {
        TrackListAdapter tracks = (TrackListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < tracks.getItemCount(); i++) {
            AudioItem item = tracks.getItem(i);
            // Asset is checked before live stream, and anything else counts as remote. The first
            // match is returned, so repeated calls give the same position.
            if (kind.equals(item.isAsset() ? "asset" : item.isLiveStream() ? "stream" : "remote")) {
                return i;
            }
        }
        throw new AssertionError("no " + kind + " track");
    }

    static AudioItem item(Activity list, int position) {
        return ((TrackListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** The toast that the podcast shows when a track's info can't be read. */
    private int infoFailureToast() {
        // Only Podcast2839 uses unable_to_get_track_info; every other id shares
        // error_could_not_get_selected_item.
        return id.equals("2839") ? R.string.unable_to_get_track_info : R.string.error_could_not_get_selected_item;
    }

    /** Asks for the track's info and waits for the dialog, which shows after the progress one. */
    AlertDialog trackInfo(Activity list, int position) throws Exception {
        // The same list object is polled below, so the wait relies on that list growing as dialogs
        // show.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        int shown = dialogs.size();
        choose(list, row(list, position), R.string.track_info_dialog_title);
        // Two more dialogs: the progress one, then the info dialog at index shown + 1.
        system.runUntil(() -> dialogs.size() == shown + 2);
        AlertDialog dialog = (AlertDialog) dialogs.get(shown + 1);
        // The positive button closes the dialog; callers still read its views through shown().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a screen's dialog only as it makes it, Android at every showing:
        // a new one for the next track shows the same.
        list.removeDialog(2);
        return dialog;
    }

    static String shown(Dialog dialog, int viewId) {
        TextView view = (TextView) dialog.findViewById(viewId);
        // Returns null for a hidden or gone view, so tests assert that a line is absent with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Plays the track through its context menu entry and returns the service playing it. */
    AudioService play(Activity list, int position, int titleId) throws Exception {
        // Bound before the choice so that the returned instance is the one the list makes play.
        AudioService audio = system.bound(AudioService.class);
        choose(list, row(list, position), titleId);
        system.runUntil(audio::isPlaying);
        return audio;
    }

    /** Taps the track in the list and opens the episode screen that it starts. */
    Activity openEpisode(Activity list, int position) throws Exception {
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Checks that the started intent targets this podcast's _Episode class before opening it.
        assertEquals(PACKAGE + "Podcast" + id + "_Episode", intent.getComponent().getClassName());
        Activity episode = system.open(screen("_Episode"), intent);
        // Text in the title view marks the episode screen as having loaded its track.
        system.runUntil(() -> text(episode.getWindow().getDecorView(), R.id.title_text).length() > 0);
        Screens.show(episode);
        return episode;
    }

    static String shownText(Activity screen, int viewId) {
        return text(screen.getWindow().getDecorView(), viewId);
    }

    private static void click(Activity screen, int viewId) {
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(screen.findViewById(viewId).performClick());
    }

    static String text(View view, int viewId) {
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    @Test
    public void listOpensFromTheDashboardWithItsTracksAndItsFeedExpandedAndSaved() throws Exception {
        Intent intent = AppStartTest.tapEntry(AppStartTest.openDashboard(), PACKAGE + "Podcast" + id);
        Activity list = system.open(screen(""), intent);
        // Nothing saved yet: the manager's load fails and the feed is expanded, with the spinner.
        system.runUntil(() -> refreshItem(list).getActionView() != null);
        // Waiting for the spinner to appear and then to go makes sure the expansion actually ran,
        // rather than catching the list before it started.
        system.runUntil(() -> refreshItem(list).getActionView() == null);
        List<String> titles = rowTitles(list);
        // types and titles run in parallel over the shipped tracks. A podcast entry is a feed
        // replaced by its episodes, so its own title must not show, while every other entry shows
        // as itself.
        String[] types = array("types");
        String[] trackTitles = array("titles");
        // Starts from the row count and loses one for each plain track, leaving the rows that came
        // from feeds; for example, 7 rows with 3 plain tracks leaves 4.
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
        // The expanded playlist is saved under the same file name that toManager asks the manager
        // about.
        system.runUntil(saved::exists);

        // Opened again with the feed server down, the list comes from the saved file.
        feeds.stop(0);
        // Opened with the same intent, so the only difference from the first opening is the
        // missing server.
        Activity again = system.open(screen(""), intent);
        system.runUntil(() -> rows(again) == titles.size());
        assertEquals(titles, rowTitles(again));
        // After a load from the file, the manager's stored status ends as SAVED.
        system.runUntil(() -> managerStatus().equals("SAVED"));

        // The refresh item expands the feed again, and the result is saved.
        feeds = startFeeds();
        // Deleting the file first makes its return proof that the refresh wrote it again.
        assertTrue(saved.delete());
        again.onOptionsItemSelected(refreshItem(again));
        // The spinner shows as soon as the refresh item is chosen, before any waiting.
        assertNotNull(refreshItem(again).getActionView());
        system.runUntil(() -> refreshItem(again).getActionView() == null && saved.exists());
        assertEquals(titles, rowTitles(again));
    }

    @Test
    public void listPlaysPausesStopsSkipsAndRewindsThroughTheAudioServiceAndShowsTheCurrentTrack() throws Exception {
        Activity list = openList();
        AudioService audio = play(list, 0, R.string.audio_context_menu_play);
        // currentIndex is the list position of the track being played.
        assertEquals(0, audio.currentIndex);
        assertEquals(list.getString(R.string.status_playing), text(row(list, 0), R.id.status_text));
        // The playing row's title is set in bold.
        assertEquals(Typeface.BOLD, ((TextView) row(list, 0).findViewById(R.id.title_text)).getTypeface().getStyle());

        click(list, R.id.pause);
        system.runUntil(audio::isPaused);
        assertEquals(list.getString(R.string.status_paused), text(row(list, 0), R.id.status_text));
        click(list, R.id.play);
        system.runUntil(audio::isPlaying);
        click(list, R.id.next);
        system.runUntil(() -> audio.currentIndex == 1 && audio.isPlaying());
        assertEquals(list.getString(R.string.status_playing), text(row(list, 1), R.id.status_text));
        // Moving to the next track clears the status text of the row left behind.
        assertEquals("", text(row(list, 0), R.id.status_text));
        click(list, R.id.prev);
        system.runUntil(() -> audio.currentIndex == 0 && audio.isPlaying());

        // With the main looper paused, idling for 3 seconds advances the clock, so the player's
        // position reaches at least 3000 ms without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.getPosition() >= 3000);
        choose(list, row(list, 0), R.string.audio_context_menu_rewind);
        shadowOf(Looper.getMainLooper()).idle();
        // Rewind takes the position back to 0 once the main looper has run.
        assertEquals(0, audio.getPosition());
        click(list, R.id.stop);
        system.runUntil(audio::isStopped);
        assertEquals("", text(row(list, 0), R.id.status_text));
    }

    @Test
    public void repeatAndShuffleChoicesReachTheServiceAndGoToCurrentTrackOpensItsEpisode() throws Exception {
        Activity list = openList();
        // Row 1 is the one streamed, so the goto_current_track intent below must carry index 1.
        AudioService audio = play(list, 1, R.string.audio_context_menu_stream);

        list.onOptionsItemSelected(option(list, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The repeat choice is also stored by enum name as REPEAT_MODE in the SoundBoardActivity
        // preferences file.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(PACKAGE + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        // From ALL_TRACKS, one tap on the indicator turns repeat off and shows a toast.
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        assertEquals(list.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(list, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(list.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        list.onOptionsItemSelected(option(list, R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);

        // The menu as it opens
        list.invalidateOptionsMenu();
        // Idling lets the rebuilt menu come up, so the item's visibility reflects the track now
        // playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(option(list, R.id.goto_current_track).isVisible());
        list.onOptionsItemSelected(option(list, R.id.goto_current_track));
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(PACKAGE + "Podcast" + id + "_Episode", episode.getComponent().getClassName());
        // TRACK_INDEX carries the playing position; -1 is only the default for a missing extra.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void listMenuOpensThePreferencesAndUpReturnsToTheDashboard() throws Exception {
        Activity list = openList();
        list.onOptionsItemSelected(option(list, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up starts the dashboard and finishes the list.
        assertEquals(DashboardActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void trackInfoShowsTheTagsOfBundledAndRemoteFilesAndTheStreamsStatusOrItsFailure() throws Exception {
        Activity list = openList();
        int asset = track(list, "asset");
        AlertDialog info = trackInfo(list, asset);
        assertEquals(item(list, asset).title, shown(info, R.id.title_text));
        assertEquals(item(list, asset).description, shown(info, R.id.description_text));
        // The bundled file has no registered artist tag, so its artist line is hidden.
        assertNull(shown(info, R.id.artist_text));

        int remote = track(list, "remote");
        // The shadow retriever keys tags by this DataSource, built from the item's uri with no
        // headers.
        DataSource file = DataSource.toDataSource(item(list, remote).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        info = trackInfo(list, remote);
        assertEquals("Ann Artist", shown(info, R.id.artist_text));
        assertEquals("2025", shown(info, R.id.year_text));
        // No album tag was registered, so the album line is hidden.
        assertNull(shown(info, R.id.album_text));

        int stream = track(list, "stream");
        // The status comes from the served status page. Its line must start with the online status
        // text and end with the bitrate text for 64.
        info = trackInfo(list, stream);
        String status = shown(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(list.getString(R.string.metadata_status_online)));
        assertTrue(status, status.endsWith(list.getString(R.string.metadata_bitrate, "64")));

        // From here on, the retriever throws for this file, so the same remote track can no longer
        // read its tags.
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("not audio"));
        // Podcasts listed in INFO_WITHOUT_TAGS_ON_FAILURE still show a dialog with the item's own
        // title. The rest end in their failure toast, which infoFailureToast picks by id.
        if (INFO_WITHOUT_TAGS_ON_FAILURE.contains(id)) {
            info = trackInfo(list, remote);
            assertEquals(item(list, remote).title, shown(info, R.id.title_text));
            assertNull(shown(info, R.id.artist_text));
        } else {
            choose(list, row(list, remote), R.string.track_info_dialog_title);
            system.runUntil(() -> list.getString(infoFailureToast()).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void contextMenuDownloadsPlaysCancelsDeletesSharesAndSetsSounds() throws Exception {
        Activity list = openList();
        // Both services are bound up front so that their instances are the ones the list drives.
        AudioService audio = system.bound(AudioService.class);
        AudioCacheService cache = system.bound(AudioCacheService.class);
        int remote = track(list, "remote");
        String uri = item(list, remote).uri;

        choose(list, row(list, remote), R.string.audio_context_menu_download);
        system.runUntil(() -> cache.isDownloaded(uri));
        assertEquals(list.getString(R.string.status_downloaded), text(row(list, remote), R.id.status_text));
        choose(list, row(list, remote), R.string.audio_context_menu_delete);
        system.runUntil(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.isDownloaded(uri));

        choose(list, row(list, remote), R.string.audio_context_menu_download_and_play);
        system.runUntil(() -> audio.isPlaying() && audio.currentIndex == remote);
        // isPlayingLocalFile shows that the downloaded copy, not the network address, is what
        // plays.
        assertTrue(cache.isDownloaded(uri) && audio.isPlayingLocalFile());
        // The list shows the downloaded copy as playing, and offers to stop it.
        assertEquals(list.getString(R.string.status_playing), text(row(list, remote), R.id.status_text));
        choose(list, row(list, remote), R.string.audio_context_menu_stop);
        system.runUntil(audio::isStopped);

        // remote + 1 must be a valid row in every variant for this test to run.
        int other = remote + 1;
        // Setting the state to DOWNLOADING by hand lets the cancel entry be chosen without
        // starting a transfer.
        cache.setState(item(list, other).uri, CacheItem.CacheState.DOWNLOADING);
        choose(list, row(list, other), R.string.audio_context_menu_cancel_download);
        Intent cancel;
        // Other services may have been started first, so the loop skips recorded starts until it
        // finds the cancel action.
        do {
            cancel = shadowOf(app).getNextStartedService();
        } while (!FileDownloader.ACTION_CANCEL.equals(cancel.getAction()));
        assertEquals(item(list, other).uri, cancel.getStringExtra(PACKAGE + "extra.FROM_URI"));

        choose(list, row(list, remote), R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Some podcasts name the episode's date between its title and its address.
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start and end are fixed, because some variants insert a date or other details
        // in between.
        assertTrue(shared, shared.startsWith(list.getString(R.string.listening_to, item(list, remote).title + " ")));
        assertTrue(shared, shared.endsWith(" " + uri));

        // A sound: first the right to change the system settings, then the one to save files.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is set to errored first, so choosing the ringtone has to send the
        // user to the manage-write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        int asset = track(list, "asset");
        choose(list, row(list, asset), R.string.ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings;
        // Skips any other activity started for a result until the settings request appears.
        do {
            settings = shadowOf(list).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));
        // Access is granted, then the settings screen's result is delivered, which moves the flow
        // on to the storage permission request.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded in the shadow app and reported to the list, which then copies the
        // file and sets it as the ringtone.
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        system.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone must match the bundled asset byte for byte; the asset is read from
        // Podcast<id>/ plus the item's uri.
        assertArrayEquals(ByteStreams.toByteArray(app.getAssets().open("Podcast" + id + "/" + item(list, asset).uri)),
                ByteStreams.toByteArray(app.getContentResolver().openInputStream(ringtone)));

        // A live stream cannot become a sound, so choosing alarm sound ends in the
        // unable_to_set_live_stream toast.
        choose(list, row(list, track(list, "stream")), R.string.alarm_sound);
        assertEquals(list.getString(R.string.unable_to_set_live_stream, list.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeOpensForATrackWithItsTitleDateDescriptionAndCacheStatus() throws Exception {
        Activity list = openList();
        int remote = track(list, "remote");
        AudioItem episode = item(list, remote);
        // QUEUED is set before the screen opens, and the screen must show it once it reads the
        // cache status.
        system.bound(AudioCacheService.class).setState(episode.uri, CacheItem.CacheState.QUEUED);
        Activity screen = openEpisode(list, remote);
        assertEquals(episode.title, shownText(screen, R.id.title_text));
        // The position is 1-based: with remote at position 2 of 9 rows, the text reads 3 of 9.
        assertEquals(screen.getString(R.string.x_of_y, remote + 1, rows(list)), shownText(screen, R.id.track_text));
        assertEquals(episode.description, shownText(screen, R.id.description_text));
        assertTrue(shownText(screen, R.id.date_text).length() > 0);
        system.runUntil(() -> screen.getString(R.string.status_queued).equals(shownText(screen, R.id.status_text)));
    }

    @Test
    public void episodeControlsPlayPauseSeekRewindAndStopThroughTheAudioService() throws Exception {
        Activity list = openList();
        int remote = track(list, "remote");
        Activity screen = openEpisode(list, remote);
        AudioService audio = system.bound(AudioService.class);
        click(screen, R.id.play);
        system.runUntil(() -> audio.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(remote, audio.currentIndex);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 0:10 is the ten-second duration that setUp gives every file.
        assertEquals("0:10", shownText(screen, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // 3.5 s of looper time reads 0:03, because formatTime drops the remaining milliseconds.
        assertEquals("0:03", shownText(screen, R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would; 5000 ms reaches the service
        // and shows as 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, audio.getPosition());
        assertEquals("0:05", shownText(screen, R.id.time_current));

        click(screen, R.id.pause);
        system.runUntil(() -> audio.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        screen.onOptionsItemSelected(option(screen, R.id.rewind));
        shadowOf(Looper.getMainLooper()).idle();
        // Rewind works while paused and resets both the service position and the shown time.
        assertEquals(0, audio.getPosition());
        assertEquals("0:00", shownText(screen, R.id.time_current));
        screen.onOptionsItemSelected(option(screen, R.id.stop));
        system.runUntil(audio::isStopped);
    }

    @Test
    public void episodeDownloadsCancelsDeletesSharesGoesToTheCurrentTrackAndBackToTheList() throws Exception {
        Activity list = openList();
        AudioCacheService cache = system.bound(AudioCacheService.class);
        int remote = track(list, "remote");
        AudioItem episode = item(list, remote);
        // Another track plays, so the screen's go-to-current entry leads away from this episode.
        AudioService audio = play(list, track(list, "asset"), R.string.audio_context_menu_play);
        // A resume point of 4000 is set before the download, so the test can check that the
        // download keeps it.
        cache.setProgress(episode.uri, 4000);
        Activity screen = openEpisode(list, remote);

        screen.onOptionsItemSelected(option(screen, R.id.download));
        system.runUntil(() -> screen.getString(R.string.status_downloaded).equals(shownText(screen, R.id.status_text)));
        // the resume point stays while another track plays, and the file can be deleted from the menu
        assertEquals(4000, cache.getProgress(episode.uri));
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(option(screen, R.id.delete).isVisible());
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
        // The bar's maximum is the downloaded file's size in progress units, and a finished
        // download fills the bar.
        assertEquals(TimeFormatter.toProgress(new File(cache.getFilePath(episode.uri)).length()), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        // Delete is reached through the context menu registered on the buttons view.
        choose(screen, screen.findViewById(R.id.buttons), R.string.audio_context_menu_delete);
        system.runUntil(() -> screen.getString(R.string.status_deleted).equals(shownText(screen, R.id.status_text)));
        assertFalse(cache.isDownloaded(episode.uri));

        // Setting DOWNLOADING by hand makes the cancel entry available without a transfer.
        cache.setState(episode.uri, CacheItem.CacheState.DOWNLOADING);
        screen.onOptionsItemSelected(option(screen, R.id.cancel_download));
        Intent cancel;
        do {
            cancel = shadowOf(app).getNextStartedService();
        } while (!FileDownloader.ACTION_CANCEL.equals(cancel.getAction()));
        assertEquals(episode.uri, cancel.getStringExtra(PACKAGE + "extra.FROM_URI"));

        screen.onOptionsItemSelected(option(screen, R.id.share));
        String shared = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith(screen.getString(R.string.listening_to, episode.title + " (")));
        // The episode screen always brackets some detail before the address, unlike the list,
        // where only some podcasts do.
        assertTrue(shared, shared.endsWith(") " + episode.uri));

        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(option(screen, R.id.goto_current_track).isVisible());
        screen.onOptionsItemSelected(option(screen, R.id.goto_current_track));
        // Going to the current track reuses this screen: its title switches to the playing
        // track's.
        assertEquals(item(list, audio.currentIndex).title, shownText(screen, R.id.title_text));

        screen.onOptionsItemSelected(option(screen, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cacheSyncDownloadsQueuedFilesButNoStreamAndMendsStaleEntries() throws Exception {
        Activity list = openList();
        AudioCacheService cache = system.bound(AudioCacheService.class);
        int remote = track(list, "remote");
        String queued = item(list, remote).uri;
        // The row after the first remote track is marked PLAYING with the keep flag, as an entry
        // left over from before.
        String playing = item(list, remote + 1).uri;
        String stream = item(list, track(list, "stream")).uri;
        cache.setState(queued, CacheItem.CacheState.QUEUED);
        cache.setState(stream, CacheItem.CacheState.QUEUED);
        cache.setState(playing, CacheItem.CacheState.PLAYING);
        cache.setKeepFlag(playing, true);

        // Leaving the list and coming back starts the cache sync.
        system.leaveAndReturn(list);
        // The queued file is downloaded; the leftover PLAYING entry is not downloaded and is set
        // to STOPPED.
        system.runUntil(() -> cache.isDownloaded(queued) && !cache.isDownloaded(playing));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getState(playing));
        // The stream stays QUEUED and is not downloaded.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(stream));
    }

    @Test
    public void playlistManagerTellsMissingFreshStaleCancelledAndFailedRequestsApart() throws Exception {
        String broadcast = PACKAGE + "Podcast" + id + ".PlaylistManager.broadcast.";
        String status = PACKAGE + "PlaylistManager.extra.STATUS";
        // No playlist file exists yet, so LOAD answers PLAYLIST_NOT_LOADED with NOT_FOUND.
        Intent missing = answer(toManager("LOAD"));
        assertEquals(broadcast + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(status));

        Playlist playlist = new Playlist.PlaylistExpander("Podcast" + id + "/test", "Test")
                .addTracks(new String[] {"tone.wav"}, new String[] {"Tone"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(playlist).write(app, "Podcast" + id + "_playlist.json");
        // A file written just now is younger than 60000 ms and loads as FRESH. After a 10 ms
        // sleep, a 5 ms limit makes the same file STALE.
        Intent fresh = answer(toManager("LOAD").putExtra(PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS", 60000L));
        assertEquals(broadcast + "PLAYLIST_LOADED", fresh.getAction());
        assertEquals(playlist.id, fresh.getStringExtra(PACKAGE + "PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals("FRESH", managerStatus());
        Thread.sleep(10);
        Intent stale = answer(toManager("LOAD").putExtra(PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", stale.getStringExtra(status));
        // Text that does not parse gives ERROR_LOADING, both in the broadcast and in the stored
        // status.
        try (OutputStream out = app.openFileOutput("Podcast" + id + "_playlist.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        Intent broken = answer(toManager("LOAD"));
        assertEquals(broadcast + "PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(status));
        assertEquals("ERROR_LOADING", managerStatus());

        Intent save = toManager("SAVE");
        // Without a file name, SAVE answers ERROR with ERROR_SAVING.
        save.removeExtra(PACKAGE + "PlaylistManager.extra.FILENAME");
        Intent unnamed = answer(save);
        assertEquals(broadcast + "ERROR", unnamed.getAction());
        assertEquals("ERROR_SAVING", unnamed.getStringExtra(status));

        // After CANCEL, the next LOAD answers ERROR with CANCELLED_LOADING.
        app.startService(toManager("CANCEL"));
        Intent cancelled = answer(toManager("LOAD"));
        assertEquals(broadcast + "ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(status));
    }

    @Test
    public void feedThatCannotBeReadEndsTheSpinnerWithAnExpansionError() throws Exception {
        // Every feed request now gets a 503, so the expansion fails.
        failFeeds();
        Intent intent = AppStartTest.tapEntry(AppStartTest.openDashboard(), PACKAGE + "Podcast" + id);
        Activity list = system.open(screen(""), intent);
        system.runUntil(() -> refreshItem(list).getActionView() != null);
        // The spinner still shows first, then ends together with the ERROR_EXPANDING status,
        // leaving the list empty.
        system.runUntil(() -> managerStatus().equals("ERROR_EXPANDING") && refreshItem(list).getActionView() == null);
        assertEquals(0, rows(list));
    }
}
