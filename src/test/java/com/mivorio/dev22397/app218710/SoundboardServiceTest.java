/*
 * Drives SoundboardService by calling onStartCommand directly with action intents, then checks the
 * service's own state, its MediaPlayer's shadow state and its foreground notification. setUp gives
 * every data source the same media info and builds a created service that has not been started.
 * Each send idles the main looper, so work the service posts finishes before the assertions run.
 * The two tests cover the play, pause, rewind, URL, skip and stop actions, and pausing when the
 * headphones are unplugged.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * SoundboardService's actions, played through Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each action is this prefix followed by its name, e.g. ACTION + "PLAY".
     */
    private static final String ACTION = "com.mivorio.dev22397.app218710.soundboard.action.";
    private static final String SOUND = "http://localhost/sounds/bell.mp3";

    private SoundboardService service;

    @Before
    public void setUp() {
        // MediaInfo(10000, 0) makes every source 10 000 ms long with 0 ms of preparation, so the 3
        // and 2 seconds idled below never reach the end of the sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action, String url) {
        // The start id is always 0, and the intent's data is left null for actions that take no
        // URL.
        service.onStartCommand(new Intent(ACTION + action, url != null ? Uri.parse(url) : null), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer.State playerState() {
        // Reads the service's player field directly, so a test sees whichever MediaPlayer instance
        // the service holds at that moment.
        return shadowOf(service.player).getState();
    }

    @Test
    public void actionsControlPlayback() {
        send("PLAY", SOUND);
        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        assertEquals(DataSource.toDataSource(SOUND), shadowOf(service.player).getDataSource());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(SOUND + " (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));

        send("PAUSE", null);
        assertTrue(service.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
        // PAUSE_IF_PLAYING while paused leaves the state unchanged, so PLAY_IF_PAUSED then has a
        // paused sound to resume.
        send("PAUSE_IF_PLAYING", null);
        send("PLAY_IF_PAUSED", null);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        send("PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        send("PLAY", null);
        assertTrue(service.isPlaying());

        // PLAY of the sound that plays starts it over; REWIND too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Idling the looper for 3 seconds advances the shadow player's position with the clock, so
        // at least 3000 ms is expected here.
        assertTrue(service.getPosition() >= 3000);
        send("PLAY", SOUND);
        // A position of 0 shows that PLAY of the current sound restarted it rather than carrying
        // on from about 3000 ms.
        assertEquals(0, service.getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send("REWIND", null);
        assertEquals(0, service.getPosition());

        // URL changes the sound that plays
        Object first = service.player;
        send("URL", "http://localhost/sounds/horn.mp3");
        // A different instance: URL gives the service a new MediaPlayer instead of pointing the
        // old one at the new address.
        assertNotSame(first, service.player);
        assertEquals(DataSource.toDataSource("http://localhost/sounds/horn.mp3"), shadowOf(service.player).getDataSource());
        assertTrue(service.isPlaying());

        send("SKIP", null);
        assertTrue(service.isStopped());
        send("PLAY", SOUND);
        send("STOP", null);
        assertTrue(service.isStopped());
        // STOP ends the sound and also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unpluggedHeadphonesPause() {
        send("PLAY", SOUND);
        // The broadcast goes through the application, so it reaches the service only through a
        // receiver the service has registered; the idle below delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());

        // a stopped sound stays stopped
        send("STOP", null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        // After STOP, the noisy broadcast neither pauses anything nor brings back a current sound.
        assertFalse(service.hasNowPlaying());
    }
}
