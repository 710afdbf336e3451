/*
 * Shows one podcast episode and lets the user play, pause, stream, download, cancel or delete it.
 * The activity binds to AudioService for playback and to AudioCacheService for download state and
 * saved positions, and it drops both bindings in onStop. It also listens to local broadcasts from
 * the audio service, the cache service and the file downloader through three receivers that
 * onStart registers and onStop unregisters. trackIndex selects the shown item of playlist, and
 * showTrack fills the views from that item. Most helpers touch the seek bar or buttons only after
 * checking that the service's playlist matches this one and that its currentIndex equals
 * trackIndex. The option and context menus are rebuilt from the cache state of the shown item's
 * uri.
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
 * Either service reference can be null at any time, before its connection callback runs or after
 * onStop clears it, so every helper below checks audioService or cacheService before using it.
 */
public class Podcast2842_Episode extends MivorioActivity
{
    // index resolved from the podcast activity's class name in onCreate
    int playlistId = -1;

    /**
     * The checker is static, so every instance of this activity shares it. isParentReachable
     * passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
    /**
     * This flag is private and static and is never assigned again in this class. It gates the
     * download, cancel and delete options items in onPrepareOptionsMenu and the download context
     * items in onCreateContextMenu.
     */
    private static boolean canDownload = true;

    // current track index, -1 means no track has been shown yet
    private int trackIndex = -1;

    /**
     * When this is true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When
     * it is false, the item is removed from the menu.
     */
    private boolean shareEnabled = true;

    /**
     * The view fields are looked up lazily by the helpers that use them. onStop sets statusText
     * and seekBar back to null, so later lookups find the views again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * Each receiver is non-null only while it is registered, from onStart to onStop. The null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * onStart overwrites this with the preferred play mode from PodcastPreferences, so STREAM
     * applies only until the first onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * cacheBindRequested is set when bindService is issued, and cacheBound is set when the
     * connection callback arrives. onStop unbinds if either one is set and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Flipped by the blinkTimer runnable on each tick, so the elapsed time text alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible;

    /**
     * These menu items are held from onCreateOptionsMenu so their visibility can change without
     * inflating the menu again. They stay null until the menu is created, so every user checks
     * them first.
     */
    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Both listeners are shared. The play and pause buttons keep their own listener, and
     * updatePlayPauseButtons points the buttons container at whichever action fits the current
     * playing state.
     */
    private Podcast2842_Episode.PlayClickListener playListener = new Podcast2842_Episode.PlayClickListener();
    private Podcast2842_Episode.PauseClickListener pauseListener = new Podcast2842_Episode.PauseClickListener();

    /**
     * audioBinding is true from the moment bindService is called until onStop. audioBound becomes
     * true only when onServiceConnected receives a non-null service.
     */
    private boolean audioBinding;
    private boolean audioBound;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;

    private int toolbarColor;

    private Playlist playlist;

    /**
     * applyToolbarColor replaces this starting value before it tints the controls.
     */
    private int themeColor = 0xdfffffff;

