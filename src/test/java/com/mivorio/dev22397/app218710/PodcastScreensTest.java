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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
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
        feeds = startFeeds();
    }

    /** The feed server on the port that the shipped URLs name, once no other run holds it. */
    private static HttpServer startFeeds() throws Exception {
        for (long deadline = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            try {
                return FeedServer.start(8389, new File("stubs/www"));
            } catch (BindException e) {
                assertTrue("port 8389 stays taken", System.currentTimeMillis() < deadline);
            }
        }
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

    /** Long-presses the view and chooses the context menu entry with the title. */
    private static void choose(Activity screen, View view, int titleId) {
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
    private static int track(Activity list, String kind) {
        TrackListAdapter tracks = (TrackListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < tracks.getItemCount(); i++) {
            AudioItem item = tracks.getItem(i);
            if (kind.equals(item.isAsset() ? "asset" : item.isLiveStream() ? "stream" : "remote")) {
                return i;
            }
        }
        throw new AssertionError("no " + kind + " track");
    }

    private static AudioItem item(Activity list, int position) {
        return ((TrackListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Asks for the track's info and waits for the dialog, which shows after the progress one. */
    private AlertDialog trackInfo(Activity list, int position) throws Exception {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        int shown = dialogs.size();
        choose(list, row(list, position), R.string.track_info_dialog_title);
        system.runUntil(() -> dialogs.size() == shown + 2);
        AlertDialog dialog = (AlertDialog) dialogs.get(shown + 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a screen's dialog only as it makes it, Android at every showing:
        // a new one for the next track shows the same.
        list.removeDialog(2);
        return dialog;
    }

    private static String shown(Dialog dialog, int viewId) {
        TextView view = (TextView) dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Plays the track through its context menu entry and returns the service playing it. */
    private AudioService play(Activity list, int position, int titleId) throws Exception {
        AudioService audio = system.bound(AudioService.class);
        choose(list, row(list, position), titleId);
        system.runUntil(audio::isPlaying);
        return audio;
    }

    private static void click(Activity screen, int viewId) {
        assertTrue(screen.findViewById(viewId).performClick());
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
        feeds = startFeeds();
        assertTrue(saved.delete());
        again.onOptionsItemSelected(refreshItem(again));
        assertNotNull(refreshItem(again).getActionView());
        system.runUntil(() -> refreshItem(again).getActionView() == null && saved.exists());
        assertEquals(titles, rowTitles(again));
    }

    @Test
    public void listPlaysPausesStopsSkipsAndRewindsThroughTheAudioServiceAndShowsTheCurrentTrack() throws Exception {
        Activity list = openList();
        AudioService audio = play(list, 0, R.string.audio_context_menu_play);
        assertEquals(0, audio.currentIndex);
        assertEquals(list.getString(R.string.status_playing), text(row(list, 0), R.id.status_text));
        assertEquals(Typeface.BOLD, ((TextView) row(list, 0).findViewById(R.id.title_text)).getTypeface().getStyle());

        click(list, R.id.pause);
        system.runUntil(audio::isPaused);
        assertEquals(list.getString(R.string.status_paused), text(row(list, 0), R.id.status_text));
        click(list, R.id.play);
        system.runUntil(audio::isPlaying);
        click(list, R.id.next);
        system.runUntil(() -> audio.currentIndex == 1 && audio.isPlaying());
        assertEquals(list.getString(R.string.status_playing), text(row(list, 1), R.id.status_text));
        assertEquals("", text(row(list, 0), R.id.status_text));
        click(list, R.id.prev);
        system.runUntil(() -> audio.currentIndex == 0 && audio.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.getPosition() >= 3000);
        choose(list, row(list, 0), R.string.audio_context_menu_rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getPosition());
        click(list, R.id.stop);
        system.runUntil(audio::isStopped);
        assertEquals("", text(row(list, 0), R.id.status_text));
    }

    @Test
    public void repeatChoicesReachTheServiceAndGoToCurrentTrackOpensItsEpisode() throws Exception {
        Activity list = openList();
        AudioService audio = play(list, 1, R.string.audio_context_menu_stream);

        list.onOptionsItemSelected(option(list, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(PACKAGE + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(list.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // The menu as it opens
        list.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(option(list, R.id.goto_current_track).isVisible());
        list.onOptionsItemSelected(option(list, R.id.goto_current_track));
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(PACKAGE + "Podcast" + id + "_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void listMenuOpensThePreferencesAndUpReturnsToTheDashboard() throws Exception {
        Activity list = openList();
        list.onOptionsItemSelected(option(list, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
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
        assertNull(shown(info, R.id.artist_text));

        int remote = track(list, "remote");
        DataSource file = DataSource.toDataSource(item(list, remote).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        info = trackInfo(list, remote);
        assertEquals("Ann Artist", shown(info, R.id.artist_text));
        assertEquals("2025", shown(info, R.id.year_text));
        assertNull(shown(info, R.id.album_text));

        int stream = track(list, "stream");
        info = trackInfo(list, stream);
        String status = shown(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(list.getString(R.string.metadata_status_online)));
        assertTrue(status, status.endsWith(list.getString(R.string.metadata_bitrate, "64")));

        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("not audio"));
        choose(list, row(list, remote), R.string.track_info_dialog_title);
        system.runUntil(() -> list.getString(R.string.error_could_not_get_selected_item).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contextMenuDownloadsPlaysCancelsDeletesSharesAndSetsSounds() throws Exception {
        Activity list = openList();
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
        assertTrue(cache.isDownloaded(uri) && audio.isPlayingLocalFile());

        int other = remote + 1;
        cache.setState(item(list, other).uri, CacheItem.CacheState.DOWNLOADING);
        choose(list, row(list, other), R.string.audio_context_menu_cancel_download);
        Intent cancel;
        do {
            cancel = shadowOf(app).getNextStartedService();
        } while (!FileDownloader.ACTION_CANCEL.equals(cancel.getAction()));
        assertEquals(item(list, other).uri, cancel.getStringExtra(PACKAGE + "extra.FROM_URI"));

        choose(list, row(list, remote), R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(list.getString(R.string.listening_to, item(list, remote).title + " " + uri), share.getStringExtra(Intent.EXTRA_TEXT));

        // A sound: first the right to change the system settings, then the one to save files.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        int asset = track(list, "asset");
        choose(list, row(list, asset), R.string.ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings;
        do {
            settings = shadowOf(list).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        system.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(ByteStreams.toByteArray(app.getAssets().open("Podcast" + id + "/" + item(list, asset).uri)),
                ByteStreams.toByteArray(app.getContentResolver().openInputStream(ringtone)));

        choose(list, row(list, track(list, "stream")), R.string.alarm_sound);
        assertEquals(list.getString(R.string.unable_to_set_live_stream, list.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }
}
