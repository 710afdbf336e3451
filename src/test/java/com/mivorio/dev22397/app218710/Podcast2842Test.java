package com.mivorio.dev22397.app218710;

import static com.mivorio.dev22397.app218710.PodcastScreensTest.choose;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.item;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.row;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.shown;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Where Podcast2842's list screen differs from Podcast2838's: a file whose tags can't be read
 * still gets its track info, and a shared track names its episode's date.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2842Test {
    private final PodcastScreensTest screens = new PodcastScreensTest("2842");

    @Before
    public void setUp() throws Exception {
        screens.setUp();
    }

    @After
    public void tearDown() {
        screens.tearDown();
    }

    @Test
    public void trackInfoOfAFileWhoseTagsCannotBeReadShowsItsTitleAndDescription() throws Exception {
        Activity list = screens.openList();
        int remote = track(list, "remote");
        AudioItem episode = item(list, remote);
        DataSource file = DataSource.toDataSource(episode.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("not audio"));
        AlertDialog info = screens.trackInfo(list, remote);
        assertEquals(episode.title, shown(info, R.id.title_text));
        assertEquals(episode.description, shown(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));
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
