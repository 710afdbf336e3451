/*
 * Shows one episode of the current podcast playlist and controls its playback and its offline copy
 * through two services, AudioService for playing and AudioCacheService for downloads, saved
 * positions and cache states. onStart picks the playlist and track index, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters them,
 * so each start/stop cycle begins with a fresh binding. Broadcasts are filtered against the shown
 * episode's URI or index and then update the status text, seek bar, download progress bar,
 * play/pause buttons and menu items. showTrack is the central redraw that every track switch goes
 * through. Menu and context-menu actions call the bound cache service directly, or start it with
 * an intent when it is not bound.
 */
package com.mivorio.dev22397.app218710;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast5652_Episode extends MivorioActivity {
	/**
	 * Created during construction, so it posts to the main thread; it is used only to replace the
	 * "deleted" status message after a delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate resolves it once through ThemeResolver; showTrack passes it to
	 * ThemeResolver.resolveName.
	 */
	int podcastId = -1;
	
	private int toolbarColor;
	private int controlColor = 0xdfffffff;
	
	/**
	 * Together with currentTrackIndex this picks the shown episode; getCurrentFileUri, the
	 * receivers and every menu rule derive the file URI from this pair.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is shown yet; showTrack sets it only when the playlist has an item at the
	 * index, and onSaveInstanceState stores it under "Track".
	 */
	private int currentTrackIndex = -1;
	
	/**
	 * No code here changes it, so onCreateOptionsMenu keeps the share item and shows it as an
	 * action.
	 */
	private boolean showShareOption = true; 
	
	private LocalBroadcastManager localBroadcastManager;
	
	// Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Each receiver field is null while unregistered: onStart creates and registers one only when
	 * its field is null, and onStop unregisters it and clears the field.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Flipped on each blink tick to alternate the elapsed-time text between visible and invisible.
	 */
	private boolean statusBlinkVisible;
	
	// Playback
	private boolean audioServiceConnecting;
	/**
	 * The connecting flag is raised before bindService and the bound flag in onServiceConnected;
	 * onStart binds only when both are false, so a bind still pending is not issued twice.
	 */
	private boolean audioServiceBound;
	private AudioService audioService;

	/**
	 * Re-read from PodcastPreferences on every onStart; used by the play button and context item
	 * 15, while item 14 always streams.
	 */
	private PlayMode defaultPlayMode = PlayMode.STREAM;

	// Cache
	private boolean audioCacheConnecting;
	/**
	 * Same pair of flags as for the audio service, guarding the cache-service binding made in
	 * onStart.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Looked up in onCreateOptionsMenu; null until the options menu exists, so every user checks
	 * for null first.
	 */
	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	/**
	 * Views found lazily with findViewById; onStop clears statusText and seekBar, so later calls
	 * look them up again.
	 */
	private ProgressBar downloadProgress;

	private SeekBar seekBar;

	private TextView timeCurrentText;

	private TextView timeTotalText;

	private TextView statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View buttonsView;
	
	// config
	private static boolean downloadEnabled = true;

    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Plays the shown episode in the default play mode from the play button or, while idle, from
     * the buttons container.
     */
    final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playEpisode(defaultPlayMode);
			getActivityTitleForAnalytics();
		}
    };

    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Pauses only when the service is playing this exact track, because pausePlayback checks the
     * playlist and index first.
     */
    final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
    };
    
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5652_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The activity classes that count as parents come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override 
	public void onStart() {
		super.onStart();

		// Fetched only when no playlist is held, so one adopted from the service in
		// onServiceConnected is kept across restarts.
		if (playlist == null) {
			playlist = Podcast5652_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			int resumeTrackIndex = - 1;
			// Track choice order: an index already known (shown earlier or restored from the saved
			// state) wins, otherwise the TRACK_INDEX extra of the launching intent; -1 shows
			// nothing.
			if (currentTrackIndex != -1) {
				// If we already know the track to display, use that
				resumeTrackIndex = currentTrackIndex;
			}
			else {
				// Otherwise, try to extract it from the calling intent
				Intent intent = getIntent();
				if (intent != null) {
					resumeTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				}
			}
			
			if (resumeTrackIndex != -1) {
				showTrack(resumeTrackIndex);
			}
		}

		// Read on every start so a preference changed on another screen takes effect on return.
		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to service
        if (!audioServiceBound && !audioServiceConnecting) {
			// Raised before bindService so a second onStart before onServiceConnected does not
			// bind again; onStop clears it.
			audioServiceConnecting = true;
			
			// The START intent carries player type 2, the same value the state receiver and
			// onServiceConnected accept as belonging to this screen.
			Intent startIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

        if (!audioCacheBound && !audioCacheConnecting) {
			// The cache service is started as well as bound, so it keeps running as a started
			// service after onStop unbinds it.
			audioCacheConnecting = true;
			
			Intent startIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
        else if (audioCacheBound && audioCacheService != null) {
        	// When the binding already exists, the shared cache file is reopened and this
        	// podcast's file merged in here, the same steps onServiceConnected runs on a new
        	// binding.
        	audioCacheService.openCacheFile("audio_cache.dat");
    		audioCacheService.mergeCacheFile("Podcast5652_cache.dat");
        }
        
		// create our receivers and register them with local broadcast manager
        if (audioServiceReceiver == null) {
        	// The five actions handled by AudioServiceReceiver.
        	IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED"); // add actions of interest
        	filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT); // needed if we have a default category
        	
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	// Registration needs localBroadcastManager, which onCreate sets before onStart
            	// runs.
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
        	// Progress, cancel and error updates of a running file download, matched later against
        	// the shown episode's URI.
        	IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED"); // add actions of interest
        	filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT); // needed if we have a default category
        	
        	fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
            	localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        
		if (audioCacheServiceReceiver == null) {
        	// Cache-service events handled by AudioCacheServiceReceiver; LOADED tells when the
        	// cache files named above are merged.
        	IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED"); // add actions of interest
        	filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING");
        	filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
        	filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT); // needed if we have a default category
        	
        	audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Before the audio service connects this only looks up the seek bar; onServiceConnected
        // calls it again once a service reference is set.
        updateSeekBar();
	}
	
	@Override 
	public void onStop() {
		super.onStop();

		// Always ask to save the cache when we go away
    	AudioCacheService.requestSave(this, audioCacheService);

		// Remove our bindings here
    	if (audioServiceBound || audioServiceConnecting) {
	    	// Unbinds even when only connecting, because bindService was already issued; clearing
	    	// both flags lets the next onStart bind fresh.
	    	unbindService(audioServiceConnection);
	    	audioServiceBound = false;
	    	audioServiceConnecting = false;
	    	audioService = null;
    	}

    	if (audioCacheBound || audioCacheConnecting) {
	    	// The cache service stays started after this unbind; only the binding and the local
	    	// reference go away.
	    	unbindService(audioCacheServiceConnection);
	    	audioCacheBound = false;
	    	audioCacheConnecting = false;
	    	audioCacheService = null;
    	}

		// If we have receivers, make sure to unregister them from the local broadcast manager
        if (audioServiceReceiver != null) {
        	// Clearing the field after unregistering lets onStart create and register a new
        	// receiver.
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (fileDownloaderReceiver != null) {
        	localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        	audioCacheServiceReceiver = null;
        }

        // Stops the blink; onServiceConnected starts it again while this track is paused.
        stopBlink();

        // clear references to some UI elements
        statusText = null;
		// With seekBar null, a pending progressUpdater tick does nothing and does not repost
		// itself.
		seekBar = null;
	}

	@Override
	protected void setContentView() {
		// The layout holds the music_controls stub that onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast5652_activity_title);

		{
			// Attach music controls
    		ViewStub toInflate = (ViewStub)findViewById(R.id.music_controls);
    		if (toInflate != null) {
	    		toInflate.setLayoutResource(R.layout.episode_controls);
	            toInflate.setInflatedId(ViewStub.NO_ID);
	            View inflatedView = toInflate.inflate();
	            
	            if (inflatedView == null) {
	                // stub has failed, collapse it
	                toInflate.setVisibility(View.GONE);
	            }
    		}
		}

		// create play and pause buttons
		if (playButton == null)
		{
			// Buttons found here are reused by updatePlayPauseButtons; each gets a click listener
			// and a context menu, so a long press opens onCreateContextMenu.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			// The container switches its click listener between play and pause in
			// updatePlayPauseButtons.
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			// Resolved once per instance from the podcast's fully qualified name.
			podcastId = ThemeResolver.resolveId(this, "com.mivorio.dev22397.app218710.Podcast5652");
		}

		// See if we're recovering from an orientation change
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is missing. On a fresh instance the playlist is
			// normally still null here, so the restored index is shown later by onStart.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			}
		}
		
		// see if we didn't get a valid track
		if (playlist != null && currentTrackIndex == -1) {
			// try to get the track from the intent
			Intent intent = getIntent();
			if (intent != null) {
				// The playlist is fetched again from Podcast5652_PlaylistManager before the index
				// from the intent is shown.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast5652_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		
		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyControlColors to take the tint from the toolbar theme.
		applyControlColors(-1);
	}

	/**
	 * Reacts to AudioService state, position, track and error broadcasts, but only for what
	 * concerns the episode shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
            	String stateName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
				int audioPlayerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
            	AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");

				// Only broadcasts from player type 2 are taken as coming from this screen's
				// playback.
				boolean isValid = false;
				
				if (audioPlayerType == 2) {
					isValid = true;					
				}
						
				// State changes apply only when the playlist's current index equals the shown
				// index and the broadcast item is the playlist's current item; e.g. the service on
				// index 3 while index 5 is shown falls to the reset below.
				if (isValid && playlist != null && audioItem != null 
            			&& playlist.getCurrentIndex() == currentTrackIndex
            			&& audioItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws
					// for a missing or unknown name.
					PlaybackState state = PlaybackState.valueOf(stateName);

					updatePlayPauseButtons(state == PlaybackState.Playing);

		            if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();

						// A cache state known for the file, such as DOWNLOADED, is shown in place
						// of the PLAYING fallback.
						updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
		            }
		            else if (state == PlaybackState.Paused) {
		            	// While paused, the elapsed-time text blinks and the status shows PAUSED.
		            	startBlink();
		            	updateStatusText(CacheState.PAUSED);
		            }
		            else if (state == PlaybackState.Stopped) {
		        		resetSeekBar();
					    stopBlink();					    

					    updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
		            }
		            else if (state == PlaybackState.Preparing) {
					    stopBlink();					    

					    // Buffering is reported only for downloadable items that are not already
					    // in the cache.
					    if (playlist != null) {
					    	AudioItem item = playlist.getItem(currentTrackIndex);
					    	if (item != null) {
					    		if (item.isDownloadable()) {
							    	if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
							    		// playing from the cache, no buffering message needed
							    	}
							    	else {
						    			showStatusMessage(getString(R.string.buffering));
							    	}
					    		}
					    	}
					    }
		            }
		            
					// The goto-track item can change when playback starts, so its visibility is
					// recomputed.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGotoTrackMenu();
					}
            	}
            	else {
            		// Another track's state; make sure our controls show it isn't playing
            		resetSeekBar();
            		updatePlayPauseButtons(false);
            		stopBlink();
             	}
            }
            else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
            	String file = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
            	// Position updates are taken only for the shown episode's URI.
            	if (isPlayingFile(file)) {  // This file is playing?
	            	int position = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
	        		if (getSeekBar() != null) {
						// The seek bar and elapsed text follow the service position as it plays.
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
	        		}

	        		if (audioCacheService != null) {
		            	// Storing the position in the cache lets the episode resume there when
		            	// shown or played later.
		            	audioCacheService.setProgress(file, position);
	            	}
            	}
            }
            else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
            	int newTrackIndex = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);
            	// Redraws only when the service moved to a different index of this playlist than
            	// the one shown.
            	if (newTrackIndex != currentTrackIndex && isPlaylistPlaying()) {
            		// showTrack redraws every view and re-syncs with the service for the new
            		// index.
            		showTrack(newTrackIndex);
            	}
            }
            else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
            	if (audioService != null) {
            		// Reported only while bound; no file check is made.
            		updateStatusText(CacheState.ERROR);	// No need to check the file URI here, any error is an error...
            	}
            }
        }
	}
	
	/**
	 * Shows progress, cancellation and errors of file downloads for the shown episode; every
	 * branch requires a non-empty FROM_URI equal to getCurrentFileUri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
        	
            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (fromUri.equals(getCurrentFileUri())) {
		            	long progressBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
		            	long totalBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);
		    			// With a known total the status shows "x of y" and the progress bar; with
		    			// an unknown total only the byte count appears.
		    			if (totalBytes > 0) {
		    				showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));    				
		    				
	    					// ProgressBar bounds are ints while byte counts are longs, so both are
	    					// scaled through toProgress first.
	    					int progressKb = TimeFormatter.toProgress(progressBytes);
	    					int totalKb = TimeFormatter.toProgress(totalBytes);
		    		        if (downloadProgress == null) {
		    		        	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		    		        }
		    		        
		    		        if (downloadProgress != null) {
		    		        	downloadProgress.setMax(totalKb);
		    		        	downloadProgress.setProgress(progressKb);
		    		        	// The bar hides once the scaled progress reaches the total; e.g.
		    		        	// 512 of 1024 stays visible, 1024 of 1024 becomes GONE.
		    		        	downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
		    		        }
		    			}
		    			else {
		    				showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));    				
		    			}

		    	        // Download and cancel items can change visibility while the download runs.
		    	        refreshMenuItems();		    	        
            		}
            	}
            }
            else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (fromUri.equals(getCurrentFileUri())) {
                        // Cancelling ends the download, so the bar is hidden and the menu items
                        // are recomputed.
                        updateStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
				        refreshMenuItems();
            		}
            	}
            }
            else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (fromUri.equals(getCurrentFileUri())) {
		            	String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
		            	if (errorMessage != null && errorMessage.length() > 0) {
			            	// A non-empty error text from the service is shown; otherwise the
			            	// generic ERROR label of CacheState is used.
			            	showStatusMessage(context.getString(R.string.error_message, errorMessage));
		            	}
		            	else {
			            	updateStatusText(CacheState.ERROR);
		            	}

                        hideDownloadProgress();
				        refreshMenuItems();
            		}
            	}
            }
        }
	}
	
	/**
	 * Follows cache-service events; apart from LOADED, each branch acts only when its file extra
	 * equals the shown episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
        	
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
            	if (filename != null) {
            		// Update UI only after one of our data files was merged.
            		if (filename.equals("audio_cache.dat") || filename.equals("Podcast5652_cache.dat")) {
        		        // Cache states are known only after these files are merged, so menu
        		        // visibility is recomputed then.
        		        refreshMenuItems();
            		}
            	}
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (fromUri.equals(getCurrentFileUri())) {
    			        // Only the menu changes here, since a running download switches the
    			        // download and cancel items.
    			        refreshMenuItems();
            		}
            	}            	
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) 
            	|| "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (fromUri.equals(getCurrentFileUri())) {
                        // Both "downloaded" and "already in cache" end in the same UI state: no
                        // progress bar, delete offered, status DOWNLOADED.
                        hideDownloadProgress();

    			        refreshMenuItems();

            	        updateStatusText(CacheState.DOWNLOADED);
                        
						// Keep the playback position along with the new state when the service
						// plays or pauses this track
						if (audioCacheService != null && playlist != null) {
							// isPlayingThisTrack checks audioService for null first, so the
							// service calls after it run only while bound; e.g. paused at 125000
							// stores that offset with DOWNLOADED, any other case stores only the
							// state.
							int offset = isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
							if (offset != -1) {
								audioCacheService.setProgressAndState(fromUri, offset, CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
							}
						}
            		}
            	}            	
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (fromUri.equals(getCurrentFileUri())) {
            	        // The deleted message shows first, and the runnable below replaces it 4.5
            	        // seconds later.
            	        showStatusMessage(context.getString(R.string.status_deleted));
		                
		                // After a while, replace the "deleted" message with the current status
		                if (handler != null) {
                    		final int bigDelayMillis = 4500;
							handler.postDelayed(new Runnable() {
							    // State is read when the runnable fires, not when it was posted:
							    // playing or paused come from the audio service, anything else
							    // from the cache; with both services unbound only refreshMenuItems
							    // runs, which then hides the cache items.
							    public void run() {	
							    	if (audioService != null) {
							    		if (audioService.isPlaying()) {
							                updateStatusText(CacheState.PLAYING);
							    		}
							    		else if (audioService.isPaused()) {
							                updateStatusText(CacheState.PAUSED);
							    		}
							    		else if (audioCacheService != null){
							                updateStatusText(audioCacheService.getState(getCurrentFileUri()));
							    		}
							    	}
							    	else if (audioCacheService != null) {
						                updateStatusText(audioCacheService.getState(getCurrentFileUri()));
							    	}

							    	refreshMenuItems();
							    }
							}, bigDelayMillis);		            	
		                }
		                
		                // A toast appears for each deletion of the shown episode's file.
		                Toast.makeText(Podcast5652_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            		}
            	}            	
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (fromUri.equals(getCurrentFileUri())) {
                        // A cancelled cache download shows CANCELLED and recomputes the menu; the
                        // progress bar is left as it is.
                        updateStatusText(CacheState.CANCELLED);
				        refreshMenuItems();
            		}
            	}
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (fromUri.equals(getCurrentFileUri())) {
		            	String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
		            	if (errorMessage != null && errorMessage.length() > 0) {
			            	// Same handling as the downloader's error branch: the service's
			            	// message text, else the generic ERROR label.
			            	showStatusMessage(context.getString(R.string.error_message, errorMessage));
		            	}
		            	else {
			            	updateStatusText(CacheState.ERROR);
		            	}
                        
				        refreshMenuItems();
            		}
            	}
            }
            else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// This action names the file in the FILE extra, not FROM_URI, and STATUS must be a
            	// CacheState constant name for valueOf.
            	String file = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
            	if (file != null && file.length() > 0) {
            		if (file.equals(getCurrentFileUri())) {
            			String status = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATUS");
            			if (status != null) {
            				updateStatusText(CacheState.valueOf(status));
					        refreshMenuItems();
            			}
            		}
            	}
            }
        }
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The items kept below are later shown or hidden by onPrepareOptionsMenu and
		// refreshMenuItems.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		
		if (showShareOption) {
			// When shared, the item is forced into the toolbar with its icon; otherwise it is
			// removed from the menu.
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				// Share options should be visible action items
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto-track shows when the service has this playlist and its current index is set and
		// differs from the shown one; e.g. current 2 and shown 4 shows it, shown 2 hides it.
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackMenuItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != currentTrackIndex);
			}
			else {
				gotoTrackMenuItem.setVisible(false);
			}
		}

		// Needs download enabled, a bound cache service and a playlist; otherwise all three cache
		// items are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			// The download and cancel items require a downloadable item that is not yet in the
			// cache; delete requires a cached file.
			boolean canDownload = (audioItem != null && audioItem.isDownloadable()) && !audioCacheService.isDownloaded(uri);

			if (downloadMenuItem != null) {
				// Download shows only while the cache state is not QUEUED, DOWNLOADING, DOWNLOADED
				// or PLAYING; cancel only while QUEUED or DOWNLOADING; delete whenever the file is
				// cached.
				downloadMenuItem.setVisible(canDownload && isDownloadable(uri));
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		}
		else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Item ids 11 to 19 are the ones onCreateContextMenu adds; cases that break reach the title
	 * lookup and return true at the end, the others return directly.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		Intent i = null;
		
		switch (item.getItemId()) {
	        // Id 11 is added with the download-and-play label; the play PendingIntent gets its
	        // request code from RequestCodes.next().
	        case 11: 
	        	if (playlist != null) {
	        		 AudioItem audioItem = playlist.getItem(currentTrackIndex);
	        		 if (audioItem != null) {
		            	int pendingIntentId = RequestCodes.next();		        		 
			        	PendingIntent playIntent = Podcast5652.createPlayPendingIntent(this, playlist, currentTrackIndex, audioItem.title, pendingIntentId);

			        	if (audioCacheService != null) {
							// Bound: the cache service starts the download with the play intent.
							// Unbound: the same request goes out as a DOWNLOAD intent with
							// AUTOPLAY true.
							audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);						
			        	}
			        	else {
							// If no helper is active, call it now
							Intent audioCacheIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	        audioCacheIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUri());
			    	        audioCacheIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
			    	        audioCacheIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playIntent);
			    	        startService(audioCacheIntent);
			        	}
			        	break;
	        		 }
	        	}
	        	return true;
			
	        // Id 12 is added with the download label: a download with AUTOPLAY false, through the
	        // bound service or a DOWNLOAD intent.
	        case 12: 
	        	if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);						
	        	}
	        	else {
		        	// If no helper is active, call it now
		        	Intent audioCacheIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        	audioCacheIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUri());
			        audioCacheIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
		        	startService(audioCacheIntent);
	        	}
	        	return true;
	        
	        case 13: // cancel download
	        	if (audioCacheService != null) {
					// Without a bound cache service nothing is cancelled.
					audioCacheService.cancelDownload(getCurrentFileUri());
	        	}
	        	return true;
	        	
	        case 14: 
	        	// Id 14 always streams; id 15 uses the preferred default mode.
	        	playEpisode(PlayMode.STREAM);
	        	break;
	        	
	        case 15: 
	        	playEpisode(defaultPlayMode);
	        	break;
	        	
	        case 16: // pause play (allow resume)
	        	// Pausing applies only to the track the service is playing, since pausePlayback
	        	// checks that again.
	        	if (isPlayingThisTrack()) {
		        	pausePlayback();
	        	}
	        	return true;
	        case 17: // stop play
	        	if (isPlaylistPlaying()) {
		        	// STOP goes to the service through startService, so no binding is needed to
		        	// deliver it.
		        	i = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	            	startService(i);
	        	}
	        	return true;
	        	
	        case 18: // rewind episode
        		if (isPlaylistPlaying()) {
            		// isPlaylistPlaying guarantees audioService is set; the saved position is
            		// reset for the playlist's current item.
            		audioService.seekTo(0);
            		if (audioCacheService != null) {
	        			if (playlist != null) {
	        				AudioItem audio = playlist.getCurrentItem();
	        				if (audio != null) {
	                    		audioCacheService.setProgress(audio.uri, 0);
	        				}
	        			}
            		}
            		
            		// The seek bar is reset only when the shown track is the one being rewound.
            		if (getSeekBar() != null && isPlayingThisTrack()) {
	    				seekBar.setProgress(0);
						setCurrentTimeText("0:00");
            		}        		
        		}
        		return true;
	        	
	        case 19: // delete episode
	        	if (audioCacheService != null) {
				  	// Bound: delete directly. Unbound: start the cache service with a DELETE
				  	// intent for the same URI.
				  	audioCacheService.deleteCache(getCurrentFileUri());
	        	}
	        	else {
		        	// If no helper is active, call it now
		        	i = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        	i.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUri());
		        	startService(i);
	        	}
	        	return true;
	    	    default:
	    	    	return super.onContextItemSelected(item);
        }

		getActivityTitleForAnalytics();

        return true;
    }	

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		
		switch (item.getItemId()) {
				
	        case R.id.download: 
	        	if (audioCacheService != null) {
					// Same download request as context item 12, with AUTOPLAY false.
					audioCacheService.download(getCurrentFileUri(), false);						
	        	}
	        	else {
		        	// If no helper is active, call it now
		        	Intent audioCacheIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        	audioCacheIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUri());
			        audioCacheIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
		        	startService(audioCacheIntent);
	        	}
	        	return true;
	        case R.id.cancel_download:
	        	if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
	        	}
	        	return true;
	        case R.id.delete:
	        	if (audioCacheService != null) {
				  	audioCacheService.deleteCache(getCurrentFileUri());
	        	}
	        	else {
		        	// If no helper is active, call it now
		        	Intent audioCacheIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        	audioCacheIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUri());
		        	startService(audioCacheIntent);
	        	}
	        	return true;
	        	
	        case R.id.goto_current_track: {
	        	// Shows the playlist's current index; the toast tells apart having no playlist
	        	// from having no current track.
	        	boolean trackIndexIsValid = false;
	        	if (playlist != null) {
	        		int currentIndex = playlist.getCurrentIndex();
	        		if (currentIndex != -1) {
	        			trackIndexIsValid = true;
	        			showTrack(currentIndex);
	        		}
	        	}
	        	
	        	if (!trackIndexIsValid) {
	        		int resourceId = playlist == null ? R.string.error_no_playlist : R.string.no_current_track;
	        		Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
	        	}
	        	return true;
	        }
	        case R.id.preferences: {
	        	// Opens PodcastPreferences; onStart reads the default play mode again on return.
	        	i = new Intent(this, PodcastPreferences.class);
	        	break;
	        }
	            
	        case R.id.stop: {
	        	if (isPlaylistPlaying()) {
		        	startService(new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, getApplicationContext(), AudioService.class));
	        	}
	        	return true;
	        }

	        case R.id.rewind: {
        		if (isPlaylistPlaying()) {
            		// Same rewind steps as context item 18.
            		audioService.seekTo(0);
            		if (audioCacheService != null) {
	        			if (playlist != null) {
	        				AudioItem audio = playlist.getCurrentItem();
	        				if (audio != null) {
	                    		audioCacheService.setProgress(audio.uri, 0);
	        				}
	        			}
            		}
            		
            		if (getSeekBar() != null && isPlayingThisTrack()) {
	    				seekBar.setProgress(0);
						setCurrentTimeText("0:00");
            		}        		
        		}
        		return true;
	        }
	        
	        case R.id.share: {
	        	String subject = "";
	        	// The activity title is shared when no playlist is held.
	        	String listeningTo = getTitle().toString();

	        	// Need to use the current track title, not the activity title...
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(this.currentTrackIndex);
	        		if (audioItem != null) {
	        			String title = audioItem.title;
	        			String author = audioItem.author;
	        			String artist = audioItem.artist;
	        			String date = audioItem.date;
	        			
	        			boolean hasAuthor = author != null && author.length() > 0;
	        			boolean hasArtists = artist != null && artist.length() > 0;
	        			boolean hasDate = date != null && date.length() > 0;
	        			// Trace: title T, author A, artist R and a parseable date D give "T (A, R,
	        			// D) " followed by the item URI; with only D it gives "T (D)"; a date that
	        			// DateParser cannot parse adds nothing.
	        			if (hasAuthor || hasArtists || hasDate) {
	        				title = title + " (";

	        				if (hasAuthor) {
	        					title = title + author;
	        					if (hasArtists) {
	        						title = title + ", " + artist;
	        					}
	        							    
							    if (hasDate) {
							    	Date publishDate = DateParser.parse(date);
									if (publishDate != null) {
										// Dates are formatted with the device locale, abbreviated,
										// without the time.
										title = title + ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}										
							    }
	        				}
	        				else if (hasArtists) {
	        					title = title + artist;
	        					if (hasDate) {
	        						Date publishDate = DateParser.parse(date);
									if (publishDate != null) {
										title = title + ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}										
	        					}
	        				}
	        				else if (hasDate) {
	        					Date publishDate = DateParser.parse(date);
								if (publishDate != null) {
									title = title + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}								
	        				}
	        				
	        				title = title + ")";
	        			}
					    
						subject = title + " ";	        					
        				subject = subject + audioItem.uri;
	        		}

				    listeningTo = subject;
	        	}

				// A plain-text ACTION_SEND intent built from the listening_to format string and
				// the text above.
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain"); //Set the MIME type
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo)); //Write the message to share
				break;
	        }
	            
	        default: {
	        	return super.onOptionsItemSelected(item);
	        }
        }
        
	    // Reached only by the preferences and share cases, each of which set i.
	    startActivity(i);
    	
        return true;
    }
      
    /** Called when the activity has detected the user's press of the back key */
	@Override
    public void onBackPressed() {    	
		// The activity is finished before the default back handling.
		finish();
	    super.onBackPressed();
    }    

	@Override 
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
    public void onPause() {
	    super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		// The content ad is loaded again when the base class reports a delayed ad load.
		super.onDelayedAdLoad();
		
		findViewById(R.id.contentAdLayout);		
		AdManager.loadContentAd();
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
		    // Replacing the intent makes later onStart fallbacks read the new TRACK_INDEX extra.
		    setIntent(newIntent); // make sure we keep the latest intent (including the extras we want/expect)
		    
		    Playlist tempPlaylist = Podcast5652_PlaylistManager.getCurrentPlaylist();
		    // The held playlist is replaced only when the manager has one, and the track is shown
		    // only when the extra is present.
		    if (tempPlaylist != null) {
				this.playlist = tempPlaylist;
			}

			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu stays a bare header unless both the cache service is bound and a playlist is
		// held.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			// First branch: a downloadable episode not yet cached gets download, cancel, stream,
			// pause and stop choices according to its cache and playback state.
			if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
				// Give user download option
				if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
	    	        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}

        		if (isQueuedOrDownloading(getCurrentFileUri())) {
        			addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
        		}
        		
	    	    // Give user play options
        		CacheState currentCacheState = getCacheStatus(getCurrentFileUri());
        		// Streaming is offered only in other states, e.g. NONE or QUEUED, not while
        		// STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
        		boolean canStream = currentCacheState != CacheState.STREAMING && currentCacheState != CacheState.DOWNLOADING
        			&& currentCacheState != CacheState.DOWNLOADED && currentCacheState != CacheState.PLAYING
        			&& currentCacheState != CacheState.PAUSED;
	        	if (canStream) {
        			addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
	        	}

    	    	// Pause needs this track playing; stop needs it playing or paused.
    	    	if (isPlayingThisTrack() && audioService.isPlaying()) {
        			addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
    	    	}

    	    	if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
        			addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
    	    	}
			}
			else if (audioService == null) {
    	    	if (!isPlayingThisTrack() || !audioService.isPlaying()) {
        			addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
    	    	}
			}
			else {
    	    	// For cached or non-downloadable episodes: play unless this track is playing,
    	    	// pause while playing, stop while playing or paused.
    	    	if (!isPlayingThisTrack() || !audioService.isPlaying()) {
        			addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
    	    	}

    	    	if (isPlayingThisTrack() && audioService.isPlaying()) {
        			addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
    	    	}

    	    	if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
        			addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
    	    	}
			}

			// Rewind is offered once the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
        		addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}
    	    
    	    // Delete is offered whenever the file is in the cache, whichever branch ran above.
    	    if (audioCacheService.isDownloaded(getCurrentFileUri())) {
        		addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
    	    }
		}
	}
	
	/**
	 * Adds an item in group 0, order 0, and skips an id the menu already holds, so the same id
	 * never appears twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int resourceId) {
		if (menu.findItem(menuId) == null)
		{
			menu.add(0, menuId, 0, resourceId);
		}
	}

	private CacheState getCacheStatus(String fileUri) {
		// NONE stands for any file while the cache service is unbound.
		return audioCacheService != null ? audioCacheService.getState(fileUri) : CacheState.NONE;
	}

	private void updateStatusText(CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			// STOPPED and READY clear the status line; every other state shows its label from
			// CacheState.getLabel.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			}
			else {				
				statusText.setText(state.getLabel(this));
			}
		}
	}


	/**
	 * False while unbound; otherwise true in any state except QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING, e.g. NONE or CANCELLED.
	 */
	private boolean isDownloadable(
			String fileUri) {
		
		if (audioCacheService == null) return false;
				
		CacheState state = audioCacheService.getState(fileUri);
		return state != CacheState.QUEUED 
		&& state != CacheState.DOWNLOADING 
		&& state != CacheState.DOWNLOADED
		&& state != CacheState.PLAYING;
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING; used by the context menu and onPrepareOptionsMenu for
	 * the cancel item.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		
		if (audioCacheService == null) return false;

		CacheState state = audioCacheService.getState(fileUri);
		return state == CacheState.QUEUED 
			|| state == CacheState.DOWNLOADING;
	}

	/**
	 * True only for DOWNLOADING; refreshMenuItems uses it for the cancel item.
	 */
	private boolean isDownloading(String fileUri) {
		
		if (audioCacheService == null) return false;

		return audioCacheService.getState(fileUri) == CacheState.DOWNLOADING;
	}
	
	/**
	 * Exactly one of play and pause is visible, and a click on the container goes to the matching
	 * listener.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// when idle, show play, not pause buttons
		// when playing, show pause, not play buttons
		
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	
	/**
	 * Does nothing without a playlist or when the index has no item, so an invalid index leaves
	 * the shown track and currentTrackIndex unchanged.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) return;
		currentTrackIndex = trackIndex;
		String trackTitle = audioItem.title;
		String trackDescription = audioItem.description;
		
		String trackDate = "";
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			// A parseable date shows relative to now, e.g. "2 days ago"; an unparseable one shows
			// its raw string.
			Date date = DateParser.parse(audioItem.date);
			Date currentDate = new Date();
			if (date != null) {
				trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}		
			else {
				trackDate = audioItem.date;
			}
		}
		
		// Update the controls
		TextView titleView;

		titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
				
		TextView trackView = (TextView) findViewById(R.id.track_text);		
		if (this.currentTrackIndex != -1 && playlist != null) {
			// The position is one-based, e.g. index 0 of 12 items is formatted as 1 of 12.
			String info = getString(R.string.x_of_y, this.currentTrackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(info);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}

		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (trackDate != null && trackDate.length() > 0) {
			if (dateView != null) {
				dateView.setText(trackDate);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null)
		{
	    	// Items without a description show the no_description text.
	    	descriptionView.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));
		}
		
		TextView artistHeadings = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		// No artist information is available for episodes
		String trackArtist = "";
        						
		// With trackArtist set to "" above, the else branch runs and all three artist views are
		// hidden.
		if (trackArtist.length() > 0)
		{
			if (artistHeadings != null)
			{
				artistHeadings.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null)
			{
				artistText.setText(trackArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else 
		{
			if (artistHeadings != null)
			{
				artistHeadings.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}

		// Status comes from the cache state; the download bar stays only while the file is
		// DOWNLOADING, so switching back to a running download keeps its bar.
		refreshCacheStatus(audioItem.uri);
		
		if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}						
			
		// Only a positive duration sets the total and the maximum, which is the duration times
		// 1000, e.g. 90 gives 90000; otherwise the earlier maximum stays.
		if (audioItem.duration > 0) {
			setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
    		if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
    		}
		}			

		// Restored after the maximum is set, so the saved position is not clamped to the old one.
		restoreSavedProgress(audioItem.uri);
		
		// Menu items and playback controls are recomputed for the new track after its views are
		// filled.
		updateGotoTrackMenu();

		refreshMenuItems();

		syncWithAudioService();
		
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ThemeResolver.resolveName(this, podcastId)).append(")");
	}

	/**
	 * Invalidates the options menu only when the visibility actually changes, so repeated calls do
	 * not rebuild the menu.
	 */
	private void updateGotoTrackMenu() {
		if (this.gotoTrackMenuItem != null) {
			boolean wasVisible = gotoTrackMenuItem.isVisible();
			// Visible while bound, a track is shown, the service has this playlist and the
			// playlist's current index is not the shown one.
			boolean visible = audioService != null
					&& currentTrackIndex != -1 
					&& isPlaylistPlaying() 
				&& !isOnPlayingTrack();
			if (wasVisible != visible) {	
				gotoTrackMenuItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isOnPlayingTrack() {
		// Compares the playlist's current index, not the service's, with the shown index.
		return playlist != null
    		&& playlist.getCurrentIndex() == currentTrackIndex;
	}
	
	/**
	 * True for a non-empty file URI equal to the shown episode's URI.
	 */
	private boolean isPlayingFile(String file) {
		return file != null && file.length() > 0
    			&& file.equals(getCurrentFileUri());
	}

	/**
	 * Looks the seek bar up again after onStop cleared it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	private int getSeekPosition() {
		// 0 when no seek bar exists; playEpisode sends this value as SEEK_TO.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void resetSeekBar() {
		// Also sets the elapsed text to "0:00".
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null)
		{
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * Applies the service's current state directly, with the same steps the STATE_CHANGED branch
	 * runs, so a shown track does not wait for a broadcast.
	 */
	private void syncWithAudioService() {
		if (audioService == null) return;

		updatePlayPauseButtons(audioService.isPlaying());

		PlaybackState state = audioService.getState();
		if (state == PlaybackState.Playing) {
	    	updateSeekBar();

	    	stopBlink();
	    					
			updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
		}
		else if (state == PlaybackState.Paused) {
	    	startBlink();

			updateStatusText(CacheState.PAUSED);
		}
		else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();

			updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
    	}
    	else if (state == PlaybackState.Preparing) {
		    stopBlink();					    

		    if (playlist != null) {
		    	AudioItem item = playlist.getItem(currentTrackIndex);
		    	if (item != null) {
		    		if (item.isDownloadable()) {
				    	// Unlike the receiver, buffering also shows while the cache service is
				    	// unbound.
				    	if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
		    			showStatusMessage(getString(R.string.buffering));
				    	}
		    		}
		    	}
		    }
    	}
	}

	/**
	 * Moves the seek bar along the service position once, then reposts itself every 1000 ms while
	 * the service plays; paused, unbound or no seek bar ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (seekBar != null) {
				if (audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						boolean isSamePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
						// Only the track the service plays on this playlist moves the bar; other
						// tracks keep their position.
						boolean playingThisTrack = isSamePlaylist 
							&& audioService.currentIndex == currentTrackIndex;
							
						if (playingThisTrack) {
							int currentPosition = audioService.getPosition();
				    		if (currentPosition > 0) {
								seekBar.setProgress(currentPosition);
								setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
				    		}
				    		else {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
				    		}
						}
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};	

	/**
	 * Each tick flips the elapsed-time text between visible and invisible; no tick has an effect
	 * before that view is found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		} 	
	});

	private void startBlink() {
		// Started for a paused track by the receiver, syncWithAudioService and onServiceConnected.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
		
	/**
	 * Stops the blink and makes the elapsed time visible again, once the label has been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateSeekBar() {
		// Always searches the seek bar again, unlike getSeekBar, so a bar from a replaced layout
		// is not kept.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar == null) {
			return;
		}

		if (audioService != null) {
			boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
			boolean samePlaylistTrack = audioService.currentIndex == currentTrackIndex; 
			boolean playingThisTrack = samePlaylist && samePlaylistTrack;
			
			boolean audioLoaded = audioService.isPrepared();

			// The service position is used only when it has prepared audio for this exact track;
			// otherwise the saved cache position is shown.
			if (audioLoaded && playingThisTrack) {
				seekBar.setMax(audioService.getDuration());
				
				String currentText = "0:00";
				String maxText = "0:00";

				int currentPosition = audioService.getPosition();
	    		if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					currentText = TimeFormatter.formatTime(currentPosition);
	    		}
	    		else {
					seekBar.setProgress(0);
					currentText = "0:00";
	    		}

				setCurrentTimeText(currentText);

				int totalDuration = audioService.getDuration();
				if (totalDuration > 0) {
					maxText = TimeFormatter.formatTime(totalDuration);
				}
				
				setTotalTimeText(maxText);
				// The updater chain starts only while playing; a paused track shows a fixed
				// position.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// Not playing this track, so pull the progress from the cache
				AudioItem audio = null;
				if (playlist != null) {
					audio = playlist.getItem(currentTrackIndex);
				}
				
            	if (audioCacheService != null && audio != null) {
            		// Saved positions come from the cache service, e.g. 60000 shows the formatted
            		// time, and 0 resets to "0:00".
            		int progress = audioCacheService.getProgress(audio.uri);
            		if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
            		}
            		else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
            		}
            	}
            	else {
					seekBar.setProgress(0);
            	}				
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// User drags seek the service only on the track it plays, but the elapsed text
					// and the saved position follow any drag; e.g. dragging to 60000 on another
					// track saves 60000, which playEpisode later sends as SEEK_TO.
					if (fromUser) {
						// the user touched the seek bar and seek (skip) to that location
						if (audioService != null) {
							boolean playingThisTrack = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex; 
							if (playingThisTrack) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.formatTime(progress));
							
				        	if (audioCacheService != null) {
				        		audioCacheService.setProgress(getCurrentFileUri(), progress);
				        	}
						}
					}					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
            });
			
			// Pause shows only when the service plays and it is this track.
			updatePlayPauseButtons(audioService.isPlaying() && playingThisTrack);
		}		
	}

	private boolean isPlayingThisTrack() {
		// True when the service's playlist matches and its index equals the shown index;
		// audioService is checked first.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
	}

	private boolean isPlaylistPlaying() {
		// Checks only the playlist, so it is true on any track of the playlist the service holds.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void showStatusMessage(String status)
	{
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(status);
		}
	}

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu directly to the cached items and
     * invalidates the menu only when one of them changed.
     */
    private void refreshMenuItems() {
    	boolean invalidateOptionsMenu = false;

    	if (audioCacheService != null && playlist != null) {
    		String uri = getCurrentFileUri();
	        
    		AudioItem audioItem = playlist.getItem(currentTrackIndex);
        	boolean canDownload = (audioItem != null && audioItem.isDownloadable()) && !audioCacheService.isDownloaded(uri);

        	if (downloadMenuItem != null) {
        		boolean wasVisible = downloadMenuItem.isVisible();
				boolean visible = canDownload && isDownloadable(uri);
				if (wasVisible != visible) {
					downloadMenuItem.setVisible(visible);
	        		invalidateOptionsMenu = true;
				}				
        	}

        	if (cancelDownloadMenuItem != null) {
        		boolean wasVisible = cancelDownloadMenuItem.isVisible();
        		// Cancel shows here only while DOWNLOADING, not while QUEUED.
        		boolean visible = canDownload && isDownloading(uri);
				if (wasVisible != visible) {
					cancelDownloadMenuItem.setVisible(visible);
	        		invalidateOptionsMenu = true;
				}				
        	}

        	if (deleteMenuItem != null) {
        		boolean wasVisible = deleteMenuItem.isVisible();
        		boolean visible = audioCacheService.isDownloaded(getCurrentFileUri());
				if (wasVisible != visible) {
					deleteMenuItem.setVisible(visible);
	        		invalidateOptionsMenu = true;
				}				
        	}
    	}
    	else {
    		// hide all
    		
        	if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
        		downloadMenuItem.setVisible(false);
        		invalidateOptionsMenu = true;
        	}

        	if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
        		cancelDownloadMenuItem.setVisible(false);
        		invalidateOptionsMenu = true;
        	}

        	if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
        		deleteMenuItem.setVisible(false);
        		invalidateOptionsMenu = true;
        	}
    	}

		if (invalidateOptionsMenu) {
		    supportInvalidateOptionsMenu();
		}
	}

	private void restoreSavedProgress(String currentFileUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(currentFileUri);
			// Only a positive saved position moves the bar; 0 or less leaves it as it is.
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}

	private void hideDownloadProgress() {
		// Hides the bar if the layout has one.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null) {
        	downloadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key.
		outState.putInt("Track", currentTrackIndex);
	}

	private void applyControlColors(int themeColor) {			
		// -1 means take the color from the toolbar theme; if resolveAttribute gives 0, the
		// previous controlColor stays.
		if (themeColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				controlColor = ThemeUtils.getColor(ThemeUtils.resolveReference(this, toolbarThemeId));
			}
		}
		else {
			controlColor = themeColor;
		}

		ImageView icon = null; 

		icon = (ImageView) findViewById(R.id.play);
		// SRC_IN paints the icon shapes fully in controlColor; the five text views below take the
		// same color.
		if (icon != null) icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView;
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(controlColor);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(controlColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(controlColor);
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(controlColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(controlColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the backgrounds unchanged; the text color is applied in either
		// case.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		
    	applyControlColors(textColor);
	}

	private void playEpisode(PlayMode playMode) {
		// Does nothing unless the shown index is valid in the playlist; when bound, the service
		// gets this playlist, player type 2 and is set active before any intent is sent.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if (audioItem == null) {
				return;
			}

			// Remote downloadable episodes, other than live streams, go through the cache; remote
			// live streams and non-downloadable items stream; local files and assets play
			// directly.
			if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
				if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(audioItem.uri)) {
							// Play from the cache
							Intent playIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", currentTrackIndex);
							playIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(audioItem.uri, seekPosition);
							// The status shows STREAMING only when the service is already
							// streaming this file, otherwise PLAYING.
							updateStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAndBindAudioService(playIntent);
							return;
						}

						// Stream mode plays at once without downloading.
						if (playMode == PlayMode.STREAM) {
							Intent playIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", currentTrackIndex);
							playIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(audioItem.uri, seekPosition);
							updateStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
							startAndBindAudioService(playIntent);
							return;
						}

						// Otherwise download first and play when done
						if (isDownloadable(audioItem.uri)) {
							String uri = audioItem.uri;
							if (uri != null && uri.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress(audioItem.uri, getSeekPosition());
									if (!audioCacheService.download(uri, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									return;
								}
								// The download needs external storage; without it only the toast
								// appears.
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
							return;
						}
					}
					else {
						// A downloadable remote episode cannot be played while the cache service
						// is unbound.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
				else {
					// Live streams and non-downloadable items stream directly; the position is
					// saved only when the cache service is bound.
					Intent playIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekPosition);
					}
					updateStatusText(CacheState.STREAMING);
					startAndBindAudioService(playIntent);
				}
			}
			else {
				// Local files and assets play directly with status PLAYING.
				Intent playIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", currentTrackIndex);
				playIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(audioItem.uri, seekPosition);
				}
				updateStatusText(CacheState.PLAYING);
				startAndBindAudioService(playIntent);
			}
		}
	}

	private void startAndBindAudioService(Intent serviceIntent) {
		// The intent is delivered through startService; binding follows only when not yet bound,
		// and onServiceConnected then refreshes the seek bar.
		startService(serviceIntent);
		if (!audioServiceBound) {
			audioServiceConnecting = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		// Already bound, so the seek bar is refreshed here.
		updateSeekBar();
	}

	/**
	 * Returns "" when there is no playlist or item at the shown index; every broadcast filter
	 * compares against this value.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		
		return "";
	}

	private void refreshCacheStatus(String fileUri) {
		// Does nothing while the cache service is unbound.
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getState(fileUri));
		}
	}

	private CacheState resolveCacheStatus(String fileUri, CacheState fallback) {
		// Falls back when the cache has no state: unbound or NONE with PLAYING gives PLAYING,
		// while DOWNLOADED stays DOWNLOADED.
		CacheState state = audioCacheService != null ? audioCacheService.getState(fileUri) : CacheState.NONE;						
		if (state == CacheState.NONE) {
			state = fallback;
		}
		return state;
	}

	private void pausePlayback() {
		// Nothing happens unless the service plays this exact track.
		boolean playingThisTrack = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex; 
    	
		if (playingThisTrack) {
			if (audioCacheService != null) {
				// The PAUSED state goes into the cache before the PAUSE action is sent.
				audioCacheService.setState(getCurrentFileUri(), CacheState.PAUSED);
			}

			Intent i = new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	    	startService(i);						
    	}
	}
	
    /**
     * Takes the AudioService instance from the ServiceBinder and brings the held playlist and the
     * service's playlist into agreement.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
		        IBinder service) {

			// We've bound to AudioService, cast the IBinder and get AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			// A null instance leaves the bound flag unset.
			if (audioService == null) {
			    return;
			}

		    audioServiceBound = true;
			
			// With the service reference set, the seek bar can show the service's position.
			updateSeekBar();
			
		    // Make sure we've got reasonable playlist data. If we don't, set it now.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				boolean setPlaylist = false;

				// If we don't have any data, set it
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					setPlaylist = true;
				}
				// If we DO have data, see if it matches.
				else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					// a different playlist; only replace it if nothing is active
					else {
						// A different playlist is replaced only when it is not preparing, playing
						// or paused, so an active episode of another playlist keeps playing.
						if (servicePlaylist.playbackState != PlaybackState.Preparing
						&& servicePlaylist.playbackState != PlaybackState.Playing
						&& servicePlaylist.playbackState != PlaybackState.Paused) {
							setPlaylist = true;
						}
					}
				}
				
				if (setPlaylist) {
					audioService.setPlaylist(playlist);
		            audioService.playerType = 2;
				}
				
	            // The goto-track item depends on the service's playlist, so the menu is
	            // recomputed.
	            supportInvalidateOptionsMenu();

	            if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex) {
	            	// A paused shown track starts blinking, restoring the blink that onStop
	            	// stopped.
	            	if (audioService.state == PlaybackState.Paused) {
	    				AudioItem audio = playlist.getCurrentItem();
	    				AudioItem serviceAudio = audioService.getCurrentItem();
	                    if (audio != null && audio.isSameAs(serviceAudio)) {
	    	            	startBlink();
	    	            }
	            	}
	            }
			}
			else {
				// Restore the playlist from the service if it belongs to this activity
		        Playlist servicePlaylist = audioService.getPlaylist();
		        // Without a playlist, the service's playlist is adopted only for player type 2
		        // with a matching activity name or name fragment, and its current index is shown.
		        if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
		        	String currentActivityName = Podcast5652_Episode.this.getClass().getName();
		        	if (currentActivityName.equals(servicePlaylist.activityName) || currentActivityName.contains(servicePlaylist.activityNameFragment)) {
				        playlist = servicePlaylist;
				        showTrack(playlist.getCurrentIndex());
		        	}
				}				
			}
	   	}

		@Override
		public void onServiceDisconnected(ComponentName className) {
	        // The service went away unexpectedly; its reference is dropped so no call reaches it.
	        audioServiceBound = false;
			audioService = null;
		}
	};

    /**
     * Takes the AudioCacheService instance and then loads the cache data the UI depends on.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
		        IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            audioCacheBound = true;

            if (audioCacheService != null) {
            	// Same order as in onStart: open the shared cache file, then merge this podcast's
            	// file.
            	audioCacheService.openCacheFile("audio_cache.dat");
        		audioCacheService.mergeCacheFile("Podcast5652_cache.dat");

        		if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(currentTrackIndex);
	        		if (audioItem != null) {
	        			refreshCacheStatus(audioItem.uri);	        				        				   
	
	        			// The saved position is restored only when the service is not playing the
	        			// shown track, whose live position updateSeekBar shows instead.
	        			if (audioService == null || 
	        					(!playlist.matches(audioService.getPlaylist()) 
	        							|| audioService.currentIndex != currentTrackIndex)) {        				
	        				restoreSavedProgress(audioItem.uri);        				
	        			}
			    	}
	        		
	        		// The cache states just loaded decide which cache items show.
	        		refreshMenuItems();
        		}
            }
	   	}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Later calls fall back to start intents or hide the cache items while this is null.
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
}
