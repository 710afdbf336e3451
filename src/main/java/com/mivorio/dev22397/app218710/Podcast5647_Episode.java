/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it through a bound AudioService and AudioCacheService. onStart takes
 * the playlist from Podcast5647_PlaylistManager, shows the track given by the saved index or the
 * "TRACK_INDEX" extra, binds both services and registers three local broadcast receivers; onStop
 * requests a cache save, unbinds both services and unregisters the receivers again. The receivers
 * act only on broadcasts whose file equals getCurrentFile, the uri of the item at trackIndex, and
 * refresh the status text, seek bar, play/pause buttons and menu items. Because the bindings
 * arrive asynchronously, nearly every path checks audioService, audioCache and playlist for null.
 * Player type 2 marks playback started from this screen.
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
 * MivorioActivity hooks are overridden below to pick the layout, enable the toolbar, mark this as
 * a detail screen and receive toolbar swatch colors; the episode state lives in the fields that
 * follow.
 */
public class Podcast5647_Episode extends MivorioActivity {

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
    /**
     * Stays -1 until onCreate resolves it with ThemeResolver.resolveId for the Podcast5647 class
     * name; showTrack later turns it back into a name with ThemeResolver.resolveName.
     */
    int activityId = -1;
    /**
     * Both service references are null until their ServiceConnection reports a connection, and are
     * cleared again in onStop and onServiceDisconnected, so every use must tolerate null.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * The playlist shown here. audioServiceConnection can replace it with the service's own
     * instance when the two match, so the current index read from it can reflect the service.
     */
    private Playlist playlist;

    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. Only showTrack
     * changes it, and only when playlist.getItem returns an item; it is saved under "Track" and
     * read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * The "binding" and "connecting" flags are set before bindService, so a second onStart does
     * not bind again while a connection is pending. The "bound" flags are set by
     * onServiceConnected. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private boolean cacheConnecting;
    private boolean cacheBound;

    /**
     * Each receiver is non-null only while it is registered with broadcastManager, between onStart
     * and onStop; the null checks in onStart rely on this to avoid registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Captured from the inflated options menu in onCreateOptionsMenu and null before that;
     * updateMenuItems, updateMenuVisibility and onPrepareOptionsMenu toggle their visibility.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * When false, the two download entries of the context menu are not offered, and
     * onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Each view is looked up with findViewById on first use and then kept; statusText and seekBar
     * are cleared in onStop, so they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * True keeps the share item and pins it to the toolbar in onCreateOptionsMenu; false removes
     * it from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * argument.
     */
    private static ParentChecker navigator = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Default action for the play button and context item 15. onStart reloads it from
     * PodcastPreferences, so a changed preference applies the next time the screen starts. Context
     * item 14 always streams, whatever this holds.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created on the main thread, so the delayed status restore posted after a deletion runs on
     * the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Toggled by blinkTimerRunnable on every tick, so the current time alternates between visible
     * and invisible while playback is paused.
     */
    private boolean statusVisible;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyToolbarColor replaces it, except when it is asked for the theme color and the
     * toolbar_theme attribute does not resolve; in that case this value stays.
     */
    private int statusColor = -536870913;
    private int toolbarColor;

