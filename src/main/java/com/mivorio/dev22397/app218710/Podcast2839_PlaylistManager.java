/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a saved playlist file subject
 * to a maximum age. EXPAND builds a full playlist from the current playlist plus four string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static status helpers can report progress from any context, and outcomes are announced through
 * LocalBroadcastManager intents. The loaded or expanded playlist lives in a static field shared
 * across service instances, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist,
 * and CANCEL is caught in onStartCommand to flag the running loader and expander.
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

public class Podcast2839_PlaylistManager extends IntentService {

    private static final String PREFS_NAME                          = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager";
    private static final String ACTION_LOAD                            = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND                          = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE                            = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL                          = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME                         = "com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID                      = "com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID                     = "com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                    = "com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID              = "com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID               = "com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS                = "com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING             = "com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                           = "com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_SAVED               = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED              = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED          = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED            = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR                        = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.ERROR";

    /**
     * Mirror of the last status written to preferences; broadcastError and broadcastNotLoaded read
     * it so the status they send matches the step that just ended.
     */
    private volatile PlaylistStatus status            = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; volatile so the main thread in onStartCommand and
     * onDestroy sees the instance the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader     loader      = null;
    private volatile Playlist.PlaylistExpander   expander    = null;
    /**
     * Set only by a CANCEL intent and never reset in this class, so for the rest of this
     * instance's life LOAD reports cancellation and EXPAND stops early.
     */
    private volatile boolean cancelled                 = false;
    private          LocalBroadcastManager                 broadcastManager = null;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue empties;
     * written by broadcastLoaded, broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Podcast2839_PlaylistManager() {
        super("Podcast2839_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as no limit, so the file is read
     * however old its timestamp is; without this extra the one-day default would apply.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast2839_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * These checks read preferences rather than the field, so they work without a running service
     * instance and reflect the last status any instance committed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise valueOf maps back the enum name that
     * writePreference stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getKeyPrefix() {
        return PREFS_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the worker thread one intent at a time in arrival order, so a LOAD queued before an
     * EXPAND has already stored its playlist in currentPlaylist when the EXPAND runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty file name skips loading entirely and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName , maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrived is discarded, never becomes currentPlaylist, and is reported
                    // as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, fileName);
                    } else {
                        // Reached when loadPlaylist returned null; the broadcast carries the
                        // reason it left in status, such as NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastNotLoaded(fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setCurrentPlaylist cannot swap the source
                // partway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // All four array ids default to 0, so callers must pass real string-array
                    // resources, since getStringArray is called on each of them.
                    int playlistFilesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name other than empty; a null name
                    // still reaches savePlaylist, which then reports ERROR_SAVING after the
                    // expanded broadcast.
                    boolean savePlaylist = !"".equals(savedFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so a CANCEL arriving during
                            // addTracks or build can reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(playlistFilesResId);
                                String[] titles = res.getStringArray(playlistTitlesResId);
                                String[] descriptions = res.getStringArray(
                                        playlistDescriptionsResId);
                                String[] types = res.getStringArray(playlistTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The expanded playlist keeps the source's id, title, description,
                                // link, author and image, with its tracks built from the four
                                // resource arrays.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.link = sourcePlaylist.link;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = playlistExpander
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is told before the broadcast, and broadcastExpanded
                        // replaces currentPlaylist, so a later SAVE writes the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        if (savePlaylist) {
                            savePlaylist(playlist, savedFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; with nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, savedFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file opens without error and is young enough; otherwise
     * returns null with NOT_FOUND, STALE or ERROR_LOADING in status, except after a cancel, where
     * the status is left for the caller to set.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before open, so the time open itself takes is not counted toward the
                // file's age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled()) {
                    if (!loader.hasError()) {
                        long age = currentTime - loader.timestamp;
                        // A max age of 0 or less accepts any file. With the one-day default, a
                        // file stamped 2 hours ago has age 7,200,000 ms and is read as FRESH, one
                        // stamped 25 hours ago has age 90,000,000 ms and is STALE, and a future
                        // timestamp gives a negative age and is also STALE.
                        if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Writes through a PlaylistLoader wrapping the playlist and held in the loader field, which
     * onDestroy leaves alone while status is SAVING. A null playlist, a null or empty name, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String savedFileName) {
        if (playlist != null && savedFileName != null && !"".equals(savedFileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, savedFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(savedFileName);
                // Returns here so the success path skips the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savedFileName, null);
    }

    /**
     * Stops work still in progress when the service is torn down; the loader is left alone while
     * status is SAVING, so an ongoing write is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null
                && loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the field first, then commits synchronously, so a readStatus call on another thread
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePreference("STATUS", status);
    }

    private void writePreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can flag the
     * job the worker thread is running now instead of waiting behind it. The CANCEL intent still
     * goes to super and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Called without a start id, so the service stops even with intents still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the playlist and notifies AudioService before sending, so receivers that call
     * getCurrentPlaylist get the new playlist.
     */
    private void broadcastLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status name so receivers can tell why no playlist came back.
     */
    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name and playlist id are added only when known, but the status name is always
     * added, telling receivers which step failed.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
