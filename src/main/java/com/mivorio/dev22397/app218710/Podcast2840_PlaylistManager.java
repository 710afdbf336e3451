/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the last loaded or expanded playlist in a static field that AudioService is also told
 * about. Each request moves a PlaylistStatus through updateStatus, which writes it to a volatile
 * field and to private SharedPreferences, so the static readStatus helpers can report progress to
 * other components. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. A CANCEL intent is caught in onStartCommand on the main thread: it sets the
 * cancelled flag and cancels the active loader or expander, so the queued work can see it.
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

public class Podcast2840_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced by a successful load or
     * expansion and is read by EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError and the NOT_LOADED broadcast send its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread, and the worker checks that state afterwards.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /**
     * Set by each expand request; onStartCommand cancels it, and onDestroy does too while it is
     * running or pending.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by a CANCEL intent and never reset here, so it also makes later requests handled by this
     * instance count as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager localBroadcastManager;


    /**
     * The name passed to super names the worker thread.
     */
    public Podcast2840_PlaylistManager() {
        super("Podcast2840_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit; an intent without this extra
     * gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast2840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, checks its stored timestamp against maxAge, and only then reads the playlist
     * body. It returns null for stale, missing, failed or cancelled input and leaves the reason in
     * status; a cancel leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    // Stop if reading was cancelled or failed; a failure is ERROR_LOADING.
                    if (!playlistLoader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
                // so the playlist is STALE; a negative age from a future timestamp is also STALE,
                // and maxAge 0 skips the check.
                long age = now - playlistLoader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Playlist too old...
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistLoader.readPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the status last stored by saveStatusPref, or UNKNOWN if none is stored; valueOf
     * throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The same string as the preferences file name, plus a trailing dot.
     */
    public static String getKeyPrefix() {
        return "com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist without a status change or a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader, then reports SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING with an error broadcast. A null playlist or a null or empty
     * filename skips the write and counts as a failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // A cancel arriving now marks this writer as CANCELLED, but onDestroy leaves it alone
            // because status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (success) {
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first, as every
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so any component holding a
     * ContextWrapper can use them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request runs, since every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel any unfinished reading or expanding
    @Override
    public void onDestroy() {
        // A loader used for saving is left running so a write in progress is not cut short; an
        // expander is cancelled whether it is running or still pending.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename moves it
                // straight to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the 24-hour default; createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_STALE_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    boolean success = false;
                    boolean wasCancelled = true;
                    // The load counts as cancelled if the service flag, the loader, or an expander
                    // left from an earlier request reports a cancel; only an uncancelled, non-null
                    // result is a success.
                    if ((cancelled == false) && ((playlistLoader == null) || (playlistLoader.isCancelled() == false))
                        && ((playlistExpander == null) || (playlistExpander.isCancelled() == false))) {

                        wasCancelled = false;
                        if (playlist != null) {
                            success = (playlist != null);
                        }
                    }
                    if (success) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before AudioService and receivers are told, so getCurrentPlaylist
                        // already returns the new playlist when they react.
                        currentPlaylist = playlist;
                        // AudioService is told only about a fresh playlist whose load was not
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (wasCancelled) {
                            // A cancel overrides whatever status loadPlaylist stored.
                            updateStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the shared playlist with tracks from four string-array resources whose
                // ids come from the intent.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing id reads as 0, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int sourcesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    boolean success = false;
                    // A cancel received before this point skips building entirely, and is reported
                    // once.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] sources = res.getStringArray(sourcesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                // The id and title go to the constructor; the rest of the metadata
                                // is copied from the current playlist so the expanded playlist
                                // keeps it.
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;

                                // build may return null, which is reported below as
                                // ERROR_EXPANDING.
                                newPlaylist = playlistExpander.addTracks(sources, titles, descriptions, trackTypes).build();

                                success = (newPlaylist != null);
                            }
                        }
                    }

                    // Cancellation is checked before success, so a playlist that was built is
                    // dropped if the expander was cancelled in the meantime.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (success) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before currentPlaylist is
                        // replaced and receivers are notified.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs in the same request, so status goes from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // This covers invalid input, which savePlaylist turns straight into ERROR_SAVING;
                // for valid input savePlaylist sets SAVING again itself.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel right away instead of queueing it
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy, so these fields are
            // how the worker learns of the cancel.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_LOAD = "com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_STALE_AGE_MILLISECS = 1000 * 60 * 60 * 24;// 24 hours

    /**
     * The preference key under which updateStatus stores the status name.
     */
    private static final String KEY_STATUS = "STATUS";
}
