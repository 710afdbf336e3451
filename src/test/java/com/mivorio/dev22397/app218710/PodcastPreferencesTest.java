/*
 * Tests the podcast preferences screen on its own. Each test builds the screen through
 * Robolectric's activity lifecycle and idles the main looper. It then finds the play-mode list
 * preference by its key in the fragment under podcast_pref_content. The tests check the action bar
 * title and up arrow, that the default mode reads as stream, that a chosen mode is stored by enum
 * name in the default shared preferences and shown as the summary, and that up finishes the
 * screen.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    private PodcastPreferences open() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs whatever setup posted to the main looper before the screen is handed to a test.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private ListPreference playModePreference(PodcastPreferences screen) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // DEFAULT_PLAY_MODE is the stored key that getDefaultPlayMode reads back, as the second
        // test shows by checking both.
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensWithTitleUpArrowAndTheChosenModeAsSummary() {
        PodcastPreferences screen = open();
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.options_menu_preferences), actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // With nothing stored, the summary shows the STREAM entry.
        assertEquals("Stream", playModePreference(screen).getSummary().toString());
    }

    @Test
    public void choosingAModeStoresItAndUpdatesTheSummary() {
        // Checked before the screen opens: with nothing stored, the default play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
        PodcastPreferences screen = open();
        ListPreference preference = playModePreference(screen);
        // setValue stores the enum name directly, without a click; the summary and the stored
        // preference must both follow it.
        preference.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download, then play", preference.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences screen = open();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
