/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in an
 * instance field and in shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can check progress from other components. The loaded or expanded playlist
 * is held in a static field that receivers read through getCurrentPlaylist; expand and save work
 * on that playlist, so a load or setCurrentPlaylist must come first. Cancel requests act in
 * onStartCommand on the main thread, raising flags the worker checks and stopping the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast2883_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string is built from getActionPrefix, so an intent must use that
	 * same prefix for onHandleIntent to match it.
	 */
	private static final String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this process hear
	 * them; each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file that holds the name of the last status under PREFS_STATUS, written by
	 * putStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * One day in milliseconds: 1000*60*60*24 = 86,400,000, which fits in an int. It is used as the
	 * max age only when a load intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long FRESHNESS = 1000*60*60*24;

	/**
	 * Static so receivers and the static accessors see it; replaced after a successful load or
	 * expansion, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; once true it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Podcast2883_PlaylistManager() {
		super("Podcast2883_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this load reads the file
	 * whatever its timestamp; without the extra, onHandleIntent would use FRESHNESS.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast2883_PlaylistManager.class);
	    loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

	    return loadIntent;
	}

	/**
	 * Returns null on cancel, error, missing file or stale file, and sets a matching status. The
	 * loader is kept in playlistStorage so a cancel can reach it mid-read. Example: with
	 * maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the limit, so
	 * the status is STALE and null is returned; a future timestamp (age < 0) also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStorage = new Playlist.PlaylistLoader();

		if (playlistStorage != null) {
			try {
				// The time is taken before open, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();

				playlistStorage.open(this, filename);

				// Nothing is returned when loading was cancelled or failed
				if (!playlistStorage.isCancelled() && !playlistStorage.hasError()) {

					long age = now - playlistStorage.timestamp;

					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStorage.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	/*
	 * Returns UNKNOWN if no status set
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The stored value is an enum name written by putStatus; valueOf throws
		// IllegalArgumentException for any other string.
		PlaylistStatus status =  PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null ) {
			if (prefs.contains(PREFS_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Called from static field initializers, so it must stay static and return a value that needs
	 * no other static state.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING and an error broadcast. A successful write broadcasts PLAYLIST_SAVED and
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null && !"".equals(filename)) {

			// SAVING is set before the writer is stored, so onDestroy, which skips cancelling
			// while SAVING, lets the write finish.
			setStatus(PlaylistStatus.SAVING);
			this.playlistStorage = new Playlist.PlaylistLoader(playlist);

			if (playlistStorage != null) {
				try {
					playlistStorage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is read by broadcastError, onHandleIntent and onDestroy; the preference is read by
	 * the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {

				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next broadcast;
				// this runs on the worker thread.
				prefsEditor.commit();
			}
		}

	}

	/**
	 * Receivers get the current status name, which tells which step failed, e.g. ERROR_SAVING or
	 * CANCELLED_EXPANDING. Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);

		intent.putExtra(EXTRA_STATUS, status.name());

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Because the status persists, these return the last recorded step even when no service
	 * instance is running.
	 */
	static  boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static  boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any onHandleIntent call, which all broadcast methods rely on.
    	broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
    	// The loader is cancelled only when not saving, so a write in progress finishes; the
    	// expander is cancelled whenever it is pending or running.
    	if (status != PlaylistStatus.SAVING && playlistStorage != null &&
    			(playlistStorage.isPending() || playlistStorage.isRunning()))
    		playlistStorage.state = Playlist.PlaylistLoader.CancelState.CANCELLED;

    	if (playlistExpander != null && (playlistExpander.isPending() ||
    			playlistExpander.isRunning()))
    		playlistExpander.cancel();

    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread, one intent at a time in arrival order; cancel is acted on
        // earlier, in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored first so isLoadingOrExpanding reports true while the file is
            	// read.
            	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,FRESHNESS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {

					Playlist playlist = loadPlaylist(filename,maxAge);

					// A cancel from the main thread can arrive during the read, so cancellation is
					// checked after loadPlaylist returns; any of the three flags marks the load
					// cancelled.
					if (cancelled ||
							(playlistStorage != null && playlistStorage.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status that loadPlaylist set, such as NOT_FOUND or STALE, so
						// receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting so receivers calling getCurrentPlaylist get the
						// new playlist. The audio service hears of it only when not cancelled.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

            } else if (ACTION_EXPAND.equals(action)) {

            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist expandedPlaylist = null;

            	// Copied to a local so the whole expansion works on one playlist.
            	Playlist originalPlaylist = currentPlaylist;

            	if (originalPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}

            	String id = originalPlaylist.id;

            	// Each resource id falls back to 0 when its extra is absent.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);

            	// Saving needs the extra to be true and a filename that is not empty; savePlaylist
            	// itself rejects a null filename.
            	boolean save = ! "".equals(filename) &&
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	// A cancel that arrived earlier skips building the expander at all.
            	if (cancelled) {
           			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
           			broadcastError(null, id);
           			return;
            	} else {
					Resources resources = getResources();

					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.title);

						if (playlistExpander != null) {

    	            		String[] files = resources.getStringArray(filesResId);
    	            		String[] titles = resources.getStringArray(titlesResId);
    	            		String[] descriptions = resources.getStringArray(descriptionsResId);
    	            		String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expanded playlist keeps the original's id and title from the
							// constructor, plus this metadata and artwork.
							playlistExpander.artist = originalPlaylist.artist;
							playlistExpander.album = originalPlaylist.album;
							playlistExpander.year = originalPlaylist.year;

							playlistExpander.artwork = originalPlaylist.artwork;

    	            		expandedPlaylist = playlistExpander.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}

				// Cancellation is checked before the result, so a cancelled expansion is never
				// published even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);

				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);

				} else {
					// The audio service is told first, then currentPlaylist is replaced before the
					// broadcast, so receivers read the expanded list. Saving comes after, so
					// PLAYLIST_EXPANDED precedes PLAYLIST_SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					if (save)
						savePlaylist(expandedPlaylist, filename);
				}


            } else if (ACTION_SAVE.equals(action)) {

            	setStatus(PlaylistStatus.SAVING);

    			final String filename = intent.getStringExtra(EXTRA_FILENAME);

            	// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);


            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread when the intent arrives, so a cancel acts at once instead of
    	// waiting behind running work. The cancel intent still reaches onHandleIntent, where it
    	// does nothing.
    	if (intent != null) {
    		final String action = intent.getAction();

        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;

                if (playlistStorage != null)
                	playlistStorage.state = Playlist.PlaylistLoader.CancelState.CANCELLED;

                if (playlistExpander != null)
                	playlistExpander.cancel();

                // Stopping brings onDestroy, which again cancels any pending or running loader or
                // expander.
                stopSelf();
        	}
    	}

    	return super.onStartCommand(intent, flags, startId);
    }


}
