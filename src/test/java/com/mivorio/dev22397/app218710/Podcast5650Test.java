package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Where Podcast5650 differs from the first podcast, through PodcastScreensTest's screens and
 * services.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5650Test {
    private final PodcastScreensTest screens = new PodcastScreensTest("5650");

    @Before
    public void setUp() throws Exception {
        screens.setUp();
    }

    @After
    public void tearDown() {
        screens.tearDown();
    }

    @Test
    public void trackInfoOfAFileWithUnreadableTagsShowsItsTitleAndDescription() throws Exception {
        Activity list = screens.openList();
        int remote = PodcastScreensTest.track(list, "remote");
        AudioItem item = PodcastScreensTest.item(list, remote);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri, new HashMap<String, String>()), new IllegalArgumentException("not audio"));
        AlertDialog info = screens.trackInfo(list, remote);
        assertEquals(item.title, PodcastScreensTest.shown(info, R.id.title_text));
        assertEquals(item.description, PodcastScreensTest.shown(info, R.id.description_text));
        assertNull(PodcastScreensTest.shown(info, R.id.artist_text));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamStatusThatCannotBeReadShowsNothingAndIsNotAskedForAgain() throws Exception {
        Podcast5650 list = (Podcast5650) screens.openList();
        int stream = PodcastScreensTest.track(list, "stream");
        screens.feeds.stop(0);
        PodcastScreensTest.choose(list, PodcastScreensTest.row(list, stream), R.string.track_info_dialog_title);
        screens.system.runUntil(() -> list.lastBadHtml != null);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        assertFalse(progress.isShowing());

        AlertDialog info = screens.trackInfo(list, stream);
        assertEquals(PodcastScreensTest.item(list, stream).title, PodcastScreensTest.shown(info, R.id.title_text));
        assertNull(PodcastScreensTest.shown(info, R.id.shoutcast_text));
    }

    @Test
    public void sharedTrackNamesTheEpisodesDate() throws Exception {
        Activity list = screens.openList();
        int remote = PodcastScreensTest.track(list, "remote");
        AudioItem item = PodcastScreensTest.item(list, remote);
        PodcastScreensTest.choose(list, PodcastScreensTest.row(list, remote), R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(list.getString(R.string.listening_to, item.title + " (Mar 10, 2025) " + item.uri), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
