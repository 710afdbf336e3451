/*
 * Shows one episode of the current podcast playlist and controls its playback and offline
 * download. In onStart the activity binds an audio player service and an audio cache service and
 * registers three local broadcast receivers; onStop undoes all of it. The service connection
 * callbacks reconcile this screen's playlist with the player's and load saved positions from the
 * cache. Button and menu actions go to a bound service directly or, when it is not bound, as
 * startService intents, and the receivers feed state, position and download progress back into the
 * status text, seek bar and menu items. Most helpers read the shared playlist and trackIndex pair.
 */
package com.mivorio.dev22397.app218710;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev22397.app218710.AudioService.PlaybackState;
import com.mivorio.dev22397.app218710.CacheItem.CacheState;

import java.util.Date;

/**
 * onCreate builds the views, onStart binds and registers, onStop releases; the playlist and both
 * service references may be null between these steps, so nearly every method checks them before
 * use.
 */
public class Podcast5648_Episode extends MivorioActivity {
    /**
     * Shared by every instance and set true in the static block; onCreateContextMenu and
     * onPrepareOptionsMenu offer download actions only while it is true, while updateMenuItems
     * does not read it.
     */
    private static boolean downloadEnabled;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop, so it is null
     * whenever the player is not bound and its uses check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * cacheBinding is raised when bindService is issued and cacheBound when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind is paired with one unbind.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Visibility the next blink tick applies to the elapsed-time text; flipped after every tick.
     */
    private boolean blinkOn;
    /**
     * Last swatch colour from onToolbarSwatchReady, painted behind the controls and the header.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist whose item at trackIndex is shown; it may be swapped for the player service's own
     * instance when the two match, after which both sides read and advance one object.
     */
    private Playlist playlist;
    /**
     * Options menu items captured in onCreateOptionsMenu; null before the menu exists, so the
     * visibility helpers skip them until then.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Same pair as the cache flags, for the player service: audioBinding is set when binding
     * starts and both flags are cleared together only in onStop.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Stays -1 until onCreate resolves it through ThemeResolver.
     */
    int analyticsId;
    /**
     * Index of the shown item in playlist, or -1 when none is shown; showTrack changes it only
     * when the index yields an item, and onSaveInstanceState keeps it across recreation.
     */
    private int trackIndex;
    private boolean showShare;
    /**
     * Mode passed to play by the play button and context item 15; STREAM until onStart reads the
     * preference on every start.
     */
    private PlayMode playerMode;
    /**
     * Created by the no-argument constructor, so it posts to the looper of the thread that builds
     * the activity; used for the delayed status reset after a delete.
     */
    private final Handler handler;
    /**
     * Colour applied to the control icons and texts by applyToolbarColor, where it is replaced by
     * the swatch text colour or the theme's toolbar colour.
     */
    private int tintColor;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    /**
     * Self-rescheduling seek bar refresher, built in the constructor.
     */
    private Runnable progressUpdater;

    static {
        Podcast5648_Episode.downloadEnabled = true;
        Podcast5648_Episode.parentChecker = new MivorioActivity.ParentChecker();
    }

