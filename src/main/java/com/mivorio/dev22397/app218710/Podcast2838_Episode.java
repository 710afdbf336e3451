/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download and delete it. In onStart the activity binds to AudioService and starts and binds
 * AudioCacheService; in onStop it unbinds both. It registers three local broadcast receivers in
 * onStart and unregisters them in onStop; they keep the seek bar, status text, play and pause
 * buttons and menu items in step with playback and download events. The playlist and trackIndex
 * fields are the shared state that nearly every method reads, and showTrack is the central redraw
 * that fills every view for one index. Actions taken before a service connects either do nothing
 * or fall back to intents sent to that service.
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
 * Fills the hooks MivorioActivity calls (setContentView, onToolbarSwatchReady, the analytics and
 * parent getters) and keeps the references to both services alive only between onStart and onStop.
 */
public class Podcast2838_Episode extends MivorioActivity
{
    /**
     * Stays -1 until onCreate resolves it through ThemeResolver from the Podcast2838 class name;
     * showTrack passes it to ThemeResolver.resolveName.
     */
    int podcastId = -1;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * can be reached under the "material" key.
     */
    private final static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Static switch that gates the download entries in onCreateContextMenu and all three cache
     * items in onPrepareOptionsMenu; when false, download, cancel and delete are hidden.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Taken from Podcast2838_PlaylistManager, or replaced by the service's own instance when the
     * two match in onServiceConnected. Most methods return early or hide things while it is null.
     */
    private Playlist playlist;
    // index of the track we're showing in the ui
    private int trackIndex = -1;
    /**
     * True pins the share item to the toolbar with an icon in onCreateOptionsMenu; false removes
     * the item from the menu.
     */
    private boolean showShare = true;


    /**
     * Starts as STREAM but onStart reloads it from PodcastPreferences on every start. The play
     * button and context item 15 use it, while context item 14 forces STREAM whatever this holds.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set in onCreate; onStart registers all three receivers through it and onStop unregisters
     * them, so onCreate must run first.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Used only by the deleted-file handler, which posts a delayed status restore on it.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    /**
     * The color last applied to the controls. applyControlColor overwrites it except when asked to
     * read the theme and no toolbar theme attribute resolves, in which case the earlier value
     * stays.
     */
    private int controlColor = 0xdfffffff;

    /**
     * The four menu item references are cached by onCreateOptionsMenu and stay null until the menu
     * exists, so updateMenuVisibility and updateGotoItem skip them before then.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view fields below are looked up lazily on first use and cached; onStop clears seekBar
     * and statusText so they are looked up again after a restart.
     */
    private View buttonsLayout;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeTotal;
    private TextView statusText;
    private ProgressBar downloadProgress;
    // current time text, which also blinks
    private TextView blinkText;
    /**
     * Flipped on every blink tick; its value picks whether the next tick shows or hides blinkText.
     */
    private boolean blinkVisible;

    /**
     * Non-null only while bound: set in audioConnection.onServiceConnected and cleared on
     * disconnect and in onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean audioBound;
    /**
     * True from the moment bindService is requested until onStop, so onStart and startAudioService
     * do not issue a second bind while the first connection is still pending.
     */
    private boolean audioBinding;

    /**
     * Non-null only while bound: set in cacheConnection.onServiceConnected and cleared on
     * disconnect and in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set when onStart starts and binds the cache service, and cleared in onStop, so each start
     * issues one start-and-bind.
     */
    private boolean cacheStarted;
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Single instances shared by the buttons and by buttonsLayout, which updatePlayPauseButtons
     * swaps between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();


    /**
     * Finds the seek bar once and caches it. Callers test the return value and then use the
     * seekBar field directly, which holds the same view.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache service's own state for the file and falls back to defaultState only when
     * that state is NONE, which is also the result when the service is unbound. For example, a
     * Playing event for a file the cache reports as DOWNLOADING shows the downloading label; with
     * NONE it shows PLAYING.
     */
    private CacheState resolveCacheState(String file, CacheState defaultState)
    {
        CacheState cacheState = audioCacheService != null ? audioCacheService.getState(file) : CacheState.NONE;
        if (cacheState != CacheState.NONE)
            return cacheState;
        else
            return defaultState;
    }



