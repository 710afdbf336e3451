/*
 * Checks that Podcast5649 still marks the playing track after a refresh reloads the list. It
 * streams row 1, asks for a refresh, waits for the refresh spinner to go, and expects row 1 still
 * to read as playing.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Where Podcast5649 differs from Podcast2838 beyond what PodcastScreensTest tells apart: through
 * the same screens, services and feed server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Podcast5649Test extends PodcastVariantTest {
    public Podcast5649Test() {
        super("5649");
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
        Activity list = screens.openList();
        screens.play(list, 1, R.string.audio_context_menu_stream);
        list.onOptionsItemSelected(PodcastScreensTest.refreshItem(list));
        // The refresh item's action view is the spinner; once it is back to null, the refresh has
        // finished.
        screens.system.runUntil(() -> PodcastScreensTest.refreshItem(list).getActionView() == null);
        assertEquals(list.getString(R.string.status_playing), PodcastScreensTest.text(PodcastScreensTest.row(list, 1), R.id.status_text));
    }
}
