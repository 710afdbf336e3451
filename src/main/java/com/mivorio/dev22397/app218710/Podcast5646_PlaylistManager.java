/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around one static working playlist that all three share. LOAD reads a file into that playlist.
 * EXPAND rebuilds it with tracks from string-array resources, and SAVE writes it to a file, so
 * both depend on an earlier load or a setCurrentPlaylist call. Each step records a PlaylistStatus
 * in a volatile field and in shared preferences, where the static isLoading, isExpanding and
 * isSaving queries read it. Results go out as local broadcasts, and a CANCEL intent is acted on at
 * once in onStartCommand on the main thread.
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

public class Podcast5646_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and keeps
     * its value after the service stops; EXPAND and SAVE read it, and a null here ends in
     * ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because these are assigned on the worker thread in onHandleIntent but read from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast copy this field into their STATUS
     * extra, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast5646_PlaylistManager() {
        super("Podcast5646_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so this intent never yields
     * STALE; an intent without the extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.action.LOAD", null, context, Podcast5646_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens without error or cancellation and is not
     * stale, otherwise null. It sets the status but broadcasts nothing, leaving that to
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, final long max_age) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from the start of the request rather
                // than after the file has been read.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // Example: max_age 86400000 and a timestamp two days old gives age 172800000,
                    // which exceeds max_age, so the result is STALE and null. A timestamp in the
                    // future gives a negative age and is also treated as stale.
                    if (max_age > 0 && (age < 0 || age > max_age)) {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    } else {
                        pl = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Returns UNKNOWN when the key has never been written. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Broadcast actions are built as this prefix plus "broadcast.NAME", so receivers must register
     * for that full string.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast5646_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails before anything is written. Otherwise it
     * sets SAVING, writes through a new loader, and broadcasts PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving now reaches this writer, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The preference write uses commit, which is synchronous, so the static status queries see the
     * new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field; a null filename or playlist_id simply leaves
     * that extra out.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case EXPANDING:
            case LOADING:
                return true;
            default:
                return false;
        }
    }

    /**
     * EXPANDING counts as saving as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case EXPANDING:
            case SAVING:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast helper uses it, and onCreate runs before any
        // intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is in progress, so a write under way is
        // not flagged. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is one day (86400000 ms).
                final long max_age = intent.getLongExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, max_age);
                    // Cancellation is tested after loading. The flag set by onStartCommand, a
                    // cancelled loader, or an expander left cancelled earlier in this instance all
                    // report CANCELLED_LOADING instead of the result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // Set before broadcasting, so receivers reading getCurrentPlaylist
                                // see the new playlist. AudioService is told only when not cancelled.
                                currentPlaylist = pl;
                                AudioService.onPlaylistLoaded(pl);
                                broadcastIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            broadcastIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist_in = currentPlaylist;
                if (playlist_in != null) {
                    String playlist_id = playlist_in.id;
                    // Each of the four array ids defaults to 0, so the caller must supply all of
                    // them. Resources.getStringArray throws NotFoundException for an id that does
                    // not exist.
                    int files_res_id = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test. Example: null filename
                    // with the flag true gives true here, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist pl = null;
                    // Checked before any resources are read, and it returns directly, so no
                    // expanded or not-loaded broadcast follows.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_in.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist_in.id, playlist_in.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                // The expander is built from only the id and title, so the other
                                // playlist metadata is copied across here.
                                expander.author = playlist_in.author;
                                expander.imageUrl = playlist_in.imageUrl;
                                expander.description = playlist_in.description;
                                expander.link = playlist_in.link;
                                pl = expander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancel that arrives while the tracks are being added is detected here,
                    // after the build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = pl;
                            broadcastIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.action.SAVE".equals(action)) {
                // Set before reading the filename. savePlaylist sets SAVING again, or ERROR_SAVING
                // if its inputs are missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
     * earlier intent. The intent is then passed to super, which queues it like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
