/*
 * Checks that Podcast5647 turns a stream whose status page cannot be read into a failure toast
 * instead of an info dialog. It does not extend the shared variant base, so it keeps its own
 * PodcastSystem and feed server. setUp marks external storage as mounted and starts the server.
 * tearDown stops both and clears the two cache maps registered under this podcast's file names.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Where Podcast5647 differs from Podcast2838 (PodcastScreensTest runs the jobs that they share).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5647Test {
    private final PodcastSystem system = new PodcastSystem();
    /**
     * Started before each test and stopped after it; startFeeds waits until the port is free.
     */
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
        // Registering null under each cache file name keeps a map from carrying over into the next
        // test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast5647_cache.dat", null);
    }

    /** Podcast2838 shows the dialog without the stream's status; this list reports the failure. */
    @Test
    public void streamWhoseStatusPageCannotBeReadEndsInTheFailureToastWithoutTheDialog() throws Exception {
        Intent intent = AppStartTest.tapEntry(AppStartTest.openDashboard(), Podcast5647.class.getName());
        Podcast5647 list = system.open(Podcast5647.class, intent);
        // Waits for loaded rows, because track() scans the adapter and throws when no row of the
        // wanted kind exists.
        system.runUntil(() -> PodcastScreensTest.rows(list) > 0);
        int stream = PodcastScreensTest.track(list, "stream");
        // A stream server without a status page: it answers 7.html with 404.
        PodcastScreensTest.item(list, stream).uri = "http://localhost:8389/podcast5647";
        // Counts the dialogs shown so far; the check below allows exactly one more, the progress
        // dialog, so no info dialog may appear.
        int shown = ShadowDialog.getShownDialogs().size();

        PodcastScreensTest.choose(list, PodcastScreensTest.row(list, stream), R.string.track_info_dialog_title);
        // runUntil keeps the system running until the latest toast carries the failure text; by
        // then showingTrackInfo must be false again.
        system.runUntil(() -> list.getString(R.string.error_could_not_get_selected_item).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("only the progress dialog", shown + 1, ShadowDialog.getShownDialogs().size());
        assertFalse(list.showingTrackInfo);
    }
}
