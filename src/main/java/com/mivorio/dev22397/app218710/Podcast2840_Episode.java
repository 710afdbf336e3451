/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. onStart fetches the playlist from
 * Podcast2840_PlaylistManager, binds AudioService and AudioCacheService, and registers three local
 * broadcast receivers. onStop saves the cache, unbinds both services, unregisters the receivers
 * and sets the service fields to null. trackIndex is the shared state: showTrack sets it, and most
 * checks either compare it with the service's current index or look up the item at it. Playback
 * requests reach AudioService as start intents that carry the track index, player type 2 and
 * usually a seek position. The seek bar, status text and menu visibility are refreshed from both
 * services and from the broadcasts they send.
 */
package com.mivorio.dev22397.app218710;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev22397.app218710.AudioService.PlaybackState;
import com.mivorio.dev22397.app218710.CacheItem.CacheState;

import java.util.Date;

/**
 * Overrides the MivorioActivity hooks for the toolbar, parent lookup, ads and analytics. The rest
 * of the class is built around the two service connections and the track shown in trackIndex.
 */
public class Podcast2840_Episode extends MivorioActivity {

	/**
	 * Index of this track in the current playlist.
	 */
	private int trackIndex = -1;

	/**
	 * Whether this activity shows the Share menu item.
	 */
	private boolean showShare = true;
	
	/**
	 * Stays null until onCreateOptionsMenu runs. onPrepareOptionsMenu and updateGotoMenu then show
	 * it only while the service plays this playlist on a track other than the one on screen.
	 */
	private MenuItem gotoItem;
	
	/**
	 * This constant determines whether downloading is allowed by this app.
	 * If false, the menu items and context menu items for downloading will
	 * be removed.
	 */
	private static boolean downloadAllowed = true;

	/**
	 * Static, so every instance of this screen shares one checker. isParentReachable is its only
	 * caller and passes the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Starts as STREAM and is replaced in each onStart by the saved preference. The play button
	 * and context item 15 use it, while context item 14 always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * The ID of this podcast.
	 * <p>This ID is set in onCreate().
	 */
	int podcastId = -1;

	// This variable holds the current Playlist.
	private Playlist playlist;

	// Audio Service
	private AudioService audioService;
	/**
	 * Non-null exactly while registered with broadcastManager. onStart registers a receiver only
	 * when the field is null, and onStop nulls it after unregistering, so the receiver is never
	 * registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private ServiceConnection audioConnection;
	/**
	 * True only after onServiceConnected received a live service. audioBinding is set as soon as
	 * bindService is requested, so onStart skips binding while either flag is set. onStop clears
	 * both flags.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	
	// Audio Cache Service
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	/**
	 * Set before bindService is called, and cleared in onStop along with cacheBound. This lets
	 * onStop unbind a connection that was requested but never completed.
	 */
	private boolean cacheBindRequested;

	// FileDownloader Receiver
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Views are looked up lazily with findViewById and cached. onStop clears statusText and
	 * seekBar, so their getters and setters fetch them again after a restart.
	 */
	private ImageButton playButton;
	private PlayClickListener playListener = new PlayClickListener();
	private ImageButton pauseButton;
	private PauseClickListener pauseListener = new PauseClickListener();
	private View buttonsLayout;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;

	/**
	 * Created when the activity is constructed and bound to that thread's looper. The DELETED
	 * branch of the cache receiver uses it for its delayed status refresh.
	 */
	private final Handler handler = new Handler();
	// Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
    /**
     * Flipped on every tick of blinkTimer, so the current-time text alternates between visible and
     * invisible. stopBlinking forces it back to visible.
     */
    private boolean blinkVisible;
    private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The tint that applyColor applies to the play and pause icons and to the time, status, track
	 * and date texts. applyColor replaces it with the swatch colour or the toolbar theme colour.
	 */
	private int themeColor = -536870913;
	/**
	 * Set only from a swatch background other than -1. It colours the controls area and the
	 * episode header.
	 */
	private int toolbarColor;

