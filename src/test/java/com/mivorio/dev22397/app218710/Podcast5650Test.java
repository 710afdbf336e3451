/*
 * Checks two ways that Podcast5650 differs, both on the list opened from the dashboard. A stream
 * whose status page answers with an error is remembered by its address in lastBadHtml. The next
 * info request for that stream shows the dialog without the status line. The list's share text
 * also carries the episode's date.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Where Podcast5650 differs from the first podcast, through PodcastScreensTest's screens and
 * services.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5650Test extends PodcastVariantTest {
    public Podcast5650Test() {
        super("5650");
    }

    /** Podcast2838 shows the dialog without the stream's status at once. */
    @Test
    public void streamStatusThatCannotBeReadShowsNothingAndIsNotAskedForAgain() throws Exception {
        Podcast5650 list = (Podcast5650) screens.openList();
        int stream = PodcastScreensTest.track(list, "stream");
        AudioItem item = PodcastScreensTest.item(list, stream);
        // A stream server without a status page: it answers 7.html with 404.
        item.uri = "http://localhost:8389/podcast5650";
        PodcastScreensTest.choose(list, PodcastScreensTest.row(list, stream), R.string.track_info_dialog_title);
        // lastBadHtml holding the stream's address marks the failed status request. Only the
        // progress dialog is up at that point, and the test cancels it by hand.
        screens.system.runUntil(() -> item.uri.equals(list.lastBadHtml));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        assertFalse(progress.isShowing());

        // Second request: trackInfo still waits for a progress dialog and then the info dialog,
        // but this time the info dialog hides the status line.
        AlertDialog info = screens.trackInfo(list, stream);
        assertEquals(item.title, PodcastScreensTest.shown(info, R.id.title_text));
        assertNull(PodcastScreensTest.shown(info, R.id.shoutcast_text));
    }

    @Test
    public void sharedTrackNamesTheEpisodesDate() throws Exception {
        Activity list = screens.openList();
        int remote = PodcastScreensTest.track(list, "remote");
        AudioItem item = PodcastScreensTest.item(list, remote);
        PodcastScreensTest.choose(list, PodcastScreensTest.row(list, remote), R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        // The date is fixed text here, tied to the date the served feed gives this episode.
        assertEquals(list.getString(R.string.listening_to, item.title + " (Mar 10, 2025) " + item.uri), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
