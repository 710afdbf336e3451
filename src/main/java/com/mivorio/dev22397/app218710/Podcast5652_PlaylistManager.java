/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * adding tracks from string-array resources to the shared current playlist, and saving it. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * is…Expanding helpers can answer from any context without a service instance. Results go out as
 * local broadcasts carrying the status, file name or playlist ID. A loaded or expanded playlist is
 * kept in a static field and handed to AudioService. A CANCEL intent is caught in onStartCommand
 * on the main thread and flags the running loader or expander.
 */
package com.mivorio.dev22397.app218710;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Class to manage the user's playlist.
 */
public class Podcast5652_PlaylistManager extends IntentService {

    /**
     * Intent actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand,
     * and reaches onHandleIntent only to be ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.action.EXPAND";

    /**
     * Actions of the local broadcasts sent when work ends; ERROR carries the status name so
     * receivers can tell which step failed and how.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts; FILENAME is used in both
     * directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the persisted status under STATUS_PREF.
     */
    private static final String PREFS_NAME="com.mivorio.dev22397.app218710.Podcast5652.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    private static final PlaylistStatus UNKNOWN_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * Playlist shared across the app; replaced after a successful load or expand and read by
     * ACTION_SAVE and ACTION_EXPAND. Being static, it outlives this service instance.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it, and the cancel state of the loader and expander,
     * on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelRequested;
    /**
     * Replaced by each load or save and kept after the work ends, so onHandleIntent, onDestroy and
     * onStartCommand all see the most recent loader.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by updateStatus; broadcasts take their
     * EXTRA_STATUS from here.
     */
    private volatile PlaylistStatus status = UNKNOWN_STATUS;

    public Podcast5652_PlaylistManager() {
        // call through to IntentService.
        super("Podcast5652_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it can be asked from any ContextWrapper while the service
     * works on its thread or after it has stopped. The stored status is not cleared when the
     * service ends; it stays until the next updateStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus currentStatus = readStatus(context);

        if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING)
            isLoadingOrExpanding = true;

        return isLoadingOrExpanding;
    }

