package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Base of the tests of where one podcast differs from the first, through PodcastScreensTest's
 * screens and services.
 */
abstract class PodcastVariantTest {
    final PodcastScreensTest screens;

    PodcastVariantTest(String id) {
        screens = new PodcastScreensTest(id);
    }

    @Before
    public void setUp() throws Exception {
        screens.setUp();
    }

    @After
    public void tearDown() {
        screens.tearDown();
    }

    /**
     * The info dialog of the list's track whose tags can't be read, which shows the track's own
     * title and description, and no error.
     */
    AlertDialog unreadableTrackInfo(Activity list, int position) throws Exception {
        AudioItem item = PodcastScreensTest.item(list, position);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        AlertDialog info = screens.trackInfo(list, position);
        assertEquals(item.title, PodcastScreensTest.shown(info, R.id.title_text));
        assertEquals(item.description, PodcastScreensTest.shown(info, R.id.description_text));
        assertNull(ShadowToast.getTextOfLatestToast());
        return info;
    }
}