	/**
	 * All three receivers are registered with this local manager, so they receive only broadcasts
	 * sent through LocalBroadcastManager inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	// ---------------------------------------------------------------------------
	// Overrides
	// ---------------------------------------------------------------------------


	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker and passes this activity with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// The names of the possible parent activity classes come from a string array resource, not
		// from code.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast2840_activity_title);

		//Set the content layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated into the music_controls stub from episode_controls. Later
		// lookups of play, pause, buttons and the time texts depend on this inflation.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID, the inflated controls keep the root id from their own
			// layout file.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Apply controls listeners.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// A long press on the play button, the pause button or the buttons area opens the menu
			// that onCreateContextMenu builds.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		
		// Set the podcast id.
		if (podcastId == -1) {
			// Resolved only once per instance, from the fully qualified podcast class name.
			// showTrack uses it when building its name text.
			podcastId = ThemeResolver.resolveId(this,
					"com.mivorio.dev22397.app218710.Podcast2840");
		}

		if (savedInstanceState != null) {
			// onSaveInstanceState always writes this key, so the index saved earlier comes back,
			// including -1 when no track had been shown.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// If audio track state is not already set ...
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				// Read the track index from the intent.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast2840_PlaylistManager.getCurrentPlaylist();

				showTrack(trackIndex);
			}
		}
		
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		
		// While this screen has focus, the hardware volume keys adjust the music stream that the
		// player uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means no swatch colour has arrived yet, so applyColor falls back to the toolbar theme
		// colour.
		applyColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast2840_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int track = -1;
			// A trackIndex kept from an earlier showTrack or from restored state wins over the
			// intent extra. That way the same episode is shown again after the screen is stopped
			// and restarted.
			if (trackIndex != -1) {
				track = trackIndex;
				showTrack(track);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}
		// Re-read on every start, so a change made on the preferences screen affects the next play
		// tap.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The connection object is created anew for each bind. onStop unbinds it and clears both
		// flags.
		if (!audioBound && !audioBinding) {
			this.audioBinding = true;
	        this.audioConnection = new ServiceConnection() {
	            public void onServiceConnected(ComponentName className, IBinder service) {
	                // The binder hands over the service through a holder whose get() can yield
	                // null. In that case nothing is marked as bound and the callback returns at
	                // once.
	                audioService = (AudioService) ((ServiceBinder) service).service.get();
	                if (audioService == null) {
	                	return;
	                }
	                
	                audioBound = true;
	                
	        		// Get the current seek position and playback state.
					updateSeekBar();
	    			
	                // If another playlist is currently playing and its type
	                // and activity classname matches our data model ...
	                if (playlist != null) {
	                	Playlist audioPlaylist = audioService.getPlaylist();
	                	// There are three outcomes here. If the service holds a matching playlist,
	                	// this screen adopts the service's instance, so both share the current
	                	// index and playback state. If it holds a different playlist that is not
	                	// preparing, playing or paused, this screen's playlist replaces it and
	                	// playerType becomes 2. If it holds no playlist or an empty one, this
	                	// playlist is installed the same way. An active playlist from elsewhere is
	                	// left alone.
	                	if (audioPlaylist != null && audioPlaylist.size() != 0) {
	                    	// if same playlist
	                    	if (playlist.matches(audioPlaylist)) {
	                    		// use the actual playlist.
	                    		playlist = audioPlaylist;
	                    	}
	                    	// otherwise if not active
	                    	else if (!(audioPlaylist.playbackState == PlaybackState.Preparing
	                    			|| audioPlaylist.playbackState == PlaybackState.Playing
	                    			|| audioPlaylist.playbackState == PlaybackState.Paused)) {
	                    		// set my playlist.
	                    		audioService.setPlaylist(playlist);
	                    		audioService.playerType = 2;
	                    	}
	                	}
	                	else {
                    		// set my playlist.
                    		audioService.setPlaylist(playlist);
                    		audioService.playerType = 2;
	                	}
	    				// Menu visibility depends on audioService, which has just become
	    				// available, so the options menu is rebuilt.
	    				supportInvalidateOptionsMenu();
	    				// When the service is paused on the same item this screen shows, the time
	    				// text is left steadily visible instead of blinking.
	    				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
	    					if (audioService.state == PlaybackState.Paused) {
	        					// If displayed track URI matches current track URI ...
	        					AudioItem item = playlist.getCurrentItem();
	        					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
	        						stopBlinking();
	        					}
	    					}
	    				}
		                return;
	                }
	                else {
	                	// With no playlist of our own, the service's playlist is taken only if
	                	// this class name equals its activityName or contains its
	                	// activityNameFragment. That keeps a playlist started by another screen
	                	// from being shown here.
	                	Playlist audioPlaylist = audioService.getPlaylist();
	                	// Player type 2 is the value that this screen writes into the service and
	                	// into its bind and play intents.
	                	if (audioPlaylist != null && audioPlaylist.size() > 0 &&
	                			audioService.getPlayerType() == 2) {
	                		String activityClassName = Podcast2840_Episode.this.getClass().getName();
	                		if (activityClassName.equals(audioPlaylist.activityName)
	                				|| activityClassName.contains(audioPlaylist.activityNameFragment)) {
	                			playlist = audioPlaylist;
	                			showTrack(playlist.getCurrentIndex());
	                		}
	                	}
	                }
	            }

	            public void onServiceDisconnected(ComponentName className) {
	            	// The framework calls this when the service connection is lost, not in
	            	// response to unbindService. Both fields are cleared here so that later checks
	            	// see no service.
	            	audioBound = false;
	            	audioService = null;
	            }
	        };

	        // Bind the service.
	        Intent serviceIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null,
	        		this.getApplicationContext(), AudioService.class);
	        // The bind intent carries player type 2, the same value that the STATE_CHANGED
	        // receiver requires before it updates this screen.
	        serviceIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
	        // BIND_AUTO_CREATE creates the service if needed but does not start it. Playback
	        // itself is requested through startService in startAndBind.
	        this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
	        this.cacheConnection = new ServiceConnection() {
	            public void onServiceConnected(ComponentName className, IBinder service) {
	            	audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();

					// Set even when the holder yields no service. The remaining work runs only
					// when a service instance was obtained.
					cacheBound = true;

	            	if (audioCacheService != null) {
	                	// Set the default name to use as the default cache name.
	                	audioCacheService.openCacheFile("audio_cache.dat");

						// Load cache and merge saved cache.
						audioCacheService.mergeCacheFile("Podcast2840_cache.dat");

	                	// If we have a playlist ...
	                	if (playlist != null) {
	    					// Get the current track URI.
	                    	AudioItem item = playlist.getItem(trackIndex);
	    	    			// With no item at trackIndex (for example, while trackIndex is still
	    	    			// -1) the status, progress and menu updates below are skipped.
	    	    			if (item != null) {
	    	    				// Show the current status of the track.
	    						updateCacheStatus(item.uri);

	    						// If restoring same track ...
	    						boolean restoreProgress = true;
	    						// Saved progress is restored only when the playback service is not
	    						// on this very track. When it is, updateSeekBar has already shown
	    						// the live position, and the stored value would overwrite it.
	    						if (audioService != null)
	    						{
	    		                	if (playlist.matches(audioService.getPlaylist())) {
	    		        				if (audioService.currentIndex == trackIndex) {
	    		        					restoreProgress = false;
	    		        				}
	    		                	}
	    						}
	    						if (restoreProgress) {
	    							// Attempt to restore the progress bar.
	    							restoreProgress(item.uri);
	    						}
	    	    			}
	    	    			// Runs once the cache is ready, because the download, cancel and
	    	    			// delete items depend on the cache state.
	    	    			updateMenuItems();
	                	}
	            	}
	            }

	            public void onServiceDisconnected(ComponentName className) {
	            	cacheBound = false;
	            	audioCacheService = null;
	            }
	        };

	        // Start and bind the service.
	        Intent serviceIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null,
	        		this.getApplicationContext(), AudioCacheService.class);
	        // The service is started as well as bound, so it keeps running after onStop unbinds
	        // it. BIND_WAIVE_PRIORITY stops the binding from raising the service's process
	        // priority to this activity's level.
	        this.startService(serviceIntent);
	        this.bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE
	        		| Context.BIND_WAIVE_PRIORITY);
		}
		else if (cacheBound && audioCacheService != null) {
        	// Set the default name to use as the default cache name.
        	audioCacheService.openCacheFile("audio_cache.dat");

			// Load cache and merge saved cache.
			audioCacheService.mergeCacheFile("Podcast2840_cache.dat");
		}

		// Register the broadcast receiver.
		if (audioReceiver == null) {
			// This filter covers every action that AudioServiceReceiver handles. An action left
			// out here never reaches the receiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			// The FileDownloader receiver gets the progress, cancel and error events that drive
			// the download progress bar and the status text.
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			// Covers cache load, download, status, delete, cancel and error events. Each handler
			// in the receiver ignores events for a file other than the one on screen.
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Update the UI.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

    	// Called before the cache service field is nulled below, so the current service reference
    	// is passed along with the save request.
    	AudioCacheService.requestSave(this, audioCacheService);

		// Unbind from the service
		if (audioBound || audioBinding) {
			// unbindService is called with the connection passed to bindService. This also covers
			// the case where the bind was still pending.
			this.unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		// Unbind from the service, also while its bind is still pending
		if (cacheBound || cacheBindRequested) {
			this.unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister the broadcast receiver.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Clearing these two views makes the lazy lookups find them again. It also ends
		// progressUpdater's chain, because that runnable does nothing when seekBar is null.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void setContentView() {
		// Supplies the layout to the base class. The music_controls stub that onCreate inflates
		// lives in this layout.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so that updateMenuItems and updateGotoMenu can change their
		// visibility outside the menu callbacks.
		this.gotoItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				// MenuItem.SHOW_AS_ACTION_ALWAYS keeps Share in the toolbar instead of
				// the overflow menu.
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
		// -1 means no background colour came with the swatch. The content colour is still passed
		// on to applyColor, which treats -1 the same way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			// If the music controls layout exists ...
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColor(contentColor);
	}

	/**
	 * A contentColor of -1 makes this use the theme's toolbar colour. If that attribute resolves
	 * to 0, themeColor keeps its current value. The colour is then applied to each view that
	 * exists.
	 */
	private void applyColor(int contentColor) {
		if (contentColor != -1) {
			themeColor = contentColor;
		}
		else {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// If got the toolbar theme ...
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getColor(ThemeUtils.resolveReference(this, toolbarTheme));
			}
		}

