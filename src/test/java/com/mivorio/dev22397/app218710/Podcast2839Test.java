package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

/**
 * Where Podcast2839 differs from Podcast2838, through PodcastScreensTest's screens and services.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2839Test extends PodcastVariantTest {
    public Podcast2839Test() {
        super("2839");
    }

    /**
     * Podcast2838 titles a file's info with its title tag and shows a stream's info without the
     * status it can't read; this list keeps the track's own title and reports the failure.
     */
    @Test
    public void fileTagsKeepTheTracksOwnTitleAndAStreamWithoutStatusEndsInTheFailureToast() throws Exception {
        Activity list = screens.openList();
        int remote = PodcastScreensTest.track(list, "remote");
        AudioItem episode = PodcastScreensTest.item(list, remote);
        DataSource file = DataSource.toDataSource(episode.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "A tag title");
        assertEquals(episode.title, PodcastScreensTest.shown(screens.trackInfo(list, remote), R.id.title_text));

        int stream = PodcastScreensTest.track(list, "stream");
        // A stream server without a status page: it answers 7.html with 404.
        PodcastScreensTest.item(list, stream).uri = "http://localhost:8389/podcast2839";
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        int shown = dialogs.size();
        PodcastScreensTest.choose(list, PodcastScreensTest.row(list, stream), R.string.track_info_dialog_title);
        screens.system.runUntil(() -> list.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("only the progress dialog", shown + 1, dialogs.size());
        assertFalse(((Podcast2839) list).showingTrackInfo);
    }
}