    public Podcast5648_Episode() {
        super();
        // -1 in analyticsId and trackIndex marks a value not set yet; onCreate, showTrack and the
        // menu logic compare against -1.
        this.analyticsId = -1;
        this.trackIndex = -1;
        this.showShare = true;
        this.playerMode = PlayMode.STREAM;
        this.handler = new Handler();
        this.tintColor = 0xDFFFFFFF;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        this.audioConnection = new ServiceConnection() {
            // The binder is this app's ServiceBinder and its service field is read through get();
            // a null result returns at once and leaves audioBound false, so the screen behaves as
            // if unbound.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Podcast5648_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                if (Podcast5648_Episode.this.audioService == null) {
                    return;
                }
                Podcast5648_Episode.this.audioBound = true;
                Podcast5648_Episode.this.setupSeekBar();
                // This screen already has a playlist, so decide which one the player keeps: an
                // empty player takes ours, a matching one is adopted, and a different one is
                // replaced only when the player is idle.
                if (Podcast5648_Episode.this.playlist != null) {
                    final Playlist servicePlaylist = Podcast5648_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Podcast5648_Episode.this.audioService.setPlaylist(Podcast5648_Episode.this.playlist);
                        Podcast5648_Episode.this.audioService.playerType = 2;
                    }
                    else if (Podcast5648_Episode.this.playlist.matches(servicePlaylist)) {
                        Podcast5648_Episode.this.playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
                        Podcast5648_Episode.this.audioService.setPlaylist(Podcast5648_Episode.this.playlist);
                        Podcast5648_Episode.this.audioService.playerType = 2;
                    }
                    Podcast5648_Episode.this.supportInvalidateOptionsMenu();
                    // When the player sits paused on this very track, the elapsed time starts
                    // blinking, matching what updatePlaybackState does for a Paused broadcast.
                    if (Podcast5648_Episode.this.audioService != null && Podcast5648_Episode.this.playlist.getCurrentIndex() == Podcast5648_Episode.this.trackIndex
                            && Podcast5648_Episode.this.audioService.state == PlaybackState.Paused) {
                        final AudioItem item = Podcast5648_Episode.this.playlist.getCurrentItem();
                        if (item != null && item.isSameAs(Podcast5648_Episode.this.audioService.getCurrentItem())) {
                            Podcast5648_Episode.this.startBlinking();
                        }
                    }
                    return;
                }
                // No playlist here yet: the player's non-empty list is adopted only when it runs
                // with player type 2 and its activityName equals this class name or the name
                // contains its activityNameFragment; then the player's current track is shown.
                final Playlist servicePlaylist = Podcast5648_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast5648_Episode.this.audioService.getPlayerType() == 2) {
                    final String name = Podcast5648_Episode.this.getClass().getName();
                    if (name.equals(servicePlaylist.activityName) || name.contains(servicePlaylist.activityNameFragment)) {
                        Podcast5648_Episode.this.playlist = servicePlaylist;
                        Podcast5648_Episode.this.showTrack(Podcast5648_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // audioBinding is left as it was, so onStart does not issue a second bind; onStop
                // clears both flags and unbinds.
                Podcast5648_Episode.this.audioBound = false;
                Podcast5648_Episode.this.audioService = null;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Podcast5648_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                // cacheBound is set even when the service reference is null, so onStart will not
                // bind again and onStop will still unbind.
                Podcast5648_Episode.this.cacheBound = true;
                if (Podcast5648_Episode.this.audioCacheService != null) {
                    // The shared cache file is opened before this podcast's file is merged into
                    // it; onStart repeats the same pair when the service is already bound, and the
                    // LOADED broadcast for either name refreshes the menu items.
                    Podcast5648_Episode.this.audioCacheService.openCacheFile("audio_cache.dat");
                    Podcast5648_Episode.this.audioCacheService.mergeCacheFile("Podcast5648_cache.dat");
                    if (Podcast5648_Episode.this.playlist != null) {
                        // With the cache now available, the stored state for the shown track goes
                        // to the status text and the download menu items are recomputed.
                        final AudioItem item = Podcast5648_Episode.this.playlist.getItem(Podcast5648_Episode.this.trackIndex);
                        if (item != null) {
                            Podcast5648_Episode.this.updateCacheStatus(item.uri);
                            // the saved position only applies when this track is not the one loaded in the player
                            if (Podcast5648_Episode.this.audioService == null
                                    || !(Podcast5648_Episode.this.playlist.matches(Podcast5648_Episode.this.audioService.getPlaylist())
                                    && Podcast5648_Episode.this.audioService.currentIndex == Podcast5648_Episode.this.trackIndex)) {
                                Podcast5648_Episode.this.restoreSeekPosition(item.uri);
                            }
                        }
                        Podcast5648_Episode.this.updateMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Podcast5648_Episode.this.cacheBound = false;
                Podcast5648_Episode.this.audioCacheService = null;
            }
        };
        // Each tick shows or hides the elapsed-time text according to blinkOn and then flips it,
        // so consecutive ticks alternate; stopBlinking sets the text back to visible.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast5648_Episode.this.timeCurrent != null) {
                    if (Podcast5648_Episode.this.blinkOn) {
                        Podcast5648_Episode.this.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    else {
                        Podcast5648_Episode.this.timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    Podcast5648_Episode.this.blinkOn = !Podcast5648_Episode.this.blinkOn;
                }
            }
        });
        // Runs only while the seek bar and service exist and the player is playing or paused. The
        // bar moves only when the player is on this playlist and track; a position of 0 or less
        // shows 0:00. It reposts itself after 1000 ms only while playing, so a pause or stop ends
        // the loop and setupSeekBar starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Podcast5648_Episode.this.seekBar != null && Podcast5648_Episode.this.audioService != null
                        && (Podcast5648_Episode.this.audioService.isPlaying() || Podcast5648_Episode.this.audioService.isPaused())) {
                    if (Podcast5648_Episode.this.isPlaylistActive() && Podcast5648_Episode.this.audioService.currentIndex == Podcast5648_Episode.this.trackIndex) {
                        final int position = Podcast5648_Episode.this.audioService.getPosition();
                        if (position > 0) {
                            Podcast5648_Episode.this.seekBar.setProgress(position);
                            Podcast5648_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                        }
                        else {
                            Podcast5648_Episode.this.seekBar.setProgress(0);
                            Podcast5648_Episode.this.setCurrentTimeText("0:00");
                        }
                    }
                    if (Podcast5648_Episode.this.audioService.isPlaying()) {
                        Podcast5648_Episode.this.seekBar.postDelayed(Podcast5648_Episode.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Looks the seek bar up once and caches it; onStop clears the field, so the first call after a
     * restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * The cache service's state for url wins unless it is NONE; with no cache service, or a NONE
     * state, fallback is returned. Example: while playing, a DOWNLOADED entry shows DOWNLOADED and
     * a missing entry shows PLAYING.
     */
    private CacheState resolveCacheState(final String url, final CacheState fallback) {
        CacheState state;
        if (this.audioCacheService != null) {
            state = this.audioCacheService.getState(url);
        }
        else {
            state = CacheState.NONE;
        }
        if (state != CacheState.NONE) {
            return state;
        }
        return fallback;
    }

    /**
     * color -1 means use the theme: the toolbar_theme attribute is resolved and its colour taken,
     * and if that attribute resolves to 0 the previous tintColor stays. Any other value is used
     * directly.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.tintColor = ThemeUtils.getColor(ThemeUtils.resolveReference(this, themeId));
            }
        }
        else {
            this.tintColor = color;
        }
        // SRC_IN keeps each icon's shape and alpha but replaces its colour with tintColor; every
        // view is looked up anew and skipped when the layout lacks it.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.tintColor);
        }
        final TextView statusView = (TextView)this.findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.tintColor);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.tintColor);
        }
        final TextView trackView = (TextView)this.findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.tintColor);
        }
        final TextView dateView = (TextView)this.findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.tintColor);
        }
    }

    /**
     * Starting the service before binding keeps it running after this screen unbinds. If already
     * bound, onServiceConnected will not fire again, so the seek bar is set up here instead.
     */
    private void startAudioService(final Intent intent) {
        this.startService(intent);
        if (!this.audioBound) {
            this.audioBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.setupSeekBar();
        }
    }

    /**
     * Adds the item only if no item with that id exists yet, so the same id can be requested twice
     * without duplicates.
     */
    private static void addMenuItem(final ContextMenu contextMenu, final int itemId, final int titleId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label from getLabel. The
     * TextView is looked up lazily and reset to null in onStop.
     */
    private void setStatusState(final CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
                this.statusText.setText(cacheState.getLabel(this));
            }
            else {
                this.statusText.setText("");
            }
        }
    }

    /**
     * The bar stays visible while progress is below max and is hidden once it reaches max: 50 of
     * 100 shows it, 100 of 100 hides it.
     */
    private void showDownloadProgress(final int progress, final int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies a state pushed by a STATE_CHANGED broadcast. Playing resyncs the seek bar and stops
     * blinking, Paused blinks the elapsed time, Stopped zeroes the bar, and Preparing shows
     * buffering only for a remote item not yet downloaded. Playing and Stopped prefer the cache's
     * state for the URL when it has one.
     */
    private void updatePlaybackState(final PlaybackState state) {
        this.setPlayPauseVisibility(state == PlaybackState.Playing);
        if (state == PlaybackState.Playing) {
            this.setupSeekBar();
            this.stopBlinking();
            this.setStatusState(this.resolveCacheState(this.getCurrentUrl(), CacheState.PLAYING));
        }
        else if (state == PlaybackState.Paused) {
            this.startBlinking();
            this.setStatusState(CacheState.PAUSED);
        }
        else if (state == PlaybackState.Stopped) {
            this.resetSeekBar();
            this.stopBlinking();
            this.setStatusState(this.resolveCacheState(this.getCurrentUrl(), CacheState.STOPPED));
        }
        else if (state == PlaybackState.Preparing) {
            this.stopBlinking();
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(item.uri))) {
                    this.setStatusMessage(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * When the audio service is on the shown track, its current position is stored with the state
     * so the episode can resume there. Otherwise only the state is changed.
     */
    private void saveCacheState(final String url, final CacheState cacheState) {
        // Does nothing unless the URL, cache service and playlist all exist. A position of -1
        // stands for the player not being on this track and selects the state-only update.
        if (url != null && this.audioCacheService != null && this.playlist != null) {
            int position;
            if (this.isTrackLoaded()) {
                position = this.audioService.getPosition();
            }
            else {
                position = -1;
            }
            if (position != -1) {
                this.audioCacheService.setProgressAndState(url, position, cacheState);
                return;
            }
            this.audioCacheService.setState(url, cacheState);
        }
    }

    /**
     * Returns without effect when there is no playlist or trackIndex is out of its range. Every
     * PLAY intent carries the track index and player type 2 and goes through startAudioService.
     */
    private void play(final PlayMode playMode) {
        if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }
        // The playlist is handed to the bound service before the PLAY intent is sent, so the
        // intent's TRACK_INDEX refers to this playlist.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
        }
        final AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item == null) {
            return;
        }
        // Local and asset items play straight away. Remote non-live items play from the cache if
        // downloaded, stream in STREAM mode, and in any other mode start a download that needs
        // external storage. Live streams are streamed.
        if (!item.isLocalFile() && !item.isAsset()) {
            if (!item.isLiveStream() && item.isRemote()) {
                if (this.audioCacheService != null) {
                    if (this.audioCacheService.isDownloaded(item.uri)) {
                        // A downloaded file plays from the cache. The seek bar position is both
                        // sent as SEEK_TO and stored as the item's cache progress, so a later
                        // restore shows the same spot.
                        final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                        final int position = this.getSeekPosition();
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", position);
                        this.audioCacheService.setProgress(item.uri, position);
                        // Status reads STREAMING only when the bound player is already streaming
                        // this same file; otherwise PLAYING.
                        this.setStatusState(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        this.startAudioService(intent);
                        return;
                    }
                    // Not downloaded and in STREAM mode: play from the network, starting at the
                    // seek bar position, which is also stored in the cache.
                    if (playMode == PlayMode.STREAM) {
                        final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                        final int position = this.getSeekPosition();
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", position);
                        this.audioCacheService.setProgress(item.uri, position);
                        // Status reads PLAYING only when the bound player already plays this file
                        // from a local copy; otherwise STREAMING.
                        this.setStatusState(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
                        this.startAudioService(intent);
                        return;
                    }
                    // Other modes download instead of playing, and only when the URL is not
                    // already queued, downloading, downloaded or playing. The seek position is
                    // stored first so playback after the download can resume there; a false return
                    // from download shows a toast.
                    if (this.isDownloadable(item.uri)) {
                        final String url = item.uri;
                        if (url != null && url.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                this.audioCacheService.setProgress(item.uri, this.getSeekPosition());
                                if (!this.audioCacheService.download(url, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            // Without external storage nothing is started and the user is told
                            // why.
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Remote items need the cache service to choose between cache, stream and
                    // download, so nothing plays while it is unbound.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
            else if (item.isLiveStream()) {
                final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                this.setStatusState(CacheState.STREAMING);
                this.startAudioService(intent);
            }
        }
        else {
            // Local and asset items skip the cache checks; their position is stored only when the
            // cache service is bound.
            final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            final int position = this.getSeekPosition();
            intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", position);
            if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(item.uri, position);
            }
            this.setStatusState(CacheState.PLAYING);
            this.startAudioService(intent);
        }
    }

    /**
     * One of play and pause is visible at a time, and the click listener on the whole buttons
     * container switches with it, so a tap anywhere on it pauses while playing and plays
     * otherwise.
     */
    private void setPlayPauseVisibility(final boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            View.OnClickListener onClickListener;
            if (playing) {
                onClickListener = this.pauseClickListener;
            }
            else {
                onClickListener = this.playClickListener;
            }
            this.buttonsView.setOnClickListener(onClickListener);
        }
        if (this.playButton != null) {
            int playVisibility;
            if (playing) {
                playVisibility = View.GONE;
            }
            else {
                playVisibility = View.VISIBLE;
            }
            this.playButton.setVisibility(playVisibility);
        }
        if (this.pauseButton != null) {
            int pauseVisibility = View.GONE;
            if (playing) {
                pauseVisibility = View.VISIBLE;
            }
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * False without a cache service. Otherwise downloadable means not QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING, so NONE, CANCELLED, ERROR and the other states allow a new download.
     */
    private boolean isDownloadable(final String url) {
        if (this.audioCacheService == null) {
            return false;
        }
        final CacheState state = this.audioCacheService.getState(url);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * Fills every detail view from playlist item index and makes it the shown track. An index with
     * no item leaves trackIndex and the views unchanged.
     */
    private void showTrack(final int index) {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                final String title = item.title;
                final String description = item.description;
                String dateText = "";
                // A parsable date is shown relative to now at minute resolution with abbreviated
                // units and month; an unparsable one is shown as stored; a missing or empty one
                // hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    final Date date = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateText = item.date;
                    }
                }
                final TextView titleView = (TextView)this.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                final TextView trackView = (TextView)this.findViewById(R.id.track_text);
                // The counter passes a 1-based position and the playlist size to x_of_y: index 0
                // in a list of 12 passes 1 and 12.
                if (this.trackIndex != -1 && this.playlist != null) {
                    final String counterText = this.getString(R.string.x_of_y, new Object[] { this.trackIndex + 1, this.playlist.size() });
                    if (trackView != null) {
                        trackView.setText(counterText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                final TextView dateView = (TextView)this.findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                final TextView descriptionView = (TextView)this.findViewById(R.id.description_text);
                if (descriptionView != null) {
                    CharSequence text;
                    // A null description shows the no_description text; an empty one is shown as
                    // is.
                    if (description == null) {
                        text = this.getString(R.string.no_description);
                    }
                    else {
                        text = description;
                    }
                    descriptionView.setText(text);
                }
                final TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
                final View artistLine = this.findViewById(R.id.artist_line);
                final TextView artistView = (TextView)this.findViewById(R.id.artist_text);
                // With artist set to an empty string, the else branch runs and the heading,
                // divider and text for the artist are hidden.
                final String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // The download bar is hidden unless this item is currently DOWNLOADING, so
                // switching tracks does not leave another file's progress on screen.
                this.updateCacheStatus(item.uri);
                if (this.getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }
                // Only a positive duration sets the total time and the seek bar maximum, which is
                // the duration times 1000: a duration of 90 gives a maximum of 90000. A zero
                // duration keeps the previous maximum until setupSeekBar takes one from the
                // player.
                if (item.duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved position is restored before the player state is synced; if the player
                // reports Stopped, syncPlaybackState then zeroes the bar again.
                this.restoreSeekPosition(item.uri);
                this.updateGotoTrackItem();
                this.updateMenuItems();
                this.syncPlaybackState();
                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ThemeResolver.resolveName(this, this.analyticsId)).append(")");
            }
        }
    }

    /**
     * True when the bound player holds a playlist matching this one, whatever track it is on;
     * isTrackLoaded adds the track check.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean isDownloadingFile(final String url) {
        return this.audioCacheService != null && this.audioCacheService.getState(url) == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the player.
     */
    private boolean isCurrentTrackIndex() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Like isDownloadingFile, but a QUEUED entry also counts.
     */
    private boolean isQueuedOrDownloading(final String url) {
        if (this.audioCacheService == null) {
            return false;
        }
        final CacheState state = this.audioCacheService.getState(url);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * True only when the bound player holds this playlist and is positioned on the shown track;
     * pausing, the seek bar sync and the context menu pause and stop entries depend on it.
     */
    private boolean isTrackLoaded() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
    }

    /**
     * A null or empty URL never matches, so broadcasts without a file and a screen without a track
     * are never taken as the current file.
     */
    private boolean isCurrentFile(final String url) {
        return url != null && url.length() > 0 && url.equals(this.getCurrentUrl());
    }

    /**
     * Raw cache state, or NONE without a cache service; unlike resolveCacheState there is no
     * fallback.
     */
    private CacheState getCacheStatus(final String url) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getState(url);
        }
        return CacheState.NONE;
    }

    /**
     * Acts only when the player is on this exact track; the cache entry is marked PAUSED before
     * the PAUSE intent is sent, and the pause reaches the player through startService rather than
     * a direct call.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())
                && this.audioService.currentIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setState(this.getCurrentUrl(), CacheState.PAUSED);
            }
            this.startService(new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The seek bar progress is the start position play sends and stores; 0 when the bar is not in
     * the layout.
     */
    private int getSeekPosition() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(final String message) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    /**
     * The shown item's URI, or an empty string when there is no playlist or item; broadcast
     * handlers compare incoming URIs with this value.
     */
    private String getCurrentUrl() {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Without a cache service the status text is left as it is.
     */
    private void updateCacheStatus(final String url) {
        if (this.audioCacheService != null) {
            this.setStatusState(this.audioCacheService.getState(url));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved progress is applied; 0 or less leaves the bar and time text unchanged.
     */
    private void restoreSeekPosition(final String url) {
        if (this.audioCacheService != null) {
            final int progress = this.audioCacheService.getProgress(url);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * The goto-current-track item is shown when a bound player runs this playlist and its current
     * index is not the shown track. The menu is invalidated only when the visibility actually
     * changes, so repeated calls do not rebuild it.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            final boolean visible = this.gotoTrackItem.isVisible();
            final boolean show = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrackIndex();
            if (visible != show) {
                this.gotoTrackItem.setVisible(show);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(text);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state of the shown item and
     * invalidates the menu once, only when any visibility changed. Download needs a remote, not
     * yet downloaded, downloadable item; cancel needs that item in DOWNLOADING; delete needs the
     * URL downloaded. Example: a remote item in QUEUED state hides all three.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (this.audioCacheService != null && this.playlist != null) {
            final String currentUrl = this.getCurrentUrl();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean notDownloaded = item != null && item.isRemote() && !this.audioCacheService.isDownloaded(currentUrl);
            if (this.downloadItem != null) {
                final boolean downloadVisible = this.downloadItem.isVisible();
                final boolean showDownload = notDownloaded && this.isDownloadable(currentUrl);
                if (downloadVisible != showDownload) {
                    this.downloadItem.setVisible(showDownload);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean cancelVisible = this.cancelDownloadItem.isVisible();
                final boolean showCancel = notDownloaded && this.isDownloadingFile(currentUrl);
                if (cancelVisible != showCancel) {
                    this.cancelDownloadItem.setVisible(showCancel);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean deleteVisible = this.deleteItem.isVisible();
                final boolean showDelete = this.audioCacheService.isDownloaded(this.getCurrentUrl());
                if (deleteVisible != showDelete) {
                    this.deleteItem.setVisible(showDelete);
                    changed = true;
                }
            }
        }
        else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }
    }

    /**
     * Pulls the current state from the bound player instead of a broadcast and applies the same
     * per-state updates as updatePlaybackState; nothing happens while the player is unbound.
     */
    private void syncPlaybackState() {
        if (this.audioService != null) {
            this.setPlayPauseVisibility(this.audioService.isPlaying());
            final PlaybackState state = this.audioService.getState();
            if (state == PlaybackState.Playing) {
                this.setupSeekBar();
                this.stopBlinking();
                this.setStatusState(this.resolveCacheState(this.getCurrentUrl(), CacheState.PLAYING));
            }
            else if (state == PlaybackState.Paused) {
                this.startBlinking();
                this.setStatusState(CacheState.PAUSED);
            }
            else if (state == PlaybackState.Stopped) {
                this.resetSeekBar();
                this.stopBlinking();
                this.setStatusState(this.resolveCacheState(this.getCurrentUrl(), CacheState.STOPPED));
            }
            else if (state == PlaybackState.Preparing) {
                this.stopBlinking();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(item.uri))) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Zeroes the bar and the elapsed text; the total time is kept.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Finds the seek bar again on every call and does nothing more without a bound player. When
     * the player is prepared on this track, the bar shows its duration and position; otherwise it
     * shows the cache's saved progress for the shown item, or 0. A fresh change listener replaces
     * any earlier one each time.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            final boolean trackLoaded = this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
            if (this.audioService.isPrepared() && trackLoaded) {
                this.seekBar.setMax(this.audioService.getDuration());
                final int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                String text;
                if (duration > 0) {
                    text = TimeFormatter.formatTime(duration);
                }
                else {
                    text = "0:00";
                }
                this.setTotalTimeText(text);
                // The progress loop is started only while playing; the updater stops reposting
                // once playback stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                AudioItem item;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }
                else {
                    item = null;
                }
                if (this.audioCacheService == null || item == null) {
                    this.seekBar.setProgress(0);
                }
                else {
                    final int progress = this.audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
            }
            // Only drags by the user count, and only while the player is bound. The player seeks
            // only when it is on this track, but the dragged position is written to the cache
            // under the shown URL whenever the cache service is bound, so a later play starts
            // there.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Podcast5648_Episode.this.audioService != null) {
                        if (Podcast5648_Episode.this.playlist != null
                                && Podcast5648_Episode.this.playlist.matches(Podcast5648_Episode.this.audioService.getPlaylist())
                                && Podcast5648_Episode.this.audioService.currentIndex == Podcast5648_Episode.this.trackIndex) {
                            Podcast5648_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast5648_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (Podcast5648_Episode.this.audioCacheService != null) {
                            Podcast5648_Episode.this.audioCacheService.setProgress(Podcast5648_Episode.this.getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // Pause is shown only when the player is playing this very track.
            this.setPlayPauseVisibility(this.audioService.isPlaying() && trackLoaded);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Forces the elapsed time visible, since the timer may have stopped on a hidden tick.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same string resource that onCreate sets as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast5648_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast5648_Episode.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish is called before the default back handling.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Item ids 11 to 19 are the ones onCreateContextMenu adds. Cases that break reach the end of
     * the method and return true; the others return directly.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item == null) {
                    return true;
                }
                // Each download-and-play request gets a new request code from RequestCodes. The
                // pending intent built for this track goes to startDownload when the cache service
                // is bound, otherwise it rides in a DOWNLOAD intent with AUTOPLAY true.
                final int requestCode = RequestCodes.next();
                final PendingIntent playIntent = Podcast5648.buildPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(this.getCurrentUrl(), false, true, playIntent);
                    break;
                }
                final Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", this.getCurrentUrl());
                downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playIntent);
                this.startService(downloadIntent);
                break;
            }
            // Downloads without autoplay, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUrl(), false);
                    return true;
                }
                final Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", this.getCurrentUrl());
                intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Cancel needs the bound service; with none, nothing is sent.
            case 13: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUrl());
                }
                return true;
            }
            // Item 14 streams whatever the preferred mode is; item 15 uses the mode read from
            // preferences.
            case 14: {
                this.play(PlayMode.STREAM);
                break;
            }
            case 15: {
                this.play(this.playerMode);
                break;
            }
            case 16: {
                if (this.isTrackLoaded()) {
                    this.pausePlayback();
                }
                return true;
            }
            // Stop is sent whenever the player holds this playlist, even when it is on another
            // track.
            case 17: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                return true;
            }
            // Rewind seeks the player's current item to 0 and clears that item's saved progress,
            // which may be another track of this playlist; the on-screen bar is zeroed only when
            // that item is the shown track.
            case 18: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        final AudioItem current = this.playlist.getCurrentItem();
                        if (current != null) {
                            this.audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isTrackLoaded()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            // Delete goes to the bound cache service, or as a DELETE intent when it is not bound.
            case 19: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentUrl());
                    return true;
                }
                final Intent deleteIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", this.getCurrentUrl());
                this.startService(deleteIntent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        this.getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The broadcast manager has to exist before onStart registers the receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast5648_activity_title);
        // Player controls are inflated into the stub. NO_ID keeps the ids from the inflated layout,
        // and a failed inflate hides the stub.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and the buttons container all open the context menu on long press, which
        // carries the download, stream, rewind and delete actions.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        if (this.analyticsId == -1) {
            this.analyticsId = ThemeResolver.resolveId(this, "com.mivorio.dev22397.app218710.Podcast5648");
        }
        // After recreation the saved trackIndex is taken from the bundle, and onStart shows it
        // once the playlist is loaded; getInt yields 0 when the key is absent.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast5648_PlaylistManager.getCurrentPlaylist();
                this.showTrack(index);
            }
        }
        this.findViewById(R.id.contentAdLayout);
        AdManager.refresh();
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor for the theme's toolbar colour until a swatch arrives.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        // The header is always set; no items are added without a bound cache service and a
        // playlist.
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService == null || this.playlist == null) {
            return;
        }
        final AudioItem item = this.playlist.getItem(this.trackIndex);
        // A remote, not yet downloaded item offers the download actions, cancel while queued or
        // downloading, stream when the URL is not streaming, downloading, downloaded, playing or
        // paused, and pause or stop when the player is on this track. Play is not offered in this
        // branch.
        if (item != null && item.isRemote() && !this.audioCacheService.isDownloaded(this.getCurrentUrl())) {
            if (Podcast5648_Episode.downloadEnabled && this.isDownloadable(this.getCurrentUrl())) {
                addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
            }
            if (this.isQueuedOrDownloading(this.getCurrentUrl())) {
                addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
            }
            boolean canStream = false;
            if (this.audioCacheService != null) {
                final CacheState state = this.audioCacheService.getState(this.getCurrentUrl());
                canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
            }
            if (canStream) {
                addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
            }
            if (this.isTrackLoaded() && this.audioService.isPlaying()) {
                addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (this.isTrackLoaded() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        }
        else if (this.audioService == null) {
            if (!this.isTrackLoaded() || !this.audioService.isPlaying()) {
                addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
            }
        }
        else {
            // Downloaded or non-remote items with a bound player: Play unless this track is
            // already playing, plus pause and stop under the same conditions as in the first
            // branch.
            if (!this.isTrackLoaded() || !this.audioService.isPlaying()) {
                addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
            }
            if (this.isTrackLoaded() && this.audioService.isPlaying()) {
                addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (this.isTrackLoaded() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Whichever branch ran, rewind appears when the bar is past 0 and delete when the file is
        // in the cache.
        if (this.seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
        }
        if (this.audioCacheService.isDownloaded(this.getCurrentUrl())) {
            addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Keeps the four menu items for the visibility helpers. With showShare the share item is
        // pinned to the action bar with its icon; otherwise it is removed.
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShare) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // The new intent replaces the stored one so later getIntent calls see it. The manager's
        // current playlist is adopted when it has one, and a track is shown only when TRACK_INDEX
        // is given.
        if (intent != null) {
            this.setIntent(intent);
            final Playlist currentPlaylist = Podcast5648_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        Intent intent;
        // Preferences and share break out of the switch to start their intent at the end; every
        // other case returns on its own.
        switch (menuItem.getItemId()) {
            case R.id.cancel_download: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUrl());
                }
                return true;
            }
            case R.id.delete: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentUrl());
                }
                else {
                    final Intent deleteIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", this.getCurrentUrl());
                    this.startService(deleteIntent);
                }
                return true;
            }
            case R.id.download: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUrl(), false);
                }
                else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", this.getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                return true;
            }
            case R.id.goto_current_track: {
                int messageId;
                // Shows the playlist's current track; a current index of -1 shows a toast, and so
                // does a missing playlist.
                if (this.playlist != null) {
                    final int current = this.playlist.getCurrentIndex();
                    if (current != -1) {
                        this.showTrack(current);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                }
                else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.rewind: {
                // Same steps as context item 18: the player's current item is rewound and its
                // saved progress cleared.
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        final AudioItem current = this.playlist.getCurrentItem();
                        if (current != null) {
                            this.audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isTrackLoaded()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case R.id.share: {
                // Builds the title, then the author, album and date in parentheses where present,
                // then the URI. Example: title Ep 1, author A, no album and a parsable date give
                // Ep 1 (A, formatted date) followed by the URI; with none of the three it is Ep 1
                // and the URI. With a playlist but no item the shared text is empty.
                String text = "";
                String title = this.getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String name = item.title;
                        final String author = item.author;
                        final String album = item.album;
                        final String pubDate = item.date;
                        final boolean hasAuthor = author != null && author.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasAlbum || hasDate) {
                            String details = name + " (";
                            if (hasAuthor) {
                                details = details + author;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                final Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            name = details + ")";
                        }
                        text = name + " " + item.uri;
                    }
                    title = text;
                }
                // A plain-text SEND intent wraps the text in the listening_to string; with no
                // playlist the activity title is used instead.
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, title));
                break;
            }
            case R.id.stop: {
                // Stop reaches the player as a STOP intent, only when it holds this playlist.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
        this.startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Recomputed each time the menu is shown. Goto-track is visible when the player holds this
        // playlist and its current index is set and differs from the shown track. Download items
        // also depend on downloadEnabled, and cancel here accepts QUEUED as well as DOWNLOADING.
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean same = this.playlist.matches(this.audioService.getPlaylist());
                final int current = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(same && current != -1 && current != this.trackIndex);
            }
            else {
                this.gotoTrackItem.setVisible(false);
            }
        }
        if (Podcast5648_Episode.downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            final String currentUrl = this.getCurrentUrl();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean notDownloaded = item != null && item.isRemote() && !this.audioCacheService.isDownloaded(currentUrl);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(notDownloaded && this.isDownloadable(currentUrl));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(notDownloaded && this.isQueuedOrDownloading(currentUrl));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCacheService.isDownloaded(this.getCurrentUrl()));
            }
        }
        else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The track index is saved under the Track key that onCreate reads back.
        bundle.putInt("Track", this.trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist comes from Podcast5648_PlaylistManager when none is held, and the saved or
        // requested track is shown before binding, so the views are filled while the services
        // connect.
        if (this.playlist == null) {
            this.playlist = Podcast5648_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
            else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }
        // The play mode preference is read on every start, so a change in PodcastPreferences
        // applies on return.
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The player service is only bound here, with player type 2 in the START intent;
        // startAudioService starts it when play is pressed.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            final Intent audioIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. When already bound,
        // its cache files are reopened and merged instead.
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            final Intent cacheIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.openCacheFile("audio_cache.dat");
            this.audioCacheService.mergeCacheFile("Podcast5648_cache.dat");
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so each start registers them exactly once.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        // On a fresh start the player is not connected yet, so this mostly finds the seek bar;
        // onServiceConnected sets it up again.
        this.setupSeekBar();
    }

    @Override
    public void onStop() {
        // Tears down what onStart set up. The cache is asked to save before the services are
        // unbound, and the cached statusText and seekBar are dropped so the next start looks them
        // up again.
        super.onStop();
        this.stopBlinking();
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioBound || this.audioBinding) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
            this.audioService = null;
        }
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // swatchColor -1 leaves the backgrounds as they are; a real colour is painted behind the
        // controls and header. The text colour, or the theme colour when it is -1, tints the
        // controls.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout headerLayout = (LinearLayout)this.findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Attached to the pause button, and to the buttons container while playing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            Podcast5648_Episode.this.pausePlayback();
        }
    }

    /**
     * Plays with the preferred mode from playerMode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            Podcast5648_Episode.this.play(Podcast5648_Episode.this.playerMode);
            Podcast5648_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles cache broadcasts. LOADED reacts to either cache file name; every other action acts
     * only when its URI equals the shown track's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast5648_cache.dat"))) {
                    Podcast5648_Episode.this.updateMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast5648_Episode.this.getCurrentUrl())) {
                    Podcast5648_Episode.this.updateMenuItems();
                }
                return;
            }
            // The negated test routes DOWNLOADED and ALREADY_IN_CACHE past this block to the end
            // of the method; every other action is handled inside and returns.
            if (!"com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast5648_Episode.this.getCurrentUrl())) {
                        // The deleted message shows at once; 4500 ms later the status becomes
                        // playing if the player plays, paused if it is paused, otherwise the cache
                        // state, and the menu is refreshed.
                        Podcast5648_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                        if (Podcast5648_Episode.this.handler != null) {
                            // show the regular status again after the "deleted" message
                            Podcast5648_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (Podcast5648_Episode.this.audioService != null) {
                                        if (Podcast5648_Episode.this.audioService.isPlaying()) {
                                            Podcast5648_Episode.this.setStatusState(CacheState.PLAYING);
                                        }
                                        else if (Podcast5648_Episode.this.audioService.isPaused()) {
                                            Podcast5648_Episode.this.setStatusState(CacheState.PAUSED);
                                        }
                                        else if (Podcast5648_Episode.this.audioCacheService != null) {
                                            Podcast5648_Episode.this.setStatusState(Podcast5648_Episode.this.audioCacheService.getState(Podcast5648_Episode.this.getCurrentUrl()));
                                        }
                                    }
                                    else if (Podcast5648_Episode.this.audioCacheService != null) {
                                        Podcast5648_Episode.this.setStatusState(Podcast5648_Episode.this.audioCacheService.getState(Podcast5648_Episode.this.getCurrentUrl()));
                                    }
                                    Podcast5648_Episode.this.updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast5648_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast5648_Episode.this.getCurrentUrl())) {
                        Podcast5648_Episode.this.setStatusState(CacheState.CANCELLED);
                        Podcast5648_Episode.this.updateMenuItems();
                    }
                    return;
                }
                if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast5648_Episode.this.getCurrentUrl())) {
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Podcast5648_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
                        }
                        else {
                            Podcast5648_Episode.this.setStatusState(CacheState.ERROR);
                        }
                        Podcast5648_Episode.this.updateMenuItems();
                    }
                    return;
                }
                // STATUS_CHANGE names the URL in FILE rather than FROM_URI, and STATUS must be the
                // exact name of a CacheState constant, since valueOf throws on any other string.
                if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    final String file = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                    if (file != null && file.length() > 0 && file.equals(Podcast5648_Episode.this.getCurrentUrl())) {
                        final String status = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATUS");
                        if (status != null) {
                            Podcast5648_Episode.this.setStatusState(CacheState.valueOf(status));
                            Podcast5648_Episode.this.updateMenuItems();
                        }
                    }
                }
                return;
            }
            // Shared end for DOWNLOADED and ALREADY_IN_CACHE: hide the progress bar, refresh the
            // menu and record DOWNLOADED, with the player position when the player is on this
            // track.
            final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast5648_Episode.this.getCurrentUrl())) {
                Podcast5648_Episode.this.hideDownloadProgress();
                Podcast5648_Episode.this.updateMenuItems();
                Podcast5648_Episode.this.setStatusState(CacheState.DOWNLOADED);
                Podcast5648_Episode.this.saveCacheState(fromUri, CacheState.DOWNLOADED);
            }
        }
    }

    /**
     * Handles player broadcasts for state, position, track change and error;
     * NOW_PLAYING_TEXT_CHANGED is registered but leaves the screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");
                // A state applies only when it comes from player type 2, carries an item, and that
                // item is this playlist's current item at the shown index. Any other state change,
                // such as playback of another track, shows this screen as idle: bar zeroed, play
                // shown, no blinking.
                if (playerType == 2 && Podcast5648_Episode.this.playlist != null && audioItem != null && Podcast5648_Episode.this.playlist.getCurrentIndex() == Podcast5648_Episode.this.trackIndex && audioItem.isSameAs(Podcast5648_Episode.this.playlist.getCurrentItem())) {
                    // STATE must name a PlaybackState constant; valueOf throws on any other
                    // string.
                    Podcast5648_Episode.this.updatePlaybackState(PlaybackState.valueOf(state));
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        Podcast5648_Episode.this.updateGotoTrackItem();
                    }
                }
                else {
                    Podcast5648_Episode.this.resetSeekBar();
                    Podcast5648_Episode.this.setPlayPauseVisibility(false);
                    Podcast5648_Episode.this.stopBlinking();
                }
                return;
            }
            if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file URL, not by index, and are written to the cache as
                // well, so the saved progress follows playback.
                final String file = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                if (Podcast5648_Episode.this.isCurrentFile(file)) {
                    final int progress = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    if (Podcast5648_Episode.this.getSeekBar() != null) {
                        Podcast5648_Episode.this.seekBar.setProgress(progress);
                        Podcast5648_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                    if (Podcast5648_Episode.this.audioCacheService != null) {
                        Podcast5648_Episode.this.audioCacheService.setProgress(file, progress);
                    }
                }
                return;
            }
            if (!"com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A track change in the player's list, when it is this playlist, moves this screen
                // to the new track unless it already shows it.
                if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
                    final int index = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);
                    if (index != Podcast5648_Episode.this.trackIndex && Podcast5648_Episode.this.isPlaylistActive()) {
                        Podcast5648_Episode.this.showTrack(index);
                    }
                    return;
                }
                // An error is shown only while the player is bound, and it is not filtered by
                // track.
                if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action) && Podcast5648_Episode.this.audioService != null) {
                    Podcast5648_Episode.this.setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown URL only: progress, cancel and error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast5648_Episode.this.getCurrentUrl())) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0L);
                    // With a known total the text reads downloaded of total and the bar is shown;
                    // with a total of 0 only the downloaded amount is shown and the bar is left as
                    // it was.
                    if (totalBytes > 0L) {
                        Podcast5648_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes ints, so both byte counts go through toProgress
                        // before use.
                        Podcast5648_Episode.this.showDownloadProgress(TimeFormatter.toProgress(progressBytes), TimeFormatter.toProgress(totalBytes));
                    }
                    else {
                        Podcast5648_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast5648_Episode.this.updateMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast5648_Episode.this.getCurrentUrl())) {
                    // Cancel and error both hide the bar and refresh the menu, since the download
                    // items change with the state.
                    Podcast5648_Episode.this.setStatusState(CacheState.CANCELLED);
                    Podcast5648_Episode.this.hideDownloadProgress();
                    Podcast5648_Episode.this.updateMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast5648_Episode.this.getCurrentUrl())) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast5648_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
                    }
                    else {
                        Podcast5648_Episode.this.setStatusState(CacheState.ERROR);
                    }
                    Podcast5648_Episode.this.hideDownloadProgress();
                    Podcast5648_Episode.this.updateMenuItems();
                }
            }
        }
    }
}
