/*
 * Checks that Podcast5648's list puts a track's date between its title and its address when it
 * shares the track. It does not use the feed server. It builds a one-track playlist in memory,
 * sets its date, opens the list directly on it, and fires the share context item. The expected
 * date comes from the same DateParser and DateUtils formatting, so the expected text follows the
 * locale and zone the test runs in.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Where Podcast5648's list differs from the first podcast's (PodcastScreensTest runs the jobs that
 * they share).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5648Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PodcastSystem system = new PodcastSystem();

    @After
    public void tearDown() {
        system.stop();
    }

    @Test
    public void sharedTrackNamesItsDateBetweenItsTitleAndItsAddress() throws Exception {
        String uri = "http://localhost:8389/podcast5648/episode1.wav";
        Playlist saved = new Playlist.PlaylistExpander("Podcast5648/podcast_playlist_40", "Chimes")
                .addTracks(new String[] {uri}, new String[] {"Chime 1"}, new String[] {""}, new String[] {"audio"}).build();
        // Without a date the share text would have nothing to put between title and address.
        saved.getItem(0).date = "Tue, 04 Mar 2025 10:00:00 +0000";
        Activity list = system.openSaved(Podcast5648.class, saved);

        // Only the group id is set on the fake menu item; the test relies on that id alone
        // selecting the share entry for the track.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        list.onContextItemSelected(share);
        // The flags match those used for the expected date in the other share checks: an
        // abbreviated date with no time.
        String date = DateUtils.formatDateTime(app, DateParser.parse(saved.getItem(0).date).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        assertEquals(list.getString(R.string.listening_to, "Chime 1 (" + date + ") " + uri),
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
