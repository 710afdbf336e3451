/*
 * Checks that Podcast5652's list and episode screens build different share text for the same
 * track. It builds a one-track playlist in memory with album, year, author and date set, and opens
 * the list on it. It shares from the list through a context item, then taps the track and shares
 * from the episode screen's menu. The list names album, year and date; the episode names author
 * and date.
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
 * Where Podcast5652's screens differ from the first podcast's (PodcastScreensTest runs the jobs
 * that they share).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5652Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PodcastSystem system = new PodcastSystem();

    @After
    public void tearDown() {
        system.stop();
    }

    @Test
    public void listSharesAlbumYearAndDateAndTheEpisodeAuthorAndDate() throws Exception {
        String uri = "http://localhost:8389/podcast5652/episode1.wav";
        Playlist saved = new Playlist.PlaylistExpander("Podcast5652/podcast_playlist_43", "Chimes")
                .addTracks(new String[] {uri}, new String[] {"Chime 1"}, new String[] {""}, new String[] {"audio"}).build();
        AudioItem chime = saved.getItem(0);
        chime.album = "Show";
        chime.year = "2025";
        chime.author = "Ann";
        chime.date = "Tue, 04 Mar 2025 10:00:00 +0000";
        Podcast5652 list = system.openSaved(Podcast5652.class, saved);
        // The expected date is formatted from the parsed feed date with the same flags, so the
        // check follows the locale and zone the test runs in.
        String date = DateUtils.formatDateTime(app, DateParser.parse(chime.date).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        // Only the group id is set on the fake item, and the test relies on that id to pick the
        // share entry.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        list.onContextItemSelected(share);
        assertEquals(list.getString(R.string.listening_to, "Chime 1 (Show, 2025, " + date + ") " + uri),
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Robolectric records started activities without launching them, so the episode screen is
        // opened from the recorded intent.
        list.onItemClick(0);
        Activity episode = system.open(Podcast5652_Episode.class, shadowOf(list).getNextStartedActivity());
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(episode.getString(R.string.listening_to, "Chime 1 (Ann, " + date + ") " + uri),
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
