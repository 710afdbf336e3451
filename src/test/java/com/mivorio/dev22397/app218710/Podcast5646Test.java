/*
 * Runs two checks on Podcast5646 through the shared screen helpers, with native graphics
 * rendering. First, a remote file whose tags cannot be read still yields an info dialog, with its
 * artist line hidden. Second, sharing the same track builds different text on the list and on the
 * episode screen. Each test starts from the list opened by screens.openList().
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Where Podcast5646 does a job otherwise than Podcast2838, which PodcastScreensTest follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Podcast5646Test extends PodcastVariantTest {
    public Podcast5646Test() {
        super("5646");
    }

    @Test
    public void trackInfoOfAFileWhoseTagsCannotBeReadShowsItsTitleAndDescriptionWithoutAToast() throws Exception {
        Activity list = screens.openList();
        AlertDialog info = unreadableTrackInfo(list, track(list, "remote"));
        assertNull(shown(info, R.id.artist_text));
    }

    @Test
    public void sharedTracksNameTheirArtistAlbumOrAuthorAndTheirDate() throws Exception {
        Activity list = screens.openList();
        int remote = track(list, "remote");
        AudioItem episode = item(list, remote);
        // All three fields are set on the listed item so that one track shows which of them each
        // screen picks: the list's share names artist then album, the episode's names author then
        // artist, and both end with the date.
        episode.artist = "Ann";
        episode.album = "Live";
        episode.author = "Bea";
        choose(list, row(list, remote), R.string.audio_context_menu_share);
        assertEquals(list.getString(R.string.listening_to, episode.title + " (Ann, Live, Mar 11, 2025) " + episode.uri),
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The episode screen opens only after the fields are set, so its share text is expected to
        // carry them as well.
        Activity screen = screens.openEpisode(list, remote);
        // Share is reached through the toolbar menu item, not a context menu.
        screen.onOptionsItemSelected(option(screen, R.id.share));
        assertEquals(screen.getString(R.string.listening_to, episode.title + " (Bea, Ann, Mar 11, 2025) " + episode.uri),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
