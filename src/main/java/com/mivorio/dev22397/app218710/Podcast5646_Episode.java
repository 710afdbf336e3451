/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete its audio. onStart binds an audio playback service and an audio cache
 * service and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them, so services and receivers are used only between those two calls. The playlist
 * and trackIndex fields pick the shown track, showTrack fills the views from them, and service
 * callbacks and broadcasts keep the status line, seek bar, play/pause buttons and menus in step.
 * Because bindings arrive asynchronously, helpers check for a null service and fall back to an
 * idle display.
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

import com.mivorio.dev22397.app218710.CacheItem.CacheState;

import java.util.Date;

public class Podcast5646_Episode extends MivorioActivity {
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver.resolveId, and showTrack
     * passes it to ThemeResolver.resolveName.
     */
    int podcastId = -1;
    /**
     * Index of the shown track in playlist, -1 when none. showTrack sets it only after the
     * playlist returns an item for the index, and onSaveInstanceState stores it under "Track" for
     * onCreate to read back.
     */
    private int trackIndex = -1;
    /**
     * Comes from Podcast5646_PlaylistManager, or from the audio service when onServiceConnected
     * finds a matching or owned playlist; matches(), not object identity, decides whether the
     * service is working on this list.
     */
    private Playlist playlist;

    // Currently audio caching is compiled into the app
    private static boolean cacheEnabled = true;

    // Whether the share item is shown in the action bar
    private boolean showShare = true;

    // Indicates how the play button should behave
    private PlayMode playMode = PlayMode.STREAM;

    // Used to post delayed status updates
    private final Handler handler = new Handler();

    // Subtitle and duration fields
    private TextView statusText;
    /**
     * Also toggled by blinkTimer; like the other view fields it is looked up lazily the first time
     * a setter needs it.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * seekBar and statusText are cleared in onStop, so the lazy getters find the views again after
     * a restart.
     */
    private SeekBar seekBar;
    /**
     * Made visible only while a download reports a known total size; hideDownloadProgress hides it
     * on completion, cancel, error or when the shown track is not downloading.
     */
    private ProgressBar downloadProgress;

    // The play and pause button images for the flasher to fiddle with
    private ImageButton playButton;
    /**
     * updatePlayButtons keeps exactly one of play and pause visible at a time.
     */
    private ImageButton pauseButton;
    /**
     * Container of the two buttons; its click listener is swapped between playClick and pauseClick
     * so a tap anywhere on it matches the visible button.
     */
    private View buttonsView;

    /**
     * Starting tint for the buttons and the time, status, track and date text until
     * applyColorTheme replaces it.
     */
    private int themeColor = -536870913;
    /**
     * Set from a light swatch other than -1 in onToolbarSwatchReady and painted behind the
     * controls and header.
     */
    private int toolbarColor;
    /**
     * The blink runnable applies this value to the time view and then flips it, so successive
     * ticks alternate visible and invisible.
     */
    private boolean flashVisible;

    // Broadcast manager handles communication between services and activity
    private LocalBroadcastManager broadcastManager;

    // These are used for binding to the audio service
    private AudioService audioService;
    /**
     * audioBinding becomes true when bindService is called and is cleared only in onStop, while
     * audioBound follows the connection callbacks; onStart binds only when both are false, and
     * onStop unbinds when either is true.
     */
    private boolean audioBinding;
    private boolean audioBound;
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop, so each
     * start registers one fresh receiver.
     */
    private AudioServiceReceiver audioReceiver;

    // These are used for binding to the audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Same pair of binding flags as for the audio service; the cache service is additionally
     * started with startService in onStart so it keeps running after unbinding.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;

    // These are used for broadcasting from the file downloader service.
    private FileDownloaderReceiver downloadReceiver;

