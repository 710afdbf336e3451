/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is kept both in a volatile field and
 * in SharedPreferences, so other components can query it through the static readStatus helpers.
 * The loaded or expanded playlist is held in a static field that later EXPAND and SAVE requests
 * read, so an expand needs a prior load or a setCurrentPlaylist call. A CANCEL intent is acted on
 * in onStartCommand on the main thread. It sets flags that the worker checks after loading and
 * before and after expanding.
 */
package com.mivorio.dev22397.app218710;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast5649_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread through setStatus and read by onDestroy on the main thread,
     * hence volatile; broadcastError and the NOT_LOADED broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both workers are kept in fields rather than locals so onStartCommand and onDestroy can
     * cancel whichever one the worker thread is running; fileLoader is also reused as the writer
     * during saves.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance: a LOAD or EXPAND sets it, and later EXPAND and
     * SAVE requests, possibly handled by a new instance, read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String playlistFileName) {
        // The intent names this class explicitly, so it starts this service with ACTION_LOAD; a
        // null or empty file name ends in ERROR_LOADING and an error broadcast.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Podcast5649_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);       // 0 disables the age check
        return intent;
    }

    private static final String ACTION_PREFIX =
            "com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Equals BROADCAST_PREFIX plus "ERROR", so it sits with the other broadcasts even though it is
     * built straight from ACTION_PREFIX.
     */
    static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String PLAYLISTMANAGER_NAME =
            "com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager";

    /**
     * Extra keys use a prefix without the Podcast5649 segment, unlike actions and broadcasts, so
     * senders and receivers must use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev22397.app218710.PlaylistManager.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public Podcast5649_PlaylistManager() {
        super("Podcast5649_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /* The status is persisted in SharedPreferences. */

    private static final String PLAYLISTMANAGER_STATUS_PREFERENCES =
            PLAYLISTMANAGER_NAME;

    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * Lets code outside the service poll progress; with no stored value it returns UNKNOWN,
     * otherwise the stored name is mapped back through PlaylistStatus.valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PLAYLISTMANAGER_STATUS_PREFERENCES, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_KEY_STATUS)) {
                String statusName = sp.getString(SP_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                returnStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return returnStatus;
    }

    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING
        || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as busy saving because an EXPAND request may end by saving the
     * expanded playlist.
     */
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING
        || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value.
     */
    private void writeStatus(String whichKey, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences(
                PLAYLISTMANAGER_STATUS_PREFERENCES, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(whichKey, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory and persisted copies in step: the field feeds broadcasts and onDestroy,
     * the preference feeds the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(SP_KEY_STATUS, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // A save in progress is not cancelled
            if (fileLoader != null) {
                if (fileLoader.isPending() ||
                        fileLoader.isRunning()) {
                    fileLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, since an expand may still be building
        // when the service is destroyed.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file loads and passes the age check, after setting FRESH.
     * On null, the status is STALE, NOT_FOUND or ERROR_LOADING, or stays unchanged when the loader
     * reports cancellation.
     */
    private Playlist loadPlaylist(String sourceFileName, long maxAgeMillisecs) {
        Playlist returned = null;
        PlaylistStatus savedStatus;
        // Stored in the field before open so a CANCEL arriving during the read can mark this
        // loader cancelled.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                long requestTime = System.currentTimeMillis();
                fileLoader.open(this, sourceFileName);
                if (!fileLoader.isCancelled()) {
                    if (!fileLoader.hasError()) {
                        // Age relative to when this request began: with the one-day default of
                        // 86400000 ms, a file stamped two days earlier gives 172800000 and is
                        // STALE; a timestamp after requestTime gives a negative age and is STALE
                        // as well.
                        long fileLoadTimeAgo = requestTime - fileLoader.timestamp;
                        if (maxAgeMillisecs > 0) {
                            if (fileLoadTimeAgo < 0 ||
                                    fileLoadTimeAgo > maxAgeMillisecs) {

                                // File is more than max file age (but was found above)
                                setStatus(PlaylistStatus.STALE);
                                // Returning before readPlaylist means a stale file is never
                                // parsed.
                                return returned;
                            }
                        }
                        // File exists and is fresh
                        returned = fileLoader.readPlaylist(this);
                        // FRESH is set even when readPlaylist returns null, in which case
                        // onHandleIntent still sends PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                return returned;
            } catch (FileNotFoundException e) {
                // File didn't exist
                savedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                savedStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both catches end here; the FileNotFoundException branch, a subclass of IOException
            // caught first, is what turns a missing file into NOT_FOUND rather than ERROR_LOADING.
            setStatus(savedStatus);
        }
        return returned;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips the write and goes straight to
        // ERROR_SAVING plus an error broadcast carrying the name.
        boolean error = playlist == null || fileName == null || "".equals(fileName);
        if (!error) {
            // SAVING is set before the write so onDestroy leaves fileLoader alone while it writes
            // and isBusySaving reports true.
            setStatus(PlaylistStatus.SAVING);
            // The loader built around the playlist acts as the writer, replacing any loader left
            // from an earlier LOAD.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here skips the error path below; an IOException from write falls
                // through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String intendedFileName) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, intendedFileName);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * EXTRA_STATUS comes from the in-memory status, so callers set the failure status first; a
     * null name or id is left out of the intent rather than sent as an empty extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            resultIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the single worker thread, one intent at a time in arrival order, so a LOAD
        // queued before an EXPAND sets currentPlaylist before the expand reads it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before reading so isBusyLoading reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String whichFile =
                        intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sends 0, which disables the age check; the one-day default
                // applies only to intents without this extra.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l/* Default: 1 day */);
                if (whichFile == null || "".equals(whichFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(whichFile, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(whichFile, maxAgeMillisecs);
                    // Cancellation takes precedence over a result: even a playlist that finished
                    // loading is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(whichFile, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Playlist has been loaded
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist and the audio service are updated before the
                            // broadcast, so receivers calling getCurrentPlaylist see the new
                            // playlist.
                            currentPlaylist = loadedPlaylist;
                            // Set the audio service playlist, only once the load was not cancelled
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            resultIntent.putExtra(EXTRA_FILENAME, whichFile);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, whichFile);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static playlist; when it is null the request ends in
                // ERROR_EXPANDING with neither a name nor an id in the broadcast.
                Playlist srcPlaylist = currentPlaylist;

                if (srcPlaylist != null) {
                    String srcPlaylistId = srcPlaylist.id;
                    Playlist expandedPlaylist = null;
                    int filesArrayId;
                    int titlesArrayId;
                    int descriptionsArrayId;
                    int trackTypesArrayId;

                    // Each extra names a string-array resource; the four arrays are passed
                    // together to addTracks, and a missing extra yields id 0.
                    filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A save follows only when the flag is set and the name is not empty; a null
                    // name still passes this test and then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL handled before this point stops the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source id and title and copies the
                            // source's author, image URL, description and link.
                            expander = new Playlist.PlaylistExpander(srcPlaylistId,
                                    srcPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions= resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes= resources.getStringArray(trackTypesArrayId);
                                expander.author = srcPlaylist.author;
                                expander.imageUrl = srcPlaylist.imageUrl;
                                expander.description = srcPlaylist.description;
                                expander.link = srcPlaylist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is checked before the result, so nothing
                    // is published after a cancel.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // On success the audio service gets the playlist first, then
                        // currentPlaylist is replaced and PLAYLIST_EXPANDED carries the new id.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Pass the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Playlist was expanded
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // The save runs in this same worker call, so status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its inputs check out; with a null playlist
                // or name it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is acted on here on the main thread, because onHandleIntent would reach it
            // only after the running request; that request reads the flags set here.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileLoader != null) {
                    // Kill the loader
                    fileLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    // Kill the expander
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the workers again unless a save is
                // running; the CANCEL intent is still handed to super.onStartCommand, and
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
