package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Where Podcast2883 differs from the first podcast, through PodcastScreensTest's screens and
 * services.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2883Test {
    private final PodcastScreensTest screens = new PodcastScreensTest("2883");

    @Before
    public void setUp() throws Exception {
        screens.setUp();
    }

    @After
    public void tearDown() {
        screens.tearDown();
    }

    @Test
    public void trackInfoOfAFileWithUnreadableTagsShowsItsTitleAndDescriptionAndNamesTheFile() throws Exception {
        Activity list = screens.openList();
        int remote = PodcastScreensTest.track(list, "remote");
        AudioItem item = PodcastScreensTest.item(list, remote);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri, new HashMap<String, String>()), new IllegalArgumentException("not audio"));
        AlertDialog info = screens.trackInfo(list, remote);
        assertEquals(item.title, PodcastScreensTest.shown(info, R.id.title_text));
        assertEquals(item.description, PodcastScreensTest.shown(info, R.id.description_text));
        assertNull(PodcastScreensTest.shown(info, R.id.artist_text));
        assertEquals(item.uri, PodcastScreensTest.shownText(list, R.id.track_title));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
