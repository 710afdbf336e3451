/*
 * Shows one episode from a playlist and lets the user play, pause, seek, download, cancel or
 * delete its audio file. It binds to an audio player service and an audio cache service, and
 * listens to local broadcasts from the player, a file downloader and the cache. Each receiver
 * compares the broadcast's URI with getCurrentFileUri before touching any view, so events for
 * other episodes are ignored. The playlist and currentTrackIndex are the shared state that nearly
 * every method reads; showTrack sets the index, redraws the text, then refreshes the menus and
 * playback controls. Bindings and receivers exist only between onStart and onStop, so the service
 * fields are null outside that window and most methods check them before use.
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

import java.util.Date;

/**
 * Extends MivorioActivity and overrides its hooks for toolbar colors, parent reachability,
 * analytics names and the content layout; everything else here is episode playback and caching.
 */
public class Podcast5650_Episode extends MivorioActivity {
    /**
     * IDs 11 to 19 name the context-menu entries built in onCreateContextMenu and handled in
     * onContextItemSelected; addMenuItem looks items up by these IDs so that no entry is added
     * twice.
     */
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_DOWNLOAD = 12;
    private static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_STREAM = 14;
    private static final int ID_PLAY = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_REWIND = 18;
    private static final int ID_DELETE = 19;

    private int toolbarColor;
    /**
     * Tint used for the control icons and labels; applyTint(-1) in onCreate replaces it with the
     * toolbar theme's color when that theme attribute resolves, and otherwise this starting value
     * stays.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Created on the activity's thread, so the delayed status restore posted after a delete runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();

/**
 * Shared by the play button and, through setPlayingControls, by the buttons container whenever the
 * shown track is not playing.
 */
private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Starts playback in the preference-driven default mode read in onStart, so a tap may stream,
     * play a cached file or start a download depending on startPlayback's routing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            startPlayback(defaultPlayMode);
            getActivityTitleForAnalytics();
        }
    }

/**
 * Attached to the pause button and to the buttons container while the shown track is playing.
 */