    /**
     * A value of -1 means read the color from the theme's toolbar_theme attribute; any other value
     * is stored as is. The stored color then tints the play and pause icons and colors five text
     * views. onCreate passes opaque white, and onToolbarSwatchReady passes the swatch text color,
     * which may be -1.
     */
    private void applyControlColor(int controlColor)
    {
        if (controlColor == -1)
        {
            int toolbarThemeID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0)
            {
                // Follows the toolbar theme reference to a color and keeps it, so later calls that
                // fail the theme lookup reuse it.
                controlColor = ThemeUtils.getColor(ThemeUtils.resolveReference(this, toolbarThemeID));
                this.controlColor = controlColor;
            }
        }
        else
            this.controlColor = controlColor;
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps the icon's shape and alpha but replaces every opaque pixel with the
            // control color.
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.controlColor);
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(this.controlColor);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.controlColor);
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(this.controlColor);
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(this.controlColor);

    }

    /**
     * Starts the service before binding so playback keeps running after the activity unbinds in
     * onStop. If no binding exists yet, one is requested and onServiceConnected will refresh the
     * seek bar; if already bound, no connection callback will come, so the bar is refreshed here.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!audioBound)
        {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /**
     * Skips ids already present, which matters because more than one branch of onCreateContextMenu
     * can add the same id.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResID)
    {
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResID);
    }

    /**
     * Show the cache state in the status text.
     */
    private void showCacheState(CacheState cacheState)
    {
        // STOPPED and READY clear the text; every other state shows the label CacheState supplies
        // for this context.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cacheState.getLabel(this));
        }
    }

    /**
     * Build the intent that asks the audio service to play the current track.
     */
    private Intent createPlayIntent(int seekPosition)
    {
        // Extras carry the shown track index, player type 2 and the seek position.
        // AudioServiceReceiver only reacts to state broadcasts carrying player type 2, and
        // startPlayback sets the same value on the bound service.
        Intent playIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        playIntent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
        playIntent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
        return playIntent;
    }

    /**
     * Play the current track, streaming it or downloading it first depending on the play mode.
     */
    private void startPlayback(PlayMode mode)
    {
        // Does nothing when there is no playlist or trackIndex is out of its range.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // When bound, the service is given this playlist before the PLAY intent so the intent's
        // track index refers to the shown playlist.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;
        // Local files, assets and live streams play directly and need no cache service.
        if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream())
        {
            // Playback resumes from where the seek bar shows, and the same position is saved in
            // the cache so restoreProgress finds it later.
            int seekPosition = getSeekPosition();
            Intent playIntent = createPlayIntent(seekPosition);
            if (audioCacheService != null)
                audioCacheService.setProgress(audioItem.uri, seekPosition);
            showCacheState(CacheState.PLAYING);
            startAudioService(playIntent);
        }
        else if (!audioItem.isLiveStream() && audioItem.isRemote())
        {
            // Remote items need the cache service to know whether a local copy exists; without it
            // the user gets an error toast and nothing plays.
            if (audioCacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // A downloaded file plays right away in any mode. The status shows STREAMING only when
            // the service is already streaming this same file, otherwise PLAYING.
            if (audioCacheService.isDownloaded(audioItem.uri))
            {
                int seekPosition = getSeekPosition();
                Intent playIntent = createPlayIntent(seekPosition);
                audioCacheService.setProgress(audioItem.uri, seekPosition);
                showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                        ? CacheState.STREAMING : CacheState.PLAYING);
                startAudioService(playIntent);
            }
            else if (mode == PlayMode.STREAM)
            {
                // In STREAM mode an uncached remote file plays from the network. The status shows
                // PLAYING only if the service is already playing this file from a local copy.
                int seekPosition = getSeekPosition();
                Intent playIntent = createPlayIntent(seekPosition);
                audioCacheService.setProgress(audioItem.uri, seekPosition);
                showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                        ? CacheState.PLAYING : CacheState.STREAMING);
                startAudioService(playIntent);
            }
            else if (isDownloadable(audioItem.uri))
            {
                // In any other mode the file is downloaded first, but only when isDownloadable
                // allows it; queued, downloading, downloaded or playing files fall through and
                // nothing happens.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0)
                {
                    if (StorageUtils.isExternalStorageAvailable())
                    {
                        // Saves the current position before the download so playback started after
                        // it can resume there; a false result from download shows an error toast.
                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                        if (!audioCacheService.download(fileName, true))
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Update whether the play or pause button is showing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible. The button area's click listener is swapped
        // too, so a tap anywhere on it toggles between the two.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);

        if (buttonsLayout != null)
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Determine whether to show the Download option on the menu.
     *
     * @return true if the menu option is shown.
     */
    private boolean isDownloadable(String fileName)
    {
        // False without a cache service. Otherwise only QUEUED, DOWNLOADING, DOWNLOADED and
        // PLAYING block a download; NONE and every other state allow one.
        if (audioCacheService == null)
            return false;
        CacheState cacheState = audioCacheService.getState(fileName);
        return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
    }

    /**
     * Starts playback in the preferred play mode loaded in onStart.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Show the specified track in the UI.
     */
    private void showTrack(int trackIndex)
    {
        // Nothing changes when the playlist is missing or has no item at that index; trackIndex is
        // only replaced once an item is found, so a bad index keeps the previous track on screen.
        if (playlist == null)
            return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;
        this.trackIndex = trackIndex;
        String trackTitle = audioItem.title;
        String description = audioItem.description;


        String dateString = "";
        // A parsable date is shown relative to now at minute resolution with abbreviated units and
        // month; a date DateParser cannot read is shown as the raw string.
        if (audioItem.date != null && audioItem.date.length() > 0)
        {
            Date theDate = DateParser.parse(audioItem.date);
            Date toDate = new Date();
            if (theDate != null)
                dateString = DateUtils.getRelativeTimeSpanString(theDate.getTime(), toDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateString = audioItem.date;
        }

        TextView tv = (TextView)findViewById(R.id.title_text);
        if (tv != null)
            tv.setText(trackTitle);


        tv = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null)
        {
            // The position is one-based, so index 0 in a playlist of 12 items is passed as 1 and
            // 12 to the x_of_y string.
            String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (tv != null)
            {
                tv.setText(trackString);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.date_text);
        // The date view is hidden when there is no date string rather than left showing a previous
        // track's date.
        if (dateString != null && dateString.length() > 0)
        {
            if (tv != null)
                {
                tv.setText(dateString);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }


        tv = (TextView) findViewById(R.id.description_text);
        // Falls back to the no_description string when the item has none.
        if (tv != null)
            tv.setText(description != null ? description : getString(R.string.no_description));


        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist != null && artist.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // The download bar is only shown by progress broadcasts, so it is hidden here unless this
        // file is downloading; this stops a bar left over from another track from staying on
        // screen.
        updateStatus(audioItem.uri);
        if (getCacheState(audioItem.uri) != CacheState.DOWNLOADING)
            hideDownloadProgress();

        // The seek bar max is the item duration times 1000, so a duration of 90 gives 90000.
        // updateSeekBar replaces it with audioService.getDuration() once the service is prepared
        // on this track.
        if (audioItem.duration > 0)
        {
            setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }
        // Saved progress is restored before syncWithService, so a bound service's live state can
        // override it.
        restoreProgress(audioItem.uri);
        updateGotoItem();
        updateMenuVisibility();
        syncWithService();
        getActivityTitleForAnalytics();
        String titleText = "Podcast (" + ThemeResolver.resolveName(this, podcastId) + ")";
    }



    /**
     * Update whether the Menu items are visible or hidden.
     */
    private void updateMenuVisibility()
    {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null)
        {
            String fileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // True only for a remote item with no local copy; both download and cancel require it.
            boolean remoteNotCached = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(fileName);
            if (downloadItem != null)
            {
                boolean oldVisible = downloadItem.isVisible();
                final boolean newVisible = remoteNotCached && isDownloadable(fileName);
                if (oldVisible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = remoteNotCached && isDownloading(fileName);
                if (oldVisible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null)
            {
                boolean oldVisible = deleteItem.isVisible();
                // Delete applies only to remote items that have a cached copy; local files and
                // assets never show it.
                boolean newVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                if (oldVisible != newVisible)
                {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Return true if the playlist is currently playing.
     */
    private boolean isPlaylistActive()
    {
        // True when the bound service holds a playlist that matches this one, whatever track it is
        // on.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Return true if the specified file is currently downloading.
     */
    private boolean isDownloading(String fileName)
    {
        if (audioCacheService == null)
            return false;
        return audioCacheService.getState(fileName) == CacheState.DOWNLOADING;
    }

    /**
     * Return true if this track is currently playing.
     */
    private boolean isOnCurrentTrack()
    {
        // Compares the playlist's own current index with the shown track, without asking the
        // service.
        if (playlist == null)
            return false;
        return playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Return true if the specified file is queued or currently downloading.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
        // Cancel is offered both while a download waits in the queue and while it runs.
        if (audioCacheService == null)
            return false;
        CacheState cacheState = audioCacheService.getState(fileName);
        return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
    }


    /**
     * Helper method to determine whether the shown track is the current playing track. Does no checks
     * on the track index range.
     */
    private boolean isPlayingThisTrack()
    {
        // Stricter than isPlaylistActive: the service's current index must also equal the shown
        // track.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Return true if the specified file is the one we're showing the progress of.
     */
    private boolean isCurrentFile(String playerFile)
    {
        // Null or empty names never match, so broadcasts without a file are ignored even when
        // getCurrentFile returns an empty string.
        return playerFile != null && playerFile.length() > 0 && playerFile.equals(getCurrentFile());
    }

    /**
     * Get the cache state of the file.
     */
    private CacheState getCacheState(String fileName)
    {
        // NONE stands in for every file while the cache service is unbound.
        if (audioCacheService != null)
            return audioCacheService.getState(fileName);
        return CacheState.NONE;
    }

    private void pausePlayback()
    {
        // Pausing is only sent when the service is on this playlist and this track, so a pause tap
        // while another episode plays does nothing.
        if (audioService == null)
            return;
        if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
        {
            // The cache is marked PAUSED before the intent is sent, so status lookups in the cache
            // see the paused state straight away.
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
            Intent pauseIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }





    /**
     * Return the current position of the seek bar progress.
     */
    private int getSeekPosition()
    {
        // Returns 0 when the seek bar is not in the layout, so playback then starts from the
        // beginning.
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Used for text that is not a CacheState label, such as buffering, deletion and error
     * messages.
     */
    private void setStatusText(String statusMessage)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(statusMessage);

    }

    /**
     * Return the name of the current file.
     */
    private String getCurrentFile()
    {
        // Returns an empty string when nothing is shown; the broadcast handlers compare against it
        // with equals after rejecting empty names.
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * Update the status text of whether the file is downloading or paused.
     */
    private void updateStatus(String fileName)
    {
        // Does nothing while the cache service is unbound; cacheConnection calls this again once
        // it connects.
        if (audioCacheService != null)
            showCacheState(audioCacheService.getState(fileName));
    }

    /**
     * Hide the progress bar if it's visible.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Restore the last progress position.
     */
    private void restoreProgress(String fileName)
    {
        if (audioCacheService != null)
        {
            // Only positive saved positions are applied; a saved 0 leaves the bar where it was.
            int lastPosition = audioCacheService.getProgress(fileName);
            if (lastPosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(lastPosition);
                setCurrentTime(TimeFormatter.formatTime(lastPosition));
            }
        }
    }

    /**
     * Update the Go To Current Track menu item visibility based on whether this track
     * is playing.
     */
    private void updateGotoItem()
    {
        if (gotoTrackItem != null)
        {
            boolean oldVisible = gotoTrackItem.isVisible();
            // Visible only while the service plays this playlist and the playlist's current track
            // differs from the one shown, so the item offers a jump back to it.
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
            if (oldVisible != newVisible)
            {
                // The menu is only invalidated when the visibility actually changes.
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTimeText)
    {

        if (timeTotal == null)
            timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(totalTimeText);
    }



    private void setCurrentTime(String curTimeText)
    {
        if (blinkText == null)
            blinkText = (TextView) findViewById(R.id.time_current);
        if (blinkText != null)
            blinkText.setText(curTimeText);
    }

    /**
     * Sync the buttons, status messages, etc. with
     * the current state of the audio service.
     */
    private void syncWithService()
    {
        // Reads the service's state directly, matching what AudioServiceReceiver does for a
        // STATE_CHANGED broadcast; showTrack calls it so a freshly shown track reflects playback
        // already under way.
        if (audioService == null)
            return;
        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState playbackState = audioService.getState();
        if (playbackState == AudioService.PlaybackState.Playing)
        {
            // updateSeekBar also starts the once-per-second position refresh while the service is
            // playing.
            updateSeekBar();
            startBlink();
            String cacheFile = getCurrentFile();
            CacheState cacheState = resolveCacheState(cacheFile, CacheState.PLAYING);
            showCacheState(cacheState);
        }
        else if (playbackState == AudioService.PlaybackState.Paused)
        {
            stopBlink();
            showCacheState(CacheState.PAUSED);
        }
        else if (playbackState == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlink();
            String cacheFile = getCurrentFile();
            showCacheState(resolveCacheState(cacheFile, CacheState.STOPPED));
        }
        else if (playbackState == AudioService.PlaybackState.Preparing)
        {
            startBlink();
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    // Buffering is only shown for remote files with no local copy, and also when
                    // the cache service is unbound and cannot say.
                    if (audioItem.isRemote() &&
                            (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)))
                    {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

    }

    /**
     * Reset the progress to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateSeekBar()
    {
        // Looks the view up again on every call rather than relying on the cached field, which
        // onStop clears.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean playlistActive = playlist != null && playlist.matches(audioService.getPlaylist());
            boolean isOnTrack = playlistActive && audioService.currentIndex == trackIndex;
            // The service's position is used only when it is prepared on this exact track; in
            // every other case the bar comes from the saved cache progress.
            boolean usingAudioService = audioService.isPrepared() && isOnTrack;
            if (usingAudioService)
            {
                // The service's duration becomes the bar's max, replacing the item duration scaled
                // in showTrack.
                int maxProgress = audioService.getDuration();
                seekBar.setMax(maxProgress);
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalMillis = audioService.getDuration();
                if (totalMillis > 0)
                    setTotalTime(TimeFormatter.formatTime(totalMillis));
                else
                    setTotalTime("0:00");
                // Schedules progressUpdater one second later; it then reschedules itself for as
                // long as the service keeps playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // see if there's a saved progress for the file
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                // With no saved progress, or no cache service or item, the bar starts at 0.
                if (audioCacheService != null && audioItem != null)
                {
                    int lastPosition = audioCacheService.getProgress(audioItem.uri);
                    if (lastPosition > 0)
                    {
                        seekBar.setProgress(lastPosition);
                        setCurrentTime(TimeFormatter.formatTime(lastPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);

            }
            // Installed on every call, replacing the previous listener on the same view.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act. The service seeks only when it is on this track;
                    // otherwise the position is just stored in the cache, and createPlayIntent
                    // later reads it from the bar as the start point.
                    if (fromUser && audioService != null)
                    {
                        boolean playlistActive = playlist != null && playlist.matches(audioService.getPlaylist());
                        boolean isOnTrack = playlistActive && audioService.currentIndex == trackIndex;
                        boolean usingAudioService = isOnTrack;
                        if (usingAudioService)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            // update play and pause buttons
            updatePlayPauseButtons(audioService.isPlaying() && isOnTrack);
        }
    }

    /**
     * Stop the blink cursor.
     */
    private void stopBlink()
    {
        // Leaves the text visible so stopping in the middle of a hidden phase cannot leave the
        // time blank.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (blinkText != null)
            blinkText.setVisibility(View.VISIBLE);
    }

    /**
     * Start the blink cursor.
     */
    private void startBlink()
    {
        // Needs blinkText to have been found already by setCurrentTime; before that the call does
        // nothing.
        if (blinkTimer != null && blinkText != null)
        {
            blinkTimer.start();
            blinkText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the time and flips blinkVisible for the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (blinkText != null)
            {
                blinkText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // Runs only while the service is playing or paused. It updates the bar when the
            // service is on this track and reschedules itself only while playing, so a pause ends
            // the loop after one more tick.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // first update the progress bar
                boolean playlistActive = playlist != null && playlist.matches(audioService.getPlaylist());
                boolean isOnTrack = playlistActive && audioService.currentIndex == trackIndex;
                boolean usingAudioService = isOnTrack;
                if (usingAudioService)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // If we are still playing, then keep refreshing the
                // playback slider
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };



    @Override
    public void onDestroy()
    {
        // Stops the blink timer before the views go away.
        stopBlink();
        super.onDestroy();
    }




    /**
     * Return the title for analytics.
     */
    protected String getActivityTitleForAnalytics()
    {
        // Returns the localized activity title; showTrack and the click and menu handlers call
        // this too.
        return getString(R.string.Podcast2838_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Return the class names of the parent activities.
     */
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Enable the toolbar.
     */
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }



    /**
     * Returns true since this Activity is a detail activity.
     */
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Return whether the parent Activity can be reached with the Up button.
     */
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        // The playlist is taken from Podcast2838_PlaylistManager only when none is held yet. The
        // track comes from trackIndex when one was restored or shown before, otherwise from the
        // intent's TRACK_INDEX extra; -1 in both leaves the screen empty until the service
        // connects.
        super.onStart();
        if (playlist == null)
            playlist = Podcast2838_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Reloaded on every start so a change made in the preferences screen applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Only binds with the START action; the service is started only when playback begins in
        // startAudioService.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started as well as bound, and BIND_IMPORTANT raises its
            // priority while this activity is bound to it.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // When the binding survived, the cache files are reopened here; otherwise
            // cacheConnection opens them on connect. In both places the shared file is opened
            // before the Podcast2838 file is merged into it.
            audioCacheService.openCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast2838_cache.dat");
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so a start never registers the same receiver twice.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                mLocalBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (downloadReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                mLocalBroadcastManager.registerReceiver(downloadReceiver, downloadFilter);
        }
        if (cacheReceiver == null)
        {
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
            if (cacheReceiver != null)
                mLocalBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }


        // Does nothing until audioService is set; the connection callback calls it again once
        // bound.
        updateSeekBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before onStart, which uses this manager to register the receivers.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast2838_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub in the main layout is filled with the episode controls before any of the
            // control views below are looked up.
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id declared on the inflated layout's root instead of assigning the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
                stub.setVisibility(View.GONE);

        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // The play button, pause button and button area each open the context menu built in
            // onCreateContextMenu on a long press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);
        if (buttonsLayout != null)
            registerForContextMenu(buttonsLayout);




        if (podcastId == -1)
        {
            String activityClassName = "com.mivorio.dev22397.app218710.Podcast2838";
            podcastId = ThemeResolver.resolveId(this, activityClassName);
        }

        // If we already have a playlist and our track index,
        // then no need to fetch playlist from service or intent.
        if (savedInstanceState != null)
        {
            // The restored index is what onStart later passes to showTrack when this activity is
            // recreated.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1)
        {
            // get the track index from intent extra
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast2838_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.getInstance();
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set play and pause icon color
        applyControlColor(0xffffffff);
    }


    /**
     * Builds the menu in two shapes. A local item, or a remote one already cached, gets play,
     * pause, stop, rewind and delete. An uncached remote item gets download and download-and-play,
     * cancel, stream, pause, stop, rewind and delete. Nothing is added while the cache service or
     * playlist is missing. Ids 11 to 19 must match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean streamingEnabled = audioItem != null && audioItem.isRemote();
            boolean alreadyInCache = audioCacheService.isDownloaded(getCurrentFile());
            // The remote flag is named streamingEnabled because only remote items can be streamed.
            if (!streamingEnabled || alreadyInCache)
            {

                if (audioService == null)
                {
                    // allow play if paused and playlist not active
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                else
                {
                    // allow play if paused and this track is active
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

                    if (isPlayingThisTrack() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }

                // Rewind is offered only when the seek bar is past 0.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

                if (audioCacheService.isDownloaded(getCurrentFile()))
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
            else
            {
                // Download entries need the static downloadsEnabled switch and a state
                // isDownloadable accepts.
                if (downloadsEnabled && isDownloadable(getCurrentFile()))
                {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                CacheState cacheState = audioCacheService.getState(getCurrentFile());
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                if (cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED
                        && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED)
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                if (audioCacheService.isDownloaded(getCurrentFile()))
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Cases that finish their work return true themselves; the stream and play cases, and
        // download-and-play once it has an item, break out to the shared analytics call at the
        // end.
        Intent intent;
        switch (menuItem.getItemId())
        {
            case 11: // download and play file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones, since PendingIntents are told apart by request code as well as
                        // intent. The cache service is given it to launch playback once the
                        // download completes.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast2838.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        }
                        else
                        {
                            // Without a binding the same request is sent to AudioCacheService as a
                            // DOWNLOAD intent carrying the file and the autoplay PendingIntent.
                            intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // download file
                // A plain download with no autoplay; an intent with AUTOPLAY false stands in when
                // the cache service is unbound.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else
                {
                    intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case 14: // stream file
                startPlayback(PlayMode.STREAM);
                break;
            case 15: // play file
                startPlayback(playMode);
                break;
            case 16: // pause playback
                if (isPlayingThisTrack())
                    pausePlayback();
                return true;
            case 17: // stop playback
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewinds the service and clears the saved progress of the playlist's current item,
            // which may not be the shown track; the seek bar is reset only when the shown track is
            // the one playing.
            case 18: // rewind
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // delete local file
                // Deletes the cached copy directly or through a DELETE intent; the DELETED
                // broadcast then updates the status and menus.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so updateMenuVisibility and updateGotoItem can change visibility
        // between menu rebuilds.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Passes the inflater and menu on to the base activity's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Only the preferences and share cases leave the switch with an intent and reach the
        // startActivity call at the end; every other handled case returns on its own.
        Intent intent;
        // Handle item selection
        switch (menuItem.getItemId())
        {
            case R.id.stop:
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.rewind:
                // Same rewind as context item 18: the service seeks to 0, the current item's saved
                // progress is cleared, and the bar is reset only for the playing track.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else
                {
                    intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Shows the playlist's current track when it has one, otherwise a toast; a
                    // missing playlist gives a different toast.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share:
                // Starts from the activity title when there is no playlist, or an empty title when
                // the index has no item.
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        title = audioItem.title;
                        String albumText = audioItem.album;
                        String artist = audioItem.artist;
                        String pubDate = audioItem.date;
                        boolean hasAlbum = albumText != null && albumText.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDateStr = pubDate != null && pubDate.length() > 0;
                        // Adds album, artist and formatted date in parentheses after the title,
                        // separated by commas, keeping only the parts present. For example, title
                        // "Ep 5" with album "Show" and no artist becomes "Ep 5 (Show, " followed
                        // by the formatted date and a closing parenthesis. The item uri is then
                        // appended after a space.
                        if (hasAlbum || hasArtist || hasDateStr)
                        {
                            String extraText = title + " (";
                            if (hasAlbum)
                            {
                                extraText += albumText;
                                if (hasArtist)
                                    extraText += ", " + artist;
                                if (hasDateStr)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        extraText += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasArtist)
                            {
                                extraText += artist;
                                if (hasDateStr)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        extraText += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDateStr)
                            {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    extraText += DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title = extraText + ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                    }
                    else
                        title = "";
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text goes into the listening_to string and is sent as plain text
                // through an ACTION_SEND intent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Reuses this activity for a new episode. The playlist is replaced only when the manager has
     * one, and the track only when the intent carries a TRACK_INDEX extra other than -1.
     */
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist playlist = Podcast2838_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                this.playlist = playlist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Goto is shown when the service's playlist matches this one, the playlist has a current
        // track and that track is not the shown one; without a playlist or bound service it is
        // hidden.
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.matches(audioService.getPlaylist());
                int currentPlayedTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistActive && currentPlayedTrack != -1 && currentPlayedTrack != trackIndex);
            }
            else
                gotoTrackItem.setVisible(false);
        }
        // Recomputes all three cache items on each preparation. Here cancel also covers queued
        // files, and everything is hidden when downloads are disabled or a service or playlist is
        // missing.
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String fileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean remoteNotCached = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(fileName);
            if (downloadItem != null)
                downloadItem.setVisible(remoteNotCached && isDownloadable(fileName));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(fileName));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under "Track", the key onCreate reads back on recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor)
    {
        // -1 means no vibrant swatch, in which case the control and header backgrounds keep their
        // layout colors.
        if (vibrant != -1)
        {
            toolbarColor = vibrant;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);

            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);

        }

        // A textColor of -1 makes applyControlColor fall back to the toolbar theme's color.
        applyControlColor(textColor);
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }


    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.getInstance();
    }





    /************************************************************************************************
     *
     * Audio service helper methods and events
     *
     ************************************************************************************************/

    /**
     * Listener for clicks on the pause button.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * AudioService receiver. Update current playing item when it's changed. Enable or disable controls
     * on playback state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");

                // message pertains to us?
                if (playerType == 2 &&
                        playlist != null &&
                        audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws for any other string.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing)

                    {
                        updateSeekBar();
                        startBlink();
                        String cacheFile = getCurrentFile();
                        CacheState cacheState = resolveCacheState(cacheFile, CacheState.PLAYING);
                        showCacheState(cacheState);
                        // Playing can change which track is current, so the goto item is
                        // recomputed here.
                        updateGotoItem();
                    }
                    else if (state == PlaybackState.Paused)
                    {
                        stopBlink();
                        showCacheState(CacheState.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlink();
                        String cacheFile = getCurrentFile();
                        showCacheState(resolveCacheState(cacheFile, CacheState.STOPPED));
                    }
                    else if (state == PlaybackState.Preparing)
                    {
                        startBlink();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                if (item.isRemote() &&
                                        (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                else
                {
                    // A state change for another player or another track shows this screen as
                    // idle: position 0, play button and a blinking time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                if (isCurrentFile(fileName))
                {
                    // The position is shown and also saved to the cache, so it survives the
                    // activity being stopped.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileName, seekPosition);
                }
            }
            else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // nothing to update
            }
            else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action))
            {
                int trackIndex = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);
                // Follows the service to its new track while it plays this playlist. A broadcast for
                // the track already shown does not redraw the UI.
                if (trackIndex != Podcast2838_Episode.this.trackIndex && isPlaylistActive())
                    showTrack(trackIndex);
            }
            else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action) && audioService != null)
                showCacheState(CacheState.ERROR);
        }
    }

    /**
     * AudioService connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder holding the service; if it yields null
            // the method returns with audioBound still false.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            if (audioService == null)
                return;
            audioBound = true;

            updateSeekBar();

            if (playlist != null)
            {
                boolean allowStart = true;
                Playlist activePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty matching playlist, its instance is
                // adopted so both sides share one object and it is not replaced. A different
                // playlist that is preparing, playing or paused is left alone; in every other case
                // this activity's playlist is handed to the service.
                if (activePlaylist != null && activePlaylist.size() != 0)
                {
                    if (playlist.matches(activePlaylist))
                    {
                        // we're OK. Continue with the playlist that's already active.
                        playlist = activePlaylist;
                        allowStart = false;
                    }
                    else
                    {
                        // playback is active and the visible playlist is different.
                        // Don't replace the active playlist.
                        if (activePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                activePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                                activePlaylist.playbackState == AudioService.PlaybackState.Paused)
                        {
                            allowStart = false;
                        }
                    }
                }
                if (allowStart)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto and cache items depend on the service, so the options menu is rebuilt
                // now that it is bound.
                supportInvalidateOptionsMenu();

                // If we're paused, then we might not be on a stopped or prepared state, in which case we won't
                // have received the message that we're prepared and we need to set the pause state correctly.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    // When the service is paused on the shown track, the time stops blinking,
                    // since no state broadcast will report it.
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                    {
                        stopBlink();
                    }
                }
            }
            else
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's playlist only for
                // player type 2 and when this class name equals the playlist's activity name or
                // contains its name fragment, then shows the service's current track.
                if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(activePlaylist.activityName) || activityClassName.contains(activePlaylist.activityNameFragment))
                    {
                        playlist = activePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Audio Cache Service connection. Show cache status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // cacheBound is set even if the binder yields null; all later steps need a live
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            if (audioCacheService != null)
            {
                // Opens the shared cache file first and then merges the Podcast2838 file, the same
                // order onStart uses.
                audioCacheService.openCacheFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast2838_cache.dat");
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        updateStatus(audioItem.uri);
                        boolean serviceActive = false;
                        if (audioService != null)
                        {
                            // When the service is on this playlist and track, its live position
                            // wins and the saved progress is not restored.
                            serviceActive = playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        }
                        if (!serviceActive)
                            restoreProgress(audioItem.uri);
                    }
                    updateMenuVisibility();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public void onStop()
    {
        super.onStop();
        // Asks the cache service to save while the reference is still set, before the bindings are
        // dropped.
        AudioCacheService.requestSave(this, audioCacheService);

        // A pending bind is undone too, because audioBinding is set as soon as bindService is
        // requested.
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // Clearing cacheStarted lets the next onStart start and bind the cache service again.
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioReceiver != null)
        {
            mLocalBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            mLocalBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            mLocalBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so the next lookups find the views again after a restart.
        statusText = null;
        seekBar = null;
    }


    /**
     * Receives the cache service's local broadcasts and acts only on those naming the shown file,
     * except LOADED, which reacts to the two cache files this activity opens.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                // Only loads of the shared cache or the Podcast2838 cache change the menus here.
                if (cacheName != null && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast2838_cache.dat")))
                {
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFile()))
                    {
                        updateMenuVisibility();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFile()))
                    {
                        hideDownloadProgress();
                        updateMenuVisibility();
                        showCacheState(CacheState.DOWNLOADED);
                        // When the service is playing or paused on this track its live position is
                        // stored with DOWNLOADED; otherwise only the state is set. For example,
                        // paused at 42000 stores 42000, while idle leaves the saved position as it
                        // was.
                        if (audioCacheService != null && playlist != null)
                        {
                            // -1 means the audio service is not playing or paused on this track. In
                            // that case only the state is stored, and the saved position is left as it was.
                            int pausePosition = isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
                            if (pausePosition != -1)
                                audioCacheService.setProgressAndState(fileName, pausePosition, CacheState.DOWNLOADED);
                            else
                                audioCacheService.setState(fileName, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFile()))
                    {
                        // The deleted message stays for 4500 ms before the normal status returns.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Reads the state when it runs, not when posted: playing or
                                    // paused from the service first, otherwise the cache state of
                                    // whatever file is shown by then.
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            showCacheState(CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            showCacheState(CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            showCacheState(audioCacheService.getState(getCurrentFile()));
                                    }
                                    else if (audioCacheService != null)
                                        showCacheState(audioCacheService.getState(getCurrentFile()));
                                    updateMenuVisibility();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast2838_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFile()))
                    {
                        showCacheState(CacheState.CANCELLED);
                        updateMenuVisibility();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFile()))
                    {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown in the status text; otherwise the
                        // generic ERROR label is used.
                        if (errorMsg != null && errorMsg.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMsg));
                        else
                            showCacheState(CacheState.ERROR);
                        updateMenuVisibility();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action names its file in the FILE extra, not FROM_URI as the other cache
                // actions do.
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFile()))
                    {
                        String stateString = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATUS");
                        if (stateString != null)
                        {
                            // The STATUS extra must name a CacheState constant exactly, because
                            // Enum.valueOf throws for any other string.
                            CacheState state = CacheState.valueOf(stateString);
                            showCacheState(state);
                            updateMenuVisibility();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the file downloader's progress, cancel and error broadcasts for the shown file,
     * driving the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFile()))
                    {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
                        long lengthBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);
                        // A total of 0 means the length is unknown, so only the downloaded byte
                        // count is shown and the bar is left unchanged.
                        if (lengthBytes > 0)
                        {
                            setStatusText(TimeFormatter.formatProgress(context,
                                    progressBytes,
                                    lengthBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts pass through TimeFormatter.toProgress because
                            // ProgressBar takes int values.
                            int currentProgress = TimeFormatter.toProgress(progressBytes);
                            int totalProgress = TimeFormatter.toProgress(lengthBytes);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(totalProgress);
                                downloadProgress.setProgress(currentProgress);
                                // The bar hides once the converted current value reaches the
                                // converted total.
                                downloadProgress.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusText(TimeFormatter.formatProgress(context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuVisibility();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFile()))
                    {
                        showCacheState(CacheState.CANCELLED);
                        // A cancelled or failed download hides the bar, since no further progress
                        // broadcasts will come for it.
                        hideDownloadProgress();
                        updateMenuVisibility();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFile()))
                    {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMsg));
                        else
                            showCacheState(CacheState.ERROR);
                        hideDownloadProgress();
                        updateMenuVisibility();
                    }
                }
            }
        }
    }


}