    // Options menu items
    private MenuItem gotoItem;
    /**
     * Captured in onCreateOptionsMenu; these stay null until the menu is built, so every helper
     * that touches them checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelItem;
    private MenuItem deleteItem;

    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    static private ParentChecker navHelper = new ParentChecker();

    /**
     * The overrides below answer hooks of MivorioActivity: analytics title and type, parent
     * navigation, toolbar and detail flags, and the main layout whose views this class looks up.
     */
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast5646_activity_title); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
    @Override
    protected boolean isParentReachable() { return navHelper.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return true; }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_episode_main); }

    /**
     * Start position for a play request: the seek bar's progress, or 0 when no seek bar is found.
     * playTrack sends it as the SEEK_TO extra and also stores it as the item's cached progress.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? getSeekBar().getProgress() : 0;
    }

    /**
     * True only for a non-empty uri equal to the shown track's uri; the length check keeps an
     * empty uri from matching the "" that getCurrentUri returns when no track is shown.
     */
    private boolean isCurrentItem(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * This and isDownloading return false while the cache service is unbound, so download-related
     * menu entries stay hidden until it connects.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheState state = audioCacheService.getState(uri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheState state = audioCacheService.getState(uri);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * Any state outside QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download, including
     * NONE, STOPPED, PAUSED, CANCELLED and ERROR; for example a cancelled download can be started
     * again. An unbound cache service gives false.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) return false;
        CacheState state = audioCacheService.getState(uri);
        return state != CacheState.QUEUED
            && state != CacheState.DOWNLOADING
            && state != CacheState.DOWNLOADED
            && state != CacheState.PLAYING
            ;
    }

    /**
     * True when the service holds a matching playlist and sits on the shown index; it says nothing
     * about whether audio is running, so callers pair it with isPlaying() or isPaused().
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist())
            && audioService.currentIndex == trackIndex;
    }

    /**
     * True whenever the service holds a matching playlist, in any playback state and on any track.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's own current index, not with the service's currentIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; the receivers compare
     * broadcast uris against this value.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    // Show the Goto Current Track option only if the current Playlist is playable and
    // the current track for this track != the current track for the playlist
    private void updateGotoVisibility() {
        // Goto is shown only when the service holds a matching playlist whose current index
        // differs from the shown track. The menu is invalidated only when the visibility actually
        // changes, and onPrepareOptionsMenu applies a similar rule on every redraw.
        if (gotoItem != null) {
            boolean before = gotoItem.isVisible();
            boolean shouldShow = audioService != null && trackIndex != -1 &&
                    isPlayingThisPlaylist() && !isCurrentTrack();
            if (before != shouldShow) {
                gotoItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Add a menu item to the context menu if it's not already there
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // Skips ids already present, so adding the same id twice leaves a single entry.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    // Refresh menu items. Menu will be invalidated if anything changed.
    private void refreshMenuItems() {
        // Each item's new visibility is compared with its old one and the menu is invalidated once
        // at the end, and only if something changed, rather than once per item.
        boolean dirty = false;
        // Without the cache service or a playlist nothing can be downloaded, cancelled or deleted,
        // so all three items are hidden.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelItem != null && cancelItem.isVisible()) {
                cancelItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }

        } else {
            String uri = getCurrentUri();
            // showController is true only for a remote track not yet in the cache; Download also
            // needs canDownload and Cancel needs an active DOWNLOADING state, while Delete needs
            // the opposite case, a remote track that is already downloaded.
            boolean showController = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(uri)) {
                showController = true;
            }
            if (downloadItem != null) {
                boolean before = downloadItem.isVisible();
                boolean after = showController && canDownload(uri);
                if (before != after) {
                    dirty = true;
                    downloadItem.setVisible(after);
                }
            }
            if (cancelItem != null) {
                boolean before = cancelItem.isVisible();
                boolean after = showController && isDownloading(uri);
                if (before != after) {
                    dirty = true;
                    cancelItem.setVisible(after);
                }
            }
            if (deleteItem != null) {
                boolean before = deleteItem.isVisible();
                boolean after = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentUri());
                if (before != after) {
                    dirty = true;
                    deleteItem.setVisible(after);
                }
            }
        }
        if (dirty) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * playing true shows pause and routes taps on the button container to pauseClick; false shows
     * play and routes them to playClick. Views missing from the layout are skipped.
     */
    private void updatePlayButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClick : playClick);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Puts the seek bar and current time back to the start; the total time and the cached progress
     * are left unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows the cached position only when it is above 0; getSeekBar() fills the seekBar field,
     * which the next line then uses directly. A cached 30000 with a maximum of 90000 places the
     * thumb a third of the way along.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    // Toggles the current time display on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // startFlash runs this blinking for playing, stopped and preparing states, and
            // stopFlash ends it for paused; each tick shows or hides the time according to
            // flashVisible.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(flashVisible ? View.VISIBLE : View.INVISIBLE);
                flashVisible = !flashVisible;
            }
        }
    });

    /**
     * Does nothing until timeCurrent has been found by setCurrentTime, so a blink request before
     * any time was shown is dropped.
     */
    private void startFlash() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer and leaves the time visible, so a paused track shows a steady position;
     * onDestroy calls it so the timer ends with the activity.
     */
    private void stopFlash() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrent != null) {
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A color of -1 means no swatch color: the tint is read from the toolbar_theme attribute, and
     * if that resolves to resource 0 the previous themeColor stays. Any other value is used as is.
     * The result tints the play and pause images with SRC_IN and colors the time, status, track
     * and date text.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getColor(ThemeUtils.resolveReference(this, resId));
            }
        } else {
            themeColor = color;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    // Update the view for the given track
    private void showTrack(int trackIndex) {
        // Does nothing without a playlist or when the index has no item, leaving trackIndex and
        // the views on the previous track. Otherwise trackIndex is set first, because the status,
        // progress, menu and service-sync helpers called below all read it.
        if (playlist == null) {
            return;
        }

        // Get the AudioItem entry for this track
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }
        this.trackIndex = trackIndex;

        // Show the track and the current playlist size
        String trackTitle = audioItem.title;
        String trackDescription = audioItem.description;
        String date = "";
        // A parsed date becomes a relative span from now with minute resolution and abbreviated
        // units and month; an unparseable date is shown raw, and a missing one hides the date
        // view.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date dt = DateParser.parse(audioItem.date);
            Date now = new java.util.Date();
            if (dt != null) {
                date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                    ).toString();
            } else {
                date = audioItem.date;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(trackTitle);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // x_of_y gets a 1-based position and the playlist size, so trackIndex 0 in a 12-item
            // playlist gives the arguments 1 and 12.
            String trackString = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
            if (textView != null) {
                textView.setText(trackString);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (date == null || date.length() == 0) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description string instead of leaving the view
            // empty.
            textView.setText(trackDescription == null ? getString(R.string.no_description) : trackDescription);
        }
        textView = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        TextView artist = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
                artist.setText("");
                artist.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (artist != null) {
                artist.setVisibility(View.GONE);
            }
        }

        // Update the status to show ready or cached file status
        updateStatus(audioItem.uri);

        // If not downloading, turn off the download activity
        if (getCacheState(audioItem.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Set the overall track duration
        if (audioItem.duration > 0) {
            // The seek bar maximum is the duration times 1000, so a duration of 90 gives 90000. A
            // zero or negative duration leaves the total time and the maximum as they were.
            setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null) {
                // Set before restoreProgress below, because a SeekBar clamps progress to its
                // current maximum.
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Show the cached playback position, if any, once the maximum is set
        restoreProgress(audioItem.uri);

        // Show/hide the Goto Current Track menu item
        updateGotoVisibility();

        // Refresh the menu items and the playback state
        refreshMenuItems();
        // Runs last so the service's live state overrides the cached status and progress shown
        // just above.
        syncWithService();

        // Set the Analytics title
        getActivityTitleForAnalytics();
        String activityTitle = "Podcast (" + ThemeResolver.resolveName(Podcast5646_Episode.this, podcastId) + ")";
    }

    // Posted once a second to update the duration display while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms through the seek bar only while the service is playing,
        // so pausing or stopping ends the loop. Positions are written only when the service is on
        // this playlist and the shown track, but the loop keeps running while audio plays
        // elsewhere.
        @Override
        public void run() {
            // If the progress bar isn't ready or the player isn't available, do nothing.
            if (seekBar != null && audioService != null &&
                (audioService.isPlaying() || audioService.isPaused())) {
                // Update the progress display only if it's related to the same list
                boolean updateTime = false;
                if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (audioService.currentIndex == trackIndex) {
                        updateTime = true;
                    }
                }
                if (updateTime) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Schedule another update
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Re-finds the seek bar on every call, unlike getSeekBar, and returns early while the audio
     * service is unbound. When the service is prepared on the shown track the player's duration
     * and position drive the bar and a playing player starts progressUpdater; otherwise the cached
     * progress for the shown uri is used. It then reinstalls the drag listener and shows pause
     * only if audio is playing on this track.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean onCurrentTrack = false;
        if (playlist != null && playlist.matches(audioService.getPlaylist())) {
            if (audioService.currentIndex == trackIndex) {
                onCurrentTrack = true;
            }
        }

        // If whatever is going on is happening in the current playlist and
        // item, then reflect the player's current state in the seekbar and
        // events.
        if (audioService.isPrepared() && onCurrentTrack) {
            seekBar.setMax(audioService.getDuration());

            // Update current time display based on the current time
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Update total time display from the player
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

            // If playing, keep updating the time cursor
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        // For any other situation, use the cached progress setting (if any), or 0
        } else {
            AudioItem audioItem = playlist != null
                ? playlist.getItem(trackIndex)
                : null;
            if (audioCacheService != null && audioItem != null) {
                int progress = audioCacheService.getProgress(audioItem.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without the cache service or an item only the bar is reset; the time text keeps
                // its previous value.
                seekBar.setProgress(0);
            }
        }

        // The listener that seeks the player.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                    if (samePlaylist && audioService.currentIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));

                    // Save the track progress
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayButtons(audioService.isPlaying() && onCurrentTrack);
    }

    // Use the cached state of the uri, falling back to the given state
    // when the uri isn't in the cache.
    private CacheState resolveCacheState(String uri, CacheState newState) {
        // A stored cache state wins over the suggested one; NONE, which is also what an unbound
        // cache service yields, falls back to it. For a downloaded track that starts playing,
        // DOWNLOADED is shown rather than PLAYING.
        CacheState state = audioCacheService != null
            ? audioCacheService.getState(uri)
            : CacheState.NONE;
        if (state == CacheState.NONE) {  // uri not in cache
            state = newState;
        }
        return state;
    }

    // Update the display to show any events the audio service might
    // be processing.
    private void syncWithService() {
        // Mirrors the STATE_CHANGED handling in AudioServiceReceiver but reads the state straight
        // from the bound service. Preparing sets no cache state, so only an uncached remote track
        // gets the buffering text and the status otherwise stays as it was.
        if (audioService == null) {
            return;
        }
        updatePlayButtons(audioService.isPlaying());

        CacheState cacheState = null;
        AudioService.PlaybackState audioState = audioService.getState();
        if (audioState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startFlash();
            cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
        } else
        if (audioState == AudioService.PlaybackState.Paused) {
            stopFlash();
            cacheState = CacheState.PAUSED;
        } else
        if (audioState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startFlash();
            cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
        } else
        if (audioState == AudioService.PlaybackState.Preparing) {
            startFlash();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
        if (cacheState != null) {
            showStatus(cacheState);
        }
    }

    // Play the current track
    private void playTrack(PlayMode playMode) {
        // Playing needs a playlist and a playable index. File, asset and live stream items go
        // straight to the player, other non-remote items do nothing, and remote items need the
        // cache service to choose between cached playback, streaming and a download.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            // Checked before the service is touched, so an invalid index never reaches it.
            return;
        }

        // If the service is running, make sure it knows about our playlist.
        if (audioService != null) {
            // The bound service gets this playlist before any PLAY intent is sent, together with
            // player type 2, the value this class also puts in PLAY extras and checks in
            // broadcasts.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // Get the currently selected track
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // If file, asset or live stream, start the service
        if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream()) {
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            // The current seek position is both sent as SEEK_TO and saved as the item's cached
            // progress, so the seek bar and the player start from the same point.
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, position);
            }
            showStatus(CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }

        // Make sure it's a remote item that can be cached
        if (audioItem.isLiveStream() || !audioItem.isRemote()) {
            return;
        }
        // Remote items need the cache service to choose between the three paths below; without it
        // the user gets a toast and nothing plays.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // If it's in the cache, just play it locally
        if (audioCacheService.isDownloaded(audioItem.uri)) {
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", position);
            audioCacheService.setProgress(audioItem.uri, position);
            // The status reads STREAMING only when the service is already streaming this same
            // item; otherwise the cached file is reported as PLAYING.
            if (audioService != null &&
                isCurrentItem(audioService.getCurrentItem().uri) &&
                audioService.isStreaming()) {
                showStatus(CacheState.STREAMING);
            } else {
                showStatus(CacheState.PLAYING);
            }
            startAudioIntent(intent);

        // Stream the track directly
        } else
        if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", position);
            audioCacheService.setProgress(audioItem.uri, position);
            // STREAMING is shown unless the service is already playing the local file for this
            // item.
            if (audioService != null &&
                isCurrentItem(audioService.getCurrentItem().uri) &&
                audioService.isPlayingLocalFile()) {
                showStatus(CacheState.PLAYING);
            } else {
                showStatus(CacheState.STREAMING);
            }
            startAudioIntent(intent);

        // Otherwise schedule a download that plays when it's finished
        } else
        if (canDownload(audioItem.uri)) {
            // In play modes other than STREAM an uncached remote track is downloaded with autoplay
            // set, provided canDownload allows it and external storage is available. A download
            // already queued or running makes this call do nothing, and a false return from
            // download means it was not queued and gets a toast.
            String sourceUri = audioItem.uri;
            if (sourceUri != null && sourceUri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    int position = getSeekPosition();
                    audioCacheService.setProgress(audioItem.uri, position);
                    boolean queued = audioCacheService.download(sourceUri, true);
                    if (!queued) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Start up the service, {re}binding as needed.
    private void startAudioIntent(Intent intent) {
        // startService keeps the service running beyond the binding. bindService is called only
        // when not yet bound, and its connection callback refreshes the seek bar; with an existing
        // binding the seek bar is refreshed here right away.
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void pausePlayback() {
        // Acts only when the service is on this playlist and the shown track, so no PAUSE intent
        // is sent for another list or track; the cache records PAUSED before the intent goes out.
        boolean onCurrentTrack = audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) &&
            audioService.currentIndex == trackIndex;
        if (onCurrentTrack) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private TextView getStatus() {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        return statusText;
    }

    private void setStatusText(String str) {
        TextView tv = getStatus();
        if (tv != null) {
            tv.setText(str);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from
     * CacheState.getLabel.
     */
    private void showStatus(final CacheState state) {
        TextView tv = getStatus();
        if (tv != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                tv.setText("");
            } else {
                tv.setText(state.getLabel(this));
            }
        }
    }

    private SeekBar getSeekBar() {
        // Looks the bar up once and keeps it in seekBar; onStop clears the field so a later call
        // finds it again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setTotalTime(String str) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(str);
        }
    }

    private void setCurrentTime(final String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Reports NONE while the cache service is unbound, the same value a uri without a cache entry
     * gets.
     */
    private CacheState getCacheState(String uri) {
        return audioCacheService != null
            ? audioCacheService.getState(uri)
            : CacheState.NONE;
    }

    private void updateStatus(String uri) {
        // Without the cache service the status line is left unchanged.
        if (audioCacheService != null) {
            showStatus(audioCacheService.getState(uri));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder only holds a reference to the service; if that reference yields null the
        // connection is ignored and audioBound stays false.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.service.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();
            // If this activity has a playlist, make sure the audio service plays it
            // unless the service is busy with another one.
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist; a matching one is adopted so both sides
                // share one Playlist object and its current index; a different playlist is
                // replaced only when it is not preparing, playing or paused, so other audio keeps
                // running.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else
                if (playlist.matches(activePlaylist)) {
                    playlist = activePlaylist;
                } else {
                    AudioService.PlaybackState playerState = activePlaylist.playbackState;
                    if (playerState != AudioService.PlaybackState.Preparing &&
                        playerState != AudioService.PlaybackState.Playing &&
                        playerState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();
                // When the service is paused on this very item the time stops blinking, so the
                // paused position shows steadily.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // Turn flashing off if paused on this track
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isSameAs(audioService.getCurrentItem())) {
                                stopFlash();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the service's non-empty
                // playlist when its player type is 2 and its recorded activity name equals this
                // class name or is contained in it, then shows that playlist's current track.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // Restore the service's playlist if it belongs to this activity
                        String newClassName = Podcast5646_Episode.this.getClass().getName();
                        if (newClassName.equals(activePlaylist.activityName) ||
                            newClassName.contains(activePlaylist.activityNameFragment)) {
                            playlist = activePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioBinding is left set here, so onStart does not bind again until onStop has
            // cleared it, while startAudioIntent rebinds because it checks only audioBound.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected and the cache files are loaded, the shown track's status and the menus
        // are refreshed. Cached progress is restored only when the player is not on this track,
        // because then updateSeekBar shows the player's live position instead.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            // Load the permanent file first so it doesn't wind up empty.
            if (audioCacheService != null) {
                audioCacheService.openCacheFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast5646_cache.dat");

                // Show the current status. Make sure it's coming from the
                // current list.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatus(audioItem.uri);
                        boolean onCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) &&
                            audioService.currentIndex == trackIndex;
                        if (!onCurrentTrack) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes the helpers fall back to their unbound behaviour, such
            // as NONE states and hidden cache menu items.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // This button responds to taps on the play/pause image
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Uses the play mode read from preferences in onStart; the context menu's stream entry
         * forces STREAM instead.
         */
        @Override
        public void onClick(final View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }
    final private PlayClickListener playClick = new PlayClickListener();
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            pausePlayback();
        }
    }
    final private PauseClickListener pauseClick = new PauseClickListener();

    // Handles audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * STATE_CHANGED, POSITION_CHANGED and TRACK_CHANGED are checked against the shown track or
         * this playlist before the screen changes; ERROR needs only a bound service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATE_CHANGED (the player state changed)
            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {

                // Get the current state data
                CacheState cacheState = null;
                String text = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");

                // If this isn't the current playable item, bail
                if (playerType != 2 ||
                    playlist == null ||
                    audioItem == null ||
                    playlist.getCurrentIndex() != trackIndex ||
                    !audioItem.isSameAs(playlist.getCurrentItem())) {
                    // Reflect the currently selected item.
                    resetProgress();
                    updatePlayButtons(false);
                    startFlash();
                    return;
                }

                // Update the buttons to reflect the state of the playable item.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(text);
                updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);

                // Adjust the seekbar control and show the cache state
                if (playbackState == AudioService.PlaybackState.Playing) {
                    updateSeekBar(); // this also starts progress thread
                    startFlash();
                    cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    stopFlash();
                    cacheState = CacheState.PAUSED;
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startFlash();
                    cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    // Preparing returns from here without setting a cache state, so only an
                    // uncached remote track changes the status line, to the buffering text.
                    startFlash();
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    return;
                }
                if (cacheState != null) {
                    showStatus(cacheState);
                }
                // Only a Playing state refreshes the Goto item's visibility.
                if (AudioService.PlaybackState.valueOf(text) == AudioService.PlaybackState.Playing) {
                    updateGotoVisibility();
                }
            // POSITION_CHANGED (update the progress display)
            } else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                // Positions for the shown uri move the bar and time and are also written to the
                // cache as that uri's progress, so restoreProgress finds the last heard position
                // later.
                if (isCurrentItem(uri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                }
            // NOW_PLAYING_TEXT_CHANGED (the song being played changed)
            } else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // TRACK_CHANGED (the track index changed)
            } else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);
                // The screen follows the player to a new index only when the service holds a
                // matching playlist.
                if (index != trackIndex && isPlayingThisPlaylist()) {
                    showTrack(index);
                }
            // ERROR (a playback error occurred)
            } else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // This status is not matched against the shown track; any playback error
                    // reported while the service is bound shows it.
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    // Handles cache service broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Apart from LOADED, each action is handled only when its uri equals the shown track's
            // uri, so events for other episodes leave this screen untouched.
            String action = intent.getAction();
            // LOADED
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                // Only the two cache files this activity opens and merges trigger a menu refresh.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast5646_cache.dat"))) {
                    refreshMenuItems();
                }
            // DOWNLOADING
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        refreshMenuItems();
                    }
                }
            // DOWNLOADED
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       // For OK, but was already in the cache, display the same as download
                       "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Completion hides the byte progress bar and switches the status and menus to
                    // the downloaded state before the state is stored.
                    hideDownloadProgress();
                    refreshMenuItems();
                    showStatus(CacheState.DOWNLOADED);

                    // Save the downloaded state with the current playback position, if any
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks "not playing or paused on this track". A real position of 0 is
                        // still saved together with the DOWNLOADED state.
                        int currentPosition = isPlayingCurrent() &&
                            (audioService.isPlaying() || audioService.isPaused())
                            ? audioService.getPosition() : -1;
                        // Storing the position with the state keeps the cached progress in step
                        // with the player when the download finishes while this track is playing
                        // or paused.
                        if (currentPosition != -1) {
                            audioCacheService.setProgressAndState(fromUri, currentPosition, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }

            // DELETED
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted text is temporary: 4500 ms later the status is rebuilt from the
                    // player if it is playing or paused, otherwise from the cache state, and the
                    // menus are refreshed. A toast also confirms the deletion.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // After a while, show the current status again
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            showStatus(audioCacheService.getState(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        showStatus(audioCacheService.getState(getCurrentUri()));
                                    }
                                }
                                refreshMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast5646_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            // CANCELLED
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showStatus(CacheState.CANCELLED);
                    refreshMenuItems();
                }
            // ERROR
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                    // A non-empty message from the broadcast is shown through the error_message
                    // format; otherwise the generic ERROR label is used.
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    refreshMenuItems();
                }
            // STATUS_CHANGE
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // STATUS must name a CacheState constant exactly, since valueOf throws
                    // otherwise; a null STATUS is skipped.
                    String statusText = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATUS");
                    if (statusText != null) {
                        showStatus(CacheState.valueOf(statusText));
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    // Handles file download progress broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reports byte progress, cancellation and errors for the shown uri; the cache receiver
            // handles the finished-download case.
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long partialSize = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);
                    // With a known total the status uses downloading_x_of_y_bytesize and the bar
                    // shows both sizes passed through TimeFormatter.toProgress, hiding once
                    // progress reaches its maximum. A total of 0 or less means unknown, so only
                    // the downloaded amount is shown and the bar is left as it was.
                    if (totalSize > 0) {
                        String str = context.getString(R.string.downloading_x_of_y_bytesize);
                        str = TimeFormatter.formatProgress(context, partialSize, totalSize, str);
                        setStatusText(str);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            int progress = TimeFormatter.toProgress(partialSize);
                            int progressMax = TimeFormatter.toProgress(totalSize);
                            downloadProgress.setMax(progressMax);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < progressMax ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String str = context.getString(R.string.downloading_x_bytesize);
                        str = TimeFormatter.formatProgress(context, partialSize, str);
                        setStatusText(str);
                    }
                    refreshMenuItems();
                }
            // CANCELLED
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showStatus(CacheState.CANCELLED);
                    // Cancellation and errors from the downloader also hide the byte progress bar,
                    // which the cache receiver's CANCELLED and ERROR branches do not do.
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            // ERROR
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Get the playlist if there is one.
            Playlist newList = Podcast5646_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }

            // If there's a specific track to select, show it.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast5646_activity_title);

        // Inflate the episode controls into the view stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClick);
            registerForContextMenu(playButton);
        }

        // Set up the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClick);
            registerForContextMenu(pauseButton);
        }

        // Set up the overall button context menu
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolve the podcast id
        if (podcastId == -1) {
            podcastId = ThemeResolver.resolveId(this, "com.mivorio.dev22397.app218710.Podcast5646");
        }

        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast5646_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        findViewById(R.id.contentAdLayout);

        // Load any ads or enable asynchronous loading
        AdManager.loadContentAd();

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the theme's toolbar color until a swatch arrives in onToolbarSwatchReady.
        applyColorTheme(-1);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist may not be available on rotation. If so, check to see if one is
        // available from the manager.
        if (playlist == null) {
            playlist = Podcast5646_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // First try the trackIndex, which may be current. If not, check
            // for a TRACK_INDEX setting in the intent.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Get the default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service; unbind in onStop()
        if (!audioBound && !audioBinding) {
            // The flag is set before bindService so a repeated onStart before the connection
            // callback does not bind a second time.
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service; unbind in onStop()
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent); // so it doesn't go away on unbinding
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.openCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast5646_cache.dat");
        }

        // Register audio player broadcast receiver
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

        // Register for file downloader broadcasts
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // Register for cache events, if any
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Update the seek bar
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        if (lightColor != -1) {
            toolbarColor = lightColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout row = (LinearLayout) findViewById(R.id.episode_header);
            if (row != null) {
                row.setBackgroundColor(toolbarColor);
            }

        }
        applyColorTheme(darkColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        saveState.putInt("Track", trackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the cache before going away
        AudioCacheService.requestSave(this, audioCacheService);

        // Deregister from the audio service
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        // Deregister the audio cache service
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregister the broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Release the cached views
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        stopFlash();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save the Goto menu item for programatic visibility control.
        gotoItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Enable Goto menu item if the current playlist != null and is
        // currently playing.
        if (gotoItem != null) {
            if (playlist == null || audioService == null) {
                gotoItem.setVisible(false);
            } else {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoItem.setVisible(playingThisPlaylist && index != -1 && index != trackIndex);
            }
        }

        if (!cacheEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelItem != null) cancelItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);

        } else {
            String uri = getCurrentUri();
            boolean showController = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(uri)) {
                showController = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(showController && canDownload(uri));
            }
            if (cancelItem != null) {
                cancelItem.setVisible(showController && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
        case R.id.download:
            // With the cache service bound the download starts directly without autoplay;
            // otherwise a DOWNLOAD intent with AUTOPLAY false asks the service to do it once
            // started.
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentUri(), false);
            } else {  // let the service handle it
                intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;

        // Reposition at the beginning
        case R.id.rewind:
            // Runs whenever the service holds this playlist, even on another track: the player
            // seeks to 0 and the playlist's current item loses its cached progress, while the seek
            // bar is reset only when the player is on the shown track.
            if (isPlayingThisPlaylist()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;

        case R.id.delete:
            // Let the service delete it if not bound
            if (audioCacheService != null) {
                audioCacheService.deleteCache(getCurrentUri());
            } else {
                intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            return true;

        // Stop playback of this playlist
        case R.id.stop:
            if (isPlayingThisPlaylist()) {
                intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null,
                    getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case R.id.goto_current_track:
            String err = null;
            // Jumps to the playlist's current track; a toast explains when there is no playlist or
            // no current index.
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    showTrack(index);
                } else {
                    err = getString(R.string.no_current_track);
                }
            } else {
                err = getString(R.string.error_no_playlist);
            }
            if (err != null) {
                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            }
            return true;

        case R.id.share: {
            // The shared text is the title, then any author, publisher and parsed date in
            // parentheses, then the uri. For example, title T with author A, no publisher and a
            // parseable date D gives "T (A, D) " followed by the uri; with none of the three
            // details the parentheses are left out. The result is wrapped in the listening_to
            // string.
            String text = "";
            String title = getTitle().toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String name = audioItem.title;
                    String author = audioItem.author;
                    String publisher = audioItem.artist;
                    String pubDate = audioItem.date;
                    boolean hasAuthor = author != null && author.length() > 0;
                    boolean hasPublisher = publisher != null && publisher.length() > 0;
                    boolean hasDate = pubDate != null && pubDate.length() > 0;
                    // Append the available details in parentheses
                    if (hasAuthor || hasPublisher || hasDate) {
                        String details = name + " (";
                        if (hasAuthor) {
                            details = details + author;
                            if (hasPublisher) {
                                details = details + ", " + publisher;
                            }
                            if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasPublisher) {
                            details = details + publisher;
                            if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            if (date != null) {
                                details = details + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        name = details + ")";
                    }
                    text = name + " " + audioItem.uri;
                }
                title = text;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            break;
        }

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null || !audioItem.isRemote() || audioCacheService.isDownloaded(getCurrentUri())) {
            // While the audio service is unbound isPlayingCurrent is false, so play is offered.
            if (audioService == null) {
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            if (cacheEnabled && canDownload(getCurrentUri())) {
                // Only show these when cache is enabled
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered unless the track is already streaming, downloading, downloaded,
            // playing or paused; a QUEUED download still allows it.
            boolean showStream = false;
            String uri = getCurrentUri();
            if (audioCacheService != null) {
                CacheState state = audioCacheService.getState(uri);
                if (state != CacheState.STREAMING &&
                    state != CacheState.DOWNLOADING &&
                    state != CacheState.DOWNLOADED &&
                    state != CacheState.PLAYING &&
                    state != CacheState.PAUSED) {
                    showStream = true;
                }
            }
            if (showStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isDownloaded(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stream forces PlayMode.STREAM, while play uses the mode read from preferences, so the
        // two differ only for tracks not yet cached.
        switch (item.getItemId()) {
        case 14: // stream
            playTrack(PlayMode.STREAM);
            getActivityTitleForAnalytics();
            return true;

        case 15: // play
            playTrack(playMode);
            getActivityTitleForAnalytics();
            return true;

        case 16: // pause
            if (isPlayingCurrent()) {
                pausePlayback();
            }
            return true;

        case 17: // stop
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null,
                    getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case 18: // rewind
            // Same rewind as the options menu: the player seeks to 0 when it holds this playlist,
            // the playlist's current item's cached progress resets, and the bar resets only when
            // the player is on the shown track.
            if (isPlayingThisPlaylist()) {
                audioService.seekTo(0);
                // Reset the progress in the cache
                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;

        case 11: // download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    Intent intent;
                    // A fresh request code keeps each PendingIntent distinct, because Android
                    // matches PendingIntents without comparing their extras. The intent from
                    // Podcast5646.createPendingIntent goes to the bound cache service directly, or
                    // as AUTOPLAY_INTENT with AUTOPLAY true when the service has to be started.
                    int requestCode = RequestCodes.next();
                    PendingIntent actionIntent = Podcast5646.createPendingIntent(
                        this, playlist, trackIndex, audioItem.title, requestCode);
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(getCurrentUri(), false, true, actionIntent);
                    } else {
                        intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", actionIntent);
                        startService(intent);
                    }
                    getActivityTitleForAnalytics();
                }
            }
            return true;

        case 12: // download from context menu
            // Same as the Download options item: a direct call when bound, otherwise a DOWNLOAD
            // intent with AUTOPLAY false.
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentUri(), false);
            } else {  // let the service handle it
                Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        case 19: // delete
            // Without a binding the service is started with a DELETE intent; either way the cache
            // service's DELETED broadcast updates the status and menus here.
            if (audioCacheService != null) {
                audioCacheService.deleteCache(getCurrentUri());
            } else {
                Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            return true;

        case 13: // cancel download
            // Cancelling works only through a bound cache service; with none, the item does
            // nothing.
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }
}
