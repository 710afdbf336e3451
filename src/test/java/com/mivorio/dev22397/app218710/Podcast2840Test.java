package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where Podcast2840's list differs from the first podcast's: a stream whose status page failed is
 * not asked again, and a shared track names its date. (PodcastScreensTest covers a track whose
 * tags can't be read, which shows its own details rather than an error.)
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2840Test extends PodcastVariantTest {
    public Podcast2840Test() {
        super("2840");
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