    /**
     * A color of -1 means "take the theme color": the toolbar_theme attribute is resolved to a
     * referenced color and used. Any other value is used directly. The result goes to statusColor
     * and is applied to each control found in the layout; missing views are skipped.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getColor(ThemeUtils.resolveReference(this, attrId));
                statusColor = color;
            }
        } else {
            statusColor = color;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and alpha but gives every pixel the statusColor color.
            imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(statusColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(statusColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(statusColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(statusColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(statusColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means there is no swatch color, so the control and header backgrounds keep their
        // current color; the text tint below is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // titleTextColor may itself be -1, in which case applyToolbarColor falls back to the theme
        // color.
        applyToolbarColor(titleTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart uses it to register the receivers, and onCreate always
        // runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast5647_activity_title);

        // inflate playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the music_controls stub before any of its views are
        // looked up, so the play, pause and buttons lookups below can find them.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of being
            // given a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons and the surrounding buttons view are registered for the context menu, so a
        // long press on any of them opens the menu built in onCreateContextMenu.
        // updatePlaybackButtons later switches which click listener the buttons view uses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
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

        // The -1 check keeps an id that has already been resolved.
        if (activityId == -1) {
            activityId = ThemeResolver.resolveId(this, "com.mivorio.dev22397.app218710.Podcast5647");
        }
        // The saved index is restored even when no playlist is loaded yet. Once a playlist is
        // available, onStart shows it, because a trackIndex other than -1 takes precedence over
        // the intent's "TRACK_INDEX" extra.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast5647_PlaylistManager.getLoadedPlaylist();
                showTrack(track);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.refresh();

        // While this screen is in front, the hardware volume keys change the music stream volume,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Theme colors are applied first; onToolbarSwatchReady may later replace them with the
        // swatch colors.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives AudioService broadcasts through broadcastManager for the five actions registered in
     * onStart. State changes and track changes are applied only when the service is on the episode
     * shown here; position updates are matched by file name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
                final AudioItem track = intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");
                boolean doSync = false;
                // doSync needs all three conditions: the broadcast comes from player type 2, the
                // playlist's current index is the shown trackIndex, and the broadcast item
                // isSameAs the playlist's current item. Any other broadcast resets the controls
                // below to the idle look.
                if (playerType == 2) {
                    if (playlist != null && track != null) {
                        if (playlist.getCurrentIndex() == trackIndex && track.isSameAs(playlist.getCurrentItem())) {
                            doSync = true;
                        }
                    }
                }
                if (doSync) {
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                    // null or unknown name.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    updatePlaybackButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        String currentFile = getCurrentFile();
                        // A cache state other than NONE wins over PLAYING. Example: a downloaded
                        // episode shows the DOWNLOADED label while it plays, while an episode the
                        // cache does not know, or any episode while the cache is unbound, shows
                        // PLAYING.
                        CacheState cacheStatus = resolveCacheState(currentFile, CacheState.PLAYING);
                        setStatusState(cacheStatus);
                    } else if (state == PlaybackState.Paused) {
                        // Paused starts the blinking of the current time; every other state stops
                        // it, so the time stays visible.
                        startBlink();
                        setStatusState(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        String currentFile = getCurrentFile();
                        CacheState cacheStatus = resolveCacheState(currentFile, CacheState.STOPPED);
                        setStatusState(cacheStatus);
                    } else if (state == PlaybackState.Preparing) {
                        // "Buffering" is shown only for a remote item that the cache has not
                        // downloaded, or when the cache is unbound; a local or cached item leaves
                        // the status text as it was.
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String file = item.uri;
                                if (item.isRemote()) {
                                    if (audioCache == null || !audioCache.isDownloaded(file)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // Only the Playing state refreshes the go-to-track menu item, whose visibility
                    // depends on the service holding this playlist.
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        updateMenuItems();
                    }
                } else {
                    // The service is busy with another item, player or playlist, so this screen
                    // shows a zero seek bar, the play button and steady time text.
                    resetSeekBar();
                    updatePlaybackButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by file rather than by index, so a position for another episode is
                // ignored. The position also goes to the cache, so it is there when the episode is
                // shown again; with no seek bar, only the cache is updated.
                String file = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);
                // Follows the service when it moves to another track of this playlist. The index
                // already shown is skipped to avoid redrawing the same episode.
                if (index != trackIndex && isPlayingCurrent()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
                // Ignored while the service is not bound; otherwise the ERROR label replaces the
                // status text.
                if (audioService != null) {
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist is kept across a stop and restart; the one currently loaded in
        // Podcast5647_PlaylistManager is taken only when none is held.
        if (playlist == null) {
            playlist = Podcast5647_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int trackIndex;
            // An index already held, from an earlier start or the saved state, wins over the
            // intent's extra. The extra is read only while trackIndex is -1, and an extra of -1
            // shows nothing.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a preference changed on the preferences screen takes effect on
        // returning here.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent carries player type 2, the same value this class puts on every PLAY
        // intent and checks in broadcasts. BIND_AUTO_CREATE creates the service if it is not
        // running. serviceBinding stops a repeated onStart from binding twice while the connection
        // is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. As a started service, it keeps running
        // after onStop unbinds, until it is stopped.
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            // When a binding already exists, the cache files are reopened directly, in the same
            // order audioCacheConnection uses: audio_cache.dat is opened first, then
            // Podcast5647_cache.dat is merged.
            audioCache.openCacheFile("audio_cache.dat");
            audioCache.mergeCacheFile("Podcast5647_cache.dat");
        }

        // Each receiver is registered only when none is left registered from before;
        // CATEGORY_DEFAULT is added to every filter.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Without a bound service, this call only looks up the seek bar; audioServiceConnection
        // calls it again once the service connects.
        updateSeekBar();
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
    public void onStop() {
        super.onStop();
        // Blinking is stopped first, so the current time is not left invisible when the screen
        // returns.
        stopBlink();

        // Must run before audioCache is cleared further down, because the save request is given
        // the bound cache instance.
        AudioCacheService.requestSave(this, audioCache);

        // A pending binding is unbound as well as a completed one; clearing both flags and the
        // reference lets the next onStart bind afresh.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheConnecting) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCache = null;
        }

        // Receivers are unregistered and nulled so that onStart registers new ones; no broadcast
        // reaches this screen while it is stopped.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these references ends any running progressRunnable loop, which stops reposting
        // once seekBar is null, and forces fresh lookups after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later reads of getIntent, such as the one in onStart, see the new
        // extras. The playlist is swapped only when the manager currently has one, and a missing
        // "TRACK_INDEX" (-1) leaves the shown episode unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast5647_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key; -1 is stored when no episode is shown.
        outState.putInt("Track", trackIndex);
    }

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder from both services is a ServiceBinder whose service field yields the
            // instance. If it yields null, serviceBound stays false and the method returns, while
            // serviceBinding stays true, so onStop still unbinds.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.service.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();

            // Reconciles the two playlists. A non-empty service playlist that matches ours
            // replaces ours, so both sides share one instance and its current index. A different
            // one is replaced by ours only when it is not Preparing, Playing or Paused, so active
            // playback of another playlist is left alone. An empty or missing service playlist
            // always receives ours.
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                    } else {
                        if(!(svcPlaylist.playbackState == PlaybackState.Preparing
                                || svcPlaylist.playbackState == PlaybackState.Playing
                                || svcPlaylist.playbackState == PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-track item depends on whether the service now holds this playlist, so
                // the options menu is rebuilt.
                supportInvalidateOptionsMenu();
                // Resumes the blink if the service is paused on the very item shown here, matched
                // both by index and by isSameAs.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (track.isSameAs(currentItem)) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // Without a local playlist, the service's playlist is adopted only when it was
                // started as player type 2 and its recorded activity name equals this class name
                // or is contained in it. The screen then jumps to the service's current index.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        final String activityClassName = Podcast5647_Episode.this.getClass().getName();
                        if (activityClassName.equals(svcPlaylist.activityName) || activityClassName.contains(svcPlaylist.activityNameFragment)) {
                            playlist = svcPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service connection is lost. serviceBinding is left as it is, so onStop
        // still calls unbindService.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives AudioCacheService broadcasts. LOADED is matched on the cache file name; every other
     * action is matched on FROM_URI or FILE against getCurrentFile and is ignored for other
     * episodes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the two cache files opened in onStart and audioCacheConnection trigger a menu
            // refresh; loads of other cache files are ignored.
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast5647_cache.dat")) {
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download that starts for the shown episode only changes which download items
                // the options menu offers.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        updateMenuVisibility();
                    }
                }

            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
                // the status shows DOWNLOADED and the menu items are recomputed.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        hideDownloadProgress();
                        updateMenuVisibility();
                        setStatusState(CacheState.DOWNLOADED);
                        if (audioCache != null && playlist != null) {
                            // The service's current position is stored together with the
                            // DOWNLOADED state, so a later play of the cached copy resumes there.
                            // -1 means the service is not on this track, and only the state is
                            // written.
                            final int seekToPosition = isCurrentPlaying() ? audioService.getPosition() : -1;
                            if (seekToPosition != -1) {
                                audioCache.setProgressAndState(fromUri, seekToPosition, CacheState.DOWNLOADED);
                            } else {
                                audioCache.setState(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        setStatusText(context.getString(R.string.status_deleted));
                        // The "deleted" text stays for 4500 ms, then the runnable puts back the
                        // actual state. It reads audioService and audioCache when it runs, so if
                        // the screen stopped in between, it uses whichever is still bound, or
                        // leaves the text unchanged when neither is.
                        if (uiHandler != null) {
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Playback state takes precedence over cache state: playing
                                    // shows PLAYING, paused shows PAUSED, and any other case shows
                                    // the cache state of the shown file.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheState.PAUSED);
                                        } else {
                                            if (audioCache != null) {
                                                setStatusState(audioCache.getState(getCurrentFile()));
                                            }
                                        }
                                    } else if (audioCache != null) {
                                        setStatusState(audioCache.getState(getCurrentFile()));
                                    }
                                    updateMenuVisibility();
                                }
                            };
                            uiHandler.postDelayed(runnable, 4500);
                        }
                        Toast.makeText(Podcast5647_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        setStatusState(CacheState.CANCELLED);
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty ERROR_MESSAGE is shown through the error_message format; without
                // one, the generic ERROR label is used.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        String msg = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, msg));
                        } else {
                            setStatusState(CacheState.ERROR);
                        }
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra rather than FROM_URI. The STATUS
                // extra must name a CacheState constant, since Enum.valueOf throws on unknown
                // names; a null name is skipped.
                String cacheFile = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                if (cacheFile != null && cacheFile.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (cacheFile.equals(currentFile)) {
                        String cacheStateName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATUS");
                        if (cacheStateName != null) {
                            CacheState cacheState = CacheState.valueOf(cacheStateName);
                            setStatusState(cacheState);
                            updateMenuVisibility();
                        }
                    }
                }
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService(). */
    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        // After connecting, the cache files are opened, and then the status and the stored
        // position of the shown episode are read from the cache. Nothing episode-related happens
        // while no playlist is held; showTrack does the same work later.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCache = (AudioCacheService) b.service.get();
            // Set even when the service reference came back null, so onStop still unbinds.
            cacheBound = true;

