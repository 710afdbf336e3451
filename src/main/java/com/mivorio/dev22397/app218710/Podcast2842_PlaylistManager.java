/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers start the service with an action
 * intent, such as one from buildLoadIntent. onHandleIntent dispatches on the action to
 * loadPlaylist, the expander or savePlaylist, then publishes results into the static
 * currentPlaylist and AudioService. Every status change goes through setStatus, which also
 * persists it to private SharedPreferences, so the static getStatus, isLoading, isExpanding and
 * isSaving helpers can read it without a service instance. Cancel requests are acted on in
 * onStartCommand rather than in the queue, setting volatile flags that the worker checks after
 * each step.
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

public class Podcast2842_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
	 * it outlives the service and holds the last loaded or expanded playlist until replaced.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
	 * by onStartCommand and onDestroy to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by the expand branch on the worker thread, and cancelled from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only ever set to true, by a cancel in onStartCommand, so every later load or expand handled
	 * by the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_LOAD = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.ERROR";
	
    private static final String EXTRA_FILENAME = "com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev22397.app218710.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS";
    
    private static final String PREFERENCE_PREFIX = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.";
    public static String getPackagePrefix() {
    	return PREFERENCE_PREFIX;
    }
    
    private static final String PREFERENCES_NAME = "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager";
    private static final String STATUS_PREFERENCE_NAME = "STATUS";
    
    /**
     * One day: 1*24*60*60*1000 = 86,400,000 ms, which fits in an int; used only when a load intent
     * carries no max-age extra.
     */
    private static final int DEFAULT_PLAYLIST_CACHE_MILLISECS = 1*24*60*60*1000;

	public Podcast2842_PlaylistManager() {
		super("Podcast2842_PlaylistManager");
	}
	
	/**
	 * Sends a maximum age of 0, which loadPlaylist treats as accepting any age, so the one-day
	 * default never applies to intents built here.
	 */
	static Intent buildLoadIntent( Context context, String filename ) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Podcast2842_PlaylistManager.class );
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,(long)0);
		return intent;
	}
	
    /**
     * Reads the stored playlist only if its timestamp is within maxAgeMilliSecs of now, and
     * otherwise returns null with the reason left in status; a cancelled load leaves status
     * untouched for the caller to report. Example: with maxAge 86,400,000, a file written 2 hours
     * ago gives diff 7,200,000, so it is read and marked FRESH; one written 2 days ago gives
     * 172,800,000, so it is STALE. A future timestamp makes diff negative and STALE unless maxAge
     * is 0 or less.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {
    	long now;
    	long diff;
    	Playlist tempPlaylist = null;
    	loader = new Playlist.PlaylistLoader();
    	if( loader != null ) {
	    	try {
				now = System.currentTimeMillis();
		    	loader.open(this,filename);
				if( !loader.isCancelled() && !loader.hasError() ) {
					diff = now-loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if( maxAgeMilliSecs<=0 || (diff>=0 && diff<=maxAgeMilliSecs) ) {
						tempPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if( !loader.isCancelled() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return tempPlaylist;
    }
    
    /**
     * error starts true, so every path that does not finish the write ends in ERROR_SAVING plus an
     * error broadcast: a null playlist, a null or empty filename, or an IOException. Success sends
     * the saved broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean error = true;
    	if( playlist != null && filename != null && !"".equals(filename) ) {
        	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if( loader != null ) {
		    	try {
					loader.write(this,filename);
					error = false;
			    	setStatus(PlaylistStatus.SAVED);
			    	broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    	if( error ) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename,null);
    	}
    }
    
    /**
     * Single path for status changes: it updates the volatile field and persists the same value,
     * keeping the service and the static helpers in step.
     */
    private void setStatus( PlaylistStatus playlistStatus ) {
    	status = playlistStatus;
    	saveStatus(STATUS_PREFERENCE_NAME,status);
    }

    private void broadcastSaved( String filename ) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME,filename);
    	localBroadcastManager.sendBroadcast(intent);

    }
    
    private void saveStatus( String preferenceName,PlaylistStatus playlistStatus ) {
    	SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if( sharedPreferences!=null ) {
    		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
    		if( sharedPreferencesEditor!=null ) {
        		sharedPreferencesEditor.putString(preferenceName,playlistStatus.name());
        		// commit writes before returning, so a getStatus call made right afterwards
        		// already sees the new value.
        		sharedPreferencesEditor.commit();
    		}
    	}
    }
    
    /**
     * Sends the current status as EXTRA_STATUS, so callers must set the failure status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError( String filename, String playlistId ) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS,status.name());
    	if( filename!=null ) {
        	intent.putExtra(EXTRA_FILENAME,filename);
    	}
    	if( playlistId!=null ) {
        	intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
    	}
    	localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Works without a running service and returns UNKNOWN when nothing has been stored yet. Stored
     * values come only from saveStatus via name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if( sharedPreferences!=null ) {
    		if( sharedPreferences.contains(STATUS_PREFERENCE_NAME) ) {
    			String statusStr = sharedPreferences.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name());
    			playlistStatus = PlaylistStatus.valueOf(statusStr);
    		}
    	}
    	return playlistStatus;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end in
     * a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = getStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = getStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = getStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because onCreate precedes onStartCommand and
		// onHandleIntent; every broadcast relies on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// A save in progress is left to finish so the file write is not interrupted; a pending or
    	// running load is otherwise marked cancelled, and a pending or running expand is always
    	// cancelled.
    	if( status != PlaylistStatus.SAVING ) {
    		if( loader != null ) {
    			if( loader.isPending() || loader.isRunning() ) {
    				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
    			}
    		}
    	}
		if( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Load sets LOADING and calls loadPlaylist;
	 * any cancel flag overrides the result. A returned playlist becomes currentPlaylist and goes
	 * to AudioService; otherwise a not-loaded broadcast carries the reason. Expand builds a new
	 * playlist from the current one plus four string-array resources, publishes it and may save
	 * it. Save writes currentPlaylist. Cancel has already been acted on in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day, while buildLoadIntent always sends 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_CACHE_MILLISECS);
				if( filename != null && !"".equals(filename) ) {
					Playlist tempPlaylist = loadPlaylist(filename,maxAge);
					// Checked after loadPlaylist returns because a cancel from the main thread can
					// arrive mid-read; if any flag is set, the read playlist is discarded.
					if( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if( tempPlaylist != null ) {
			    		if( tempPlaylist != null ) {
			    			Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// currentPlaylist is set before AudioService is notified, so
				    		// getCurrentPlaylist already returns the new playlist during that
				    		// callback.
				    		Podcast2842_PlaylistManager.currentPlaylist = tempPlaylist;
				    		AudioService.onPlaylistLoaded(tempPlaylist);
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
				    		localBroadcastManager.sendBroadcast(broadcastIntent);
			    		}
					} else {
			    		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
			    		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
			    		broadcastIntent.putExtra(EXTRA_FILENAME,filename);
			    		localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist tempPlaylist = getCurrentPlaylist();
				if( tempPlaylist != null ) {
					String currentPlaylistName = tempPlaylist.id;
					boolean save = false;
					// Callers must pass all four array ids; a missing extra defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					Resources resources;
					
					// A null filename still turns saving on; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if( !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ) {
						save = true;
					}
					
					Playlist builtPlaylist = null;
					// A cancel that arrived before this request ran skips the build entirely.
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,tempPlaylist.id);
					} else if( tempPlaylist != null ) {
						resources = getResources();
						if( resources != null ) {
							expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
							if( expander != null ) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// Copies the current playlist's metadata onto the expander, so the
								// built playlist keeps its title, author, description and image.
								playlistExpander.title = tempPlaylist.title;
								playlistExpander.author = tempPlaylist.author;
								playlistExpander.description = tempPlaylist.description;
								playlistExpander.imageUrl = tempPlaylist.imageUrl;
								builtPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if( status == PlaylistStatus.CANCELLED_EXPANDING ) {
						// Already reported above.
					} else if( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylistName);
					} else if( builtPlaylist!=null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist;
						// currentPlaylist is replaced only after this call.
						AudioService.onPlaylistExpanded(builtPlaylist);
						if( builtPlaylist != null ) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		Podcast2842_PlaylistManager.currentPlaylist = builtPlaylist;
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
				    		localBroadcastManager.sendBroadcast(broadcastIntent);
				    	}
						// The save runs after the expanded broadcast, so status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if( save ) {
							savePlaylist(builtPlaylist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,currentPlaylistName);
					}
				} else {
					// There is no current playlist to expand, so no id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if( ACTION_SAVE.equals(action) ) {
				// SAVING is set here and again inside savePlaylist; a null currentPlaylist or
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			} else if( ACTION_CANCEL.equals(action) ) {
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
	 * load or expand is still running on the worker, which reads the flags set here. stopSelf then
	 * stops the service, which leads to onDestroy.
	 */
	@Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }	
}
