/*
 * A soundboard playback service built on AudioService. It turns action intents into playback calls
 * through onStartCommand and pauses playback when audio output becomes noisy. It supplies the
 * notification IDs and action strings that AudioService uses. Audio focus goes through an
 * AudioFocusRequest on Android O and later, and through stream focus on earlier releases. Sending
 * PLAY while a sound is already playing restarts it from the beginning.
 */
package com.mivorio.dev22397.app218710;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built on first use and cached, so requestFocus and releaseFocus pass the same request
     * object.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // On the noisy broadcast it builds a PAUSE intent and calls onStartCommand directly
            // instead of starting the service. The pause therefore runs inside this onReceive
            // call.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                final Intent pauseIntent = new Intent("com.mivorio.dev22397.app218710.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev22397.app218710.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered while the service exists and undone in onDestroy. A failure here is
            // swallowed and only loses the noisy-output pause.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // If registration failed, unregistering throws; the catch absorbs that.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Notification IDs for the foreground and paused notifications; they are kept distinct.
     */
    @Override
    final int getForegroundId() {
        return 1;
    }
    @Override
    final int getPausedId() {
        return 2;
    }

    /**
     * The playback hooks from AudioService are intentionally empty in this service.
     */
    @Override
    protected final void onPlayStarted() {
        // This implementation does nothing
    }
    @Override
    protected final void onPlayStopped() {
        // This implementation does nothing
    }
    @Override
    protected final void onPlayCompleted() {
        // This implementation does nothing
    }

    @Override
    protected final void onUrlSet(final String url) {
        // This implementation does nothing
    }
    @Override
    protected final void onMetadataChanged(final String artist, final long time) {
        // This implementation does nothing
    }
    @Override
    protected final void onStateReset() {
        // This implementation does nothing
    }

    /**
     * These strings must stay identical to the literals onStartCommand compares against, since
     * both sides are spelled out separately.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev22397.app218710.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev22397.app218710.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev22397.app218710.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev22397.app218710.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev22397.app218710.soundboard.action.REWIND";
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an unknown action is ignored. START_NOT_STICKY stops the system from
        // recreating the service with a null intent after it is killed.
        if ( intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev22397.app218710.soundboard.action.PLAY".equals(action)) {
                // Initial play, or play after pause

                startPlayback(intent);

            } else if ("com.mivorio.dev22397.app218710.soundboard.action.PAUSE".equals(action)) {
                // Pause playback

                pause(true);

            } else if ("com.mivorio.dev22397.app218710.soundboard.action.SKIP".equals(action)) {
                // Skip

                skip();

            } else if ("com.mivorio.dev22397.app218710.soundboard.action.STOP".equals(action)) {
                // Stop playback

                stop();

            } else if ("com.mivorio.dev22397.app218710.soundboard.action.REWIND".equals(action)) {
                // Rewind playback

                rewind();

            } else if ("com.mivorio.dev22397.app218710.soundboard.action.URL".equals(action)) {
                // Change the URL being played

                changeUrl(intent);

            } else if ("com.mivorio.dev22397.app218710.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                // Pause if currently playing

                pauseIfPlaying();

            } else if ("com.mivorio.dev22397.app218710.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                // Resume if currently paused
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    final void requestFocus() {
        // Does nothing if focus is already held or there is no helper. The state becomes Focused
        // only when the helper reports that focus was granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.gainFocus(getAudioFocusRequest())) {
                    audioFocus = AudioFocus.Focused;
                }
            }
        } else {
            if (audioFocus != AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.gainStreamFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = AudioFocus.Focused;
                }
            }
        }
    }

    @Override
    final void releaseFocus() {
        // Mirrors requestFocus: focus is released only when held, and the state drops to NoFocus
        // only if abandoning succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.abandonFocus(getAudioFocusRequest())) {
                    audioFocus = AudioFocus.NoFocus;
                }
            }
        } else {
            if (audioFocus == AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.abandonStreamFocus()) {
                    audioFocus = AudioFocus.NoFocus;
                }
            }
        }
    }

    @Override
    final void startPlayback(final Intent intent) {
        // If already playing, restart from the beginning
        if (state == AudioService.PlaybackState.Playing && playerController != null && playerController.supportsCommand(MediaPlayerController.CommandType.SEEK_TO)) {
            playerController.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        // Start playback when the player is prepared to play
        setPlaybackState(PlaybackState.Playing);

        // Update the notification
        final String message = getCurrentTitle() + " (" + getString(com.mivorio.dev22397.app218710.R.string.audio_notification_playing) + ")";
        updateNotification(message);
        refreshPlaybackState();
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Asks for full AUDIOFOCUS_GAIN, accepts delayed gain and pauses rather than ducks. The
        // focusHelper in place at first build becomes the listener; a later focusHelper is not
        // picked up.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }
}