		// Tint the playback controls and texts.
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its colour with themeColor.
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

	    TextView textView = (TextView)findViewById(R.id.time_current);
	    if (textView != null) {
	    	textView.setTextColor(themeColor);
	    }
	    textView = (TextView)findViewById(R.id.status_text);
	    if (textView != null) {
	    	textView.setTextColor(themeColor);
	    }
	    textView = (TextView)findViewById(R.id.time_total);
	    if (textView != null) {
	    	textView.setTextColor(themeColor);
	    }
	    textView = (TextView)findViewById(R.id.track_text);
	    if (textView != null) {
	    	textView.setTextColor(themeColor);
	    }
	    textView = (TextView)findViewById(R.id.date_text);
	    if (textView != null) {
	    	textView.setTextColor(themeColor);
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoItem != null) {
			// If there is a current track different from this one ...
			if (playlist != null && audioService != null) {
				boolean sameAsPlaylist = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Shown only when the service plays this playlist and its current index is set and
				// differs from the one on screen. For example, with the current index 3 and
				// trackIndex 5 it is visible. With 5 or -1 it is hidden.
				gotoItem.setVisible(sameAsPlaylist && currentTrack != -1
						&& currentTrack != trackIndex);
			}
			else {
				gotoItem.setVisible(false);
			}
		}