    /**
     * A value of -1 means no swatch color is known. The color then comes from the theme's
     * toolbar_theme attribute, and if that attribute resolves to 0 the previous themeColor is
     * kept. The chosen color tints the play and pause icons with SRC_IN, so only their opaque
     * pixels take it, and colors the time, status, track and date texts. onCreate calls this with
     * -1, and onToolbarSwatchReady calls it with the swatch title color.
     */
    private void applyToolbarColor(int swatchBackgroundColor) {
        if (swatchBackgroundColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getColor(ThemeUtils.resolveReference(this, toolbarThemeId));
            }
        } else {
            themeColor = swatchBackgroundColor;
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tc = (TextView) this.findViewById(R.id.time_current);
        if (tc != null) {
            tc.setTextColor(themeColor);
        }
        TextView status = (TextView) this.findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(themeColor);
        }
        TextView tt = (TextView) this.findViewById(R.id.time_total);
        if (tt != null) {
            tt.setTextColor(themeColor);
        }
        TextView trackText = (TextView) this.findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }
        TextView dateText = (TextView) this.findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    /**
     * The item is added only when no item with this id exists yet, so calling this again for the
     * same menu adds no duplicates. Each item goes into group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int titleResourceId) {
        MenuItem mi = menu.findItem(menuId);
        if (mi == null) {
            menu.add(0, menuId, 0, titleResourceId);
        }
    }

    /**
     * Returns true only when the cache service is bound and the item's state is none of QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING. For example, NONE or CANCELLED allows a new download. An
     * unbound service always gives false.
     */
    private boolean canDownload(String fileName)
    {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fileName);
            return (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
        }
        return false;
    }

    /**
     * NONE counts as "no information", so the default is returned in its place. For example, with
     * the cache service unbound the state is NONE, and a default of PLAYING comes back as PLAYING.
     */
    private CacheItem.CacheState cacheStateOrDefault(String fileName, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState state = (cacheService != null ? cacheService.getState(fileName) : CacheItem.CacheState.NONE);
        return state != CacheItem.CacheState.NONE ? state : defaultState;
    }

    /**
     * Gives NONE while the cache service is unbound, the same value used for an item the cache
     * does not know.
     */
    private CacheItem.CacheState getCacheStatus(String fileName)
    {
        return cacheService != null ? cacheService.getState(fileName) : CacheItem.CacheState.NONE;
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the base back handling runs.
        this.finish();

        super.onBackPressed();
    }

    /**
     * The four menu items are stored after inflation so that updateOptionsMenu and
     * updateMenuVisibility can toggle them later without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the parent screen can be reached is decided by the shared static checker with the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() 
    {
        return checker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() 
    {
        return getString(R.string.Podcast2842_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The visibility of every item is computed again each time the menu is prepared.
     * updateOptionsMenu instead changes only the items whose visibility differs and then
     * invalidates the menu, which leads back here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set up the visibility of the menu items at runtime.
        if (gotoCurrentTrackItem != null) {
            boolean different = true;
            int currentTrackIndex = -1;
            // default to invisible, we'll switch to visible if we're playing this playlist
            boolean sameList = false;
            if (playlist != null) {
                if (audioService != null) {
                    sameList = playlist.matches(audioService.getPlaylist());
                    // The current index is read from this activity's playlist, which after binding
                    // may be the very object the service holds. In that case it follows the
                    // service's playing track.
                    currentTrackIndex = playlist.getCurrentIndex();
                    different = currentTrackIndex != trackIndex;
                }
            }
            // For example, if the service plays index 3 of this playlist while index 1 is shown,
            // the item is visible. When the shown track is the playing one, or when nothing is
            // current, it is hidden.
            gotoCurrentTrackItem.setVisible(sameList && (currentTrackIndex != -1) && different);
        }
        // The three download-related items are all hidden when downloads are turned off by the
        // static flag, when the cache service is unbound, or when there is no playlist.
        if (canDownload && (cacheService != null) && (playlist != null)) {
            String uri = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items not yet downloaded, delete to a
            // downloaded one.
            boolean showCache = item != null && item.isRemote() && !cacheService.isDownloaded(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(showCache && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showCache && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFilePath()));
            }
        }
        else {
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

    /**
     * Pauses only when the service is playing this playlist at the shown track. Otherwise
     * pausePlayback does nothing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * A tap plays the shown track with the preferred mode that onStart read. The context menu
     * offers the other modes.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v)
        {
            playTrack(playbackMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Only the progress and the elapsed text return to zero. The maximum is left as it was, so the
     * duration shown for the track stays.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Nothing happens until the audio service is bound. For the active track, the bar takes its
     * maximum and position from the service, and if playback is running, progressUpdater is
     * scheduled one second ahead. For any other track, the bar shows the position the cache
     * service saved for the item's uri, or 0 if there is none. The change listener is installed
     * again on every call.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // default to invisible, we'll switch to visible if we're playing this playlist and this track
            boolean isActiveTrack = false;
            if (playlist != null) {
                isActiveTrack = playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
            }
            if (audioService.isPrepared() && isActiveTrack) {
                // The bar's maximum comes from the service's duration for the active track. In
                // showTrack it comes from item.duration * 1000, so the two sources should agree in
                // unit.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                
                if (cacheService != null && item != null) {
                    // The saved progress uses the same unit as the seek bar and
                    // TimeFormatter.formatTime, so it can be placed straight into the bar.
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // Only drags by the user act here. The service seeks only when this is its active
            // track, but the time text and the cache's saved progress always change. So dragging
            // on a track that is not playing chooses where the next playTrack starts, because
            // getSeekPosition reads this progress into the SEEK_TO extra.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isActiveTrack = false;
                            if (playlist != null) {
                                isActiveTrack = playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                            }
                            if (isActiveTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFilePath(), progress);
                            }
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch (SeekBar seekBar)
                {
                }
                @Override
                public void onStopTrackingTouch (SeekBar seekBar)
                {
                }
            });
            // This uses the isActiveTrack value computed above, so the pause button shows only
            // while the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isActiveTrack);
        }
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Compares against the service's currentIndex, unlike isOnCurrentTrack, which compares against
     * the playlist's own current index.
     */
    private boolean isPlayingThisTrack()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    private boolean isOnCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Null and empty names never match. The empty path that getCurrentFilePath returns when no
     * item is shown therefore cannot match a broadcast either.
     */
    private boolean isCurrentItem(String fileName)
    {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFilePath());
    }

    /**
     * Only DOWNLOADING counts here. An item still QUEUED gives false.
     */
    private boolean isDownloading(String fileName)
    {
        return cacheService != null ? cacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING : false;
    }

    private boolean isQueuedOrDownloading(String fileName)
    {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fileName);
            return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
        }
        return false;
    }

    /**
     * The service is always started with the intent so it receives the action. If it is not bound
     * yet, the same intent also binds it, and the method returns early because onServiceConnected
     * will set up the seek bar. If it is bound, the seek bar is refreshed at once.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    /**
     * Starts the shown track according to playMode. It does nothing unless trackIndex is valid for
     * the playlist. Local and content items always play directly, and a downloaded remote item
     * plays from the cache. A remote item not yet downloaded streams in STREAM mode and otherwise
     * is queued for download. A live stream always streams.
     */
    private void playTrack(PlayMode playMode)
    {
        // An invalid trackIndex, such as -1 before any track is shown, makes the whole method do
        // nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service is given this playlist and player type 2 before the PLAY intent is
                // sent, so the TRACK_INDEX extra refers to this list. Type 2 is also the
                // PLAYER_TYPE that AudioServiceReceiver accepts.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                    // The start position is the seek bar's current progress. Storing it as the
                    // item's cache progress as well lets a later visit restore the same point.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
                else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);
                            // A downloaded file is labeled STREAMING if the service is already
                            // streaming this same uri. Otherwise it is labeled PLAYING.
                            if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                updateStatusText(CacheItem.CacheState.STREAMING);
                            } else {
                                updateStatusText(CacheItem.CacheState.PLAYING);
                            }
                            startAudioService(intent);
                        } else {
                            if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.uri, seekPosition);
                                // This is the reverse of the case above: a stream request shows
                                // PLAYING if the service is already playing this uri from a local
                                // file.
                                if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingLocalFile()) {
                                    updateStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    updateStatusText(CacheItem.CacheState.STREAMING);
                                }
                                startAudioService(intent);
                            } else {
                                // In a mode other than STREAM, a remote item that is not
                                // downloaded yet is queued for download and not played now. This
                                // call passes true as the second argument, while the plain
                                // download menu items pass false.
                                if (canDownload(item.uri)) {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // The seek bar position is saved as the item's
                                            // progress before the download is queued.
                                            cacheService.setProgress(item.uri, getSeekPosition());
                                            boolean result = cacheService.download(uri, true);
                                            if (!result) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // A live stream, or any other item that cannot be downloaded, streams at once.
                    Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                    updateStatusText(CacheItem.CacheState.STREAMING);
                    startAudioService(intent);
                }
            }
        }
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Gives 0 when no seek bar is found, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void pausePlayback()
    {
        // A pause is sent only when the service plays this playlist at the shown track. The cache
        // entry is marked PAUSED before the PAUSE action goes to the service.
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                if (cacheService != null) {
                    cacheService.setState(getCurrentFilePath(), CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Gives the shown item's uri, or an empty string when there is no playlist or no item at
     * trackIndex. Receivers compare incoming uris only after checking that they are non-empty, so
     * the empty string never matches.
     */
    private String getCurrentFilePath()
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            } 
        }
        return "";
    }

    // get the saved progress from the cache service and update the seekbar
    private void restoreSavedProgress(String uri)
    {
        // A saved progress of 0 or less leaves the bar and the text as they are.
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }

    private void hideDownloadProgress()
    {
        // Looked up lazily, because the progress bar sits in the controls that onCreate inflates
        // from a ViewStub.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String totalTimeText)
    {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTimeText);
        }
    }

    private void setStatusText(String text)
    {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own label.
     */
    private void updateStatusText(CacheItem.CacheState state)
    {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. A tap on the buttons container pauses
     * while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseListener);
            }
            else {
                buttonsView.setOnClickListener(playListener);
            }
        }

        if (playButton != null) {
            playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // toggles the elapsed time text on each tick while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeText stays null until setCurrentTimeText first looks it up, and until
            // then a tick changes nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The text is forced visible after stopping, so a stop that lands on the hidden phase of the
     * blink does not leave the time hidden.
     */
    private void stopBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing changes when there is no playlist or no item at index, and trackIndex keeps its old
     * value. trackIndex is set before anything else, so getCurrentFilePath and the other helpers
     * called below already refer to the new item.
     */
    private void showTrack(int index) {
        if (playlist != null) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;

                String date = "";
                if ((item.date != null) && (item.date.length() > 0)) {

                    // If the date cannot be parsed, the raw date string is shown as it is.
                    Date dt = DateParser.parse(item.date);
                    Date now = new Date();
                    if (dt != null) {
                        // The span is relative to now at minute resolution, with abbreviated units
                        // and month names.
                        date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackString = "";
                if (trackIndex != -1 && playlist != null) {
                    // The index is zero-based, so index 0 of a 12-item playlist reads as "1 of 12"
                    // in the x_of_y format.
                    trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                String s = date;
                if (s != null && s.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(s);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only null is replaced with the no_description text. An empty description is
                    // shown empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshCacheStatus(item.uri);
                // While the item is DOWNLOADING, the progress bar stays up for
                // FileDownloaderReceiver to update. In every other state it is hidden.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // A duration of 0 or less leaves the total time and the bar maximum from the
                // previous track. For example, a duration of 1800 sets the maximum to 1800000.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // After the maximum is set, so the saved position is not clamped to the old one.
                restoreSavedProgress(item.uri);

                // The goto item is updated first, then the download items, and last the buttons,
                // blinking and status from the service's state. Each step reads the trackIndex set
                // above.
                updateMenuVisibility();

                updateOptionsMenu();

                refreshPlaybackUi();

                getActivityTitleForAnalytics();

                String oldGaMessage = "Podcast (" + ThemeResolver.resolveName(this, playlistId) + ")";
            }
        }
    }

    /**
     * Each item is changed only when its visibility differs, and the menu is invalidated only if
     * something changed, so onPrepareOptionsMenu runs again only when needed. Unlike
     * onPrepareOptionsMenu, the cancel item follows isDownloading, so a QUEUED item does not show
     * it here.
     */
    private void updateOptionsMenu() {
        boolean needsToolbarUpdate = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showCache = item != null && item.isRemote() && !cacheService.isDownloaded(uri);
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean visible = (showCache && canDownload(uri));
                if (oldVisible != visible) {
                    downloadItem.setVisible(visible);
                    needsToolbarUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean visible = (showCache && isDownloading(uri));
                if (oldVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    needsToolbarUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean visible = (item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFilePath()));
                if (oldVisible != visible) {
                    deleteItem.setVisible(visible);
                    needsToolbarUpdate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsToolbarUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsToolbarUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsToolbarUpdate = true;
            }
        }
        if (needsToolbarUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Maps the service's overall playback state onto the buttons, blinking and status line. The
     * state is used as the service reports it, without checking that the service is on the shown
     * track.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                // The cache's state is preferred over PLAYING, so a stream or a downloaded file
                // keeps its own label.
                updateStatusText(cacheStateOrDefault(getCurrentFilePath(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                updateStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                updateStatusText(cacheStateOrDefault(getCurrentFilePath(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                            // "Buffering" shows only for a remote item that the cache has not
                            // downloaded, or when the cache service is unbound.
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps whatever it showed
     * before.
     */
    private void refreshCacheStatus(String uri)
    {
        if (cacheService != null) {
            updateStatusText(cacheService.getState(uri));
        }
    }

    /**
     * The goto item shows when the service is bound, a track is shown, the service holds this
     * playlist and the playlist's current track is not the shown one. The menu is invalidated only
     * when the visibility actually flips.
     */
    private void updateMenuVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible =
                    audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Used only to post the delayed status refresh after a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    // updates the seekbar and elapsed time from the current audio position, repeating while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            // After onStop, seekBar is null and the chain ends. While paused, one more update
            // runs, but the runnable posts itself again only while playback continues.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isActiveTrack = false;
                    if (playlist != null) {
                        isActiveTrack = playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                    }
                    if (isActiveTrack) {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles broadcasts from the audio service. STATE_CHANGED and TRACK_CHANGED drive the buttons
     * and the shown track, POSITION_CHANGED moves the seek bar, and ERROR sets the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");
                // A state change counts only when it comes from player type 2 and the playlist's
                // current track is the shown one and the same item. Every other state change
                // returns the screen to a stopped look, so the shown track never appears to be
                // playing while the service plays a different one.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // stateString must be the exact name of a PlaybackState constant, because
                    // valueOf throws for any other value, null included.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        updateStatusText(cacheStateOrDefault(getCurrentFilePath(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        updateStatusText(cacheStateOrDefault(getCurrentFilePath(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null && trackItem.isRemote()) {
                                if (cacheService == null || !cacheService.isDownloaded(trackItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Once playback starts, the goto-current-track item is re-evaluated.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is written to the cache service as well, so reopening this track
                // restores it through restoreSavedProgress.
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                if (isCurrentItem(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index arrives as -1. showTrack leaves the screen unchanged for any
                // index the playlist has no item for. The index is followed only while the service
                // plays this playlist.
                int index = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);

                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
                // The error is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles broadcasts from the cache service. Every branch except LOADED acts only when the
     * broadcast's uri equals the shown item's path.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                // The menu is refreshed only for the two cache files this activity opens, in
                // onStart and when the cache service connects.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast2842_cache.dat"))) {
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are handled alike: the
                // progress bar is hidden, the menu refreshed and the status set to DOWNLOADED.
                final String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        hideDownloadProgress();
                        updateOptionsMenu();
                        CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                        updateStatusText(state);
                        if (cacheService != null && playlist != null) {
                            // -1 marks "the audio service does not hold this track". The stored
                            // progress is then kept and only the state becomes DOWNLOADED.
                            int progress = -1;
                            if (isPlayingThisTrack()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                cacheService.setProgressAndState(uri, progress, state);
                            } else {
                                cacheService.setState(uri, state);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
                // The "deleted" note stays for 4500 ms. After that, the status is recomputed:
                // PLAYING or PAUSED from the audio service, otherwise the cache's state for the
                // shown path, and the menu is refreshed.
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                updateStatusText(cacheService.getState(getCurrentFilePath()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            updateStatusText(cacheService.getState(getCurrentFilePath()));
                                        }
                                    }
                                    updateOptionsMenu();
                                }
                            }, 4500);
                        }
                        // The toast uses the activity as its context, not the receiver's context
                        // argument.
                        Toast.makeText(Podcast2842_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        // A non-empty error message is formatted into error_message. Without a
                        // message, the generic ERROR label is shown.
                        String message = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        String status = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must be an exact CacheItem.CacheState constant name,
                            // since valueOf throws on anything else.
                            updateStatusText(CacheItem.CacheState.valueOf(status));
                            updateOptionsMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader for the shown item's
     * uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        // A total of 0 means the size is unknown. Then only the bytes received so
                        // far are shown, and the progress bar is left as it is.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);

                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts go through toProgress so they fit the bar's int
                            // range. The bar hides itself once progress reaches the total: for
                            // example 5 of 10 keeps it visible, and 10 of 10 hides it.
                            int progress = TimeFormatter.toProgress(progressBytes);
                            int total = TimeFormatter.toProgress(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        String message = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * Inflates the playback controls, attaches click listeners and context menus to the play
     * button, the pause button and the buttons container, resolves playlistId, and restores
     * trackIndex from the saved state. Loading the playlist and binding the services are left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast2842_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering for a context menu lets a long press on the controls open the stream,
            // download and rewind choices built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (playlistId == -1) {
            playlistId = ThemeResolver.resolveId(this, "com.mivorio.dev22397.app218710.Podcast2842");
        }

        if (savedInstanceState != null) {
            // The restored index is kept even when nothing can be shown yet, and onStart shows it
            // once the playlist is loaded, because there any trackIndex other than -1 is passed to
            // showTrack.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast2842_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.refresh();

        // While this activity is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColor(-1);
    }

    /**
     * A background of -1 leaves the header and controls unpainted. The title color is passed on,
     * so -1 there falls back to the theme color in applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout ctrl = (LinearLayout)findViewById(R.id.music_controls);
            if (ctrl != null) {
                // set the music controls background to the toolbar color
                ctrl.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Loads the playlist and shows either the saved track or the one named by the intent. It then
     * reads the play mode, binds the audio service, starts and binds the cache service, registers
     * the three receivers and prepares the seek bar. The seek bar step does nothing until the
     * audio service is bound, and the connection callback repeats it.
     */
    @Override 
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast2842_PlaylistManager.getCurrentPlaylist();
        }

        // show the current track info
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    // A missing TRACK_INDEX extra reads as -1, and then no track is shown.
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(Podcast2842_Episode.this);

        // Ensure audio service is running and bound
        if (!audioBound && !audioBinding) {
            // The audio service is only bound here with the START action. It is started later by
            // startService in startAudioService.
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started as well as bound, so it does not depend only on this
            // binding to run. BIND_IMPORTANT raises its priority while this client is bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {           
            // With the service already bound, the same two cache files are opened and merged
            // again, just as cacheConnection does on connect.
            cacheService.openCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast2842_cache.dat");
        }

        // Register for audio play state changes
        if (audioReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast2842_Episode.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, f);
            }
        }

        if (downloadReceiver == null) {
            // Register for downloader state changes
            IntentFilter f = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new Podcast2842_Episode.FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, f);
            }
        }

        if (cacheReceiver == null) {
            // Register for cache service state changes
            IntentFilter f = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
            f.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING");
            f.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
            f.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast2842_Episode.AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, f);
            }
        }

        // Returns at once unless the audio service is already bound.
        setupSeekBar();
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

        // The save is requested before the cache service reference is cleared below, so the
        // service is still available to save.
        AudioCacheService.requestSave(this, cacheService);

        // A bind still waiting for its callback, or whose callback found no service, is undone
        // too, so the next onStart binds again.
        if (audioBound || audioBinding) {
            this.unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Remove our audio state receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Remove our download progress receiver
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        // Remove our cache service state receiver
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        stopBlink();

        // Clearing these views forces fresh lookups after the next onStart. The cleared seekBar
        // also ends the progressUpdater chain.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Share builds text of the form title, optional "(category, author, date)", a space and the
     * item's uri. For example, title "Ep 5", category "News" and a parseable date give "Ep 5
     * (News, <date>) <uri>". The date part appears only when DateParser succeeds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String sourceTitle = getTitle().toString();
                String audioTitle = "";
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioTitle = trackItem.title;
                        String category = trackItem.category;
                        String author = trackItem.author;
                        String date = trackItem.date;
                        boolean hasCategory = (category != null && category.length() > 0);
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasCategory || hasAuthor || hasDate) {
                            audioTitle += " (";
                            if (hasCategory) {
                                audioTitle += category;
                                if (hasAuthor) {
                                    audioTitle += ", " + author;
                                }
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        audioTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAuthor) {
                                audioTitle += author;
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        audioTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    audioTitle += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            audioTitle += ")";
                        }
                        audioTitle += " ";
                        audioTitle += trackItem.uri;
                    }
                    sourceTitle = audioTitle;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sourceTitle));

                startActivity(intent);
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.rewind:
                // The service is sought to 0 whenever it holds this playlist, even on another
                // track, and the playlist's current item has its saved progress reset. The seek
                // bar resets only when the service is on the shown track.
                if (isPlaylistActive()) {
                    // update the audio service
                    audioService.seekTo(0);
                    // update the cache service
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // reset the seekbar
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            // When the cache service is bound it is called directly. Otherwise a DOWNLOAD intent
            // with AUTOPLAY false starts the service to do the same.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFilePath(), false);
                } else {
                    intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilePath());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFilePath());
                } else {
                    intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;

            // Jumps the screen to the playlist's current track. A toast explains when there is no
            // current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);    
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * trackIndex is stored under "Track", the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Track", this.trackIndex);
    }


    /**
     * The numeric ids match the ones onCreateContextMenu adds: 11 to 13 for downloads, 14 and 15
     * for playing, and 16 to 19 for pause, stop, rewind and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId()) {
            case 14: // STREAM
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;

            case 15: // PLAY
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                break;

            case 11: // PLAY (AFTER DOWNLOADING)
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Each pending intent gets a fresh request code, so pending intents for
                        // different tracks are kept apart. The intent is handed to the cache
                        // service as the autoplay intent for this download.
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = Podcast2842.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFilePath(), false, true, pi);
                        } else {
                            intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFilePath());
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 16: // PAUSE
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                break;
            case 17: // STOP
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18: // REWIND
                if (isPlaylistActive()) {
                    // update the audio service
                    audioService.seekTo(0);
                    // update the cache service
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // reset the seekbar
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case 12: // DOWNLOAD
                if (cacheService != null) {
                    cacheService.download(getCurrentFilePath(), false);
                } else {
                    intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13: // CANCEL DOWNLOAD
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilePath());
                }
                break;
            case 19: // DELETE
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFilePath());
                }
                else {
                    intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Menu items appear only when the cache service is bound and a playlist is loaded. Otherwise
     * just the header is set. A remote item that is not downloaded offers downloading, cancelling,
     * streaming, pause and stop as its state allows. A local or downloaded item offers play, pause
     * and stop. Rewind and delete are added in both cases when a position is set or a file is
     * cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo cmi)
    {
        super.onCreateContextMenu(menu, v, cmi);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean showCache = item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFilePath());
            if (showCache) {
                if (canDownload && canDownload(getCurrentFilePath())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFilePath())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState state = getCacheStatus(getCurrentFilePath());
                // Stream is offered only when the item is not already streaming, downloading,
                // downloaded, playing or paused.
                if (state != CacheItem.CacheState.STREAMING    && state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {
                // With no service, isPlayingThisTrack is false, so the condition short-circuits
                // before audioService is used and play is always offered.
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isDownloaded(getCurrentFilePath())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The new intent replaces getIntent, so later reads of TRACK_INDEX see it. The old playlist is
     * kept when the manager has none, and without a TRACK_INDEX the shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast2842_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is a ServiceBinder whose service reference can be empty. If it is, the
            // callback returns without marking the service bound, and audioBinding stays true so
            // onStop still unbinds.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            setupSeekBar();

            // The two playlists are reconciled. If the service's list is empty, it gets this one.
            // If it matches this one, this activity adopts the service's object, so current
            // indexes are shared. If it differs while preparing, playing or paused, it is left
            // alone. Otherwise it is replaced with this one.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                    }
                    else {
                        if (serviceList.playbackState == AudioService.PlaybackState.Preparing ||
                                serviceList.playbackState == AudioService.PlaybackState.Playing ||
                                serviceList.playbackState == AudioService.PlaybackState.Paused) {
                            // service is actively playing a different track, don't replace the playlist
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                supportInvalidateOptionsMenu();

                // resume blinking if this track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the service's list only if it
                // was set by player type 2 and names this activity exactly or by fragment. It then
                // shows that list's current track.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String name = Podcast2842_Episode.this.getClass().getName();
                    if (name.equals(serviceList.activityName) || name.contains(serviceList.activityNameFragment)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
    
        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioBinding is left as it is, so onStop still unbinds the connection.
            audioBound = false;
            audioService = null;
        }
    };

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get its instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            // cacheBound is set even when the reference is empty, so onStop still unbinds.
            cacheBound = true;
            if (cacheService != null) {
                cacheService.openCacheFile("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast2842_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        boolean isActiveTrack = false;
                        if (playlist != null && audioService != null) {
                            isActiveTrack = playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        }
                        // When the audio service is playing this track, setupSeekBar and
                        // progressUpdater drive the bar. The saved position is restored only in
                        // the other case, so a stale value does not overwrite the live one.
                        if (!isActiveTrack) {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    updateOptionsMenu();
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every cache-dependent helper fall back to its unbound
            // behavior until the next connection.
            cacheBound = false;
            cacheService = null;
        }
    };


}
