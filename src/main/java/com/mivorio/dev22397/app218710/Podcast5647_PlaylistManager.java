/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. A load reads
 * a playlist file and checks its age, an expand builds a new playlist from the loaded one plus
 * string-array resources, and a save writes a playlist to a file. The static loadedPlaylist links
 * these steps, so expand and save act on whatever the last successful load or expand stored. Every
 * step records a status both in a volatile field and in private shared preferences, which
 * readStatus and the is-helpers read from other components, and each outcome is reported through
 * local broadcasts. A cancel intent is caught in onStartCommand on the main thread, ahead of the
 * queue.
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

public class Podcast5647_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service: written by a successful load or expand and by
	 * setLoadedPlaylist, and read by expand, save and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String PACKAGE_PREFIX = "com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev22397.app218710.PlaylistManager.";
	/**
	 * Name of the private preferences file whose only written key, KEY_STATUS, holds the name of
	 * the last status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager";
	// intents - actions:
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	// broadcasts:
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	// intent extras:
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Volatile because the main thread reads it in onStartCommand and onDestroy while the worker
	 * thread replaces it; it holds the reader during a load and the writer during a save.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared, so any load or expand that this instance
	 * handles later ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast5647_PlaylistManager()
	{
		super("Podcast5647_PlaylistManager");
	}
	
	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a load started from this
	 * intent accepts a file of any age.
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null/* uri */, packageContext, Podcast5647_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can rely on it being
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Written before the read begins, so isLoadingOrExpanding reports true while the
				// file is open.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename /* file */))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null/* playlistId */);
					return;
				}
				// Leaves status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
				// the loader was cancelled.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel flag wins over a result that was already read; the expander tested here
				// is the one an earlier expand left, if any.
				if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null/* playlistId */);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before AudioService and the broadcast are told, so a receiver
						// calling getLoadedPlaylist gets this playlist; on success the status
						// stays FRESH.
						loadedPlaylist = playlist;
						// Told only now, so a load cancelled while reading does not reach the service.
						AudioService.onPlaylistLoaded(playlist);
						bintent.putExtra(EXTRA_FILENAME, filename);
						bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bintent);
					}
				}
				else
				{
					final Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Create new playlist from loadedPlaylist:
				final Playlist loadedPlaylist_ = loadedPlaylist;
				if (loadedPlaylist_ == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null/* filename */, null/* playlistId */);
					return;
				}
				final String playlistId = loadedPlaylist_.id;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				// All four ids are required: a missing extra reads as 0, which getStringArray
				// rejects with Resources.NotFoundException.
				final int resId_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int resId_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int resId_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resId_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set the save still runs and
				// savePlaylist reports ERROR_SAVING; only an empty name skips saving.
				saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null/* filename */, playlistId);
					return;
				}
				else
				{
					// Expand resources:
					final Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field before building so a cancel intent can reach it; the
						// new playlist keeps the loaded playlist's id, title, description, author,
						// image URL and link.
						expander = new Playlist.PlaylistExpander(loadedPlaylist_.id, loadedPlaylist_.title);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(resId_files);
							final String[] titles = resources.getStringArray(resId_titles);
							final String[] descriptions = resources.getStringArray(resId_descriptions);
							final String[] track_types = resources.getStringArray(resId_track_types);
							expander.description = loadedPlaylist_.description;
							expander.author = loadedPlaylist_.author;
							expander.imageUrl = loadedPlaylist_.imageUrl;
							expander.link = loadedPlaylist_.link;
							playlist = expander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
				}
				// Catches a cancel that arrived while tracks were being added.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null/* filename */, playlistId);
					return;
				}
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notified with the expanded playlist, before loadedPlaylist is replaced below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						final Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the shared playlist makes a later save, including the one just
						// below, write the expanded version.
						loadedPlaylist = playlist;
						bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bintent);
					}
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null/* filename */, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a null
				// loadedPlaylist or a null or empty filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while status is SAVING, so a write in progress is left alone,
		// while a pending or running read or expansion is cancelled when the service stops.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning()))
		{
			playlistIo.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Each load builds a fresh loader and publishes it at once, so a cancel flags this read
		// rather than an older one.
		playlistIo = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistIo != null)
		{
			try
			{
				// Age is measured from the start of this request. Example: a file stamped 5000 ms
				// before startTime with a max age of 86400000 is fresh, while a file stamped in
				// the future gives a negative age and is stale unless max age is 0 or less.
				final long startTime = System.currentTimeMillis();
				
				playlistIo.open(this, filename);
				
				// Check results of loading:
				if (!playlistIo.isCancelled() && !playlistIo.hasError())
				{
					final long age = startTime - playlistIo.timestamp;
					// Validate freshness of playlist data:
					// WARNING: maxAgeMillis of 0 means to bypass freshness check.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = playlistIo.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistIo.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Must come before the IOException catch, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Rejects a missing playlist or a null or empty filename before the writer is touched.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces playlistIo with a writer wrapping the playlist; onDestroy sees SAVING and
		// leaves it running.
		playlistIo = new Playlist.PlaylistLoader(playlist);
		if (playlistIo == null)
		{
			return;
		}
		try
		{
			playlistIo.write(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			// Send broadcast - playlist saved:
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs or a broadcast goes out.
				edit.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// Keeps the in-memory status, which the broadcasts use, equal to the stored one, which
		// other components read.
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has ever been written to the preferences file.
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				resultStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return resultStatus;
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the failing status first.
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			bintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bintent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent bintent = new Intent();
		bintent.setAction(BROADCAST_PLAYLIST_SAVED);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bintent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel flags are raised at once on the main thread instead of waiting behind queued
		// work. The intent still goes to super and is queued, where onHandleIntent ignores it, and
		// stopSelf leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistIo != null)
			{
				playlistIo.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		// Check Playlist status of preferences, if available:
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// Reads the stored status, so it works from any context even when this service is not
		// running.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		// Check Playlist status of preferences, if available:
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Check Playlist status of preferences, if available:
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Replaces the playlist that the next expand or save will use.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
}