private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * pausePlayback does nothing unless the service holds this playlist and sits on the shown
     * index, so a stray tap never pauses another episode.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Null means not registered; onStart registers it and onStop unregisters it and sets it back
     * to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Handles every cache-service broadcast registered in onStart. All branches except LOADED
     * compare the broadcast's URI with the shown track's URI first and drop the event on a
     * mismatch; a missing or empty URI is dropped too. LOADED instead checks the cache file name,
     * because it concerns a whole cache file rather than one episode.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CacheItem.CacheState status;
            String fromUri;
            String uri;
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                // Only the two cache files this activity opens and merges are of interest; a
                // LOADED for any other file leaves the menu alone.
                if (fileName != null && (fileName.equals(AUDIO_CACHE_FILENAME) || fileName.equals(CACHE_GROUP_FILENAME))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                // A download starting for this episode changes which of download, cancel and
                // delete apply, so only the menu is refreshed here.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri())) {
                    return;
                }
                // A finished or already cached download no longer needs the progress bar; the menu
                // then swaps download and cancel for delete.
                hideDownloadProgress();
                updateMenuItems();
                status = CacheItem.CacheState.DOWNLOADED;
                updateStatusText(status);
                // The DOWNLOADED state is recorded along with the playback position when the audio
                // service plays or pauses this track, and on its own otherwise.
                saveCacheProgress(fromUri, status);
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri())) {
                    return;
                }
                // The "deleted" message is shown for 4.5 seconds before the real state is put
                // back.
                setStatusMessage(context.getString(R.string.status_deleted));
                if (handler != null) {
                    // When the runnable fires it picks the status by priority: PLAYING if the
                    // player is playing, PAUSED if paused, otherwise the cache's own state for the
                    // file. It rereads getCurrentFileUri at that time, so if the user moved to
                    // another track within the delay, that track's state is shown. With both
                    // services unbound it only refreshes the menu.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    updateStatusText(CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    updateStatusText(CacheItem.CacheState.PAUSED);
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getState(getCurrentFileUri()));
                                }
                            } else if (audioCacheService != null) {
                                updateStatusText(audioCacheService.getState(getCurrentFileUri()));
                            }
                            updateMenuItems();
                        }
                    }, 4500);
                }
                // The toast uses the activity, not the broadcast context, so it is tied to this
                // screen.
                Toast.makeText(Podcast5650_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri())) {
                    return;
                }
                updateStatusText(CacheItem.CacheState.CANCELLED);
                updateMenuItems();
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri())) {
                    return;
                }
                // A non-empty error text from the broadcast is shown inside the error_message
                // format; without one the generic ERROR label of the cache state is used.
                String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
                updateMenuItems();
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the file in the FILE extra rather than FROM_URI, unlike the
                // other cache broadcasts.
                uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATUS");
                    // The status name must match a CacheState constant exactly; valueOf throws
                    // IllegalArgumentException for any other string.
                    if (statusName != null) {
                        updateStatusText(CacheItem.CacheState.valueOf(statusName));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Set in cacheConnection when the binder delivers the service and set back to null on
     * disconnect or onStop.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set when the connection arrives; cacheBindingPending is set in onStart before
     * bindService, so a second onStart before the connection does not bind again. Both are cleared
     * in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindingPending;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receives byte-level download progress, cancellation and errors for the shown episode's file,
     * driving the status text and the determinate progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);
                    // With a positive total the status reads "x of y" and the bar shows both
                    // counts, each passed through TimeFormatter.toProgress so value and max use
                    // the same scale. A missing total (default 0) or a non-positive one leaves the
                    // bar as it is and shows only the byte count.
                    if (total > 0) {
                        String data = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        int max = TimeFormatter.toProgress(total);
                        int value = TimeFormatter.toProgress(progress);
                        setStatusMessage(data);
                        // updateDownloadProgress hides the bar again once value reaches max.
                        updateDownloadProgress(value, max);
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A cancelled download clears the bar as well as the status, since no further
                    // progress broadcasts will hide it.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Views below are looked up lazily and kept; statusText and seekBar are set to null in onStop
     * and found again on the next use.
     */
    private ProgressBar downloadProgressBar;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true only after audioConnection delivered a service; bindingPending covers
     * the gap between bindService and that callback and is cleared in onStop.
     */
    private boolean serviceBound;
    private boolean bindingPending;
    private AudioService audioService;
    private View buttonsView;
    /**
     * Flipped on each tick of statusBlinker; it decides whether the current-time text is shown or
     * hidden on the next tick.
     */
    private boolean statusBlinkVisible;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist whose items this screen shows. It may be the same instance the audio service
     * holds, after audioConnection adopts the service's playlist, so index and state changes in
     * the service are seen here.
     */
    private Playlist playlist;

    /**
     * Package-visible cache file that is merged into the cache after the main file is opened, both
     * in cacheConnection and in onStart.
     */
    static final String CACHE_GROUP_FILENAME = "Podcast5650_cache.dat";

    /**
     * -1 until onCreate resolves it through ThemeResolver.
     */
    int podcastId = -1;
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * -1 means no track shown. Only showTrack sets it, and only for an index that has an item; it
     * is saved under "Track" in onSaveInstanceState.
     */
    private int currentTrackIndex = -1;
    private boolean shareOptionEnabled = true;
    /**
     * Refreshed from PodcastPreferences on every onStart, so a changed preference applies after
     * returning from the preferences screen.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    /**
     * These four options-menu items are null until onCreateOptionsMenu runs, so every method that
     * changes them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static switch that, when false, keeps download entries out of both the context menu and the
     * options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentAccessChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentAccessChecker.isReachable(this, "material");
    }

    /**
     * Finds the seek bar on first use after creation or onStop; callers then read the seekBar
     * field directly, relying on this call having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's live state and uses the fallback only when that state is NONE or the
     * cache service is unbound. Example: a playing file that is fully downloaded shows the
     * DOWNLOADED label instead of PLAYING, while an uncached stream shows the PLAYING fallback.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState liveState = audioCacheService != null
                ? audioCacheService.getState(fileUri)
                : CacheItem.CacheState.NONE;
        if (liveState == CacheItem.CacheState.NONE) {
            return fallback;
        }
        return liveState;
    }

    /**
     * -1 means no tint is given and the toolbar theme's color is used. If the theme attribute does
     * not resolve (id 0), the field keeps its earlier value and that value is applied instead.
     */
    private void applyTint(int tintColor) {
        if (tintColor == -1) {
            // No tint given: resolve it from the toolbar theme
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getColor(ThemeUtils.resolveReference(this, themeId));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }
        // Icons - match text color
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha but replaces its color with the tint.
        if (playIcon != null) playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(this.tintColor);
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) statusTextView.setTextColor(this.tintColor);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(this.tintColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(this.tintColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(this.tintColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * A primaryColor of -1 leaves the control bar and header backgrounds as they are, but the tint
     * is applied either way; a tintColor of -1 makes applyTint resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // Update music controls bar background
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
            // Update episode header background
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) episodeHeader.setBackgroundColor(toolbarColor);
        }
        applyTint(tintColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * startService delivers the play intent on every call, while binding happens only once; when
     * already bound no new connection callback will arrive, so the seek bar is refreshed here
     * directly.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            bindingPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * A context menu is rebuilt each time it opens, and the lookup keeps an entry from appearing
     * twice when more than one branch adds the same ID.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Receives the player's local broadcasts. STATE_CHANGED drives the play and pause buttons and
     * the status, POSITION_CHANGED moves the seek bar and stores the position in the cache,
     * TRACK_CHANGED follows the service to another track of this playlist, and ERROR shows the
     * error label while bound.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");
                // Any state change that is not from player type 2, not on this playlist's shown
                // index, or not for the same item puts the screen back to idle: zero progress,
                // play button, blinking time. Example: viewing track 3 while the service moves to
                // track 4 resets the view instead of showing track 4's state.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != currentTrackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    setPlayingControls(false);
                    startBlinking();
                    return;
                }
                // The state name must match a PlaybackState constant exactly; valueOf throws
                // IllegalArgumentException for anything else.
                updatePlaybackState(AudioService.PlaybackState.valueOf(stateName));
                if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                    // Playing can mean the service moved within the playlist, so the "go to
                    // current track" item is recomputed.
                    updateGotoItem();
                    return;
                }
                return;
            }
            if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                // Positions for other files are ignored; a match updates the bar and the time text
                // and stores the position so a later reopen resumes there.
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);
                // The track view is redrawn only when the service moves to a different index of
                // this playlist.
                if (trackIndex != currentTrackIndex && isCurrentPlaylistPlaying()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action) && audioService != null) {
                updateStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Connection for the audio player service. The binder is a ServiceBinder whose service
     * reference can be empty, in which case serviceBound stays false and nothing else happens.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();
            // Without its own playlist this screen adopts the service's one, but only a non-empty
            // playlist of player type 2 whose stored activity name equals this class name or is
            // contained in it; the service's current index is then shown.
            if (playlist == null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityName = Podcast5650_Episode.this.getClass().getName();
                    if (activityName.equals(activePlaylist.activityName) || activityName.contains(activePlaylist.activityNameFragment)) {
                        playlist = activePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            } else {
                // With its own playlist: an empty service gets this playlist; a matching service
                // playlist replaces ours so both share one instance; a different playlist is
                // replaced only when it is not preparing, playing or paused, so something already
                // playing from elsewhere keeps running.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.matches(activePlaylist)) {
                    playlist = activePlaylist;
                } else if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing
                        && activePlaylist.playbackState != AudioService.PlaybackState.Playing
                        && activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The options menu is rebuilt so onPrepareOptionsMenu sees the now bound service
                // when deciding the goto item.
                supportInvalidateOptionsMenu();
                // If the service is paused on the shown item, the blinking time text is stopped so
                // the paused position stays visible.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for the cache service. It opens the main cache file before merging the group
     * file, then shows the shown track's cache state and, unless the player is on this very track,
     * moves the seek bar to the saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.openCacheFile(AUDIO_CACHE_FILENAME);
                audioCacheService.mergeCacheFile(CACHE_GROUP_FILENAME);
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        updateCacheState(currentItem.uri);
                        boolean isServicePlayingThisTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
                        // When the player is on this track its live position wins, and
                        // updateSeekBar sets it instead of the cached one.
                        if (!isServicePlayingThisTrack) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // Toggles the visibility of the current time text on each tick.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has looked up the time view.
            if (currentTimeText != null) {
                if (statusBlinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and moves the bar only when the service is on
     * the shown track. It reposts itself through seekBar only while playing, so pausing or
     * stopping ends the loop; updateSeekBar starts it again. A position of zero or less shows
     * 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean hasActivePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                    if (hasActivePlaylist && audioService.currentIndex == currentTrackIndex) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts only once the time view exists; the view is made visible first so blinking always
     * begins from a shown state.
     */
    private void startBlinking() {
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Whatever phase the blinker stopped in, the time text is left visible.
     */
    private void stopBlinking() {
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast5650_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * False while the cache service is unbound. Otherwise any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, so NONE, CANCELLED and ERROR can be retried.
     */
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(fileUri);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Order matters: the playlist and track are shown first, then the preference is read, the
     * services are bound and the receivers registered. showTrack runs before the services connect,
     * so the connection callbacks repeat the cache state and position work once the services
     * arrive.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            // Podcast5650_PlaylistManager holds the last playlist built for this screen; it is
            // used only when none is set yet.
            playlist = Podcast5650_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            // A restored index wins over the intent's TRACK_INDEX extra; without either nothing is
            // shown.
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent activityIntent = getIntent();
                if (activityIntent != null) {
                    int trackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, created if needed by BIND_AUTO_CREATE; it is
        // started later by startAndBind when the user plays.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent startIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound so it can keep downloading after this
        // screen unbinds in onStop.
        if (!cacheBound && !cacheBindingPending) {
            cacheBindingPending = true;
            Intent cacheStartIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.openCacheFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeCacheFile(CACHE_GROUP_FILENAME);
        }
        // broadcastManager is created in onCreate, which runs before onStart, so it is available
        // here; each receiver is registered once per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // Usually returns early because the audio service has not connected yet; it also finds the
        // seek bar again after onStop cleared the field.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is asked to save its states and positions before the binding is dropped and
        // the field goes null.
        AudioCacheService.requestSave(this, audioCacheService);
        // A bind still waiting for its connection, or one whose connection found no service, is
        // undone too.
        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindingPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingPending = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Sets up the controls stub, the click and long-press targets, the restored track index, ads,
     * the volume stream and the tint; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast5650_activity_title);
        // The stub takes the episode controls layout; View.NO_ID as inflated id keeps the id of
        // the layout's own root view.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each button gets its click listener and is registered for the context menu, so a long
        // press opens the same play, download and delete choices.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (podcastId == -1) {
            podcastId = ThemeResolver.resolveId(this, "com.mivorio.dev22397.app218710.Podcast5650");
        }
        // The index is kept even while no playlist is set yet, so onStart can show it once the
        // playlist is fetched.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }
        if (playlist != null && currentTrackIndex == -1) {
            Intent activityIntent = getIntent();
            if (activityIntent != null) {
                int trackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast5650_PlaylistManager.getLastPlaylist();
                showTrack(trackIndex);
            }
        }
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 means no tint is given, so the toolbar theme's color is resolved.
        applyTint(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The blinker reposts itself and would otherwise keep this activity alive.
        stopBlinking();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist lastPlaylist = Podcast5650_PlaylistManager.getLastPlaylist();
            if (lastPlaylist != null) {
                playlist = lastPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrackIndex);
    }

    /**
     * Without the cache service or a playlist all three download items are hidden. Otherwise
     * download shows for a downloadable, not yet downloaded file that canDownload allows, cancel
     * while it is downloading, and delete once downloaded. The menu is invalidated only when some
     * visibility changed; onPrepareOptionsMenu then recomputes the same items.
     */
    private void updateMenuItems() {
        if (audioCacheService == null || playlist == null) {
            boolean invalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        String fileUri = getCurrentFileUri();
        boolean invalidate = false;
        AudioItem currentItem = playlist.getItem(currentTrackIndex);
        // Example: a file already downloaded gives showCacheOptions false, which hides download
        // and cancel and leaves only delete visible.
        boolean showCacheOptions = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(fileUri);
        if (downloadItem != null) {
            boolean isVisible = downloadItem.isVisible();
            boolean shouldShow = showCacheOptions && canDownload(fileUri);
            if (isVisible != shouldShow) {
                downloadItem.setVisible(shouldShow);
                invalidate = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean isVisible = cancelDownloadItem.isVisible();
            boolean shouldShow = showCacheOptions && isDownloading(fileUri);
            if (isVisible != shouldShow) {
                cancelDownloadItem.setVisible(shouldShow);
                invalidate = true;
            }
        }
        if (deleteItem != null) {
            boolean isVisible = deleteItem.isVisible();
            boolean shouldShow = currentItem != null && currentItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri());
            if (isVisible != shouldShow) {
                deleteItem.setVisible(shouldShow);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shown when the service plays this playlist but its current index differs from the shown
     * track. Example: the service on track 5 while track 2 is viewed shows the item; viewing track
     * 5 hides it.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = audioService != null
                    && currentTrackIndex != -1
                    && isCurrentPlaylistPlaying()
                    && !isCurrentTrack();
            if (isVisible != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the service holds this playlist and is positioned on the shown track, whether or
     * not it is playing; callers add isPlaying or isPaused checks where needed.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
    }

    /**
     * True for any state of the service as long as it holds this playlist, even on another track.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, which the service moves when the playlist
     * instance is shared, with the shown index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * The time view is found on first use and kept for later calls and for the blinker.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Indexes without an item are ignored and leave currentTrackIndex unchanged. Otherwise the
     * title, "x of y" label, relative date, description and artist rows are drawn, then the cache
     * state, duration, saved position, menus and playback controls are brought in line with the
     * new track.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentTrackIndex = trackIndex;
                String formattedDate = "";
                String title = item.title;
                String description = item.description;
                String rawDate = item.date;
                if (rawDate != null && rawDate.length() > 0) {
                    Date parsed = DateParser.parse(rawDate);
                    Date now = new Date();
                    if (parsed != null) {
                        // Relative time from now with minute resolution and abbreviated months; an
                        // unparseable date string is shown as it came.
                        formattedDate = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        formattedDate = rawDate;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                // Track label means nothing unless it is viewed in the context of a playlist.
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // The label is one-based: index 0 in a playlist of 12 reads as "1 of 12".
                    String trackLabel = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackLabel);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(formattedDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description placeholder text.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeaderView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                updateCacheState(item.uri);
                // The download bar stays only while this file is downloading; showing another
                // track hides a bar left from a previous one.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The duration is in seconds and the seek bar works in milliseconds: 1800 gives a
                // max of 1,800,000. A zero duration leaves the earlier max and total time in
                // place.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restored after the maximum is set, so the saved position is not clamped.
                restoreProgress(item.uri);
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ThemeResolver.resolveName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * Handles the entries built in onCreateContextMenu. Pause, stop and rewind act only when the
     * service holds this playlist; downloads and deletes use the bound cache service when present
     * and otherwise send an intent to start it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case ID_PLAY:
                startPlayback(defaultPlayMode);
                getActivityTitleForAnalytics();
                return true;
            case ID_PAUSE:
                if (!isPlayingCurrent()) {
                    return true;
                }
                pausePlayback();
                return true;
            case ID_STOP:
                if (!isCurrentPlaylistPlaying()) {
                    return true;
                }
                Intent stopIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
                return true;
            case ID_REWIND:
                if (!isCurrentPlaylistPlaying()) {
                    return true;
                }
                // The service rewinds whatever track it is on, so the saved position is cleared
                // for the playlist's current item; the bar resets only if that item is the shown
                // one.
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem rewindItem = playlist.getCurrentItem();
                    if (rewindItem != null) {
                        audioCacheService.setProgress(rewindItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    return true;
                }
                return true;
            case ID_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    return true;
                }
                AudioItem currentItem = playlist.getItem(currentTrackIndex);
                if (currentItem == null) {
                    return true;
                }
                // A fresh request code from RequestCodes.next keeps this PendingIntent from
                // replacing one made for another track; the cache service fires it to play the
                // episode when the download ends.
                int requestCode = RequestCodes.next();
                PendingIntent pendingIntent = Podcast5650.buildPendingPlayIntent(this, playlist, currentTrackIndex, currentItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
                return true;
            }
            case ID_STREAM: {
                // Forces streaming regardless of the stored default play mode.
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }
            case ID_DOWNLOAD: {
                if (audioCacheService != null) {
                    // The second argument is the autoplay flag that the intent path carries as
                    // AUTOPLAY false.
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; unbound, the tap does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case ID_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem currentItem = playlist.getItem(currentTrackIndex);
        if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
            if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                addMenuItem(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheState status = getCacheState(getCurrentFileUri());
            // Stream is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            if (status != CacheItem.CacheState.STREAMING
                    && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED
                    && status != CacheItem.CacheState.PLAYING
                    && status != CacheItem.CacheState.PAUSED) {
                addMenuItem(menu, ID_STREAM, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrent()) {
                if (audioService.isPlaying()) {
                    addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
                }
            }
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // With no service, isPlayingCurrent is false, so the condition is decided before
            // audioService is dereferenced and Play is always added.
            if (!isPlayingCurrent() || !audioService.isPlaying()) {
                addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
            }
        } else {
            if (!isPlayingCurrent() || !audioService.isPlaying()) {
                addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
            }
            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind needs a position past zero; the seekBar field is null after onStop until a lookup
        // fills it.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, ID_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isDownloaded(getCurrentFileUri())) {
            addMenuItem(menu, ID_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != currentTrackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        boolean enabled = downloadsEnabled;
        if (!enabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String fileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            boolean showCacheOptions = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(showCacheOptions && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showCacheOptions && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareOptionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist == null) {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    return true;
                }
                int index = playlist.getCurrentIndex();
                // -1 means the playlist has no current track, which shows a toast instead.
                if (index != -1) {
                    showTrack(index);
                    return true;
                }
                android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                if (!isCurrentPlaylistPlaying()) {
                    return true;
                }
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem rewindItem = playlist.getCurrentItem();
                    if (rewindItem != null) {
                        audioCacheService.setProgress(rewindItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                return true;
            case R.id.stop:
                if (!isCurrentPlaylistPlaying()) {
                    return true;
                }
                Intent stopIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(currentTrackIndex);
                    if (shareItem != null) {
                        String text = shareItem.title;
                        String author = shareItem.author;
                        String album = shareItem.album;
                        String date = shareItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // The share text is the title, then author, album and a formatted date in
                        // parentheses for those present, then the file URI. Example: title "Ep 1",
                        // author "A", album "B", no date gives "Ep 1 (A, B) " followed by the URI.
                        if (hasAuthor || hasAlbum || hasDate) {
                            text = text + " (";
                            if (hasAuthor) {
                                text = text + author;
                                if (hasAlbum) {
                                    text = text + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text = text + album;
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    text = text + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text = text + ")";
                        }
                        text = text + " ";
                        shareText = text + shareItem.uri;
                    }
                    // With a playlist the composed text replaces the activity title inside the
                    // listening_to string.
                    title = shareText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * A null or empty URI never counts as the current file.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * Free text that overrides the cache-state label until the next updateStatusText.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState(fileUri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Used where a queued download should also be cancellable, unlike isDownloading which matches
     * only an active download.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getState(fileUri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * NONE stands in for the state while the cache service is unbound, so callers can compare
     * without a null check.
     */
    private CacheItem.CacheState getCacheState(String fileUri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(fileUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label from
     * getLabel.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
                return;
            }
            statusText.setText(status.getLabel(this));
        }
    }

    private void updateCacheState(String fileUri) {
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getState(fileUri));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is visible while progress is below max: 50 of 100 shows it, 100 of 100 hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(max);
            downloadProgressBar.setProgress(progress);
            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only a positive saved position moves the bar; zero leaves the bar and time text as they are.
     */
    private void restoreProgress(String fileUri) {
        if (audioCacheService != null) {
            int cachedProgress = audioCacheService.getProgress(fileUri);
            if (cachedProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedProgress);
                setCurrentTimeText(TimeFormatter.formatTime(cachedProgress));
            }
        }
    }

    /**
     * Maps a broadcast playback state to the screen. Playing syncs the bar, blinks the time and
     * shows the cache label or PLAYING; Paused holds the time steady; Stopped zeroes the position;
     * Preparing blinks and shows "buffering" only for a downloadable file not yet in the cache.
     * Any other state only swaps the buttons.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        setPlayingControls(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            return;
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            updateStatusText(CacheItem.CacheState.PAUSED);
            return;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            return;
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(currentTrackIndex);
                if (currentItem != null && currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                    return;
                }
            }
        }
    }

    /**
     * Same mapping as updatePlaybackState, but read from the bound service's current state;
     * showTrack uses it to match the controls to a newly shown track.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            setPlayingControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                updateStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null && currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause and points the container's click at the matching action,
     * so a tap anywhere on the controls toggles playback.
     */
    private void setPlayingControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always looks the seek bar up again. With the service prepared on the shown track it copies
     * duration and position from the service and starts the one-second updater if playing;
     * otherwise it shows the cached position, or zero. It then installs a fresh listener and
     * updates the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean hasActivePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
        boolean matchesTrack = hasActivePlaylist && audioService.currentIndex == currentTrackIndex;
        if (audioService.isPrepared() && matchesTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int totalTime = audioService.getDuration();
            setTotalTimeText(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000);
            }
        } else {
            AudioItem currentItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
            if (audioCacheService != null && currentItem != null) {
                int progress = audioCacheService.getProgress(currentItem.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                // Without the cache service or an item the bar goes to zero while the time text is
                // left as it was.
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A user drag seeks the service only when it is on the shown track, but the time
                // text and cached position always follow, so the next play starts from the dragged
                // spot.
                if (fromUser && audioService != null) {
                    if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button is shown only when the service is playing the shown track.
        boolean shouldEnable = audioService.isPlaying() && matchesTrack;
        setPlayingControls(shouldEnable);
    }

    /**
     * A missing file URI, cache service or playlist stores nothing. Otherwise the state is stored
     * with the live position, or alone when the position is -1.
     */
    private void saveCacheProgress(String fileUri, CacheItem.CacheState state) {
        if (fileUri == null || audioCacheService == null || playlist == null) {
            return;
        }
        // Only a service playing or paused on this track has this file's position.
        int position = isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
        if (position != -1) {
            audioCacheService.setProgressAndState(fileUri, position, state);
        } else {
            audioCacheService.setState(fileUri, state);
        }
    }

    /**
     * Does nothing without a playlist or with an invalid index. The service first gets this
     * playlist and is marked active; then remote and asset items stream, a downloaded file plays
     * locally, STREAM mode streams, and otherwise a download with autoplay starts when canDownload
     * allows. Every play intent carries the seek bar position so playback resumes where the bar
     * shows.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem currentItem = playlist.getItem(currentTrackIndex);
        if (currentItem == null) {
            return;
        }
        if (currentItem.isRemote() || currentItem.isAsset()) {
            Intent streamIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            streamIntent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", currentTrackIndex);
            streamIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            // The bar may hold a position restored from the cache or dragged while stopped; it is
            // sent as SEEK_TO and stored again as the cached position.
            int seekToStream = getSeekPosition();
            streamIntent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekToStream);
            if (audioCacheService != null) {
                audioCacheService.setProgress(currentItem.uri, seekToStream);
            }
            updateStatusText(CacheItem.CacheState.PLAYING);
            startAndBind(streamIntent);
        } else if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
            if (audioCacheService != null) {
                if (audioCacheService.isDownloaded(currentItem.uri)) {
                    Intent playIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(currentItem.uri, seekPosition);
                    // If the service is already streaming this very file the label says STREAMING,
                    // otherwise PLAYING.
                    CacheItem.CacheState statusState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                            ? CacheItem.CacheState.STREAMING
                            : CacheItem.CacheState.PLAYING;
                    updateStatusText(statusState);
                    startAndBind(playIntent);
                } else if (playMode == PlayMode.STREAM) {
                    Intent streamIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    streamIntent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", currentTrackIndex);
                    streamIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                    int seekToStream = getSeekPosition();
                    streamIntent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekToStream);
                    audioCacheService.setProgress(currentItem.uri, seekToStream);
                    CacheItem.CacheState statusState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                            ? CacheItem.CacheState.PLAYING
                            : CacheItem.CacheState.STREAMING;
                    updateStatusText(statusState);
                    startAndBind(streamIntent);
                } else if (canDownload(currentItem.uri)) {
                    String fileUri = currentItem.uri;
                    if (fileUri != null && fileUri.length() > 0) {
                        // A download needs external storage; without it the user is told and
                        // nothing is queued.
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                            // A false result from download means it did not start, which is
                            // reported by toast.
                            if (!audioCacheService.download(fileUri, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // A downloadable item cannot be played or downloaded without the cache service, so
                // the user is told instead.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Acts only when the service holds this playlist on the shown track; the PAUSED state is
     * stored in the cache before the pause intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
            if (isCurrentlyPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Zeroes the bar and shows 0:00; the cached position is left as it is.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads the bar's position in milliseconds, or 0 when no seek bar exists.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns "" when no playlist is set or the shown index has no item; callers check the length
     * before comparing, so this value matches no broadcast.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }
}
