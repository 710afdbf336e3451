/*
 * Exercises the playback service directly, as the podcast screens drive it. setUp creates the
 * service with Robolectric, gives it a three-track streamed playlist and records its local
 * broadcasts. The tests drive it in three ways: by calling onStartCommand with action intents, by
 * firing listeners on the shadow MediaPlayer, and by tapping actions on its notification. Each
 * source reports a duration of 10000 ms with no preparation delay, so positions and end-of-track
 * timing are predictable. After each start the main looper is idled, so posted work and broadcasts
 * settle before anything is asserted.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService playing a playlist through Robolectric's MediaPlayer, as the podcast screens drive
 * it: play intents, its notification's actions, and what a bound client reads and receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.mivorio.dev22397.app218710.audio.action.";
    private static final String EXTRA = "com.mivorio.dev22397.app218710.extra.";
    private static final String BROADCAST = "com.mivorio.dev22397.app218710.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo takes a duration in milliseconds and a preparation delay; every data source
        // gets 10000 and 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" })
            filter.addAction(BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // The three URIs start with "http", so every track gets the "audio" type and plays as a
        // stream.
        playlist = tracks("Podcast/test", "http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3");
        service.setPlaylist(playlist);
        service.setSyncEnabled(true);
    }

    private static Playlist tracks(String id, String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = uris[i].startsWith("http") ? "audio" : "asset";
        }
        return new Playlist.PlaylistExpander(id, "Test").addTracks(uris, titles, titles, types).build();
    }

    private void start(Intent intent) {
        // Calls onStartCommand on the instance itself with flags and start id 0, then idles so the
        // outcome is visible.
        service.onStartCommand(intent, 0, 0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        start(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private Intent last(String action) {
        // Searches from the end, so a test sees the newest broadcast of an action after several
        // state changes.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if ((BROADCAST + action).equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        throw new AssertionError("no " + action);
    }

    /** Taps the notification action with the given title; the service gets the intent it starts. */
    private void tap(Notification notification, String title) throws Exception {
        // Action titles are CharSequences, so they are compared by content.
        for (Notification.Action action : notification.actions)
            if (title.contentEquals(action.title)) {
                // Sending the PendingIntent only records a started service on the shadow
                // application; the next started service is then handed to this service.
                action.actionIntent.send();
                start(shadowOf(app).getNextStartedService());
                return;
            }
        throw new AssertionError("no action " + title);
    }

    private Notification pausedNotification() {
        // Reads the notification posted under id 4 from the notification manager; the test reads
        // it after pausing has ended the foreground state.
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
    }

    @Test
    public void playsPlaylistAndItsNotificationControlsIt() throws Exception {
        // Starts at index 1 with a seek to 500 and player type 2. The type is echoed in the
        // STATE_CHANGED broadcast.
        start(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "SEEK_TO", 500).putExtra(EXTRA + "PLAYER_TYPE", 2));
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentIndex);
        assertEquals("Track 1", service.getCurrentItem().title);
        assertEquals(500, service.getPosition());
        assertEquals(10000, service.getDuration());
        // Counts as streaming because the track URI starts with http.
        assertTrue(service.isStreaming());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(1).isSameAs((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));

        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, playing.actions.length);
        tap(playing, "Pause");
        assertTrue(service.isPaused());
        // Pausing leaves the foreground, so the next action is read from the notification manager
        // instead.
        assertTrue(shadowOf(service).isForegroundStopped());
        Object player = service.player;
        tap(pausedNotification(), "Play");
        assertTrue(service.isPlaying());
        // Resuming from the paused notification keeps the same player and puts it in the STARTED
        // state.
        assertSame(player, service.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());

        tap(shadowOf(service).getLastForegroundNotification(), "Next");
        assertEquals(2, service.currentIndex);
        assertTrue(service.isPlaying());
        tap(shadowOf(service).getLastForegroundNotification(), "Previous");
        assertEquals(1, service.currentIndex);

        // After the seek and an idle, POSITION_CHANGED carries 4000 and the URI of index 1, which
        // is 2.mp3.
        service.seekTo(4000);
        idle();
        assertEquals(4000, service.getPosition());
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals("http://localhost/2.mp3", last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));

        tap(shadowOf(service).getLastForegroundNotification(), "Stop");
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        // A stopped service reports a position of -1.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasNowPlaying());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleModes() {
        play(2);
        // Eleven seconds passes the 10000 ms duration, so the last track completes; with repeat
        // off the service then stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // Completion is fired directly; under ALL_TRACKS the end of index 2 wraps to index 0.
        shadowOf(service.player).invokeCompletionListener();
        idle();
        assertEquals(0, service.currentIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        Object player = service.player;
        shadowOf(service.player).invokeCompletionListener();
        idle();
        assertEquals(0, service.currentIndex);
        // Under ONE_TRACK the same index plays again on a newly created player.
        assertNotSame(player, service.player);
        // PREVIOUS from index 0 wraps to index 2, and SKIP then stays at 2 while one track
        // repeats.
        start(new Intent(ACTION + "PREVIOUS"));
        assertEquals(2, service.currentIndex);
        start(new Intent(ACTION + "SKIP"));
        assertEquals(2, service.currentIndex);

        // Shuffle is set on the playlist field, and the service reports it through getShuffleMode.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Over five completions with shuffle on, each one moves to a different index and keeps
        // playing.
        for (int i = 0; i < 5; i++) {
            int before = service.currentIndex;
            shadowOf(service.player).invokeCompletionListener();
            idle();
            assertNotEquals(before, service.currentIndex);
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void audioFocusAndNoisyAudioPausePlayback() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The focus request is refused, so the play request leaves the service paused with the
        // player not playing.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(0);
        assertTrue(service.isPaused());
        assertFalse(service.player.isPlaying());

        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play(0);
        assertTrue(service.isPlaying());
        // A transient loss pauses and a gain resumes, but after a permanent loss a gain leaves
        // playback paused.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        play(0);
        // The noisy-audio broadcast is sent app-wide; the service reacts by starting itself with a
        // PAUSE intent, which the test picks up and delivers.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "PAUSE", pause.getAction());
        start(pause);
        assertTrue(service.isPaused());

        // Stopping gives up audio focus, and a later PAUSE intent leaves the service stopped
        // instead of paused.
        start(new Intent(ACTION + "STOP"));
        assertEquals(AudioService.AudioFocus.NoFocus, service.audioFocus);
        start(pause);
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTracksReportAnError() {
        // Index 0 is an asset file that does not exist, so playing it fails at once; index 1 fails
        // only when the player's error listener fires.
        service.setPlaylist(tracks("Podcast/assets", "missing.mp3", "http://localhost/1.mp3"));
        play(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Track 0", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        play(1);
        shadowOf(service.player).invokeErrorListener(1, 0);
        idle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Track 1", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItFirst() throws Exception {
        // The load intent names a component that is never run, wrapped in an immutable
        // PendingIntent that the service sends.
        Intent load = new Intent("load").setClassName(app, "Manager");
        start(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Podcast/other")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "test.PlaylistManager.")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        // A play request for a playlist the service does not have sends the load intent and leaves
        // playback stopped.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist other = tracks("Podcast/other", "http://localhost/a.mp3", "http://localhost/b.mp3");
        // The playlist is handed over through the static method, then the PLAYLIST_LOADED
        // broadcast under the given prefix makes the service take it and play requested index 1,
        // which is b.mp3.
        AudioService.onPlaylistLoaded(other);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("test.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        assertSame(other, service.getPlaylist());
        assertEquals("http://localhost/b.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadedCopiesPlayInsteadOfTheStream() throws Exception {
        // An empty temporary file is reported as the downloaded copy of 2.mp3.
        File copy = File.createTempFile("track", ".mp3");
        LocalBroadcastManager cache = LocalBroadcastManager.getInstance(app);
        // Once the DOWNLOADED broadcast from the cache links 2.mp3 to the file, playing index 1
        // uses the file path as its data source.
        cache.sendBroadcast(new Intent("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED")
                .putExtra(EXTRA + "FROM_URI", "http://localhost/2.mp3").putExtra(EXTRA + "TO_PATH", copy.getPath()));
        idle();
        play(1);
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(service.player).getDataSource());
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());

        // a download that a screen asked to play starts when it ends
        service.setActive(true);
        cache.sendBroadcast(new Intent("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE")
                .putExtra(EXTRA + "FROM_URI", "http://localhost/3.mp3").putExtra(EXTRA + "TO_PATH", copy.getPath()));
        idle();
        assertEquals(2, service.currentIndex);
        assertTrue(service.isPlaying());
    }
}
