package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

/**
 * Where Podcast2839's track info differs from Podcast2838's: a file's tags keep the track's own
 * title, and a stream whose status page can't be read shows the failure toast, not the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2839Test {
    private final PodcastSystem system = new PodcastSystem();
    private HttpServer feeds;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        feeds = PodcastScreensTest.startFeeds();
    }

    @After
    public void tearDown() {
        system.stop();
        feeds.stop(0);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast2839_cache.dat", null);
    }

    /** Chooses the track info entry of the track's context menu (group 6, the track as item). */
    private static void askInfo(Podcast2839 list, int position) {
        RoboMenuItem info = new RoboMenuItem(position);
        info.setGroupId(6);
        list.onContextItemSelected(info);
    }

    @Test
    public void fileTagsKeepTheTracksOwnTitleAndAStreamWithoutStatusShowsTheFailureToast() throws Exception {
        Intent intent = AppStartTest.tapEntry(AppStartTest.openDashboard(), "com.mivorio.dev22397.app218710.Podcast2839");
        Podcast2839 list = system.open(Podcast2839.class, intent);
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        system.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 3);
        TrackListAdapter tracks = (TrackListAdapter) recycler.getAdapter();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();

        AudioItem episode = tracks.getItem(1);
        DataSource file = DataSource.toDataSource(episode.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "A tag title");
        askInfo(list, 1);
        system.runUntil(() -> dialogs.size() == 2);
        assertEquals(episode.title, ((TextView) dialogs.get(1).findViewById(R.id.title_text)).getText().toString());
        list.removeDialog(2);

        AudioItem stream = tracks.getItem(tracks.getItemCount() - 1);
        // A stream with no status page at its address
        stream.uri = stream.uri + "/none";
        askInfo(list, tracks.getItemCount() - 1);
        system.runUntil(() -> list.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the progress dialog came: no info dialog followed it.
        assertEquals(3, dialogs.size());
    }
}