    /**
     * Same check as isLoadingOrExpanding, with SAVING in place of LOADING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus currentStatus = readStatus(context);

        if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING)
            isSavingOrExpanding = true;

        return isSavingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus currentStatus = readStatus(context);

        if (currentStatus == PlaylistStatus.EXPANDING)
            isExpanding = true;

        return isExpanding;
    }

    /**
     * Returns the preferences file name with a dot appended; readStatus and putStatus open the
     * file by the name without the dot.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A missing preferences object or key yields UNKNOWN. The stored text is turned back with
     * valueOf, so it must be a PlaylistStatus constant name, as putStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN_STATUS;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final String STATUS_UNKNOWN = UNKNOWN_STATUS.name();
            if (prefs.contains(STATUS_PREF)) {
                String statusText = prefs.getString(STATUS_PREF, STATUS_UNKNOWN);
                status = PlaylistStatus.valueOf(statusText);
            }
        }

        return status;
    }

    /** Builds an intent to instruct Podcast5652_PlaylistManager to load a playlist.
     *
     * @param context The application context
     * @param filename The folder and name of the file to load
     * @return An intent to instruct Podcast5652_PlaylistManager to load a playlist.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The explicit component class makes the intent reach this service only.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast5652_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age skips the staleness test in loadPlaylist; leaving the extra out would
        // give onHandleIntent's one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE, 0L); // no max age.
        return intent;
    }

    /** Loads a saved playlist.
     *
     * @param filename The path and file name of the saved playlist to load.
     * @param maxAge The maximum allowable age of the playlist (in milliseconds).
     *               Specify zero to ignore the age of the playlist.
     *               If the age of the file is greater than maxAge (and maxAge is greater than zero),
     *               the PlaylistStatus is set to STALE and null is returned immediately.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field before opening, so onStartCommand and onDestroy can mark this load
        // cancelled while open is running.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before open, so the time open itself takes is not added to the file's age.
                long readAt = System.currentTimeMillis();
                fileLoader.open(this, filename);
                // A cancelled load returns null without changing the status, a failed one with
                // ERROR_LOADING. onHandleIntent checks for cancellation itself afterwards.
                if (!fileLoader.isCancelled()) {
                    if (!fileLoader.hasError()) {
                        boolean isTooOld = false;
                        // Example: maxAge 86400000 (one day) and a timestamp 90000000 ms before
                        // readAt give an age over the limit, so the status becomes STALE and null
                        // is returned. A timestamp later than readAt makes the age negative, which
                        // also counts as too old. With maxAge 0 no age is too old.
                        long age = readAt - fileLoader.timestamp;
                        if (maxAge > 0L) {
                            if (age < 0L || age > maxAge) {
                                isTooOld = true;
                            }
                        }

                        if (isTooOld) {
                            updateStatus(PlaylistStatus.STALE);
                        }
                        else {
                            // A stale file is never built.
                            playlist = fileLoader.readPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as an error and is cleared only after write returns, so a null playlist, a null
        // or empty filename and a failed write all end in ERROR_SAVING with an error broadcast.
        boolean isError = true;

        // save the current playlist to the specified path and file name.
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                updateStatus(PlaylistStatus.SAVING);
                // Kept in the field so onDestroy can see it; onDestroy leaves the loader alone
                // while the status is SAVING.
                fileLoader = new Playlist.PlaylistLoader(playlist);
                if (fileLoader == null) {
                    return;
                }
                try {
                    fileLoader.write(this, filename);
                    // the file has been successfully saved.
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    isError = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (isError) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together, so broadcasts and readStatus report the same
     * status.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another thread after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so callers run updateStatus first to report which kind of
     * failure happened.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load, and any expansion, is
        // flagged cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isRunning() || fileLoader.isPending()) {
                    fileLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding is true for the whole request, even when the
                // file name turns out to be missing.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist;
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: even a playlist that was read is dropped
                    // and reported as CANCELLED_LOADING. Any of the three signals counts,
                    // including the expander field, which holds the expander of the last expand
                    // handled by this service instance.
                    if (cancelRequested || (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast that the playlist was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // save the playlist for use by other components in the app.
                            currentPlaylist = playlist;
                            // AudioService hears only of a fresh playlist whose load was not
                            // cancelled.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // broadcast the fact that the playlist was NOT loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty file name is reported as ERROR_LOADING without opening
                    // anything.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the shared current playlist, so a load must have succeeded
                // first; without one the status becomes ERROR_EXPANDING and the error broadcast
                // carries no playlist ID.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Resource IDs of four string arrays that addTracks reads in parallel; a
                    // missing extra gives 0.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off; a null name leaves the flag as sent,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean isFilenameUnspecified = "".equals(filename);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (isFilenameUnspecified) saveAfterExpanding = false;
                    // A cancel that arrived before expansion starts stops here, before any
                    // resources are read.
                    if (cancelRequested) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        // expand the current playlist with the items listed in the app's resources.
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's ID and title, and
                            // the fields copied below carry its directory, owner, root path and
                            // tag over to the built playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.directory = currentPlaylist.directory;
                                expander.ownerId = currentPlaylist.ownerId;
                                expander.rootPath = currentPlaylist.rootPath;
                                expander.tag = currentPlaylist.tag;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build so that a cancel during addTracks discards the result
                    // and skips any save.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which also replaces the shared field
                        // just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // broadcast that the playlist has been expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // save the updated playlist for use by other components.
                            Podcast5652_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs last, after the broadcast, so the status moves on from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist as it stands; with none set, savePlaylist reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // no action to take.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before IntentService queues the intent, so a
            // cancel takes effect while earlier work is still running on the worker thread instead
            // of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (fileLoader != null){
                    fileLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service; onDestroy then repeats the cancellation for a load or
                // expansion still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