		if (downloadAllowed && audioCacheService != null && playlist != null) {
			// Empty when there is no item at trackIndex. The cache service is then asked about an
			// empty URI.
			String uri = getCurrentFile();

			// If the item is downloadable and not already downloaded ..
			AudioItem item = playlist.getItem(trackIndex);
			// True only for a downloadable item that the cache does not yet hold. Download and
			// cancel are both hidden once the file is downloaded.
			boolean downloadable = item != null && item.isDownloadable()
					&& !audioCacheService.isDownloaded(uri);

			if (downloadItem != null) {
				// Download needs a state that canStartDownload accepts, while cancel needs QUEUED
				// or DOWNLOADING, so the two items are never shown together.
				downloadItem.setVisible(downloadable && canStartDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable()
						&& audioCacheService.isDownloaded(getCurrentFile()));
			}
		}
		else {
			// Downloading is disabled, or the cache service or playlist is missing, so all three
			// download items are hidden.
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// With the cache service bound, the download is started directly. Otherwise a DOWNLOAD
		// start intent carries the URI with autoplay off, and the service handles it after it
		// starts.
		case R.id.download: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			}
			else {
				// Start an intent to have the app download the file.
				Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}

		// Nothing happens while the cache service is not bound. There is no intent fallback here,
		// unlike download and delete.
		case R.id.cancel_download: {
			// Stop the download (if active).
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}