            if (audioCache != null) {
                audioCache.openCacheFile("audio_cache.dat");
                audioCache.mergeCacheFile("Podcast5647_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        final String currentFile = currentItem.uri;
                        updateCacheStatus(currentFile);

                        // Only the playlist match and the service's current index are checked, not
                        // the play state. When they agree, the stored position is not applied, so
                        // it does not overwrite the live position that updateSeekBar takes from
                        // the service.
                        boolean serviceIsPlaying = audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        if (!serviceIsPlaying) {
                            restoreProgress(currentFile);
                        }
                    }
                    updateMenuVisibility();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * True whenever the service holds a playlist that matches ours, whatever track it is on and
     * whether or not it plays. Example: with the service on episode 3 of this playlist and the
     * screen on episode 5, this returns true while isCurrentPlaying returns false.
     */
    private boolean isPlayingCurrent() {
        boolean isPlayingCurrent = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    isPlayingCurrent = true;
                }
            }
        }
        return isPlayingCurrent;
    }

    /**
     * Compares only the playlist's own current index with the shown index, so no service is
     * needed. updateMenuItems uses it to decide whether the go-to-track item is offered.
     */
    private boolean isCurrentTrack() {
        boolean isCurrentTrack = false;
        if (playlist != null) {
            int playlistCurrentTrackIndex = playlist.getCurrentIndex();
            if (playlistCurrentTrackIndex == trackIndex) {
                isCurrentTrack = true;
            }
        }
        return isCurrentTrack;
    }

    /**
     * True when the service's current index is the shown index and its playlist matches ours. It
     * is true while paused or stopped too, so callers check isPlaying or isPaused themselves.
     */
    private boolean isCurrentPlaying() {
        boolean isCurrentPlaying = false;
        if (audioService != null && audioService.currentIndex == trackIndex) {
            if (playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    isCurrentPlaying = true;
                }
            }
        }
        return isCurrentPlaying;
    }

    /**
     * Null or empty names never match; any other name is compared with the uri of the shown item.
     */
    private boolean isCurrentFile(String file) {
        boolean currentFile = false;
        if (file != null && file.length() > 0) {
            String fileAtTrackIndex = getCurrentFile();
            currentFile = file.equals(fileAtTrackIndex);
        }
        return currentFile;
    }

    /**
     * False when the cache is not bound. Both QUEUED and DOWNLOADING count, so cancel is offered
     * before the transfer begins.
     */
    private boolean isQueuedOrDownloading(String currentFile) {
        boolean isQueuedOrDownloading = false;
        if (audioCache != null) {
            CacheState cacheState = audioCache.getState(currentFile);
            isQueuedOrDownloading = cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
        }
        return isQueuedOrDownloading;
    }

    /**
     * Downloadable means any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE,
     * STREAMING, PAUSED, CANCELLED and ERROR all qualify. While the cache is unbound, nothing is
     * downloadable.
     */
    private boolean isDownloadable(String currentFile) {
        boolean isDownloadable = false;
        if (audioCache != null) {
            CacheState cacheState = audioCache.getState(currentFile);
            isDownloadable = cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
        }
        return isDownloadable;
    }

    /**
     * Only the DOWNLOADING state counts here, so a QUEUED file gives false. The result is also
     * false when the cache is unbound.
     */
    private boolean isDownloading(String file) {
        boolean isDownloading = false;
        if (audioCache != null) {
            CacheState cacheState = audioCache.getState(file);
            isDownloading = cacheState == CacheState.DOWNLOADING;
        }
        return isDownloading;
    }

    /**
     * Pause is sent only when the service plays from this playlist and sits on the shown index, so
     * pausing from this screen never pauses another episode. The cache is marked PAUSED before the
     * PAUSE action goes to the service.
     */
    private void pausePlayback() {
        boolean updateInstruction = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    if (audioService.currentIndex == trackIndex) {
                        updateInstruction = true;
                    }
                }
            }
        }

        if (updateInstruction) {
            if (audioCache != null) {
                audioCache.setState(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the bar's value in the same units as its max, which showTrack sets to track.duration
     * * 1000 and updateSeekBar sets to the service duration. It returns 0 when the layout has no
     * seek bar, so playback then starts from 0.
     */
    private int getSeekPosition() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * The uri of the shown item is the key for every cache call and every broadcast match; an
     * empty string comes back when there is no playlist or no item.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                file = track.uri;
            }
        }
        return file;
    }

    /**
     * Returns NONE when the cache is not bound, so callers treat an unbound cache like an unknown
     * file.
     */
    private CacheState getCacheState(String file) {
        CacheState cacheState = CacheState.NONE;
        if (audioCache != null) {
            cacheState = audioCache.getState(file);
        }
        return cacheState;
    }

    /**
     * Indexes for which getItem returns null are ignored, and the previous episode stays.
     * trackIndex is assigned first because every helper called later, such as getCurrentFile,
     * restoreProgress and the menu updates, reads it.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                trackIndex = index;
                String title = track.title;
                String description = track.description;
                String artists = "";
                String dateStr = "";
                // A date that parses becomes a relative span from now, at minute resolution and
                // with abbreviated units. A date that does not parse is shown as its raw text, and
                // an empty date hides the date view.
                if (track.date != null && track.date.length() > 0) {
                    Date pubDate = DateParser.parse(track.date);
                    Date currentDate = new Date();

                    if (pubDate != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = track.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackCountText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The counter is 1-based: trackIndex 0 in a 12-item playlist is formatted with
                    // the arguments 1 and 12.
                    String trackCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackCountText != null) {
                        trackCountText.setText(trackCount);
                        trackCountText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackCountText != null) {
                        trackCountText.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateStr);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A missing description shows the no_description text instead of leaving the
                    // previous episode's text in place.
                    String text = description != null ? description : getString(R.string.no_description);
                    descriptionText.setText(text);
                }
                TextView artistsLabel = (TextView) findViewById(R.id.artist_heading);
                View artistsLine = findViewById(R.id.artist_line);
                TextView artistsText = (TextView) findViewById(R.id.artist_text);
                if (artists.length() > 0) {
                    if (artistsLabel != null) {
                        artistsLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistsLine != null) {
                        artistsLine.setVisibility(View.VISIBLE);
                    }
                    if (artistsText != null) {
                        artistsText.setText(artists);
                        artistsText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistsLabel != null) {
                        artistsLabel.setVisibility(View.GONE);
                    }
                    if (artistsLine != null) {
                        artistsLine.setVisibility(View.GONE);
                    }
                    if (artistsText != null) {
                        artistsText.setVisibility(View.GONE);
                    }
                }

                // The progress bar is hidden unless this file is downloading, so a bar left from
                // the previous episode disappears; progress broadcasts show it again during a
                // download.
                final String file = track.uri;
                updateCacheStatus(file);
                if (getCacheState(file) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Items without a positive duration leave the total time and the seek bar max as
                // they were. Example: a duration of 1800 sets the max to 1,800,000.
                if (track.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(track.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }
                // Order matters: the stored position is shown first, then syncPlayback overrides
                // the buttons and status with the live service state when the service is bound.
                restoreProgress(file);
                updateMenuItems();
                updateMenuVisibility();
                syncPlayback();

                getActivityTitleForAnalytics();
                StringBuilder sb = new StringBuilder();
                String activityName = ThemeResolver.resolveName(this, activityId);
                sb.append("Podcast (");
                sb.append(activityName);
                sb.append(")");
            }
        }
    }

    /**
     * Uses the current playMode field, so the play button follows the preference read in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Kept as fields so updatePlaybackButtons can switch the buttons view between the same two
     * instances.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Takes the state straight from the bound service and applies the same per-state handling as
     * the STATE_CHANGED broadcast; does nothing while the service is unbound.
     */
    private void syncPlayback() {
        if (audioService != null) {
            final boolean isPlaying = audioService.isPlaying();
            updatePlaybackButtons(isPlaying);
            PlaybackState state = audioService.getState();
            final String currentFile;
            final CacheState cacheState;
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                currentFile = getCurrentFile();
                CacheState isPlayingState = CacheState.PLAYING;
                cacheState = resolveCacheState(currentFile, isPlayingState);
                setStatusState(cacheState);
            } else if (state == PlaybackState.Paused) {
                startBlink();
                setStatusState(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                currentFile = getCurrentFile();
                CacheState isStoppedState = CacheState.STOPPED;
                cacheState = resolveCacheState(currentFile, isStoppedState);
                setStatusState(cacheState);
            } else if (state == PlaybackState.Preparing) {
                stopBlink();
                // get current episode
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCache == null || !audioCache.isDownloaded(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * The cache state wins unless it is NONE. Example: for a file stored as DOWNLOADED, passing
     * PLAYING as the default still yields DOWNLOADED; with the cache unbound or the file unknown,
     * the default comes back.
     */
    private CacheState resolveCacheState(String currentFile, CacheState defaultState) {
        CacheState cacheState = CacheState.NONE;
        if (audioCache != null) {
            cacheState = audioCache.getState(currentFile);
        }
        if (cacheState == CacheState.NONE) {
            cacheState = defaultState;
        }
        return cacheState;
    }

    /**
     * Does nothing without a playlist or with an invalid trackIndex. The bound service is first
     * given our playlist and player type 2 and made active. The item then decides the path: local
     * files and assets play directly, items without a uri do nothing, and remote items depend on
     * the cache, as traced below.
     */
    private void playEpisode(PlayMode mode) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                AudioItem item = playlist.getItem(trackIndex);
                final String currentFile;
                final CacheState cacheState;
                if (item != null) {
                    // Each PLAY intent carries the shown index, player type 2 and the seek bar
                    // position as SEEK_TO. The same position is stored in the cache under the
                    // item's uri.
                    if (item.isLocalFile() || item.isAsset()) {
                        Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                        int seekToPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekToPosition);
                        currentFile = item.uri;
                        if (audioCache != null) {
                            audioCache.setProgress(currentFile, seekToPosition);
                        }
                        CacheState isPlayingState = CacheState.PLAYING;
                        cacheState = isPlayingState;
                        setStatusState(cacheState);
                        startAudio(intent);
                    } else if (!item.hasUri()) {
                        // no playback for this item
                    } else if (item.isRemote()) {
                        // Remote items need the bound cache to choose between cached and streamed
                        // playback; without it, a toast reports that the cache cannot be reached.
                        if (audioCache != null) {
                            if (audioCache.isDownloaded(item.uri)) {
                                final String file = item.uri;
                                final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                                int seekToPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekToPosition);
                                audioCache.setProgress(file, seekToPosition);
                                CacheState isPlayingState = CacheState.PLAYING;
                                // The label follows how the service is already handling this same
                                // file: if it is still streaming the file, STREAMING is shown even
                                // though a downloaded copy exists.
                                boolean serviceIsStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                                if (serviceIsStreaming) {
                                    isPlayingState = CacheState.STREAMING;
                                }
                                cacheState = isPlayingState;
                                setStatusState(cacheState);
                                startAudio(intent);
                            } else {
                                final String file = item.uri;
                                // In STREAM mode, an item that is not downloaded plays from the
                                // network. If the service already plays this file from a local
                                // copy, PLAYING is shown instead of STREAMING.
                                if (mode == PlayMode.STREAM) {
                                    final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                                    int seekToPosition = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekToPosition);
                                    audioCache.setProgress(file, seekToPosition);
                                    CacheState isStreamingState = CacheState.STREAMING;
                                    boolean servicePlaysLocalFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                                    if (servicePlaysLocalFile) {
                                        isStreamingState = CacheState.PLAYING;
                                    }
                                    cacheState = isStreamingState;
                                    setStatusState(cacheState);
                                    startAudio(intent);
                                } else {
                                    // Any other mode downloads instead. Nothing happens when the
                                    // file is queued, downloading, downloaded or playing, as
                                    // decided by isDownloadable.
                                    if (isDownloadable(file)) {
                                        final String fromUri = item.uri;

                                        if (fromUri != null && fromUri.length() > 0) {
                                            // Without external storage, no download is attempted
                                            // and a toast says so; the stored position is not
                                            // touched.
                                            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                                            if (!storageAvailable) {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                                return;
                                            }

                                            int seekToPosition = getSeekPosition();
                                            audioCache.setProgress(item.uri, seekToPosition);

                                            // A false return means the cache did not start the
                                            // download, which a toast reports; on true, progress
                                            // is reported later through the download broadcasts.
                                            boolean downloadStarted = audioCache.download(fromUri, true);
                                            if (!downloadStarted) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The play button shows when nothing plays and the pause button when something does. The
     * buttons view gets the matching listener, so a tap anywhere on it toggles between playing and
     * pausing.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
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
     * STOPPED and READY clear the text instead of showing a label; every other state shows its
     * getLabel text. The view is looked up again if onStop cleared it.
     */
    private void setStatusState(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * The service is started first, so it keeps running beyond the binding. If no connection
     * exists yet, binding makes audioServiceConnection refresh the seek bar when the connection
     * arrives; otherwise the seek bar is refreshed now.
     */
    private void startAudio(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Sets both the bar and the current time text to zero; used when the service stops or plays
     * something else.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Found on first use and then kept. It is null when the layout has no seek bar, which callers
     * check before each use.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private SeekBar seekBar;

    /**
     * A one-second polling loop posted on the seek bar. Each run updates the bar only if the
     * service is on the shown track, and the loop reposts itself only while the service is
     * playing. Pausing, stopping, unbinding, or onStop clearing seekBar ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    boolean isPlaying = audioService.isPlaying();
                    boolean isPaused = audioService.isPaused();
                    if (isPlaying || isPaused) {
                        boolean isCurrentTrack = isCurrentPlaying();

                        // don't update progress if it isn't for the current track
                        if (isCurrentTrack) {
                            final int progress = audioService.getPosition();
                            // A position of 0 or below is shown as 0:00.
                            if (progress > 0) {
                                seekBar.setProgress(progress);
                                setCurrentTime(TimeFormatter.formatTime(progress));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up anew on each call. If the service is prepared and on the shown
     * track, its duration and position drive the bar and both times, and the polling loop starts
     * while it plays; otherwise the position stored in the cache for the shown file is displayed.
     * In both cases the drag listener is installed and the buttons are updated. Nothing past the
     * lookup happens while the service is unbound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isForCurrentTrack = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                if (audioService.isPrepared() && isForCurrentTrack) {
                    seekBar.setMax(audioService.getDuration());
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A zero or negative duration shows 0:00 as the total time.
                    int max = audioService.getDuration();
                    if (max > 0) {
                        setTotalTime(TimeFormatter.formatTime(max));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // With the cache unbound or no item, the bar goes to 0 and the time text stays
                    // as it was.
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if (audioCache != null && item != null) {
                        int progress = audioCache.getProgress(item.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // fromUser is true only for user drags, so setProgress calls in this class never
                // seek. The service seeks only when it is on the shown track. While it is bound,
                // the dragged position is saved for the shown file even if the service plays
                // something else.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isForCurrentTrack = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                                if (isForCurrentTrack) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));
                                if (audioCache != null) {
                                    final String file = getCurrentFile();
                                    audioCache.setProgress(file, progress);
                                }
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
                // The pause button shows only when the service is playing the shown track; while
                // another episode plays, this screen keeps the play button.
                boolean isPlaying = audioService.isPlaying();
                boolean isCurrentPlaying = isCurrentPlaying();
                updatePlaybackButtons(isPlaying && isCurrentPlaying);
            }
        }
    }

    /**
     * Looks the bar up on first use; FileDownloaderReceiver shows it again while bytes arrive.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * The go-to-track item appears when the service holds this playlist but the playlist's current
     * index is a different episode from the one shown. Example: with the service on episode 2 and
     * the screen on 5, the item is visible. The menu is invalidated only when the visibility
     * changes, and nothing happens before the options menu exists.
     */
    private void updateMenuItems() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean gotoTrackItemVisible = false;
            if (audioService != null && trackIndex != -1) {
                boolean playlistIsPlaying = isPlayingCurrent();
                if (playlistIsPlaying && !isCurrentTrack()) {
                    gotoTrackItemVisible = true;
                }
            }
            if (visible != gotoTrackItemVisible) {
                gotoTrackItem.setVisible(gotoTrackItemVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateCacheStatus(String file) {
        if (audioCache != null) {
            CacheState cacheStatus = audioCache.getState(file);
            setStatusState(cacheStatus);
        }
    }

    /**
     * Only positive stored positions are applied; a stored 0, or no stored position, leaves the
     * bar and the time as they are.
     */
    private void restoreProgress(String file) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Makes the time visible again so it does not stay hidden if blinking stops mid-cycle, once
     * currentTimeText has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick sets the time's visibility from statusVisible and then flips the flag, so
     * consecutive ticks alternate between visible and invisible. Nothing happens before
     * currentTimeText has been looked up.
     */
    private Runnable blinkTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(blinkTimerRunnable);

    /**
     * Built anew on each long press. Nothing but the header is added until the cache is bound and
     * a playlist is held. The item ids 11 to 19 are the ones handled in onContextItemSelected, and
     * addMenuItem skips ids already present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCache != null) {
            if (playlist != null) {
                int trackIndex = this.trackIndex;
                AudioItem item = playlist.getItem(trackIndex);
                // The first branch covers a remote episode that is not yet downloaded, offering
                // download, cancel, stream and playback controls; every other case, including a
                // missing item, gets play, pause and stop.
                if (item != null && item.isRemote() && !audioCache.isDownloaded(getCurrentFile())) {
                    if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered only for states that are not already streaming,
                    // downloading, downloaded, playing or paused, such as NONE, QUEUED, CANCELLED
                    // or ERROR.
                    if (getCacheState(getCurrentFile()) != CacheState.STREAMING && getCacheState(getCurrentFile()) != CacheState.DOWNLOADING && getCacheState(getCurrentFile()) != CacheState.DOWNLOADED && getCacheState(getCurrentFile()) != CacheState.PLAYING && getCacheState(getCurrentFile()) != CacheState.PAUSED) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService == null) {
                    // isCurrentPlaying is false without a service, so the play item is always
                    // added here and audioService is never dereferenced.
                    if (!(isCurrentPlaying() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isCurrentPlaying() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is offered whenever the bar shows a position past 0, although the action
                // itself only acts when the service holds this playlist.
                if (seekBar != null) {
                    int progress = seekBar.getProgress();
                    if (progress > 0) {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete is offered for any downloaded file, in whichever branch above was taken.
                if (audioCache.isDownloaded(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The cache gets a PendingIntent from Podcast5647.buildPlayPendingIntent for the shown
            // index and title, with a fresh request code from RequestCodes.next, so it is not
            // matched with earlier pending intents. Without a bound cache, the same request goes
            // to the service as a DOWNLOAD intent with AUTOPLAY true.
            case 11: // play and download
                if (playlist != null) {
                    final int trackIndex = this.trackIndex;
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast5647.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCache != null) {
                            audioCache.startDownload(getCurrentFile(), false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                    }
                }
                break;
            // The bound cache is called directly; otherwise a DOWNLOAD intent with AUTOPLAY false
            // starts the service.
            case 12: // download
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel works only with a bound cache; without one, the selection does nothing.
            case 13: { // cancel downloading item
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
            }
            break;
            case 14: // stream
                playEpisode(PlayMode.STREAM);
                break;
            case 15: // play
                playEpisode(playMode);
                break;
            // Pauses only when the service is on the shown track, the same condition pausePlayback
            // checks itself.
            case 16: // pause
            {
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
            }
            break;
            // Stop requires only that the service holds this playlist, so it stops whichever of
            // its episodes is playing.
            case 17: // stop
            {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            break;
            // The service rewinds to 0 whenever it holds this playlist. The stored position is
            // reset for the playlist's current item, which can differ from the shown one, and the
            // bar here is reset only when the service is on the shown track.
            case 18: // go to beginning
            {
                if (isPlayingCurrent()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            audioCache.setProgress(currentTrack.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            }
            break;
            case 19: // delete
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentFile())
;
                } else {
                    Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled id ends here and returns true to consume the selection; unknown ids have
        // already gone to the base class.
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Adds an item only if no item with that id is present, so the several branches that can offer
     * the same action never add it twice.
     */
    private static void addMenuItem(ContextMenu menu, int contextMenuId, int stringResId) {
        final MenuItem item = menu.findItem(contextMenuId);
        if (item == null) {
            menu.add(0, contextMenuId, 0, stringResId);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast5647_activity_title);
    }

    /**
     * Keeps references to the four items whose visibility changes later; the base class overload
     * receives the inflater and the menu to finish the setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned to the toolbar and given its icon.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Works out the wanted visibility of the download, cancel and delete items, changes an item
     * only when it differs, and invalidates the menu at most once. Example: when isDownloaded
     * turns true for a remote item, download and cancel hide, delete shows, and one invalidation
     * covers all three. Without a cache or a playlist, all three are hidden.
     */
    private void updateMenuVisibility() {
        boolean invalidateOptionsMenu = false;
        if (audioCache != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel are considered only for a remote item that is not yet in the
            // cache.
            boolean showDownloadOptions = currentItem != null && currentItem.isRemote() && !audioCache.isDownloaded(currentFile);

            if (downloadItem != null) {
                boolean showDownloadItem = false;
                final boolean visible = downloadItem.isVisible();
                if (showDownloadOptions) {
                    if (isDownloadable(currentFile)) {
                        showDownloadItem = true;
                    }
                }
                if (visible != showDownloadItem) {
                    downloadItem.setVisible(showDownloadItem);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean showCancelDownloadItem = false;
                final boolean visible = cancelDownloadItem.isVisible();
                if (showDownloadOptions) {
                    if (isDownloading(currentFile)) {
                        showCancelDownloadItem = true;
                    }
                }
                if (visible != showCancelDownloadItem) {
                    cancelDownloadItem.setVisible(showCancelDownloadItem);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean showDeleteItem = false;
                final boolean visible = deleteItem.isVisible();
                if (currentItem != null && currentItem.isRemote()) {
                    if (audioCache.isDownloaded(getCurrentFile())) {
                        showDeleteItem = true;
                    }
                }
                if (visible != showDeleteItem) {
                    deleteItem.setVisible(showDeleteItem);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                if (visible) {
                    downloadItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                if (visible) {
                    cancelDownloadItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                if (visible) {
                    deleteItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
        }
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Behaves the same as context menu item 18.
            case R.id.rewind: { // go to beginning
                if (isPlayingCurrent()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            audioCache.setProgress(currentTrack.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            }
            break;
            case R.id.stop: { // stop
                if (isPlayingCurrent()) {
                    Intent stopIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
            }
            break;
            // Jumps the screen to the playlist's current index; -1 means the playlist has no
            // current track, and a toast says so.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.download: { // download
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            break;
            case R.id.cancel_download: { // cancel
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
            }
            break;
            case R.id.delete: { // delete
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentFile())
;
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
            }
            break;
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            break;
            // Builds "title (author, email, date) uri" from the shown item, leaving out parts that
            // are empty and, for the date, parts that do not parse. Example: title T, author A, no
            // email and a date that parses give "T (A, short date) uri". Without a playlist, the
            // activity title is shared instead.
            case R.id.share: {
                String body = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String trackTitle = track.title;
                        final String author = track.author;
                        final String authorEmail = track.authorEmail;
                        final String date = track.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAuthorEmail = authorEmail != null && authorEmail.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasAuthorEmail || hasDate) {
                            String info = trackTitle + " (";
                            if (hasAuthor) {
                                info += author;
                                if (hasAuthorEmail) {
                                    info += ", " + authorEmail;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        info += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAuthorEmail) {
                                info += authorEmail;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        info += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    info += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle = info + ")";
                        }
                        body = trackTitle + " " + track.uri;
                    }
                    title = body;
                }

                // The text is sent as a plain-text ACTION_SEND, wrapped in the listening_to
                // format.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
            }
            break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Recomputes visibility every time the menu is prepared. Go-to-track is visible when the
     * service holds this playlist and the playlist's current index is neither -1 nor the shown
     * episode. The download items also need downloadsEnabled, a bound cache and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                boolean visible = playlistIsPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                gotoTrackItem.setVisible(visible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean showDownloadOptions = currentItem != null && currentItem.isRemote() && !audioCache.isDownloaded(currentFile);
            if (downloadItem != null) {
                boolean visible = showDownloadOptions && isDownloadable(currentFile);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                boolean isQueuedOrDownloading = isQueuedOrDownloading(currentFile);
                boolean visible = showDownloadOptions && isQueuedOrDownloading;
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = currentItem != null && currentItem.isRemote() && audioCache.isDownloaded(getCurrentFile());
                deleteItem.setVisible(visible);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Receives FileDownloader broadcasts and acts on each progress, cancel or error broadcast only
     * when its FROM_URI is the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        long progress = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows bytes of total, and the bar is sized
                        // from both values, each passed through TimeFormatter.toProgress because
                        // ProgressBar takes int values. The bar hides once progress reaches the
                        // max. An unknown total (0) shows only the byte count.
                        if (total > 0) {
                            String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(progressText);
                            int prog = TimeFormatter.toProgress(progress);
                            int max = TimeFormatter.toProgress(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(prog);
                                downloadProgress.setVisibility(prog < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressText = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(progressText);
                        }
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED, hides the bar and recomputes the menu
                // items.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        setStatusState(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action)) {
                // The error text follows the same rule as in the cache receiver, and the progress
                // bar is hidden as well.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        String msg = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, msg));
                        } else {
                            setStatusState(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuVisibility();
                    }
                }
            }
        }
    }

}
