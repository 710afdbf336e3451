package com.mivorio.dev22397.app218710;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a playlist through MediaPlayer: bundled tracks from the assets, remote files (or their
 * downloaded copies) and live streams by URL. Started with the actions below and bound by the
 * podcast screens, which read its state and receive its broadcasts. While it plays it keeps a
 * foreground notification with play/pause, stop, next and previous actions, holds the audio focus
 * and pauses when the audio becomes noisy; at the end of a track it follows the playlist's repeat
 * and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    enum AudioFocus {
        Focused,
        NoFocus
    }

    private static final String ACTION = "com.mivorio.dev22397.app218710.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev22397.app218710.broadcast.";
    private static final String CACHE_BROADCAST = "com.mivorio.dev22397.app218710.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev22397.app218710.extra.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The last playlist a playlist manager loaded, which a play request naming its id can take.
     */
    private static volatile Playlist managerPlaylist;

    /**
     * Set by the screens, and by the PLAYER_TYPE extra; sent with each state change.
     */
    public int playerType;
    /**
     * The index of the loaded track in the playlist, or -1.
     */
    public int currentIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper focusHelper;
    MediaPlayerController playerController;
    MediaPlayer player;

    private Playlist playlist;
    private AudioItem currentItem;
    private String localPath;
    private boolean prepared;
    private boolean started;
    private int pendingSeek;
    private String nowPlayingText = "";
    private boolean syncEnabled;
    private boolean active;
    private Intent pendingPlay;
    private AudioFocusRequest defaultFocusRequest;
    private boolean noisyRegistered;
    private final Map<String, String> downloadedFiles = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            AudioService.this.onPrepared(mp);
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getPosition());
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Registered while a track plays: unplugged headphones pause it.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.this.getClass());
            pauseIntent.putExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", true);
            startService(pauseIntent);
        }
    };

    /**
     * Learns from AudioCacheService's broadcasts which tracks have a downloaded copy, and plays a
     * track whose download a screen asked to play (setActive).
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if ((CACHE_BROADCAST + "DELETED").equals(intent.getAction())) {
                downloadedFiles.remove(uri);
                return;
            }
            downloadedFiles.put(uri, intent.getStringExtra(EXTRA + "TO_PATH"));
            int index = playlist != null ? playlist.indexOf(uri) : -1;
            if (active && index != -1) {
                active = false;
                playTrack(index, 0);
            }
        }
    };

    /**
     * Waits for the playlist manager that a play request asked to load its playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastManager.unregisterReceiver(this);
            Intent play = pendingPlay;
            pendingPlay = null;
            Playlist loaded = managerPlaylist;
            if (play != null && loaded != null && loaded.id.equals(play.getStringExtra(EXTRA + "PLAYLIST_ID")))
                startPlayback(play);
        }
    };

    /**
     * Called by the playlist managers with each playlist they read from its file.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        managerPlaylist = playlist;
    }

    /**
     * Called by the playlist managers with the playlist they have expanded: the list kept from
     * before is out of date.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = managerPlaylist;
        if (loaded != null && loaded.matches(playlist))
            managerPlaylist = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        focusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "DOWNLOADED");
        filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(CACHE_BROADCAST + "DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseFocus();
        broadcastManager.unregisterReceiver(cacheReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
            startPlayback(intent);
        else if (getPauseAction().equals(action))
            pause(intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false));
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action))
            changeTrack(true);
        else if (getPrevAction().equals(action))
            changeTrack(false);
        else if (getSkipAction().equals(action))
            skip();
        else if (getRewindAction().equals(action))
            rewind();
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    // The notification shows under the first id while a track plays or prepares, under the second
    // otherwise.
    int getForegroundId() {
        return 3;
    }

    int getPausedId() {
        return 4;
    }

    /**
     * Plays the track of the TRACK_INDEX extra (by default the current one) from SEEK_TO, or the
     * single track at the intent's data URL. The track already loaded resumes where asked. A
     * PLAYLIST_ID the service doesn't hold is asked from its playlist manager first.
     */
    void startPlayback(Intent intent) {
        active = false;
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String url = intent.getDataString();
        if (url != null && (currentItem == null || !url.equals(currentItem.uri)))
            setPlaylist(singleTrack(intent));
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A list's play request, such as a finished "Download and play", shows in that list.
        if (playlistId != null)
            syncEnabled = true;
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = managerPlaylist;
            if (loaded == null || !playlistId.equals(loaded.id)) {
                requestPlaylist(intent);
                return;
            }
            setPlaylist(loaded);
        }
        if (playlist == null || playlist.size() == 0)
            return;
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index))
            index = 0;
        int seekPosition = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        if (player != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            currentIndex = index;
            if (seekPosition >= 0)
                seekTo(seekPosition);
            setPlaybackState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            updateNotification(getCurrentTitle());
            refreshPlaybackState();
        } else {
            playTrack(index, Math.max(seekPosition, 0));
        }
    }

    private Playlist singleTrack(Intent intent) {
        String title = intent.getStringExtra(EXTRA + "TITLE");
        Playlist single = new Playlist();
        single.id = intent.getDataString();
        single.add(new AudioItem(AudioItem.ItemType.AUDIO, single.id, title != null ? title : "", ""));
        return single;
    }

    /**
     * Sends the request's PLAYLIST_LOAD_INTENT and plays once the manager named by
     * PLAYLIST_MANAGER_PREFIX has loaded the playlist.
     */
    private void requestPlaylist(Intent play) {
        PendingIntent loadIntent = play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (loadIntent == null || prefix == null)
            return;
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        pendingPlay = play;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
        }
    }

    private void playTrack(int index, int seekPosition) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
            return;
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        pendingSeek = seekPosition;
        String path = downloadedFiles.get(item.uri);
        localPath = path != null && new File(path).exists() ? path : null;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        playerController = new MediaPlayerController(player, !item.isLiveStream());
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(localPath != null ? localPath : item.uri);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        onUrlSet(item.uri);
        onMetadataChanged(getCurrentTitle(), System.currentTimeMillis());
        setPlaybackState(PlaybackState.Preparing);
        updateNotification(getCurrentTitle());
        refreshPlaybackState();
        player.prepareAsync();
    }

    private void changeTrack(boolean forward) {
        if (playlist == null || playlist.size() == 0)
            return;
        if (forward)
            playlist.next(Playlist.AdvanceMode.MANUAL);
        else
            playlist.previous();
        playTrack(playlist.getCurrentIndex(), 0);
    }

    private void releasePlayer() {
        if (player == null)
            return;
        if (started) {
            started = false;
            onPlayStopped();
        }
        player.release();
        player = null;
        playerController = null;
        prepared = false;
    }

    /**
     * A paused service stays paused; a stopped one stays stopped when ignoreIfStopped, else it
     * holds the current track paused until the next play.
     */
    void pause(boolean ignoreIfStopped) {
        if (state == PlaybackState.Paused || (state == PlaybackState.Stopped && (ignoreIfStopped || playlist == null)))
            return;
        setPlaybackState(PlaybackState.Paused);
        updateNotification(getCurrentTitle());
        refreshPlaybackState();
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused)
            startPlayback(intent);
    }

    void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        onStateReset();
        releaseFocus();
        stopForeground(true);
        notificationManager.cancel(getPausedId());
        refreshPlaybackState();
        stopSelf();
    }

    /**
     * Ends the current track as if it had played to its end.
     */
    void skip() {
        MediaPlayer finished = player;
        if (finished == null)
            return;
        onPlayCompleted();
        if (player == finished)
            stop();
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Changes the URL that plays (the intent's data); a playing service plays the new one.
     */
    void changeUrl(Intent intent) {
        if (intent.getData() == null)
            return;
        setPlaylist(singleTrack(intent));
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
            playTrack(0, 0);
    }

    /**
     * Brings the player in line with the state, Playing starting it once it is prepared and holds
     * the focus, and broadcasts the state.
     */
    void refreshPlaybackState() {
        if (prepared && state == PlaybackState.Playing && !started) {
            requestFocus();
            if (audioFocus == AudioFocus.Focused) {
                player.start();
                started = true;
                onPlayStarted();
            } else {
                setPlaybackState(PlaybackState.Paused);
                updateNotification(getCurrentTitle());
            }
        } else if (prepared && state != PlaybackState.Playing && started) {
            player.pause();
            started = false;
            onPlayStopped();
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    void setPlaybackState(PlaybackState newState) {
        state = newState;
        if (syncEnabled && playlist != null)
            playlist.playbackState = newState;
    }

    public void onPrepared(MediaPlayer mp) {
        if (pendingSeek > 0)
            seekTo(pendingSeek);
        if (state == PlaybackState.Preparing)
            setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        refreshPlaybackState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        skip();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getCurrentTitle()));
        broadcast(intent);
        stop();
    }

    /**
     * At the end of a track: the next one by the playlist's modes, none after the last when
     * neither repeating nor shuffling.
     */
    protected void onPlayCompleted() {
        if (playlist == null || (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                && playlist.getCurrentIndex() >= playlist.size() - 1))
            return;
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        playTrack(playlist.getCurrentIndex(), 0);
    }

    protected void onPlayStarted() {
        if (!noisyRegistered)
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        noisyRegistered = true;
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    protected void onPlayStopped() {
        if (noisyRegistered)
            unregisterReceiver(noisyReceiver);
        noisyRegistered = false;
        handler.removeCallbacks(positionUpdater);
    }

    protected void onUrlSet(String url) {
        Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
        intent.putExtra(EXTRA + "TRACK_INDEX", currentIndex);
        broadcast(intent);
    }

    protected void onMetadataChanged(String text, long time) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "TITLE", text);
        broadcast(intent);
    }

    protected void onStateReset() {
        onMetadataChanged("", System.currentTimeMillis());
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        intent.putExtra(EXTRA + "FILE", currentItem != null ? currentItem.uri : "");
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the notification for the current state: an ongoing foreground one while a track plays
     * or prepares, a dismissable one otherwise. Next and previous show for playlists of more than
     * one track.
     */
    void updateNotification(String text) {
        boolean playing = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        boolean tracks = playlist != null && playlist.size() > 1;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_placeholder)
                .setContentTitle(playlist != null && !TextUtils.isEmpty(playlist.title) ? playlist.title : getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, getScreenIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOnlyAlertOnce(true)
                .setOngoing(playing);
        if (tracks)
            addAction(builder, R.string.audio_action_previous, getPrevAction());
        addAction(builder, playing ? R.string.audio_action_pause : R.string.audio_action_play, playing ? getPauseAction() : getPlayAction());
        addAction(builder, R.string.audio_action_stop, getStopAction());
        if (tracks)
            addAction(builder, R.string.audio_action_next, getNextAction());
        if (playing) {
            notificationManager.cancel(getPausedId());
            startForeground(getForegroundId(), builder.build());
        } else {
            stopForeground(true);
            notificationManager.notify(getPausedId(), builder.build());
        }
    }

    private void addAction(NotificationCompat.Builder builder, int titleId, String action) {
        Intent intent = new Intent(action, null, this, getClass());
        builder.addAction(R.drawable.icon_placeholder, getString(titleId),
                PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * The episode screen of the playlist at the current track, else the app's start.
     */
    private Intent getScreenIntent() {
        if (playlist == null || TextUtils.isEmpty(playlist.activityName))
            return getPackageManager().getLaunchIntentForPackage(getPackageName());
        return new Intent().setClassName(this, playlist.activityName).putExtra("TRACK_INDEX", currentIndex);
    }

    String getCurrentTitle() {
        if (currentItem == null)
            return "";
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (defaultFocusRequest == null)
            defaultFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        return defaultFocusRequest;
    }

    void requestFocus() {
        if (audioFocus != AudioFocus.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.gainFocus(getAudioFocusRequest()) : focusHelper.gainStreamFocus(AudioManager.STREAM_MUSIC)))
            audioFocus = AudioFocus.Focused;
    }

    void releaseFocus() {
        if (audioFocus == AudioFocus.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.abandonFocus(getAudioFocusRequest()) : focusHelper.abandonStreamFocus()))
            audioFocus = AudioFocus.NoFocus;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist that the play requests' track indexes refer to. The loaded track plays on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        currentIndex = playlist != null && currentItem != null ? playlist.indexOf(currentItem) : -1;
    }

    /**
     * The loaded track, or an empty item.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (prepared && playerController.supportsCommand(MediaPlayerController.CommandType.SEEK_TO)) {
            playerController.seekTo(milliseconds);
            broadcastPosition(milliseconds);
        } else if (state == PlaybackState.Preparing) {
            pendingSeek = milliseconds;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public String getNowPlayingText() {
        return hasNowPlaying() ? nowPlayingText : getString(R.string.no_track);
    }

    public boolean hasNowPlaying() {
        return nowPlayingText.length() > 0;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Playing, paused or preparing a remote track from its URL.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote() && localPath == null;
    }

    /**
     * Playing, paused or preparing a track from a file on the device, such as a downloaded copy.
     */
    public boolean isPlayingLocalFile() {
        return state != PlaybackState.Stopped && currentItem != null && (localPath != null || currentItem.isLocalFile());
    }

    /**
     * While on, each state change is written to the playlist's playbackState, which the list
     * screens show.
     */
    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    /**
     * Asks to play a track of the playlist once its download ends, unless a play request comes
     * first.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