		// Deletion goes through the bound service, or through a DELETE start intent when the
		// service is not bound.
		case R.id.delete: {
			// If cache service is available ...
			if (audioCacheService != null) {
				// Delete the downloaded file (and cache).
				audioCacheService.deleteCache(getCurrentFile());
			}
			else{
				// Start an intent for the app to delete the downloaded file.
				Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		}

		case R.id.goto_current_track: {
			// 0 is replaced by one of the two error strings on every path that reaches the Toast
			// below. The successful path returns earlier.
			int errorId = 0;
			if (playlist != null) {
				// Get current track.
				int currentTrack = playlist.getCurrentIndex();
				// If set ...
				if (currentTrack != -1) {
					// Show current track.
					showTrack(currentTrack);
					return true;
				}
				else {
					errorId = R.string.no_current_track;
				}
			}
			else {
				errorId = R.string.error_no_playlist;
			}
			Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
			return true;
		}

		// isPlaylistActive only checks the playlist, so the seek targets whatever track the
		// service is on. The stored progress of the service's current item is reset to 0. The bar
		// and time text on screen reset only when that track is the one shown.
		case R.id.rewind: {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime(TIME_ZERO);
					}
				}
			}
			return true;
		}

		// The player is stopped through a STOP start intent, and only while the service holds this
		// playlist.
		case R.id.stop: {
			if (isPlaylistActive()) {
				// Stop the player service.
				Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}

		// Builds "title (author, artist, date) uri" and skips the parts that are missing. For
		// example, title T with author A, no artist and an unparseable date gives "T (A) "
		// followed by the URI. When a date is present but cannot be parsed and there is no author
		// or artist, the result is "T () ".
		case R.id.share: {
			// Build the share text.
			String title = getTitle().toString();
			// Without a playlist, the activity title is shared with no URI. When there is no item
			// at trackIndex, an empty title is used.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
	    		if (audioItem != null) {
					title = audioItem.title;
					String author = audioItem.author;
					String artist = audioItem.artist;
					String pubDate = audioItem.date;
	
					// Build the title.
					boolean contains_author = (author != null && author.length() > 0);
					boolean contains_artist = (artist != null && artist.length() > 0);
					boolean contains_pubdate = (pubDate != null && pubDate.length() > 0);
					if (contains_author || contains_artist || contains_pubdate) {
						title += " (";
						if (contains_author) {
							title += author;
							if (contains_artist) {
								title += ", " + artist;
							}
							if (contains_pubdate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (contains_artist){
							title += artist;
							if (contains_pubdate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (contains_pubdate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								title += DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_ABBREV_ALL
										| DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
					title += " ";
					title += audioItem.uri;
	    		}
	    		else {
	    			title = "";
	    		}
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// The composed title is inserted into the listening_to format string before it is sent
			// as plain text.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
					title));
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			return true;
		}

        case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
        	return true;
        }

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The ids 11 to 19 are the ones that onCreateContextMenu adds through addMenuItem. Item 11
		// downloads and then plays.
		case 11: {
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// Generate a request code to use (hopefully) unique.
					int requestCode = RequestCodes.next();

					// Create the pending intent used by the cache service
					// once the download completes.
		            String name = currentItem.title;
					// This pending intent goes to the cache service and is meant to start playback
					// of this track once the download finishes. Without the bound service it
					// travels in the AUTOPLAY_INTENT extra.
					PendingIntent pendingIntent = Podcast2840.buildPlayPendingIntent(this,
							playlist, trackIndex, name, requestCode);
					if (audioCacheService != null) {
						// Use cache service to download the file.
						audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
					}
					else {
						// Start an intent to have the app download the file.
						Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		}

		// Same as the download options item: the bound service is used directly, or a DOWNLOAD
		// start intent is sent with autoplay off.
		case 12: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			}
			else {
				// Start an intent to have the app download the file.
				Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}

		case 13: {
			// Stop the download (if active).
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}

	    case 14: {
			// Item 14 always streams, whatever the preference says. Item 15 uses the preferred
			// playMode.
			startPlayback(PlayMode.STREAM);
			getActivityTitleForAnalytics();
	        return true;
	    }

	    case 15: {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
	        return true;
	    }

	    case 16: {
	    	// If audio is playing in this playlist at this activity ...
	    	if (isCurrentPlaying()) {
	    		// Pause playback
	    		pausePlayback();
	    	}
	        return true;
	    }

	    case 17: {
			if (isPlaylistActive()) {
				// Stop the player service.
				Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
	        return true;
	    }
	    
	    // Same rewind logic as the options item: it seeks the service's current track and resets
	    // the bar only when that track is the one shown.
	    case 18: {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime(TIME_ZERO);
					}
				}
			}
	        return true;
	    }
	    
	    // Delete through the service or through a DELETE start intent, as with the options item.
	    case 19:
			// If cache service is available ...
	    	if (audioCacheService != null) {
				// Delete the downloaded file (and cache).
	    		audioCacheService.deleteCache(getCurrentFile());
	    	}
	    	else {
				Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
				startService(intent);
	    	}
			return true;

	    default:
	    	return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The framework builds a new menu for each long press. Beyond the header, items are added
		// only while the cache service and playlist exist.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// If have a cache ...
		if (audioCacheService != null && playlist != null) {
			// Get the current item.
			AudioItem item = playlist.getItem(trackIndex);
			// If the item exists, is downloadable and is not already downloaded ...
			if (item != null && item.isDownloadable()
					&& !audioCacheService.isDownloaded(getCurrentFile())) {
				// If not downloading and downloadAllowed...
				if (downloadAllowed && canStartDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				// If queued or downloading ...
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentFile();
				boolean canStream = false;
				if (audioCacheService != null) {
					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused. A QUEUED file, for example, can still be
					// streamed.
					CacheState state = audioCacheService.getState(uri);
					// If not something where playback is already set up ...
					if (!(state == CacheState.STREAMING
							|| state == CacheState.DOWNLOADING
							|| state == CacheState.DOWNLOADED
							|| state == CacheState.PLAYING
							|| state == CacheState.PAUSED)) {
						// allow streaming.
						canStream = true;
					}
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// If playing ...
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null) {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				// If audio is not playing by this playlist at this track index ...
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				// If audio is playing by this playlist at this track index ...
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only when the bar shows a position past 0.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			// Delete is offered for any downloaded file, whichever branch ran above.
			if (audioCacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only when its id is not already in the menu, so repeated adds of the same id
	 * produce one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	@Override
	public void onDestroy() {
		// The blink timer reposts itself until stopped, which would keep this screen alive.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast2840_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	// ---------------------------------------------------------------------------
	// Main methods
	// ---------------------------------------------------------------------------

	private void showTrack(int trackIndex) {
		// Does nothing unless the playlist has an item at the given index. Only then does
		// trackIndex change, so an invalid index from an intent or broadcast leaves the screen as
		// it was.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
	
				String title = item.title;
				String desc = item.description;
				String dateStr = "";
				// A parsed date is shown relative to now at minute resolution with abbreviated
				// units. A date string that cannot be parsed is shown as it is.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						dateStr = DateUtils.getRelativeTimeSpanString(
							date.getTime(),
							now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE
							| DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateStr = item.date;
					}
				}
	
				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				
				textView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The index is shown one-based. For example, trackIndex 0 in a playlist of 12
					// is formatted with the values 1 and 12.
					String trackString = this.getString(R.string.x_of_y, 
							trackIndex + 1,
							playlist.size());
					if (textView != null) {
						textView.setText(trackString);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				textView = (TextView)findViewById(R.id.date_text);
				if (dateStr != null && dateStr.length() > 0) {
					if (textView != null) {
						textView.setText(dateStr);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				textView = (TextView)findViewById(R.id.description_text);
				// A null description shows the no_description string. An empty description is
				// shown as empty.
				if (desc != null) {
					if (textView != null) {
						textView.setText(desc);
					}
				}
				else {
					if (textView != null) {
						textView.setText(R.string.no_description);
					}
				}
	
				String author = "";
				TextView authorLabel = (TextView)findViewById(R.id.artist_heading);
				View authorLine = findViewById(R.id.artist_line);
				textView = (TextView)findViewById(R.id.artist_text);
				if (author.length() > 0) {
					if (authorLabel != null) {
						authorLabel.setVisibility(View.VISIBLE);
					}
					if (authorLine != null) {
						authorLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(author);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (authorLabel != null) {
						authorLabel.setVisibility(View.GONE);
					}
					if (authorLine != null) {
						authorLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				updateCacheStatus(item.uri);
	
				// The download progress bar stays only while the cache reports DOWNLOADING.
				// FileDownloaderReceiver shows and fills it.
				boolean downloading = (getCacheState(item.uri) == CacheState.DOWNLOADING);
	
				if (!downloading) {
					hideProgress();
				}
	
				// When the duration is 0 or less, the total time text and the bar maximum keep
				// whatever the previous track left.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
	
					if (getSeekBar() != null) {
						// The item's duration is multiplied by 1000, so a duration of 90 gives a
						// bar maximum of 90000.
						seekBar.setMax(item.duration * 1000);
					}
				}
				// After the maximum is set, so the saved position isn't clamped to the old one.
				restoreProgress(item.uri);
	
				// The menus are updated first, then the controls and status are synced to the
				// service's current playback state.
				updateGotoMenu();
				updateMenuItems();
				syncPlaybackState();
				getActivityTitleForAnalytics();
				StringBuilder builder = new StringBuilder();
				builder.append("Podcast (");
				builder.append(ThemeResolver.resolveName(this, podcastId));
				builder.append(")");
			}
		}
	}

	/**
	 * Leaves the time visible, so stopping in the middle of a blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrent != null) {
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * timeCurrent is assigned only by setCurrentTime, so blinking does not start before the time
	 * text has been set at least once.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (timeCurrent != null) {
				blinkTimer.start();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Caches the view on first use. The blink runnable and stopBlinking then reuse the same
	 * reference.
	 */
	private void setCurrentTime(String timeString) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeString);
		}
	}

	private void setStatusText(String statusString) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusString);
		}
	}

	/**
	 * STOPPED and READY clear the status text. Every other state shows its label from CacheState.
	 */
	private void setStatus(CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
		
	}

	/**
	 * Resets both the bar and the time text to zero, as used when playback stops.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime(TIME_ZERO);
	}

	private void hideProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive stored progress is applied. A stored value of 0 leaves the bar and time
	 * unchanged.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	// Update the GOTO menu item according to whether there is a current track
	// different from this one.
	private void updateGotoMenu() {
		// If goto item exists and visibility state changed ...
		if (gotoItem != null) {
			// Compares the item's current visibility with the new value and rebuilds the menu only
			// when they differ, so repeated calls cause no extra invalidation.
			boolean wasVisible = gotoItem.isVisible();
			boolean visible = audioService != null &&
					trackIndex != -1 &&
					isPlaylistActive() && !isCurrentTrack();
			if (wasVisible != visible) {
				gotoItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu, except that cancel here needs DOWNLOADING
	 * rather than QUEUED or DOWNLOADING. The menu is invalidated only if some item's visibility
	 * changed.
	 */
	private void updateMenuItems() {

		boolean refresh = false;

		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);

			// If the item is downloadable and not already downloaded ..
			boolean downloadable = item != null && item.isDownloadable()
					&& !audioCacheService.isDownloaded(uri);

			if (downloadItem != null) {
				boolean wasDownloadable = downloadItem.isVisible();
				boolean visible = downloadable && canStartDownload(uri);
				if (wasDownloadable != visible) {
					downloadItem.setVisible(visible);
					refresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean wasCancellable = cancelDownloadItem.isVisible();
				boolean cancellable = downloadable && isDownloading(uri);
				if (wasCancellable != cancellable) {
					cancelDownloadItem.setVisible(cancellable);
					refresh = true;
				}
			}

			if (deleteItem != null) {
				boolean wasDeleteVisible = deleteItem.isVisible();
				boolean deleteVisible = item != null && item.isDownloadable()
						&& audioCacheService.isDownloaded(getCurrentFile());
				if (wasDeleteVisible != deleteVisible) {
					deleteItem.setVisible(deleteVisible);
					refresh = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refresh = true;
			}
		}

		if (refresh) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * item. Receivers compare broadcast URIs against this value.
	 */
	private String getCurrentFile() {
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				result = item.uri;
			}
		}
		return result;
	}

	private boolean isCurrentFile(String fromUri) {
		// An empty or null URI never counts as the current file, even though getCurrentFile can
		// return an empty string.
		return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
	}

	/**
	 * True when the service holds a matching playlist and its current index equals trackIndex. It
	 * does not look at whether playback is running, so callers add isPlaying or isPaused where
	 * that matters.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& this.audioService.currentIndex == trackIndex;
	}

	private boolean isPlaylistActive() {
		return this.audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Uses the playlist's own current index, which is the service's index once onServiceConnected
	 * has adopted the service's playlist instance.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isDownloading(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			result = audioCacheService.getState(uri) ==  CacheState.DOWNLOADING;
		}
		return result;
	}

	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(uri);
			result = state == CacheState.QUEUED
					|| state == CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * False without the cache service. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING allows a new download, for example CANCELLED or ERROR.
	 */
	private boolean canStartDownload(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(uri);
			result = state != CacheState.QUEUED
					&& state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED
					&& state != CacheState.PLAYING;
		}
		return result;
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			setStatus(audioCacheService.getState(uri));
		}
	}

	/**
	 * NONE stands in for every state while the cache service is unbound.
	 */
	private CacheState getCacheState(String uri) {
		CacheState result;
		if (audioCacheService != null) {
			result = audioCacheService.getState(uri);
		} else {
			result = CacheState.NONE;
		}
		return result;
	}

	/**
	 * Reads the state straight from the bound service and applies the same control, blink and
	 * status rules as the STATE_CHANGED receiver. Unlike the receiver, it does not check that the
	 * service is on this track.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
			// Set playback controls based on play state.
			setPlayControls(playing);

			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				setStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
			}
			else if (state == PlaybackState.Paused) {
				stopBlinking();
				setStatus(CacheState.PAUSED);
			}
			else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				setStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
			}
			else if (state == PlaybackState.Preparing) {
				startBlinking();
				AudioItem item;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isDownloadable() && (audioCacheService == null
								|| !audioCacheService.isDownloaded(item.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * A NONE result, or an unbound cache, gives the caller's default. For example, NONE while
	 * playing shows PLAYING, but a DOWNLOADED file keeps showing DOWNLOADED.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultValue) {
		CacheState result;
		if (audioCacheService != null) {
			result = audioCacheService.getState(uri);
		} else {
			result = CacheState.NONE;
		}
		if (result == CacheState.NONE) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * While playing, only the pause button shows, and a tap on the buttons area pauses. Otherwise
	 * the play button shows, and a tap on the area starts playback.
	 */
	private void setPlayControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Always looks the bar up again. When the service is prepared on this track, the live duration
	 * and position are shown. Otherwise the position saved in the cache is shown. The change
	 * listener is installed again on each call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean tracksSame = playlist != null && playlist.matches(audioService.getPlaylist())
					&& audioService.currentIndex == trackIndex;
			int position;
			if (audioService.isPrepared() && tracksSame) {
				seekBar.setMax(audioService.getDuration());
				position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime(TIME_ZERO);
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : TIME_ZERO);
				if (audioService.isPlaying()) {
					// Starts the once-per-second refresh chain only while playing. progressUpdater
					// keeps reposting itself for as long as playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					position = audioCacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime(TIME_ZERO);
					}
				}
				else {
					seekBar.setProgress(0);
				}

			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Programmatic setProgress calls also reach this method with fromUser false.
					// They are ignored, so updating the bar never feeds back into a seek.
					if (fromUser) {
						// With no service bound, a drag changes only the bar. Neither the time
						// text nor the stored progress is updated.
						if (audioService != null) {
							// A drag moves playback only when the service is on this track. On any
							// other track it just records the position as this file's stored
							// progress.
							boolean onThisTrack = playlist != null && playlist.matches(audioService.getPlaylist())
									&& audioService.currentIndex == trackIndex;
							if (onThisTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}
				}
	
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
	
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			
			// The play and pause buttons show "playing" only when the service is playing this
			// playlist at this track.
			boolean playing = audioService.isPlaying() && tracksSame;
			setPlayControls(playing);
			
		}
	}

    // --------------------------------------------------------------------
    // Main method
    // --------------------------------------------------------------------

	private void startPlayback(PlayMode playMode) {
		// Nothing happens unless the playlist accepts trackIndex as a valid index. Local files and
		// assets play directly. Non-downloadable items and live streams stream. Other items play
		// from the cache, stream, or download first, depending on playMode and the cache state.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// When bound, the service gets this playlist, player type 2 and the active flag before
			// the play intent is sent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isDownloadable()) {
						if (audioCacheService != null) {
							// If already downloaded, play the downloaded file.
							if (audioCacheService.isDownloaded(item.uri)) {
								Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								startAndBind(intent);
								return;
							}
							// Stream mode plays from the network at once, starting from the
							// position the bar currently shows.
							if (playMode == PlayMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
								startAndBind(intent);
								return;
							}
							// Otherwise download the file first.
							if (canStartDownload(item.uri)) {
								String uri = item.uri;
								if (uri != null && uri.length() > 0) {
									// The seek position is stored before the download starts.
									// Without external storage, a message is shown instead.
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (!audioCacheService.download(uri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else {
							// A downloadable item can't be played or downloaded without the bound
							// cache service, so only a message is shown.
							Toast.makeText(this, R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						// A live stream, or any other item that can't be downloaded, streams at once.
						Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
						setStatus(CacheState.STREAMING);
						startAndBind(intent);
					}
				}
				else {
					Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					setStatus(CacheState.PLAYING);
					startAndBind(intent);
				}
			}
		}
	}

	/**
	 * The file is marked PAUSED in the cache before the PAUSE intent is sent. All of this happens
	 * only while the service is on this playlist and track.
	 */
	private void pausePlayback() {
		// If this track is playing right now ...
		if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex) {
			// Set status to paused.
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
			}

			 // Pause audio playback
			Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", null,
					this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

    /**
     * Returns 0 when the bar cannot be found, so playback starts from the beginning.
     */
    private int getSeekPosition() {
    	int result = 0;
    	if (getSeekBar() != null) {
    		result = seekBar.getProgress();
    	}
    	return result;
    }

    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }

    /**
     * Reuses the play intent as the bind intent. onStart has already created audioConnection by
     * the time a play request can happen. When already bound, the seek bar is refreshed now;
     * otherwise onServiceConnected refreshes it.
     */
    private void startAndBind(Intent intent) {
    	startService(intent);
    	if (!audioBound) {
    		audioBinding = true;
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	else {
    		updateSeekBar();
    	}
    }

	// --------------------------------------------------------------------
	// UI Relative Stuff
	// --------------------------------------------------------------------

	final private Runnable progressUpdater = new Runnable() {
		// Ends its chain once playback is neither playing nor paused, once the service is gone, or
		// once onStop has cleared seekBar. While paused, it updates the bar once but does not
		// repost.
		public void run() {
			// If the seek bar exists and the player is active ...
			if (seekBar != null && audioService != null && 
					(audioService.isPlaying() || audioService.isPaused())) {
				// If the playlists are the same and the track is the same ...
				boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist())
						&& audioService.currentIndex == trackIndex;
				if (samePlaylist) {
					// Update seek position.
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime(TIME_ZERO);
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist savedPlaylist = Podcast2840_PlaylistManager.getCurrentPlaylist();
			if (savedPlaylist != null) {
				playlist = savedPlaylist;
			}

			int trackIndex = intent.getIntExtra(
					"TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under "Track", which onCreate reads back when the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	// --------------------------------------------------------------------
	// Inner Classes
	// --------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Every branch acts only on events for the file on screen, except LOADED, which is
		 * filtered by cache file name.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If cache was loaded ...
			if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files opened and merged in onStart trigger a menu refresh.
				String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
				if (filename != null) {
					// If the main cache or saved cache was loaded ...
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast2840_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			// If the download was started ...
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
			// If the download was complete ...
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// An item that was already in the cache is handled like a finished download: the
				// progress bar is hidden, the menus are updated and DOWNLOADED is shown.
				final String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					hideProgress();
					updateMenuItems();
					setStatus(CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// Position -1 means the audio service isn't on this track. Then only the
						// DOWNLOADED state is stored, and the saved progress is left untouched.
						int position = -1;
						if (audioService != null && isCurrentPlaying()) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.setProgressAndState(uri, position, CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setState(uri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						
						// The "deleted" text stays for 4500 milliseconds. After that, the status
						// is recomputed: playing first, then paused, then whatever the cache
						// reports.
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatus(CacheState.PAUSED);
									}
									else if (audioCacheService != null) {
										setStatus(audioCacheService.getState(getCurrentFile()));
									}
								}
								else if (audioCacheService != null) {
									setStatus(audioCacheService.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast2840_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// A non-empty error message from the extra is shown formatted. Otherwise the
					// generic ERROR label is used.
					String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the file in the FILE extra, unlike the other cache events,
				// which use FROM_URI.
				String file = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String stateString = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATUS");
					if (stateString != null) {
						// Enum.valueOf throws IllegalArgumentException for a string that is not
						// one of the CacheState names.
						CacheState state = CacheState.valueOf(stateString);
						setStatus(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles progress, cancel and error events from the file downloader. Each event is filtered
	 * to the file on screen and updates the status, the progress bar and the menus.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

				// If the event is for the current file ...
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// Both byte counts default to 0 when the extra is missing.
					long bytesDone = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);

					// A total of 0 means the size is unknown. Then only the byte count is shown as
					// text, and the progress bar is left untouched.
					if (bytesTotal > 0) {
						setStatusText(TimeFormatter.formatProgress(context, bytesDone, bytesTotal,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						// Byte counts are converted with TimeFormatter.toProgress before going
						// into the int-based ProgressBar.
						int progress = TimeFormatter.toProgress(bytesDone);
						int max = TimeFormatter.toProgress(bytesTotal);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(
									R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
			
							// Show the progress bar if not complete
							downloadProgress.setVisibility(
									(progress < max ? View.VISIBLE : View.GONE));
						}
	
					}
					else {
						setStatusText(TimeFormatter.formatProgress(context, bytesDone,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatus(CacheState.CANCELLED);
					hideProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatus(CacheState.ERROR);
					}
					hideProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * A broadcast receiver to update the UI based on current playback state.
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls only when player type 2 reports a change for the item at the
		 * playlist's current index, and that index is the one shown. Any other state change resets
		 * this screen to "not playing" with a blinking time.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If audio state changed ...
			if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
				// Get the new values.
				String stateString = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");

				// If the podcast player is playing the displayed track ...
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState, and NullPointerException for a missing extra.
					PlaybackState state = PlaybackState.valueOf(stateString);
					// Set the play controls to reflect "playing" or "not playing".
					setPlayControls(state == PlaybackState.Playing);

					if (state == PlaybackState.Playing) {
						// Get the current seek position and playback state.
						updateSeekBar();
						startBlinking();
						setStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused) {
						stopBlinking();
						setStatus(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						setStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing) {
						startBlinking();
						AudioItem item;
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isDownloadable() && (audioCacheService == null
										|| !audioCacheService.isDownloaded(item.uri))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// The goto item is re-evaluated only when the new state is Playing.
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						updateGotoMenu();
					}
				}
				else {
					// The change concerns another track or another player, so the bar is zeroed,
					// the play button is shown and the time blinks.
					resetSeekBar();
					setPlayControls(false);
					startBlinking();
				}
			}
			// If playback Service audio position changed ...
			else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
				// The new position is shown and also stored as this file's progress, so the bar
				// can restore it later without the service.
				if (isCurrentFile(fromUri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fromUri, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Do nothing
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
				// A TRACK_CHANGED broadcast without the extra gives -1, which showTrack ignores
				// because there is no item at that index.
				int currentTrack = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);
				// Follows the service to its new track unless it is already shown, and only when
				// the service plays this playlist.
				if (currentTrack != trackIndex && isPlaylistActive()) {
					showTrack(currentTrack);
				}
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the playback service is bound.
				if (audioService != null) {
					setStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Listener for the start button.
	 *
	 */
	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Starts playback in the preferred play mode, the same as context item 15.
		 */
		public void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Listener for the pause button.
	 *
	 */
	final class PauseClickListener implements View.OnClickListener {
		/**
		 * Pauses only when the service is on this playlist and track. pausePlayback enforces that.
		 */
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Shown as the current time whenever the position is 0 or the bar is reset, and as the total
	 * when the service reports no duration.
	 */
	private static final String TIME_ZERO = "0:00";
}
