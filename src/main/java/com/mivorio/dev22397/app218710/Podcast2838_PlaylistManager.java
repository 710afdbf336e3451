/*
 * Runs playlist work in the background, one queued intent at a time: LOAD reads a playlist file,
 * EXPAND builds a larger playlist from the current one plus resource string arrays, and SAVE
 * writes the current playlist to a path. Each step records a PlaylistStatus in a volatile field
 * and in shared preferences, so other components can poll it through readStatus and the is…
 * helpers. Results go out as local broadcasts carrying the file name, playlist id or status. LOAD
 * and EXPAND store their result in the static currentPlaylist, which EXPAND and SAVE read, so one
 * of them (or setCurrentPlaylist) must run first. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the loader or expander that the worker thread checks.
 */
package com.mivorio.dev22397.app218710;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast2838_PlaylistManager extends IntentService {

	// Static/constant fields

	private static final String action = "com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.action.";

// LOAD
	private static final String ACTION_LOAD = action + "LOAD";
	/**
	 * Receivers must match these actions together with CATEGORY_DEFAULT, which every broadcast
	 * here adds.
	 */
	private static final String broadcast = "com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = broadcast + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcast + "PLAYLIST_NOT_LOADED";
// EXPAND
	private static final String ACTION_EXPAND = action + "EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = broadcast + "PLAYLIST_EXPANDED";
// SAVE
	private static final String ACTION_SAVE = action + "SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = broadcast + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = broadcast + "ERROR";
// CANCEL
	private static final String ACTION_CANCEL = action + "CANCEL";
// Extras
	private static final String extra = "com.mivorio.dev22397.app218710.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = extra + "FILENAME";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = extra + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = extra + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = extra + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = extra + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extra + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extra + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extra + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extra + "SAVE_AFTER_EXPANDING";
// Preferences
	private static final String PREFS_NAME = "com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours. It applies only when a LOAD intent has no max-age extra;
	 * createLoadIntent always puts 0, so its loads never go stale.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

// Private fields

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	public Podcast2838_PlaylistManager() {
		super(Podcast2838_PlaylistManager.class.getSimpleName());
		// The field starts UNKNOWN for each new instance, while the persisted status may still
		// hold the value from an earlier run.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent ret = new Intent(ACTION_LOAD, null, context, Podcast2838_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, fileName);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

// Package-private static methods

	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Stays UNKNOWN when nothing was stored; a stored string that is not a constant name makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		//noinspection ConstantConditions
		if (pref != null && pref.contains(PREF_STATUS)) {
			String status = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(status);
		}
		return ret;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

// Static private fields

	private static Playlist currentPlaylist;

	/**
	 * Static, so the playlist outlives the service instance and is shared with every later intent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

// Instance private methods

	private Playlist loadPlaylist(String fileName, long maxAge) {
		// Returns null when the open is cancelled or fails, the file is missing or stale, or an
		// IOException occurs; each case except cancellation sets its own status. On success the
		// status is FRESH.
		Playlist ret = null;

	//noinspection ConstantConditions
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured from when the request
				// started.
				long timeNow = System.currentTimeMillis();

				loader.open(this, fileName);

				// A cancelled open returns null without changing status, so the caller's LOADING
				// is kept. A failed open returns null with ERROR_LOADING.
				if (loader.isCancelled() || loader.hasError()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000 >
				// maxAge, so the result is STALE. A timestamp in the future gives a negative age
				// and is also treated as stale.
				long age = timeNow - loader.timestamp;
				if (maxAge > 0) {
					if (age < 0 || age > maxAge) {
						// Stale playlist
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				ret = loader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must come first to
				// report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * A null playlist or a null or empty path falls through to ERROR_SAVING plus an error
	 * broadcast, as does a failed write. Only a successful write returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
		//noinspection ConstantConditions
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				// The write uses the loader field, which onDestroy leaves running while the status
				// is SAVING.
				loader.write(this, path);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(path);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	private void setStatus(PlaylistStatus value) {
		// Every change is persisted too, so readStatus in other components sees the same value.
		status = value;
		saveStatusPref(PREF_STATUS, value);
	}

	private void broadcastSaved(String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(intent);
	}

	@SuppressLint("CommitPrefEdits")
	private void saveStatusPref(String key, PlaylistStatus value) {
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		//noinspection ConstantConditions
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();

			//noinspection ConstantConditions
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the next step or broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String path, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null)
			intent.putExtra(EXTRA_FILENAME, path);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

// Static package-private methods

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		// These checks read the persisted status rather than the field, so they work without a
		// reference to a running instance.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus current = readStatus(cw);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus current = readStatus(cw);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

// Instance method overrides

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every handler and broadcast helper uses it and onCreate runs before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish; a running load and
		// any running expansion are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}

		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the file name is checked, so a bad request moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// A result is dropped if a cancel arrived at any point, including one that
					// flagged the loader after open had already returned.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedBroadcast = new Intent();
								loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before AudioService is notified and the
								// broadcast goes out, so both see the new playlist.
								currentPlaylist = playlist;
								AudioService.onPlaylistLoaded(playlist);
								loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
								loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedBroadcast);
							}
						} else {
							Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left, e.g. STALE or NOT_FOUND,
							// so receivers can tell why loading failed.
							notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(notLoadedBroadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes one snapshot of the shared playlist; later steps use this copy even if
				// currentPlaylist changes.
				Playlist orig = currentPlaylist;
				Playlist expanded = null;
				if (orig != null) {
					String playlistId = orig.id;
					// A missing extra gives 0, which is not a valid resource id, so all four ids
					// must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String persistPath = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes this check. If the flag is set, savePlaylist then rejects
					// the path with ERROR_SAVING after the expansion succeeds.
					boolean persist = !"".equals(persistPath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					} else {
						if (orig != null) {
							Resources res = getResources();
							if (res != null) {
								//noinspection ConstantConditions
								expander = new Playlist.PlaylistExpander(orig.id, orig.title);
								if (expander != null) {
									String[] filenames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descsResId);
									String[] trackTypes = res.getStringArray(typesResId);
									// The expanded playlist keeps the original's id, title,
									// author, category, description and image.
									expander.author = orig.author;
									expander.category = orig.category;
									expander.description = orig.description;
									expander.imageUrl = orig.imageUrl;
									expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// addTracks or build can be cut short by a cancel from onStartCommand, which
					// is reported as CANCELLED_EXPANDING instead of success.
					if (expander == null || !expander.isCancelled()) {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expanded);

							if (expanded != null) {
								Intent expandedBroadcast = new Intent();
								expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(expandedBroadcast);
							}

							// Saving happens after the expanded broadcast, so the status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (persist) {
								savePlaylist(expanded, persistPath);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread while onHandleIntent may still be busy, so the
				// flags take effect at once; super still queues the intent, and onHandleIntent
				// ignores CANCEL.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}

		return super.onStartCommand(intent, flags, startId);
	}

}
