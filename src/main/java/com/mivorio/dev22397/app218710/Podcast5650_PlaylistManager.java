/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * storing each step's status in private preferences and reporting results as local broadcasts. A
 * load reads a file through a PlaylistLoader and checks its age. A save writes the shared last
 * playlist. An expand builds a new playlist from four string-array resources plus the last
 * playlist's settings, and can save it afterwards. The static last playlist is shared state:
 * successful load and expand broadcasts replace it and the save and expand actions read it, so
 * those actions depend on an earlier load or setLastPlaylist. Cancel requests are acted on as they
 * arrive on the main thread, marking the loader and expander so the running request ends with a
 * cancelled status.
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

public class Podcast5650_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers through the static accessors; set when a load or
	 * expand result is broadcast and read by the save and expand actions.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; setStatus mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared on this instance, so any later load or expand it
	 * handles also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Reads the value stored by setStatus, so other components can query progress without a
	 * service instance; gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusText = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;
	}

	public Podcast5650_PlaylistManager() {
		super("Podcast5650_PlaylistManager");
	}

	/**
	 * Load requests built here carry a max age of 0, so loadPlaylist accepts the file whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.action.LOAD", null, context,
				Podcast5650_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Carries the current status so receivers can tell which step failed; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field used in broadcasts and the stored copy read by the static queries in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable. On cancel the
	 * status is left as the caller set it, and onHandleIntent checks for cancellation
	 * afterwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		// Stored in the field before opening so a cancel request or onDestroy on the main thread
		// can mark this loader while it reads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					// Example: timestamp 1000 and now 5000 give an age of 4000. That passes a limit
					// of 86400000 (one day). A negative age, from a save time after now, fails any
					// positive limit.
					long age = now - loader.timestamp;
					// A positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// STALE leaves the result null, so onHandleIntent sends a not-loaded
						// broadcast carrying this status.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// A missing file gets NOT_FOUND rather than ERROR_LOADING, so not-loaded receivers
				// can tell the two cases apart.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * The action and broadcast names used here begin with this string; the extra keys do not.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.";
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The intent carries only the id; the playlist is published through lastPlaylist
			// before sending, so getLastPlaylist already returns it when the local broadcast is
			// delivered.
			lastPlaylist = playlist;
			intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = playlist;
			intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed by every broadcast helper; IntentService calls onCreate before any
		// onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a write in progress is left to
		// finish; an expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches the loader and
		// expander while onHandleIntent is still busy; the intent still goes to super, which
		// queues it, and onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails at once with ERROR_SAVING, before SAVING is stored.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The field now holds the writing loader, so a cancel request marks this one.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored first so isLoading reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation overrides any result: even a playlist that loaded is dropped and
			// reported as CANCELLED_LOADING.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// The audio service learns of the playlist, only once the load was not cancelled,
				// before the loaded broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
				broadcastLoaded(playlist, filename);
			} else {
				broadcastNotLoaded(filename);
			}
		} else if ("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME");
			// Saves the shared last playlist, not one from the intent; a null last playlist ends
			// in ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
		} else if ("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		} else if ("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = lastPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Playlist expanded = null;
			// Each of these four extras names a string-array resource read below.
			int filesId = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsId = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesId = intent.getIntExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFilename = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME");
			// Saving afterwards needs the flag and a filename other than the empty string; a null
			// filename still passes here and savePlaylist turns it into ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(saveFilename))
					&& intent.getBooleanExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// A cancel that arrived before expansion starts stops the request before any resource
			// is read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] sourceFiles = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						// The expander starts from the last playlist's id, title, info, flags,
						// options and extras, then adds tracks from the four arrays.
						expander.info = playlist.info;
						expander.flags = playlist.flags;
						expander.options = playlist.options;
						expander.extras = playlist.extras;
						expanded = expander.addTracks(sourceFiles, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked before the result is used, so a cancelled expansion is never published even
			// if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service, the broadcast and lastPlaylist all get the expanded
				// playlist.
				AudioService.onPlaylistExpanded(expanded);
				broadcastExpanded(expanded);
				// The save runs after the expanded broadcast and moves the stored status on from
				// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
	}
}
