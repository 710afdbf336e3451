/*
 * Runs playlist jobs for the podcast app: LOAD reads a playlist file and can reject it by age,
 * EXPAND rebuilds the loaded playlist with tracks taken from string-array resources, and SAVE
 * writes the loaded playlist to a file. onHandleIntent runs these jobs one at a time on the
 * IntentService worker thread, while onStartCommand catches CANCEL on the main thread so it can
 * stop a job that is already running. Each step calls setStatus, which keeps the status in a field
 * and in SharedPreferences, so the static readStatus helpers can query it from outside the
 * service. Results go out as local broadcasts. The static mLoadedPlaylist is filled by the loaded
 * and expanded broadcast helpers, and EXPAND and SAVE read it, so both depend on an earlier LOAD.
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

public class Podcast5648_PlaylistManager extends IntentService {
	private LocalBroadcastManager mBroadcastManager;
    /**
     * The loader and the builder are volatile because the worker thread assigns them and
     * onStartCommand reads them on the main thread to cancel the current job.
     */
    private volatile Playlist.PlaylistLoader mStorage;
    private volatile Playlist.PlaylistExpander mPlaylistBuilder;
    private volatile PlaylistStatus mStatus;
    /**
     * The only assignment sets this to true, and it is never set back in this instance, so after a
     * CANCEL every later job in the same instance is treated as cancelled.
     */
    private volatile boolean mCancelled;

    /**
     * This is static so the playlist outlives the service instance, which the IntentService ends
     * once its queue is empty.
     */
    static private Playlist mLoadedPlaylist;

    public Podcast5648_PlaylistManager() {
        super("Podcast5648_PlaylistManager");

        // This sets only the in-memory status; the stored preference keeps its old value until the
        // first setStatus.
        mStatus = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return mLoadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mLoadedPlaylist = playlist;
    }

    /**
     * The stored name is returned as an enum, or UNKNOWN when the key was never written; the three
     * predicates below read it again on each call.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager", 0);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSaveOrExpand = false;

        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            isSaveOrExpand = true;
        }
        return isSaveOrExpand;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadOrExpand = false;

        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            isLoadOrExpand = true;
        }
        return isLoadOrExpand;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file at any age, whereas an intent without this
     * extra falls back to the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.action.LOAD", null,
                                       context, Podcast5648_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is delivered, so the broadcast helpers can rely on this
        // being set.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename check, so a null or empty filename goes
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME");
                // The default is 24 × 3600 × 1000 = 86,400,000 ms, which still fits in int
                // arithmetic before it is widened to long.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                              24 * 3600 * 1000);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Because && binds tighter than ||, the load counts as cancelled if the flag
                    // is set, or the loader reports cancelled, or a builder left over from an
                    // earlier EXPAND reports cancelled. In that case a playlist that was read is
                    // dropped, and the status set inside loadPlaylist is replaced.
                    if (mCancelled
                        || (mStorage != null)
                        && mStorage.isCancelled()
                        || (mPlaylistBuilder != null)
                        && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // The audio service is told only about fresh playlists whose load was not
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                        // This also stores the playlist as the current one before receivers are
                        // told.
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist here can mean STALE, NOT_FOUND or ERROR_LOADING (including
                        // a silent loader error); receivers tell them apart by the STATUS extra.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy is taken so the rest of the job uses one playlist even if the
                // static field is replaced meanwhile.
                final Playlist playlist = mLoadedPlaylist;
                Playlist expandedPlaylist = null;
                final String playlistId;
                final String saveFilename;
                final boolean saveAfterExpanding;
                
                if (null != playlist) {
                    playlistId = playlist.id;
                    
                    // All four resource ids are required; a missing extra leaves 0, which is
                    // passed straight to getStringArray below.
                    int filesResId = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFilename = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING
                    // true, the flag is then true and savePlaylist reports ERROR_SAVING for the
                    // null name.
                    saveAfterExpanding = (!"".equals(saveFilename)
                                                  && intent.getBooleanExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    // This check runs before building, so a CANCEL that arrived before this point
                    // stops the job without touching resources.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder goes into the field before addTracks so that
                            // onStartCommand can cancel it while tracks are being added.
                            mPlaylistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (mPlaylistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander builder = mPlaylistBuilder;
                                // The builder constructor takes only the id and the title, so the
                                // rest of the metadata is copied from the loaded playlist by hand.
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.category = playlist.category;
                                expandedPlaylist
                                        = builder.addTracks(files, titles, descriptions, trackTypes)
                                                    .build();
                            }
                        }
                    }

                    // A cancelled builder wins over a playlist that was built anyway.
                    if ((mPlaylistBuilder != null)
                        && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED before the audio service and the receivers
                        // are told. The broadcast makes the expanded playlist the current one, and
                        // the optional save afterwards moves the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(playlistId, expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME");
                // If no playlist is loaded, savePlaylist changes the SAVING set above to
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(mLoadedPlaylist, filename);
            } else if ("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.action.CANCEL".equals(action)) {
                //  Do nothing here, since onStartCommand handles cancelling
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Lifecycle calls run on the main thread, so a CANCEL is seen here while the worker thread
        // may still be inside a job. The intent is still passed to super, and onHandleIntent
        // ignores it when it reaches it.
        if ((intent != null)
            && "com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            mCancelled = true;

            if (null != mStorage) {
                // The loader is cancelled by writing its state directly, while the builder has its
                // own cancel method.
                mStorage.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }

            if (null != mPlaylistBuilder) {
                mPlaylistBuilder.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Each load makes a new loader, so a cancel only reaches the job in progress.
        mStorage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (mStorage != null) {
            PlaylistStatus status;

            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward its age.
                long currentTimeMillis = System.currentTimeMillis();
                mStorage.open(this, filename);
                if (!mStorage.isCancelled()
                    && !mStorage.hasError()) {
                    long fileAge = currentTimeMillis - mStorage.timestamp;

                    // Example: with the 86,400,000 ms default and a file stamped 90,000,000 ms
                    // ago, the age is too large, so the status becomes STALE and null is returned
                    // without reading. A timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {    //  If supplied max age is 0, return playlist regardless of age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!mStorage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // The return sits inside the try, so the setStatus after the catch blocks runs
                // only when an exception was thrown.
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // saved stays false for a null playlist, a null or empty filename, or an IOException from
        // write, and every one of these ends in ERROR_SAVING and an error broadcast.
        boolean saved = false;

        if ((playlist != null)
            && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any loader from an earlier LOAD. While the status is SAVING, onDestroy
            // leaves this writer running.
            mStorage = new Playlist.PlaylistLoader(playlist);
            if (null == mStorage) {
                return;
            }

            try {
                mStorage.write(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the STATUS extra of this instance's broadcasts, and the preference feeds the
     * static readers.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;

        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from mStatus, so each caller must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS", mStatus.name());
        if (null != filename) {
            errorIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        mBroadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before sending, so a receiver that calls getCurrentPlaylist
            // sees the new one.
            mLoadedPlaylist = playlist;
            loadedIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            mBroadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is how receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        notLoadedIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS", mStatus.name());
        notLoadedIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);

        mBroadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastPlaylistExpanded(String originalPlaylistId, Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one, and the id sent is the id of the new
            // playlist.
            mLoadedPlaylist = newPlaylist;
            expandedIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

            mBroadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);

        mBroadcastManager.sendBroadcast(savedIntent);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone;
        // otherwise a pending or running loader is cancelled. A pending or running builder is
        // cancelled in every case.
        if (mStatus != PlaylistStatus.SAVING) {
            if ((mStorage != null)
                && (mStorage.isPending() || mStorage.isRunning())) {
                mStorage.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }

        if ((mPlaylistBuilder != null)
            && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
            mPlaylistBuilder.cancel();
        }

        super.onDestroy();
    }
}
