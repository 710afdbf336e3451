package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

/**
 * Where Podcast2839 differs from Podcast2838 (PodcastScreensTest runs the jobs that they share).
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

    /**
     * Podcast2838 titles a file's info with its title tag and shows a stream's info without the
     * status it can't read; this list keeps the track's own title and reports the failure.
     */
    @Test
    public void fileTagsKeepTheTracksOwnTitleAndAStreamWithoutStatusEndsInTheFailureToast() throws Exception {
        Intent intent = AppStartTest.tapEntry(AppStartTest.openDashboard(), Podcast2839.class.getName());
        Podcast2839 list = system.open(Podcast2839.class, intent);
        system.runUntil(() -> PodcastScreensTest.rows(list) > 3);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();

        int remote = PodcastScreensTest.track(list, "remote");
        AudioItem episode = PodcastScreensTest.item(list, remote);
        DataSource file = DataSource.toDataSource(episode.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "A tag title");
        PodcastScreensTest.choose(list, PodcastScreensTest.row(list, remote), R.string.track_info_dialog_title);
        system.runUntil(() -> dialogs.size() == 2);
        assertEquals(episode.title, ((TextView) dialogs.get(1).findViewById(R.id.title_text)).getText().toString());
        dialogs.get(1).dismiss();
        list.removeDialog(2);

        int stream = PodcastScreensTest.track(list, "stream");
        // A stream server without a status page: it answers 7.html with 404.
        PodcastScreensTest.item(list, stream).uri = "http://localhost:8389/podcast2839";
        PodcastScreensTest.choose(list, PodcastScreensTest.row(list, stream), R.string.track_info_dialog_title);
        system.runUntil(() -> list.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("only the progress dialog", 3, dialogs.size());
        assertFalse(list.showingTrackInfo);
    }
}
