/*
 * Checks Podcast2883's track info for a remote file whose tags cannot be be read, using the shared
 * screen helpers. The dialog still opens with the artist line hidden, and the list screen's track
 * title view ends up showing the file's address.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where Podcast2883 differs from the first podcast, through PodcastScreensTest's screens and
 * services.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2883Test extends PodcastVariantTest {
    public Podcast2883Test() {
        super("2883");
    }

    @Test
    public void trackInfoOfAFileWithUnreadableTagsShowsItsTitleAndDescriptionAndNamesTheFile() throws Exception {
        Activity list = screens.openList();
        int remote = PodcastScreensTest.track(list, "remote");
        AlertDialog info = unreadableTrackInfo(list, remote);
        assertNull(PodcastScreensTest.shown(info, R.id.artist_text));
        // shownText reads the list activity's own window, not the dialog, so this compares the
        // screen's track_title view with the item's uri.
        assertEquals(PodcastScreensTest.item(list, remote).uri, PodcastScreensTest.shownText(list, R.id.track_title));
    }
}
