package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Where Podcast2840's list differs from the first podcast's: a track whose tags can't be read
 * shows its own details rather than an error, a stream whose status page failed is not asked
 * again, and a shared track names its date.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2840Test {
    private final PodcastScreensTest screens = new PodcastScreensTest("2840");

    @Before
    public void setUp() throws Exception {
        screens.setUp();
    }

    @After
    public void tearDown() {
        screens.tearDown();
    }

    @Test
    public void unreadableTagsShowTheTracksOwnTitleAndDescription() throws Exception {
        Activity list = screens.openList();
        int remote = PodcastScreensTest.track(list, "remote");
        AudioItem item = PodcastScreensTest.item(list, remote);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        AlertDialog info = screens.trackInfo(list, remote);
        assertEquals(item.title, PodcastScreensTest.shown(info, R.id.title_text));
        assertEquals(item.description, PodcastScreensTest.shown(info, R.id.description_text));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        Activity list = screens.openList();
        int stream = PodcastScreensTest.track(list, "stream");
        screens.failFeeds();
        AlertDialog info = screens.trackInfo(list, stream);
        assertEquals(PodcastScreensTest.item(list, stream).title, PodcastScreensTest.shown(info, R.id.title_text));
        assertNull(PodcastScreensTest.shown(info, R.id.shoutcast_text));

        // The status page is back, but the list remembers that it failed.
        screens.feeds.stop(0);
        screens.feeds = PodcastScreensTest.startFeeds();
        info = screens.trackInfo(list, stream);
        assertNull(PodcastScreensTest.shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aSharedTrackNamesItsDate() throws Exception {
        Activity list = screens.openList();
        int remote = PodcastScreensTest.track(list, "remote");
        PodcastScreensTest.choose(list, PodcastScreensTest.row(list, remote), R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(list.getString(R.string.listening_to, "Chime 2: G (Apr 15, 2025) http://localhost:8389/podcast2840/chime2.wav"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
