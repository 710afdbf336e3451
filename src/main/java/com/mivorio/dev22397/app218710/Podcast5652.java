/*
 * Shows a podcast's tracks in a list and drives playback, download and ringtone actions for them
 * through bound services. onStart binds the playback service and the audio cache service and
 * registers local receivers for broadcasts from them, from the ringtone service and from the
 * playlist manager service. onStop saves state, cancels background work, unbinds and unregisters,
 * so the two calls must stay paired. The playlist is built from resource arrays, or loaded and
 * expanded by the playlist manager service, whose results come back as broadcasts. While the
 * service plays a matching playlist, both sides hold the same Playlist object, so mode and index
 * changes made here reach the player directly. A background task reconciles cache entries with the
 * files on storage and with the player's state, then refreshes the rows.
 */
package com.mivorio.dev22397.app218710;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as click listener for the transport buttons and as both item-click and context-menu
 * listener for the list rows; setupAdapter passes this activity to the TrackListAdapter for all
 * three roles.
 */
public class Podcast5652 extends MivorioActivity implements
        View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeResolver once, and the share actions
     * use it for their fallback label.
     */
    int themeColor = -1;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Name of the playlist file that the playlist manager service loads, saves and expands into;
     * also used for the pending load intent in createPlayIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast5652_playlist.json";
    /**
     * The cache file is opened and the historic one merged into it whenever the cache service
     * connects, or in onStart when the binding is still alive; a LOADED broadcast for either name
     * restarts reconciliation.
     */
    private static final String CACHE_FILESPEC = "audio_cache.dat";
    private static final String HISTORIC_CACHE_FILESPEC = "Podcast5652_cache.dat";
    /**
     * Shared preferences file holding REPEAT_MODE, written by setRepeatMode and read back by
     * getRepeatMode when a playlist arrives from the manager service.
     */
    private static final String PREFS_FILENAME_EXPLICIT = "com.mivorio.dev22397.app218710.SoundBoardActivity";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * These three values are the ringtone request "type", the permission request code and the
     * context-menu group ids 1 to 3; onRequestPermissionsResult and requestRingtonePermission map
     * each back to a RingtoneManager type.
     */
    private static final int WRITE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Context-menu group ids that onContextItemSelected switches on, while each item id carries
     * the track position. They run from 11 to 19 plus 4 for share, so none collides with the
     * literal groups 1, 2, 3 and 6 used for ringtones and track info.
     */
    private static final int DOWNLOAD_ACTION_GROUP_ID = 11;
    private static final int DOWNLOAD_UNCACHED_ACTION_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_ACTION_GROUP_ID = 13;
    private static final int STREAM_ACTION_GROUP_ID = 14;
    private static final int PLAY_ACTION_GROUP_ID = 15;
    private static final int PAUSE_ACTION_GROUP_ID = 16;
    private static final int STOP_ACTION_GROUP_ID = 17;
    private static final int REWIND_ACTION_GROUP_ID = 18;
    private static final int DELETE_ACTION_GROUP_ID = 19;
    private static final int SHARE_ACTION_GROUP_ID = 4;

    /**
     * Dialog ids for showDialog; onCreateDialog builds these two dialogs and onPrepareDialog fills
     * or starts them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Starting value only; onStart replaces playMode with the value from PodcastPreferences.
     */
    private static final PlayMode DEFAULT_PLAY_MODE = PlayMode.STREAM;

    /**
     * Static switch that gates both download entries in the context menu for every instance.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Kept as a field so onSaveInstanceState can store it under StatusText and onCreate can put it
     * back into the title view.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private int toolbarColor;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most callers check it
     * for null because the binding may not have completed yet.
     */
    private AudioService audioService;
    /**
     * Together with audioServiceConnecting, this stops onStart from binding twice and tells onStop
     * whether unbindService must be called.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceConnecting = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set on connection, while cacheBindRequested is set as soon as the bind is
     * issued; onStop unbinds when either is true.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private TrackSource pendingCacheSource;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The reconciliation task started most recently; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Hold a ringtone request across the settings screen and permission round trips; -1 in either
     * means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played at most once, then
     * reset to -1 by setupAdapter or onServiceConnected.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * May be swapped for the service's own object in onServiceConnected or for a newly loaded one
     * in PlaylistManagerReceiver, so callers must not hold on to an old reference.
     */
    private Playlist playlist;
    private PlayMode playMode = DEFAULT_PLAY_MODE;
    private Toast toast = null;
    private int colorA = -536870913;
    private int colorB = -536870913;
    /**
     * When true, the first point where both the playlist and the service exist plays track 0;
     * onCreate sets it to false.
     */
    private boolean startPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resource arrays need the playlist manager service to expand them; saved
     * under PlaylistIsExpandable so a recreated activity keeps the same path.
     */
    private boolean playlistExpandable;

    /**
     * Feature switches read by onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu to add or drop the ringtone, share and menu entries.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink: each timer run applies this value to the time view and then flips it, so
     * the view alternates between visible and invisible.
     */
    private boolean statusBlinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * The runnable does nothing until currentTimeView has been looked up, which happens lazily in
     * progressUpdater and AudioServiceReceiver.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * The refresh item found in onCreateOptionsMenu; showRefreshAction puts a progress view on it,
     * or it stays null when refreshNeeded is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * show it once the item is there; saved under StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; true only for expandable playlists, and saved under
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Loader for the track info dialog; held so the progress dialog's cancel and onDestroy can
     * stop it.
     */
    LoadTask trackInfoTask;
    /**
     * Text for the info dialog's sections, filled by showTrackInfo and saved in the instance state
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched while the progress dialog is up; saved under
     * GettingTrackInfo and cleared when loading ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * URI of a stream whose status could not be read; isNewHtml compares against it so that stream
     * is not fetched again. Volatile, as loader callbacks may run off the main thread.
     */
    volatile String lastHtml;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Rotation of the default display, read in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME, accepting a saved copy no older
     * than expiryMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter starts an expansion.
     */
    private void loadPlaylist(long expiryMillis) {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.action.LOAD", null, this,
                Podcast5652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        startService(intent);
    }

    /**
     * Without the list view there is nothing to attach to, so the rest, including auto play, is
     * skipped.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;
        // The first call builds the adapter with this activity in its three listener roles; later
        // calls only swap in the current playlist and the cache service, which may still be null.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast5652));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setTrackSource(audioCacheService);
                }
            }
        }

        // Scroll is restored every time, so a rebuilt list returns to the row saved in onPause.
        restoreScrollPosition();

        // Auto play needs both the playlist and the service; if either is missing the flags are
        // left for onServiceConnected or a later call.
        if (playlist != null && audioService != null) {
            // A launch index wins over startPending. It plays only when the service is stopped, or
            // paused on another list; for example a service paused on this same playlist keeps its
            // state, yet the index is consumed anyway.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startPending) {
                boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so startPending is left as it is.
                return;
            }
            startPending = false;
        }
    }

    /**
     * Prefers the playlist's own mode, then the service's mode, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The mode stored under REPEAT_MODE by setRepeatMode, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A stored name that no longer matches a RepeatMode constant makes valueOf throw, and the
        // catch turns that into OFF.
        String name = getSharedPreferences(PREFS_FILENAME_EXPLICIT, MODE_PRIVATE).getString("REPEAT_MODE", null);
        try {
            return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
        } catch (IllegalArgumentException e) {
            return Playlist.RepeatMode.OFF;
        }
    }

    private void restoreScrollPosition() {
        // The activity's private preferences, separate from PREFS_FILENAME_EXPLICIT; listIndex
        // defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh; needs the layout manager, so nothing is stored
     * before onCreate has set it up.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example on an empty list,
            // and is stored as row 0 so restoreScrollPosition gets a valid index.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {

                    edit.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists;
                        // commit writes synchronously before the activity leaves the foreground.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both objects exist and the service's playlist matches this one; transport
        // buttons and service broadcasts depend on it.
        return !(audioService == null || playlist == null) &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present, so only a reported
        // PHONE_TYPE_NONE blocks setting a ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshAction() {
        // With the menu built, the refresh item shows the progress layout at once; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared even when no item exists, so a later menu build does not show a spinner for
        // finished work.
        progressWhenReady = false;
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through
        // setCurrentPlaylist before the service is started.
        Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.action.SAVE", null, this,
                Podcast5652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast5652_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /* Carries the service's current track and player state over to a newly loaded playlist. */
    private void setCurrentPlaylistAndSync(Playlist newPlaylist) {
        // Both the service and the new list are needed; a service without a playlist skips the
        // index matching and is simply given the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.empty();
                // When the service holds another playlist object than the new one, the new
                // playlist is accepted only if it is the same list. Otherwise the method returns
                // and the service keeps its own playlist untouched.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an object,
                    // then by URI; for example an item found only by URI at position 3 gives index
                    // 3. With no current item the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves the new
                    // list's own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so rows and menus show what is
                // actually playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // From here the service plays from the new object, and player type 2 marks this
            // activity's kind of player.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reconciles cache entries of the playlist's tracks with files on storage and with the
     * service's player state off the main thread. It returns true when any entry changed, so
     * onPostExecute can redraw the list once.
     */
    class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Both references are copied at the start because onStop may null the activity's cache
            // field while the loop runs.
            final AudioCacheService audioCacheService = Podcast5652.this.audioCacheService;
            final Playlist playlist = Podcast5652.this.playlist;
            boolean refresh = false;

            if (playlist != null && audioCacheService != null) {
                // Storage and download availability are read once per run rather than for every
                // track.
                boolean mounted = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.canDownload();

                if (audioService != null) {
                    boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // track, so no row in this list counts as current.
                    AudioItem currentTrack = playlistsEqual ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // The loop checks isCancelled on each track, so cancel in onStop ends it at
                    // the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackEquals = item.isSameAs(currentTrack);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A kept entry whose file is missing, or whose storage is not
                                // mounted, loses its keep flag.
                                if (cacheItem.keep) {
                                    boolean exists = mounted && audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        audioCacheService.setKeepFlag(uri, false);
                                        refresh = true;
                                    }
                                } else {
                                    // A downloaded but unkept entry becomes kept if its file
                                    // exists and is reset to NONE if not; either way the list
                                    // needs a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = mounted && audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            audioCacheService.setKeepFlag(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries resume downloading only when downloads are
                                // possible and the track is remote and not a live stream.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistsEqual || !trackEquals) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            if (playlistsEqual) {
                                // For the service's current track the entry mirrors the player:
                                // STREAMING or PLAYING while playing, PAUSED when paused, and
                                // unchanged in any other state.
                                if (trackEquals) {
                                    CacheItem.CacheState cacheState = null;
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            cacheState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (audioService.isPaused()) {
                                        cacheState = CacheItem.CacheState.PAUSED;
                                    }
                                    if (cacheState != null) {
                                        audioCacheService.setState(uri, cacheState);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; untracked items and kept items
                    // whose file exists are skipped without setting refresh.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (!audioCacheService.isTracked(uri)) continue;
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.keep) {
                                boolean exists = mounted && audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    audioCacheService.setKeepFlag(uri, false);
                                } else {
                                    // Kept and present means nothing changed, so refresh is not
                                    // set for this track.
                                    continue;
                                }
                            } else {
                                // Unkept entries that are not DOWNLOADED need no file check.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                boolean exists = mounted && audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    audioCacheService.setKeepFlag(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            }

            return refresh;
        }

        @Override
        protected void onPostExecute(Boolean refresh) {
            // A cancelled task leaves the list alone, since onStop may already have detached the
            // cache service.
            if (!isCancelled()) {
                if (refresh) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connection the service's non-empty playlist is adopted when it matches this one, so both
     * share one object; an empty or missing service playlist is replaced by this one; a different
     * non-empty list is left playing untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a reference that get() dereferences; the cast
            // assumes the bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    boolean playlistsEqual = playlist.matches(currentPlaylist);
                    if (playlistsEqual) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setSyncEnabled(true);
                        // The adapter is moved to the service's object so rows follow the shared
                        // state.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setSyncEnabled(true);
                }

                // Reconciliation runs again now that player state is known.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }

                // As in setupAdapter, the launch track plays only when the service is stopped or
                // paused on another playlist, so a recreation does not interrupt playback.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track reflects the new binding.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // The current cache file is opened before the historic one is merged into it.
            audioCacheService.openCacheFile(CACHE_FILESPEC);
            audioCacheService.mergeCacheFile(HISTORIC_CACHE_FILESPEC);
            // Sync is turned on only while the service plays this same playlist.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setSyncEnabled(true);
            }
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setTrackSource(audioCacheService);
            }
            // Reconciliation starts as soon as cache data is available.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the adapter's source so rows stop reading a service that is gone.
            cacheBound = false;
            pendingCacheSource = null;
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setTrackSource(null);
            }
        }
    };

    /**
     * Shows the service's position on the seek bar and time text. It posts itself again after 1000
     * ms while the service is playing, and stops when the service or the seek bar is missing or
     * playback has stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int seekPosition = audioService.getPosition();
            // -1 means the service has no position; the bar receives -1 and the text shows 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                }
            } else {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast5652_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeResolver.resolve(this);
        }
        boolean restoredDialog = false;

        // An info dialog that was showing, or a track whose info was loading, marks the restore as
        // carrying a dialog, which changes the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                restoredDialog = true;
            }
            // The key name is kept as is so values saved by onSaveInstanceState are found.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status message is shown again at once.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra the index is -1, so nothing plays automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        startPending = false;

        // When the manager service is already loading or expanding, its broadcast will deliver the
        // playlist and no new request is sent.
        if (!Podcast5652_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5652_track_types, R.array.Podcast5652_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long expiry;
                // Max age 0 when a dialog is being restored, otherwise 86400000 ms, which is 24
                // hours.
                if (showingTrackInfo || restoredDialog) {
                    expiry = 0;
                } else {
                    expiry = 86400000L;
                }
                loadPlaylist(expiry);
            } else {
                // Non-expandable tracks become a playlist directly from the resource arrays, so
                // the list can show without the manager service.
                Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
                expander.name = "Podcast5652/podcast_playlist_43";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast5652_track_files, R.array.Podcast5652_track_titles, R.array.Podcast5652_track_descriptions, R.array.Podcast5652_track_types);
                tracks.expandMode = Playlist.ExpandMode.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5652_Episode";
                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it comes
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5652_track_types, R.array.Podcast5652_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the refresh spinner until PLAYLIST_EXPANDED or
            // ERROR arrives.
            if (Podcast5652_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        /* Get the display rotation */
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the right was granted and a request is pending,
        // it moves on to the storage permission step; otherwise the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast5652_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and a ringtone is not asked for on a device without telephony,
     * showing a toast for each failure. Here type is a RingtoneManager constant, not a request
     * code.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The ringtone service does the work and reports through RINGTONE_SET
                            // or ERROR broadcasts, which SetRingtoneReceiver takes.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, then either asks for storage permission or, if it is held, maps the
     * request type 1, 2 or 3 to the matching RingtoneManager type and sets the sound.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first; OK asks for the permission,
            // while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the request type, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Podcast5652.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is granted.

            switch (type) {
                case WRITE_PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Pending values are cleared once the sound has been requested.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * and setRingtone passes only the three handled types.
     */
    private String ringtoneTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case WRITE_PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case WRITE_PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, including denial and unrelated codes.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (trackIndex < 0) return;

        Intent intent = new Intent(this, Podcast5652_Episode.class);
        // CLEAR_TOP reuses an existing detail activity in the task rather than stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The detail activity gets the list through the manager's shared current playlist; the
        // intent carries only the index.
        Podcast5652_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes through AdManager with an IntentLauncher wrapping the intent.
        AdManager.launch(this, new IntentLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {

                // Remote tracks that are neither local files nor downloaded get download, cancel
                // and stream entries; all others get play, pause, stop and delete entries.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadOptionsEnabled) {
                        if (canDownload(item.uri)) {
                            // Download-and-play is hidden while this URI is streaming, but plain
                            // download stays available.
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_UNCACHED_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (canCancel(item.uri)) {
                        menu.add(CANCEL_DOWNLOAD_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(item.uri)) {
                        menu.add(STREAM_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean playlistsEqual = audioService != null && playlist.matches(audioService.getPlaylist());
                    // A row is current only when the service plays this playlist and the
                    // playlist's index is on that row.
                    boolean isCurrentTrack = playlistsEqual && playlist.isCurrent(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(PAUSE_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack) {
                        // For the current track, stop shows while playing or paused and rewind
                        // only when the service reports a position above 0; when it is stopped, a
                        // stored progress above 0 offers rewind.
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(STOP_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(REWIND_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getProgress(item.uri) > 0) {
                                menu.add(REWIND_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(REWIND_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean playlistsEqual = audioService != null && playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsEqual && playlist.isCurrent(position);
                    // This branch reads the state stored in the playlist. For example the current
                    // track in Playing state gets Pause and Stop but no Play, while Preparing gets
                    // Play, Pause and Stop.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(REWIND_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when the cache holds a downloaded copy.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(DELETE_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareContextEnabled) {
                menu.add(SHARE_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }

            // Track info and the three sounds, handled as groups 6 and 1 to 3 in
            // onContextItemSelected.
            menu.add(6, position, 0, R.string.track_info_dialog_title);
            if (ringtoneOptionEnabled) {
                menu.add(1, position, 0, R.string.ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, position, 0, R.string.notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, position, 0, R.string.alarm_sound);
            }
        }
    }

    /**
     * False without a cache service; otherwise allowed in any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so a STREAMING track can still be downloaded.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getState(uri);
        return cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Same as canDownload except that STREAMING is refused and QUEUED is allowed.
     */
    private boolean canStream(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getState(uri);
        return cacheState != CacheItem.CacheState.STREAMING &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Only a running download can be cancelled.
     */
    private boolean canCancel(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getState(uri);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service is not playing this list, prev and next only move the
                // playlist's index and redraw; otherwise the service is told to skip.
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.next:
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back; with no playlist the mode counts as
                // OFF, so a click selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Handles the playback service's broadcasts, but only while the service plays this playlist;
     * errors from another list are not shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the play markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the seek bar and time text, defaulting to 0 when the
                    // extra is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes are not shown here.
                return;
            } else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
                // Error messages go into the title view through setStatusText, so they survive
                // recreation.
                String message = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts: status changes redraw rows, a deletion of one of this list's files
     * shows a toast, a loaded cache file restarts reconciliation, and errors with text show as
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The toast appears only when the deleted URI belongs to this playlist.
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast5652.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                // Only the two cache files this activity opens trigger a new reconciliation and
                // redraw.
                if (filename != null && (filename.equals(CACHE_FILESPEC) || filename.equals(HISTORIC_CACHE_FILESPEC))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast5652.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Play mode is read on every start, so preference changes take effect on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding uses the START action with player type 2; the connecting flag prevents a second
        // bind before the connection arrives.
        if (!audioServiceBound && !audioServiceConnecting) {
            audioServiceConnecting = true;
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent explicitIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so unbinding in onStop does not by
            // itself end it.
            startService(explicitIntent);

            bindService(explicitIntent, audioCacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Still bound from before, so onServiceConnected() won't reload the cache files.
            audioCacheService.openCacheFile(CACHE_FILESPEC);
            audioCacheService.mergeCacheFile(HISTORIC_CACHE_FILESPEC);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start registers exactly once.
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistMgrFilter = new IntentFilter("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistMgrFilter.addAction("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistMgrFilter.addAction("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistMgrFilter.addAction("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistMgrFilter.addAction("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.ERROR");
            playlistMgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistMgrFilter);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager service is already saving or
        // expanding.
        if (playlistExpandable && !Podcast5652_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding also covers a bind still in progress, which onServiceConnected would otherwise
        // complete after the stop.
        if (audioServiceBound || audioServiceConnecting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceConnecting = false;
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setTrackSource(null);
        }

        // Requested before the unbind block below, which sets audioCacheService to null.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again by id on next use.
        titleView = null;
        seekBar = null;

        // The spinner is removed; a still-running expansion shows it again through onCreate or
        // onRestart.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast5652_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll is captured only while the dialog shows and its view exists; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev22397.app218710.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 the right is implied; from 23 Settings.System.canWrite reports whether it
        // was granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then asks whether to open the system settings page; Cancel or dismissing
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package. The
                                // outcome arrives in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev22397.app218710"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Applies playlists delivered by the manager service and keeps the refresh spinner in step
     * with expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as matching, so it also receives the new list.
                boolean playlistsEqual = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before the swap, so the shuffle mode carries over from the previous
                // playlist, while the repeat mode comes from preferences.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Podcast5652_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistAndSync(playlist);
                    setupAdapter();
                    // After loading, the list is written back to the file through the manager
                    // service.
                    savePlaylist();
                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsEqual = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Podcast5652_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistAndSync(playlist);
                    setupAdapter();
                    // No save here, because expandPlaylist asks the manager service to save after
                    // expanding.
                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed.
            } else if ("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.ERROR".equals(action)) {
                String res = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");
                if (res != null) {
                    // valueOf needs the extra to name a PlaylistStatus constant; any other string
                    // throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(res);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;
        switch (item.getItemId()) {
            // Share text is the service's now-playing text and current URI; without a now-playing
            // track it is the playlist's current item; the last fallback is the theme label.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Text equal to the no_track string is treated as nothing playing.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // A null message sets the mode without a toast.
                setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat entries stay unhandled and go to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // Opening the detail requires the service to play this list with a current
                    // index; otherwise a toast says there is no current track.
                    if (!playlistsEqual || currentTrackIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, Podcast5652_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast5652_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll is saved before expanding, so the rebuilt list returns to the same
                // row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
        }
        // Anything not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, the share item always shows as an action with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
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

        // The refresh item stays only when refreshNeeded; its reference lets showRefreshAction
        // attach the spinner, and a spinner requested earlier is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Go-to-current is visible only when the service plays this list and the playlist has
            // a current index.
            boolean playlistsEqual = playlist != null && audioService != null && playlist.matches(audioService.getPlaylist());
            int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            item.setVisible(playlistsEqual && currentTrackIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu. An id of -1 means the item
        // was not built there, so the base class handles it.
        int menuItemIndex = item.getItemId();
        // An id of -1 goes straight to the base class.
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;

        Intent intent = null;
        int groupId;
        AudioItem audioItem;
        int requestCode;
        PendingIntent playIntent;

        groupId = item.getGroupId();
        switch (groupId) {
            case STREAM_ACTION_GROUP_ID:
            case PLAY_ACTION_GROUP_ID:
                // Stream and play share one path; playTrack passes the stored progress as the
                // start position.
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case DOWNLOAD_ACTION_GROUP_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each pending intent gets a fresh request code, so separate downloads
                            // do not overwrite each other's play intent.
                            requestCode = RequestCodes.next();
                            playIntent = createPlayPendingIntent(this, playlist, menuItemIndex, audioItem.title, requestCode);
                            if (playIntent != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise a DOWNLOAD intent starts the service with the same
                                // URI, auto play flag and play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null pending intent means playback could not be scheduled,
                                // which the toast reports.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case DOWNLOAD_UNCACHED_ACTION_GROUP_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Downloads without playing, by direct call when bound or by a
                            // DOWNLOAD intent with auto play off.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_ACTION_GROUP_ID:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case REWIND_ACTION_GROUP_ID:
                // The current track is sought to 0 and its stored progress reset; another track
                // only has its stored progress reset, which needs the cache service. Rows redraw
                // only when something was rewound.
                if (audioService != null && playlist != null) {
                    boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsEqual && playlist.isCurrent(menuItemIndex);
                    boolean rewound = false;
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setSyncEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        rewound = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            rewound = true;
                        }
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_ACTION_GROUP_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Pause and stop act only on the current track of this playlist; on any other row the
            // entry does nothing.
            case PAUSE_ACTION_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsEqual && playlist.isCurrent(menuItemIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setSyncEnabled(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_ACTION_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsEqual && playlist.isCurrent(menuItemIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setSyncEnabled(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Builds share text for the selected track, or shows a toast when the playlist or item
            // is missing.
            case SHARE_ACTION_GROUP_ID:
                if (shareContextEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 6 stores the track and shows the progress dialog; onPrepareDialog starts the
            // loading.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        pendingTrack = trackItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            // Groups 1 to 3 first need the write-settings right, then storage permission, before
            // setRingtone runs.
            case 1:
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(WRITE_PERMISSION_REQUEST_RINGTONE, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_REQUEST_RINGTONE, menuItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(WRITE_PERMISSION_REQUEST_NOTIFICATION, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_REQUEST_NOTIFICATION, menuItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(WRITE_PERMISSION_REQUEST_ALARM, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_REQUEST_ALARM, menuItemIndex);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and clears the pending track,
                // but only when a loader is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;

            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not reshown after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each of the five sections shows its heading, rule line and text only when its
                // string is non-empty and hides all three with GONE otherwise; an empty title
                // shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View subtitle = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    subtitle = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    subtitle = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    subtitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    subtitle = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll is restored after layout by posting to the view, and only
                            // when the description section is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Live streams fetch status through MetadataTask unless isNewHtml rejects the URI,
                // in which case an empty StreamInfo is shown at once; other tracks read tags from
                // the asset or the remote URI.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            LoadTask.Listener streamListener = new LoadTask.Listener() {
                                @Override
                                public void onLoaded(Object streamInfo) {
                                    showTrackInfo(track, (StreamInfo) streamInfo, null);
                                }
                            };
                            MetadataTask streamTask = new MetadataTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, StreamInfo.empty(), null);
                        }
                    } else {
                        pendingTrack = track;
                        LoadTask.Listener metadataListener = new LoadTask.Listener() {
                            @Override
                            public void onLoaded(Object tags) {
                                showTrackInfo(track, StreamInfo.empty(), (TrackDetails) tags);
                            }
                        };
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A playlist folder is prefixed to asset names; for example folder
                                // "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                // Posted so the removal runs after showDialog has finished
                                // preparing this dialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            showTrackInfo(track, StreamInfo.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending track, for example after a cancel, the progress dialog is
                    // simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Applies the mode to the playlist, which the service shares while it plays this list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to the playlist only.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (message != null && message.length() > 0) {
            // One Toast is reused, so repeated taps update a single message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets the mode on the service and the playlist and stores it under REPEAT_MODE, where
     * getRepeatMode reads it when a playlist loads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String successMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME_EXPLICIT, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            if (successMessage == null || successMessage.length() <= 0) {
                return;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(successMessage);
                toast.show();
            }
        }
    }

    /**
     * Keeps the text for the saved instance state and writes it into the track title view, which
     * is looked up by id when not cached.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * The playlist index moves first, even when the method then returns for lack of an adapter
     * item or a service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) return;
        if (audioService == null) return;
        // The service gets this playlist, player type 2 and sync before the play intent is sent.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setSyncEnabled(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
        if (audioCacheService != null) {
            // Stored progress of 0 or more is passed as SEEK_TO, so a rewound track starts at 0;
            // negative values add no seek.
            int seekPosition = audioCacheService.getProgress(item.uri);
            if (seekPosition >= 0) {
                intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
            }
        }
        startService(intent);
        // The cached title view is dropped so the next status update finds the view again.
        titleView = null;
        // If the service was not bound, the same play intent is used to bind it.
        if (!audioServiceBound) {
            audioServiceConnecting = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Sets the manager's current playlist to one built from the expander settings with no tracks
     * added here, then sends the track resource ids and file name with an EXPAND request that also
     * saves the result. The spinner shows until PLAYLIST_EXPANDED or an ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast5652_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast5652/podcast_playlist_43";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5652_Episode";
        Podcast5652_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5652_track_files);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5652_track_titles);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5652_track_descriptions);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5652_track_types);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * False for a null URI or for the URI recorded in lastHtml; for example after a failed read of
     * stream "s", a second request for "s" skips the fetch.
     */
    private boolean isNewHtml(String uri) {
        if (uri == null || uri.equals(lastHtml)) {
            return false;
        }
        return true;
    }


    /**
     * Builds "title (album, year, date) uri" using only the parts that are non-empty, then formats
     * it through listening_to. For example title "Ep 1", album "Show" and URI "u" give "Ep 1
     * (Show) u". With an empty title only the URI is used.
     */
    private String buildListeningText(AudioItem item) {
        boolean hasAlbum = false;
        boolean hasYear = false;
        boolean hasDate = false;
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String date = item.date;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (date != null && date.length() > 0) {
                    hasDate = true;
                }

                if (hasAlbum || hasYear || hasDate) {
                    Date parsedDate = null;
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                        if (hasDate) {
                            title += ", ";
                            parsedDate = DateParser.parse(date);
                            // Dates are parsed and formatted in the abbreviated system date style
                            // for the current locale.
                            title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasDate) {
                            title += ", ";
                            parsedDate = DateParser.parse(date);
                            title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        parsedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;

                message = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String contentText, int requestCode) {
        // Wraps the play intent for the playback service; callers pass a fresh request code so
        // each PendingIntent stays distinct.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, contentText), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String contentText) {
        // The intent holds the track index, player type 2, the playlist id when one exists, the
        // manager's preference name and the title when non-empty.
        Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX", Podcast5652_PlaylistManager.getPrefsName());

        if (contentText != null) {
            if (!contentText.isEmpty()) {
                intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", contentText);
            }
        }

        // A PendingIntent for the manager's load of PLAYLIST_FILENAME rides along, under its own
        // request code.
        Intent loadIntent = Podcast5652_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    private void trackScrollReset() {
        // Resets the info dialog's scroll so newly loaded info opens at the top.
        trackInfoScrollY = 0;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch was found, and the previous toolbar color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Clears the loader state at once, then posts the dialog work to the handler created with the
     * activity, so the UI runs on that thread's looper.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo, final TrackDetails tags) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String msg = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // Stream info adds the stream title after a blank line and builds a status
                    // block. For example status 1 gives the online line, then current and unique
                    // listeners, peak, maximum and bitrate on separate lines.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String cleanTitle = streamInfo.getTitle();
                        if (cleanTitle.length() > 0) {
                            cleanTitle = item.title + lineSeparator + lineSeparator + cleanTitle;
                        } else {
                            cleanTitle = item.title;
                        }
                        trackInfoTitle = cleanTitle;
                        int resId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        msg += getString(resId) + lineSeparator;
                        msg += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator;
                        msg += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator;
                        msg += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator;
                        msg += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = msg;
                    // Artist, album and year come from a file's tags; without tags they are
                    // blanked so their sections hide.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;

                    // The dialog restarts at the top; onSaveInstanceState captures a newer scroll
                    // position.
                    trackScrollReset();

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // A stream status page that could not be read is not fetched again.
                    if (streamInfo == null) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * One listener gets both OK and Cancel and tells them apart by the button constant; dismissing
     * by back or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
}
