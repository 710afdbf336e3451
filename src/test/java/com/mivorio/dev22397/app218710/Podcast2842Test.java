package com.mivorio.dev22397.app218710;

import static com.mivorio.dev22397.app218710.PodcastScreensTest.choose;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.item;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.row;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.shown;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where Podcast2842's list differs from Podcast2838's: a stream whose status page could not be
 * read is not asked for again, and a shared track names its episode's date. (PodcastScreensTest
 * covers a file whose tags can't be read, which shows its title and description.)
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2842Test extends PodcastVariantTest {
    public Podcast2842Test() {
        super("2842");
    }

    @Test
    public void streamWhoseStatusPageFailedIsNotAskedForAgain() throws Exception {
        Activity list = screens.openList();
        int stream = track(list, "stream");
        screens.failFeeds();
        assertNull(shown(screens.trackInfo(list, stream), R.id.shoutcast_text));
        screens.feeds.stop(0);
        screens.feeds = PodcastScreensTest.startFeeds();
        assertNull(shown(screens.trackInfo(list, stream), R.id.shoutcast_text));
        // Another screen asks again.
        Activity again = screens.openList();
        assertNotNull(shown(screens.trackInfo(again, stream), R.id.shoutcast_text));
    }

    @Test
    public void sharedTrackNamesItsEpisodesDate() throws Exception {
        Activity list = screens.openList();
        int remote = track(list, "remote");
        AudioItem episode = item(list, remote);
        choose(list, row(list, remote), R.string.audio_context_menu_share);
        String date = DateUtils.formatDateTime(list, DateParser.parse(episode.date).getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        assertEquals(list.getString(R.string.listening_to, episode.title + " (" + date + ") " + episode.uri),
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
