package com.mivorio.dev22397.app218710;

import static com.mivorio.dev22397.app218710.PodcastScreensTest.choose;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.item;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.option;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.row;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.shown;
import static com.mivorio.dev22397.app218710.PodcastScreensTest.track;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Where Podcast5646 does a job otherwise than Podcast2838, which PodcastScreensTest follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Podcast5646Test {
    private final PodcastScreensTest podcast = new PodcastScreensTest("5646");

    @Before
    public void setUp() throws Exception {
        podcast.setUp();
    }

    @After
    public void tearDown() {
        podcast.tearDown();
    }

    @Test
    public void trackInfoOfAFileWhoseTagsCannotBeReadShowsItsTitleAndDescriptionWithoutAToast() throws Exception {
        Activity list = podcast.openList();
        int remote = track(list, "remote");
        AudioItem episode = item(list, remote);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(episode.uri, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        AlertDialog info = podcast.trackInfo(list, remote);
        assertEquals(episode.title, shown(info, R.id.title_text));
        assertEquals(episode.description, shown(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void sharedTracksNameTheirArtistAlbumOrAuthorAndTheirDate() throws Exception {
        Activity list = podcast.openList();
        int remote = track(list, "remote");
        AudioItem episode = item(list, remote);
        episode.artist = "Ann";
        episode.album = "Live";
        episode.author = "Bea";
        choose(list, row(list, remote), R.string.audio_context_menu_share);
        assertEquals(list.getString(R.string.listening_to, episode.title + " (Ann, Live, Mar 11, 2025) " + episode.uri),
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        Activity screen = podcast.openEpisode(list, remote);
        screen.onOptionsItemSelected(option(screen, R.id.share));
        assertEquals(screen.getString(R.string.listening_to, episode.title + " (Bea, Ann, Mar 11, 2025) " + episode.uri),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
