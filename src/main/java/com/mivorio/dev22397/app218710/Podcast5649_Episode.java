/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and menus to download, stream, cancel, delete, rewind and share. Playback goes
 * through a bound AudioService and download state through a bound AudioCacheService; onStart
 * starts both bindings and registers three local broadcast receivers, and onStop undoes all of it.
 * trackIndex picks the shown item, and its URI from getCurrentUri is the key for every cache query
 * and the filter for every incoming broadcast. Service callbacks and broadcasts all end in the
 * same few helpers (updateStatus, setControlsPlaying, updateSeekBar, refreshMenuItems), so the
 * screen follows whichever source reported last.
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

import java.util.Date;

/**
 * Both service references and all cached views may be null at any time, so every helper below
 * checks them before use rather than relying on call order.
 */
public class Podcast5649_Episode extends MivorioActivity
{
	/**
	 * Second cache file name: the cache connection and onStart open "audio_cache.dat" first and
	 * then merge this file into it, and the cache receiver reacts to a LOADED broadcast for either
	 * name.
	 */
	private static final String AUDIO_BUFFERED_FILE = "Podcast5649_cache.dat"; 

	private SeekBar seekBar;
	private TextView statusView;
	private ProgressBar downloadProgress;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private View buttonsView;
	private AudioService audioService;	
	private AudioCacheService audioCacheService;	
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * audioBound turns true only inside onServiceConnected once a service object is obtained,
	 * while audioStarted marks that a bind was already requested, so onStart does not bind twice
	 * while a connection is pending.
	 */
	private boolean audioBound; //whether or not the bound service is in a connected state
	private boolean audioStarted;
	/**
	 * cacheBound and cacheStartRequested play the same two roles for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheStartRequested;
	
	/**
	 * Resolved once in onCreate from the theme name and later passed to ThemeResolver.resolveName
	 * when a track is shown.
	 */
	int themeIndex = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means no track loaded yet. Only updateUI
	 * changes it, and onSaveInstanceState stores it under STATE_TRACK.
	 */
	private int trackIndex = -1;
	/**
	 * Comes either from Podcast5649_PlaylistManager or from the audio service when its playlist
	 * matches or belongs to this activity.
	 */
	private Playlist playlist;
	private TextView timeCurrentView;
	private TextView timeTotalView;	
	
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;

	/**
	 * Used by the play button and the Play context item; onStart replaces this default with the
	 * user's preference each time the screen starts.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Runs the delayed status restore scheduled after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
		
	/**
	 * Tint for icons and text in the controls; applyThemeColor overwrites it from the toolbar text
	 * color or the toolbar theme.
	 */
	private int iconColor = 0xDFFFFFFF;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Static switch checked before any download entry is offered in the context or options menu;
	 * nothing in this class changes it.
	 */
	private static boolean canDownload = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5649_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}
	
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}	

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A defaultColor of -1 means no swatch, so the backgrounds keep their layout color; the text
	 * color is always passed on, and -1 there makes applyThemeColor fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int toolbarTextColor) 
	{
		if (defaultColor != -1)
		{
			swatchColor = defaultColor;
			
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) controlLayout.setBackgroundColor(swatchColor);
			
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) headerLayout.setBackgroundColor(swatchColor);
		}
		applyThemeColor(toolbarTextColor);	
	}
	
	private int swatchColor;	
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	private boolean blinkVisible;
		

	/**
	 * Sets iconColor from the given color or, for -1, from the toolbar theme attribute; if that
	 * attribute resolves to 0 the previous iconColor stays. The color then goes to both buttons
	 * and the five text views.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1) {
			// derive the icon color from the toolbar theme
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);	
			if (themeId != 0) {
				color = ThemeUtils.getColor(ThemeUtils.resolveReference(this, themeId));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		
		
		// SRC_IN keeps the icon's shape and alpha but paints it entirely in iconColor.
		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) playImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) pauseImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		
		TextView timeView = (TextView)findViewById(R.id.time_current);				
		if (timeView != null){
			timeView.setTextColor(iconColor);
		}
		timeView = (TextView)findViewById(R.id.status_text);				
		if (timeView != null){
			timeView.setTextColor(iconColor);
		}
		timeView = (TextView)findViewById(R.id.time_total);				
		if (timeView != null){
			timeView.setTextColor(iconColor);
		}
		
		int[] textIds = {R.id.track_text, R.id.date_text};
		for (int id:textIds) {
			TextView view = (TextView)findViewById(id);
			if (view != null) view.setTextColor(iconColor);
		}
	}
	
	

    @Override
	protected void setContentView()
	{
    	setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Builds the controls and wires their listeners; the track itself is normally loaded later in
	 * onStart, where the playlist is fetched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast5649_activity_title);
        

		ViewStub contStub = (ViewStub) findViewById(R.id.music_controls);
		if (contStub != null)
		{       
			// setup music controls
			contStub.setLayoutResource(R.layout.episode_controls);
			
			// Create the music controls if it can load, otherwise remove the ViewStub
			contStub.setInflatedId(android.view.View.NO_ID);
	        if (contStub.inflate() == null)
	        {
				contStub.setVisibility(View.GONE);
			}
		}

		// Registering for context menus makes a long press on play, pause or the button area open
		// the menu built in onCreateContextMenu.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Checked against -1 so the theme lookup runs only once per activity instance.
		if (themeIndex == -1) {
			themeIndex = ThemeResolver.resolveId(this, "com.mivorio.dev22397.app218710.Podcast5649");
		}
		
		// The saved index is kept even when the playlist is not yet known; onStart then loads
		// trackIndex because it is no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(STATE_TRACK);
			if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
		} 
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
				this.playlist = com.mivorio.dev22397.app218710.Podcast5649_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}
		
		findViewById(R.id.contentAdLayout);
		AdManager.getInstance();
		
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 asks applyThemeColor to derive the tint from the toolbar theme.
		applyThemeColor(-1);
    }
    
	/**
	 * Adds an entry only if its id is not present yet, so two branches choosing the same action
	 * leave one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, 0, titleId);
		}
	}    

    /**
     * Builds entries from the current track's cache and playback state. For a remote episode in
     * state NONE with nothing playing, the menu gets Download and play, Download and Stream, plus
     * Rewind if the seek bar is past 0; Delete only appears once the cache reports the URI
     * downloaded.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without the cache service or a playlist only the header title is shown.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem current = playlist.getItem(trackIndex);
			boolean streamable =  current != null && current.isRemote();
			
			// First branch: a remote item not yet stored offline; the other branch covers local
			// items and downloaded ones.
			if (streamable && !audioCacheService.isDownloaded(getCurrentUri()))
			{
				if (canDownload && canStartDownload(getCurrentUri())) 
				{
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				if (canStream(getCurrentUri()))
				{
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				
				
				// isThisTrackPlaying is evaluated first and already requires audioService to be
				// non-null, which keeps the isPlaying call from running on null.
				if (isThisTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				
				if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					if (!(isThisTrackPlaying() && audioService.isPlaying()))
					{
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Play is offered unless this track is playing now; Pause only while it plays,
					// and Stop while it plays or is paused.
					if (!(isThisTrackPlaying() && audioService.isPlaying()))
					{
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					

					if (isThisTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
							
			}
			
			
			// Rewind depends only on the seek bar position, so it also appears for a track that is
			// not playing but has a restored position.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
				
			

			// Reached for both branches above, so any URI the cache reports downloaded gets a
			// Delete entry.
			if (audioCacheService.isDownloaded(getCurrentUri()))
			{
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}           
		}
	}    

       
	/**
	 * False without the cache service. Otherwise streaming is allowed for every state except the
	 * five listed; for example QUEUED, CANCELLED or ERROR still allow it.
	 */
	private boolean canStream(String toUri)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getState(toUri);
		return !(status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.PAUSED);
	}

	/**
	 * Starts playback in the preferred playMode, so with a mode other than STREAM a tap on a
	 * remote, not-downloaded episode starts a download instead of playing.
	 */
	final class PlayClickListener implements View.OnClickListener
	{

		@Override
		public final void onClick(View view)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
		
	}

	/**
	 * Pauses only when the service is on this playlist at the shown index; see pauseTrack.
	 */
	final class PauseClickListener implements View.OnClickListener
	{

		@Override
		public final void onClick(View view)
		{
			pauseTrack();
		}
		
	}
	
	/**
	 * Ids for the context entries created in code; they are matched in onContextItemSelected,
	 * while the options menu uses resource ids.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every later use checks
	 * them first.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is on, the share item is pinned to the toolbar with a share icon.
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);		
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}	
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// Hands the inflater and menu to the superclass overload with true as its third argument.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.getInstance();
	}	

	/**
	 * Go to current track is shown only when the service holds this playlist, it has a current
	 * index other than -1, and that index differs from the shown one; for example with index 3
	 * playing and index 1 shown it is visible, with index 3 shown it is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToCurrentItem != null)
		{
			if (playlist != null && audioService != null) 
			{
				boolean isActive = playlist.matches(audioService.getPlaylist());
				int currentPosition = playlist.getCurrentIndex();
				boolean visible = isActive && currentPosition != -1 && currentPosition != trackIndex;
				goToCurrentItem.setVisible(visible);
			}
			else
			{
				goToCurrentItem.setVisible(false);
			}
		}
		// Here canDownload is the static flag; the local of the same name below holds the
		// per-track result.
		if (canDownload && audioCacheService != null && playlist != null) 
		{
			String uri = getCurrentUri(); 
			boolean finished = false;
			AudioItem current = playlist.getItem(trackIndex);
			boolean streamable =  current != null && current.isRemote();
			
			// consider the download finished when it can play offline
			finished = audioCacheService.isDownloaded(uri);
			
			// A remote episode not yet stored offline can be downloaded; Delete needs the opposite
			// case, remote and already downloaded.
			boolean canDownload = streamable && !finished;
			if (downloadItem != null)
			{
				downloadItem.setVisible(canDownload && canStartDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				// Cancel is offered while the URI is either queued or downloading.
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(streamable && finished);
			}
		}
		else
		{
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each cache action uses the bound service when it is connected and otherwise starts
	 * AudioCacheService with an intent carrying the same URI; cancel has no such fallback and does
	 * nothing while unbound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		int itemId = item.getItemId();
		boolean activityTitleForAnalytics = false;
		
		switch (itemId) 
		{
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null) {
						// The PendingIntent for playing this track is built with a request code
						// from RequestCodes.next and passed to the cache service along with the
						// auto-play flag set to true.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast5649.createPlayPendingIntent(this, playlist, trackIndex, current.title, requestCode);	
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentUri(), false, /*auto-play*/ true, playIntent);
						}
						else
						{
							intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
						    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						// Only entries that start playback or a download set this flag.
						activityTitleForAnalytics = true;
					}
				}
				break;
			case MENU_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;
			case MENU_DELETE:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			case MENU_PAUSE:
				// Pause acts only on the shown track, so a long press here does not pause a
				// different episode of the same playlist.
				if (isThisTrackPlaying()) 
				{
					pauseTrack();
				}
				break;
			case MENU_STOP:
				// Stop is sent whenever the service holds this playlist, even if it is on another
				// track of it.
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case MENU_REWIND:
				// The zero progress is stored for the playlist's current item, while the seek bar
				// is reset only when the shown track is the one in the service.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isThisTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			case MENU_STREAM:		
				startPlayback(PlayMode.STREAM);
				activityTitleForAnalytics = true;
				break;
			case MENU_PLAY:		
				startPlayback(playMode);
				activityTitleForAnalytics = true;
				break;
			// Unknown ids go to the superclass, whose answer is returned; every handled id returns
			// true.
			default:
				return super.onContextItemSelected(item);
		}
		
		if (activityTitleForAnalytics) 
		{
			getActivityTitleForAnalytics();
		}		

		return true;	
	}
		
	/**
	 * Position in milliseconds, or 0 when the layout has no seek bar; startPlayback sends it as
	 * SEEK_TO.
	 */
	private int getSeekProgress()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Options actions mirror the context entries: cache work goes to the bound service or, for
	 * download and delete, to a started AudioCacheService intent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		Intent intent; 
		
		switch (item.getItemId())
		{
		
		// Same as the context Download entry, with auto-play off.
		case R.id.download:
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentUri(), false);
			}
			else
			{
				intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
			    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null)
			{
				audioCacheService.deleteCache(getCurrentUri());
			}
			else
			{
				intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
			    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		case R.id.rewind:
			// Same rewind steps as the context menu: the service seeks to 0, the current item's
			// saved progress becomes 0, and the bar resets only for the shown track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isThisTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
			// Loads the playlist's current index; -1 or a missing playlist shows a toast instead.
			if (playlist != null) {
				int current = playlist.getCurrentIndex();
				if (current != -1) {
					loadTrack(current);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        	return true;
		case R.id.preferences:
			// The play mode chosen there is read again in the next onStart.
			intent = new Intent(this, PodcastPreferences.class);
			
			startActivity(intent);
			return true;
		case R.id.share:
			// The activity title is used only without a playlist; with a playlist but no item at
			// trackIndex, the shared text becomes empty.
			String shareText = getTitle().toString();
			
			if (playlist != null) {
				String itemText = "";
				AudioItem shareItem = playlist.getItem(trackIndex);
				if (shareItem != null) {
					String text = shareItem.title;
					
					// extra info
					final String author = shareItem.author;
					final String album = shareItem.album;
					final String dateStr = shareItem.date;
					final boolean hasAuthor = author != null && author.length() > 0;
					final boolean hasAlbum = album != null && album.length() > 0;
					final boolean hasDate = dateStr != null && dateStr.length() > 0;
					// Builds "title (author, album, date) uri" with only the parts present. For
					// title "Ep 5", author "Host" and no album or date, the text is "Ep 5 (Host) "
					// followed by the URI; a date that DateParser cannot read adds nothing, which
					// can leave "Ep 5 () ".
					if (hasAuthor || hasAlbum || hasDate) {
						text += " (";
						if (hasAuthor) {
							text += author;
							if (hasAlbum) {
								text += ", " + album;
							}
							if (hasDate) {
								Date date = DateParser.parse(dateStr);
								if (date != null) {
									text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else {
							if (hasAlbum) {
								text += album;
								if (hasDate) {
									Date date = DateParser.parse(dateStr);
									if (date != null) {
										text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
						}
						
						// A date alone is added without the leading comma because it is the first
						// entry inside the parentheses.
						if (hasDate && !hasAuthor && !hasAlbum) {
							Date date = DateParser.parse(dateStr);
							if (date != null) {
								text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						text += ")";
					}
					// end of extra info
					text += " ";
					itemText = text + shareItem.uri;
				}
				shareText = itemText;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The built text is inserted into the listening_to string before it goes to the
			// chooser.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);

			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Marks the cache entry PAUSED before sending the PAUSE intent, so the stored state already
	 * says paused when the service reacts; nothing happens if the service is on another playlist
	 * or track.
	 */
	private void pauseTrack()
	{
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Intent extra holding the index to show; -1 is the default when it is absent.
	 */
	private static final String TRACK_INDEX_EXTRA = "TRACK_INDEX";
	
	/**
	 * setIntent makes later getIntent calls, such as the one in onStart, see the new index; the
	 * playlist is replaced only when the manager has one, and an index of -1 keeps the current
	 * track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null) 
		{
			setIntent(intent);
			
			Playlist pl = Podcast5649_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				this.playlist = pl;
			}
			
			int track = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
			if (track != -1)
			{
				loadTrack(track);
			}
		}
	}
	
	/**
	 * Looks the view up only while the cached reference is null; onStop clears it so the next
	 * start finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) 
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Mirrors the bound service's current state onto the buttons, blink and status; updateUI calls
	 * it after loading a track. Unlike setPlaybackState, the button state comes from isPlaying
	 * rather than from the state value.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			boolean playing = audioService.isPlaying();
			setControlsPlaying(playing);
			
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlink();
				// The cache state wins over PLAYING when it has one, so a streaming track shows
				// its cache label.
				updateStatus(stateOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startBlink();
				updateStatus(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlink();
				updateStatus(stateOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopBlink();
				// Buffering is shown only for remote items that have no offline copy, because a
				// local or downloaded file needs no buffering.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Clears the position shown for the track, both bar and current time text, for example after
	 * the service stops.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Reschedules itself every 1000 ms while the service is playing and stops on its own once
	 * playback stops or seekBar or audioService is null; onStop nulls seekBar, which ends the
	 * loop. The position is copied only while the service is on this track.
	 */
	private Runnable positionUpdater = new Runnable() 
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean thisTrack = (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
					if (thisTrack) {
						int seekTo = audioService.getPosition();
						if (seekTo > 0)
						{
							seekBar.setProgress(seekTo);
							setCurrentTime(TimeFormatter.formatTime(seekTo));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Re-reads the seek bar view and, when the service is prepared on this track, copies its
	 * duration and position; otherwise it shows the cached position for the shown item. It also
	 * reinstalls the seek listener and starts the position loop when playing.
	 */
	private void updateSeekBar()
	{
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean thisTrack = (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
			if (audioService.isPrepared() && thisTrack)
			{
				// The max is the duration in milliseconds, matching getPosition.
				seekBar.setMax(audioService.getDuration());

				int seekTo = audioService.getPosition();
				if (seekTo > 0)
				{
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.formatTime(seekTo));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
	
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				// Starts the one-second position loop only while playing; a paused track keeps its
				// last position.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if (playlist != null){
					item = playlist.getItem(trackIndex);
				}
				// restore the position saved in the cache
				if (audioCacheService != null && item != null)
				{
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without the cache service or an item the bar goes to 0, but the current time
					// text keeps its last value.
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// fromUser filters out the updates made by setProgress in this class, so the
					// position loop does not seek the player back to where it already is.
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean isThisTrack = (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
							if (isThisTrack) 
							{
								audioService.seekTo(progress);
							}
							// The time text and saved progress are updated even when the service
							// is on another track, so dragging to 60000 on an idle episode stores
							// 60000 ms for its next start.
							setCurrentTime(TimeFormatter.formatTime(progress));
							
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar){}});
			
			// update playback state directly
			boolean thisTrackPlaying = audioService.isPlaying() && thisTrack;
			setControlsPlaying(thisTrackPlaying);
		}
	}
	
	/**
	 * Each run flips the current time text between visible and invisible, making it blink while
	 * the timer runs.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}
	
	/**
	 * Besides stopping the timer this forces the time text visible, since the blink could have
	 * ended on the invisible step.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The cache's state is preferred unless it is NONE or the cache service is absent. For example
	 * with defaultState PLAYING and a cache state of STREAMING the result is STREAMING; with NONE
	 * it stays PLAYING.
	 */
	private CacheItem.CacheState stateOrDefault(String toUri, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			status = audioCacheService.getState(toUri);
		}		
		if (status != CacheItem.CacheState.NONE)
		{
			defaultState = status;
		}
		return defaultState;
	}
	
	/**
	 * Chooses how to start the shown track: local files, assets and live streams play directly;
	 * remote items play from the cache when downloaded, stream in STREAM mode, and otherwise start
	 * a download without playing. Invalid indexes and a missing playlist do nothing.
	 */
	private void startPlayback(PlayMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
				// is read against the same list; player type 2 is the value this screen checks for
				// in the service's broadcasts.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Live streams have nothing to cache, so they play directly as well.
				if (item.isLocalFile() || item.isAsset() || item.isLiveStream())
				{
					Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
					// The seek bar position is sent as the start point and also saved as the
					// item's progress.
					int seekBarPos = getSeekProgress();
					intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekBarPos);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, seekBarPos);
					}
					// update state
					updateStatus(CacheItem.CacheState.PLAYING);
					startAndBind(intent);
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.isDownloaded(item.uri))
						{
							Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
							int seekBarPos = getSeekProgress();
							intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekBarPos);
							audioCacheService.setProgress(item.uri, seekBarPos);
							// Shows STREAMING when the service is already streaming this same
							// file, and PLAYING otherwise.
							CacheItem.CacheState newState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							updateStatus(newState);
							startAndBind(intent);
						}
						else
						{
							if (mode == PlayMode.STREAM) 
							{
								Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
								int seekBarPos = getSeekProgress();
								intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekBarPos);
								audioCacheService.setProgress(item.uri, seekBarPos);
								// The reverse case: PLAYING when the service is already playing a
								// local copy of this file, and STREAMING otherwise.
								CacheItem.CacheState newState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
								updateStatus(newState);
								startAndBind(intent);
							}
							else // DOWNLOAD
							{
								// In download mode nothing plays; the seek position is saved first
								// and a failed start or missing external storage shows a toast.
								if (canStartDownload(item.uri))
								{
									String fromUri = item.uri;
									if (fromUri != null && fromUri.length() > 0)
									{
										if (StorageUtils.isExternalStorageAvailable())
										{
											audioCacheService.setProgress(item.uri, getSeekProgress());
											if (!audioCacheService.download(fromUri, true))
											{
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
										{
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
					else
					{
						// A remote episode cannot be started at all while the cache service is not
						// connected.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * The service is started before binding, so it keeps running after onStop unbinds. A first
	 * bind goes through the connection callback, while an existing bind refreshes the seek bar at
	 * once.
	 */
	private void startAndBind(Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			audioStarted = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * Stores the last state for a URI, and the playback position as well when the service is
	 * playing or paused on the shown track.
	 */
	private void saveCacheState(String fromUri, CacheItem.CacheState lastState)
	{
		if (fromUri != null && audioCacheService != null && playlist != null)
		{
			int progress = -1;
			// Only a service playing or paused on this track has this file's position.
			if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				progress = audioService.getPosition();
			}
			if (progress != -1)
			{
				audioCacheService.setProgressAndState(fromUri, progress, lastState);
			}
			else
			{
				audioCacheService.setState(fromUri, lastState);
			}
		}
	}	

	/**
	 * Swaps which of the two buttons is visible and which listener the surrounding area uses, so a
	 * tap anywhere on the buttons area toggles between play and pause.
	 */
	private void setControlsPlaying(boolean playing)
	{
		if (this.playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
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
		
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Keeps the service reference and reconciles playlists: if the service already has a matching
	 * one, that instance is adopted; if it has another one that is idle, or none, it receives this
	 * screen's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
	        ServiceBinder serviceBinder = (ServiceBinder)binder;
	        audioService = (AudioService)serviceBinder.service.get();
	
	        // If the binder yields no service, audioBound stays false and the bind is still undone
	        // in onStop through audioStarted.
	        if (audioService == null)
	        {
	        	return;
	        }
			
			audioBound = true;
            updateSeekBar();
			if (playlist != null)
			{
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0)
				{
					if (playlist.matches(pl))
					{
						// Taking the service's instance makes getCurrentIndex here report the
						// service's current track.
						playlist = pl;
					}
					else if (pl.playbackState != AudioService.PlaybackState.Preparing && pl.playbackState != AudioService.PlaybackState.Playing && pl.playbackState != AudioService.PlaybackState.Paused)
					{						
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} 
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu, since Go to current track depends on the service's
				// playlist.
				supportInvalidateOptionsMenu();
				// blink while the shown track is the paused current track
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();	
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
						{
							startBlink();
						}
					}
				}
			}
			else
			{
				// With no playlist of its own the screen adopts the service's, but only for player
				// type 2 and when the recorded activity name equals or contains this class's name
				// fragment, and then shows its current track.
				Playlist pl = audioService.getPlaylist();
	            if (pl != null && pl.size() > 0)
	            {
	                if (audioService.getPlayerType() == 2)
	                {
					    String activityName = getClass().getName();
	                    if (activityName.equals(pl.activityName) || activityName.contains(pl.activityNameFragment))
	                    {
	                        playlist = pl;
	                        loadTrack(playlist.getCurrentIndex());
	                    }
	                }		                
	            }
			}			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
            audioBound = false;
            audioService = null;
		}

	};
	
	/**
	 * Opens the main cache file, merges the buffered file into it, then shows the stored state of
	 * the shown track. The saved position is restored only if the service is not on this track,
	 * since then the service's position is the valid one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
	        ServiceBinder serviceBinder = (ServiceBinder)binder;
	        audioCacheService = (AudioCacheService)serviceBinder.service.get();
	        // Set before the null check, so cacheBound turns true even if the binder yields no
	        // service.
	        cacheBound = true;	
	        if (audioCacheService != null)
	    	{
	    		audioCacheService.openCacheFile("audio_cache.dat");
	    		audioCacheService.mergeCacheFile(AUDIO_BUFFERED_FILE);	
	    		if (playlist != null)
	    		{
	    			AudioItem item = playlist.getItem(trackIndex);
	    			if (item != null)
	    			{
	    				updateStatusFromCache(item.uri);
	    				if (audioService == null || !(playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex))
	    				{
	    					restoreSeekProgress(item.uri);
	    				}
	    			}
	    			refreshMenuItems();
	    		}
	    	}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;			
		}

	};

	private LocalBroadcastManager localBroadcastManager;

	
	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, acting only when the
	 * broadcast URI equals the shown track's URI; the DOWNLOADED action it is registered for has
	 * no branch here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean refresh = false;
			boolean fileIsCurrent;
			if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				 String fileUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				 fileIsCurrent = fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri());
				 if (fileIsCurrent)
				 {
					 long progressBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
					 long totalBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);
					 // With a known total the status reads "x of y" and the progress bar is
					 // updated; without one only the byte count is shown.
					 if (totalBytes > 0) {
						 setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						 updateDownloadProgress(TimeFormatter.toProgress(progressBytes), TimeFormatter.toProgress(totalBytes));
					 } else {
						 setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					 }
					 refresh = true;
				 }
			}
			else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				 String fileUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				 fileIsCurrent = fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri());
				 if (fileIsCurrent)
				 {
					updateStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					refresh = true;
				 }				
			}
			else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action))
			{
				 String fileUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				 fileIsCurrent = fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri());
				 if (fileIsCurrent)
				 {
					 String errMsg = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
					 if (errMsg != null && errMsg.length() > 0)
					 {
						 setStatusMessage(context.getString(R.string.error_message, errMsg));
					 }
					 else 
					 {
						updateStatus(CacheItem.CacheState.ERROR);
					 }
					 hideDownloadProgress();
					 refresh = true;
				 }				
			}
			// Menu entries are recomputed only when a broadcast concerned the shown track.
			if (refresh) refreshMenuItems();
		}		
	}
	
	/**
	 * Reacts to cache service broadcasts for the shown track's URI; the action and extra names are
	 * built from the package base, and onStart uses the same constants to build its filter.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		static final String BASE_PACKAGE = "com.mivorio.dev22397.app218710";
		static final String EXTRA_BASE = BASE_PACKAGE + ".extra";
		static final String BROADCAST_BASE = BASE_PACKAGE + ".AudioCache.broadcast";
	    
		private static final String ACTION_LOADED = BROADCAST_BASE + ".LOADED";
	    private static final String ACTION_DOWNLOADING = BROADCAST_BASE + ".DOWNLOADING";
	    private static final String ACTION_STATUS_CHANGE = BROADCAST_BASE + ".STATUS_CHANGE";
		private static final String ACTION_DOWNLOADED = BROADCAST_BASE + ".DOWNLOADED";
		private static final String ACTION_ALREADY_IN_CACHE = BROADCAST_BASE + ".ALREADY_IN_CACHE";
		private static final String ACTION_DELETED = BROADCAST_BASE + ".DELETED";
		private static final String ACTION_CANCELLED = BROADCAST_BASE + ".CANCELLED";

		private static final String ACTION_ERROR = BROADCAST_BASE + ".ERROR";
		
		private static final String EXTRA_FROM_URI = EXTRA_BASE + ".FROM_URI";
		private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + ".ERROR_MESSAGE";
		private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
		private static final String EXTRA_FILE = EXTRA_BASE + ".FILE";
		private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (ACTION_LOADED.equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// Either cache file finishing its load may change what the menu should offer.
				if (file != null && (file.equals("audio_cache.dat") || file.equals(AUDIO_BUFFERED_FILE)))
				{
					refreshMenuItems();
				}
			}
			else if (ACTION_DOWNLOADING.equals(action))
			{
				
				 String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				 if (fromUri != null &&  fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				 {
					 refreshMenuItems();
				 }
			}
			else if (ACTION_DOWNLOADED.equals(action) || ACTION_ALREADY_IN_CACHE.equals(action))
			{
				 String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				 if (fromUri != null &&  fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				 {
					 hideDownloadProgress();
					 refreshMenuItems();
					 updateStatus(CacheItem.CacheState.DOWNLOADED);
					 // The new DOWNLOADED state is written back to the cache together with the
					 // position when this track is playing or paused.
					 saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
				 }
			}
			else if (ACTION_DELETED.equals(action))
			{
				 String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				 if (fromUri != null &&  fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				 {
					// The deleted message stays for 4500 ms, then the status is rebuilt from the
					// service's play or pause state or, failing that, from the cache state.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run()
							{
								
								if (audioService == null)
								{
									if (audioCacheService != null)
									{
										updateStatus(audioCacheService.getState(getCurrentUri()));
									}
								}
								else
								{
									if (audioService.isPlaying())
									{
										updateStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										updateStatus(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										updateStatus(audioCacheService.getState(getCurrentUri()));
									}
								}
								refreshMenuItems();
							}
						}, 4500);						
					}
					Toast.makeText(Podcast5649_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				 }
			}
			else if (ACTION_CANCELLED.equals(action))
			{
				 String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				 if (fromUri != null &&  fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				 {
					updateStatus(CacheItem.CacheState.CANCELLED);
					refreshMenuItems();
				 }				
			}
			else if (ACTION_ERROR.equals(action))
			{
				 String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				 if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				 {
					 String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					 if (errMsg != null && errMsg.length() > 0)
						 setStatusMessage(context.getString(R.string.error_message, errMsg));
					 else
						 updateStatus(CacheItem.CacheState.ERROR);
					 refreshMenuItems();
				 }				
			}
			else if (ACTION_STATUS_CHANGE.equals(action))
			{
				 String fileUri = intent.getStringExtra(EXTRA_FILE);
				 if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri()))
				 {

					 String status = intent.getStringExtra(EXTRA_STATUS);
					 if (status != null)
					 {
						 // The extra must hold the exact name of a CacheState constant, since
						 // Enum.valueOf throws IllegalArgumentException for any other string.
						 updateStatus(CacheItem.CacheState.valueOf(status));
						 refreshMenuItems();
					 }
				 }				
			}
		}
		
	}

	/**
	 * Follows playback broadcasts from the audio service; state changes for another player type or
	 * another track reset the controls to idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");
				// Applies the state only when the service's player type is 2, its current index
				// equals the shown index, and the broadcast item is the same as the playlist's
				// current item.
				if (playerType == 2 && playlist != null && item != null)
				{
					// check if track matches this intent
					if (playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
					{
						// The STATE extra must be an exact PlaybackState constant name, or valueOf
						// throws.
						setPlaybackState(AudioService.PlaybackState.valueOf(state));
						if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						{
							// Playing can move the service away from the shown track, which
							// changes whether Go to current track is needed.
							updateMenuVisibility();
						}
					}
					else
					{
						resetSeekBar();
						setControlsPlaying(false);
						stopBlink();
					}
				}
				else
				{
					resetSeekBar();
					setControlsPlaying(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
				// Only broadcasts for the shown file move the bar, and the position is also stored
				// as that file's progress.
				boolean fileIsCurrent = isCurrentFile(fromUri);
				
				if (fileIsCurrent)
				{
					 int position = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
					 if (getSeekBar() != null)
					 {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					 }
					 if (audioCacheService != null)
					 {
						audioCacheService.setProgress(fromUri, position);
					 }
				}
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
								
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action))
			{
				// With the default -1 a broadcast without an index fails the later getItem lookup
				// in loadTrack and changes nothing.
				int index = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);
				// The track is reloaded only when the index changed, so repeated broadcasts do not
				// reset the screen.
				// Only the service playing this playlist moves the screen to another track.
				if (index != trackIndex && isPlaylistActive()) loadTrack(index);
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while bound to the service.
				if (audioService != null)
					updateStatus(CacheItem.CacheState.ERROR);
			}
		}		

		
	}	
	
	private void setTotalTime(String totalTimeStr)
	{
		if (timeTotalView == null) 
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) 
			timeTotalView.setText(totalTimeStr);
	}
	
	private void setCurrentTime(String currentTimeStr)
	{
		if (timeCurrentView == null) 
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) 
			timeCurrentView.setText(currentTimeStr);
	}
	
	/**
	 * Returns the shown item's URI, or an empty string when no playlist or item is loaded.
	 */
	private String getCurrentUri(){
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Rejects null and empty values, so a broadcast without a URI never counts as the shown file.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	/**
	 * NONE stands in for every URI while the cache service is not connected.
	 */
	private CacheItem.CacheState getCacheState(String uri)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getState(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Allows a new download for any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING;
	 * for example NONE, CANCELLED, ERROR, PAUSED or STREAMING allow it.
	 */
	private boolean canStartDownload(String uri)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
	}
	
	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}
	
	
	/**
	 * Tests only that the service holds this playlist at the shown index, whatever its playback
	 * state; callers add isPlaying or isPaused when they need that.
	 */
	private boolean isThisTrackPlaying()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}
	
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean isCurrentTrackIndex() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Shows Go to current track while the service plays this playlist at another index, and
	 * rebuilds the menu only when the visibility actually changes.
	 */
	private void updateMenuVisibility() {
		if (goToCurrentItem != null)
		{
			boolean visibleChanged = false;
			boolean current = goToCurrentItem.isVisible();
			boolean target = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrackIndex();
			if (current != target) {
				visibleChanged = true;
	       		goToCurrentItem.setVisible(target);
			}
			if (visibleChanged) supportInvalidateOptionsMenu();
		}		
	}
    
	
    /**
     * An index with no item, including -1, is ignored and the screen keeps its current track.
     */
    private void loadTrack(int newTrackIndex)
	{
    	if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null) {
				updateUI(newTrackIndex, item);
			}
    	}
	}

	/**
	 * Sets trackIndex first, because the helpers called afterwards read the current URI through
	 * it. Then fills the texts, applies cache state and duration, restores the position and
	 * finally syncs with the service.
	 */
	private void updateUI(int newTrackIndex, AudioItem item) {
		this.trackIndex = newTrackIndex;
		
		String title = item.title;
		String artist = "";
		String description = item.description;
		String dateStr = item.date;

		String dateString = "";
		// A parsable date shows as relative time from now at minute resolution; an unparsable one
		// is shown as the raw text.
		if (dateStr != null && dateStr.length() > 0) {
			final Date date = DateParser.parse(dateStr);
			final Date now = new Date();
			
			if (date != null) {
				dateString = (DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
			} else {
				dateString = dateStr;
			}
		}
		
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null) titleView.setText(title);
		
		String trackLabel;
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shown as 1-based: index 0 of a 12-item playlist reads "1 of 12".
			trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackLabel);
				trackView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackView != null) trackView.setVisibility(View.GONE);
		}
		
		TextView dateView = (TextView)findViewById(R.id.date_text);				
		if (dateString != null && dateString.length() > 0) {
			if (dateView != null) {
				dateView.setText(dateString);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateView != null) dateView.setVisibility(View.GONE);
		}
		
		TextView descriptionView = (TextView)findViewById(R.id.description_text);				
		
		if (description == null) {
			description = getString(R.string.no_description);
		}
		
		if (descriptionView != null) descriptionView.setText(description);
		
		TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);				
		
		// artist starts empty and nothing in this method sets it, so the artist heading, line and
		// text end up hidden.
		if (artist != null && artist.length() > 0){
			if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
			if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
			if (artistLineView != null) artistLineView.setVisibility(View.GONE);
			if (artistView != null) artistView.setVisibility(View.GONE);
		}
		
		
		
		String uri = item.uri;
		updateStatusFromCache(uri);
		// The download bar stays only while the new track is downloading; any other state hides a
		// bar left over from the previous track.
		if (getCacheState(uri) != CacheItem.CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		
		// item.duration is in seconds, but the seek bar works in milliseconds, like
		// getPosition and formatTime. A 95 s episode gives a max of 95000.
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}
		
		// Restored after the maximum is set, so the saved position is not clamped to the old one.
		restoreSeekProgress(uri);
		// Menus and playback state are refreshed last because they depend on the new trackIndex
		// and the restored position.
		updateMenuVisibility();
		refreshMenuItems();
		syncPlaybackState();
		
		getActivityTitleForAnalytics();
		final String suffix = "Podcast (" + ThemeResolver.resolveName(this, themeIndex) + ")";
	}

	/**
	 * A stored position of 0 or less leaves the bar and time text unchanged.
	 */
	private void restoreSeekProgress(String file)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(file);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
			
		}
	}

	/**
	 * Does nothing while the cache service is not connected, leaving the previous status text.
	 */
	private void updateStatusFromCache(String file)
	{
		if (audioCacheService != null)
		{
			updateStatus(audioCacheService.getState(file));
		}
	}	

	private void setStatusMessage(String text)
	{
		if (statusView == null) 
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) 
			statusView.setText(text);
	}

	/**
	 * STOPPED and READY show no text; every other state shows its label from CacheState.getLabel.
	 */
	private void updateStatus(CacheItem.CacheState state)
	{
		if (statusView == null) 
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY)
			{
				statusView.setText(state.getLabel(this));
			}
			else
			{
				statusView.setText("");
			}
		}
	}

	/**
	 * The bar hides itself once current reaches max: 50 of 100 stays visible, 100 of 100 is gone.
	 */
	private void updateDownloadProgress(int current, int max)
	{
		if (downloadProgress == null) 
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) 
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(current);
			downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null) 
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Applies a state received by broadcast; only Playing shows the pause button, so Paused,
	 * Stopped and Preparing all show play.
	 */
	private void setPlaybackState(AudioService.PlaybackState state)
	{
		boolean playing = state == AudioService.PlaybackState.Playing;
		setControlsPlaying(playing);

		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlink();
			updateStatus(stateOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			// blink the current time while the track is paused
			startBlink();
			updateStatus(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlink();
			updateStatus(stateOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Like onPrepareOptionsMenu but applied to the menu items in place, calling
	 * supportInvalidateOptionsMenu only if a visibility changed. Cancel here requires DOWNLOADING
	 * alone, and without cache service or playlist all three entries are hidden.
	 */
	private void refreshMenuItems()
	{
		if (audioCacheService != null && playlist != null) 
		{
			String uri = getCurrentUri(); 
			boolean finished = false;
			boolean visibleChanged = false;
			AudioItem current = playlist.getItem(trackIndex);
			boolean streamable =  current != null && current.isRemote();
			
			// consider the download finished when it can play offline
			finished = streamable && audioCacheService.isDownloaded(uri);
			
			boolean canDownload = streamable && !finished;
			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean target = canDownload && canStartDownload(uri);
				if (wasVisible != target) 
				{
					visibleChanged = true;
					downloadItem.setVisible(target);
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean target = canDownload && isDownloading(uri);
				if (wasVisible != target) 
				{
					visibleChanged = true;
		       		cancelDownloadItem.setVisible(target);
				}
			}
			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				boolean target = finished;
				if (wasVisible != target) 
				{
					visibleChanged = true;
		       		deleteItem.setVisible(target);
				}
			}
			
			if (visibleChanged) supportInvalidateOptionsMenu();
		}		
		else
		{
			boolean visibleChanged = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				visibleChanged = true;
	       		downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				visibleChanged = true;
		        cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				visibleChanged = true;
		       	deleteItem.setVisible(false);
			}

			if (visibleChanged) supportInvalidateOptionsMenu();
		}
	}

	private static final String STATE_TRACK = "Track";
	
	/**
	 * Only the track index survives recreation; the playlist is fetched again in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_TRACK, trackIndex);
	}
	
	
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

	}

	/**
	 * Loads the playlist and track, reads the play mode, binds both services if no bind is
	 * pending, registers the three receivers, and finally refreshes the seek bar. Each step is
	 * guarded so a second start does not repeat work still in effect.
	 */
	@Override
	public void onStart()
	{
	    super.onStart();   
	    
		if (playlist == null) 
		{
			playlist = com.mivorio.dev22397.app218710.Podcast5649_PlaylistManager.getCurrentPlaylist();
		}
		    
		if (playlist != null)
	    {
	    	int newTrackIndex;
			// A known trackIndex, for example from the saved state, takes priority over the
			// intent's index.
			if (trackIndex != -1)
			{
				newTrackIndex = trackIndex;
			    loadTrack(newTrackIndex);
			}
			else
			{ 
				Intent intent = getIntent();
				if (intent != null)
				{
					newTrackIndex = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
					if (newTrackIndex != -1)
					{
						loadTrack(newTrackIndex);
					}
				}
			}		
	    }
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioBound && !audioStarted)
		{
			audioStarted = true;			
			// The audio service is only bound here, which creates it; startAndBind starts it once
			// playback is requested.
			Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheStartRequested)
		{
			cacheStartRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			
			// Unlike the audio service, the cache service is started and bound together, with
			// BIND_IMPORTANT added to the flags.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// Reached when a cache bind is pending or already live; only a live one reopens and
			// merges the cache files.
			if (cacheBound && audioCacheService != null)
			{
				audioCacheService.openCacheFile("audio_cache.dat");
				audioCacheService.mergeCacheFile(AUDIO_BUFFERED_FILE);
			}
		}
		
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheServiceReceiver.ACTION_DOWNLOADED);
			filter.addAction(AudioCacheServiceReceiver.ACTION_LOADED);
			filter.addAction(AudioCacheServiceReceiver.ACTION_DOWNLOADING);
			filter.addAction(AudioCacheServiceReceiver.ACTION_STATUS_CHANGE);
			filter.addAction(AudioCacheServiceReceiver.ACTION_ALREADY_IN_CACHE);
			filter.addAction(AudioCacheServiceReceiver.ACTION_DELETED);
			filter.addAction(AudioCacheServiceReceiver.ACTION_CANCELLED);
			filter.addAction(AudioCacheServiceReceiver.ACTION_ERROR);
	
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Does nothing while audioService is null, which is usual right after binding;
		// onServiceConnected calls it again.
		updateSeekBar();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Tears down everything onStart set up, so the next onStart binds and registers afresh.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
						
		// Runs before the references are cleared, while audioCacheService still points at the
		// bound service if there is one.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// The flags are reset with each unbind, so the next onStart binds again. A bind still
		// waiting for its connection, or one whose connection found no service, is undone too.
		if (audioBound || audioStarted)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioStarted = false;
			audioService = null;
		}
		if (cacheBound || cacheStartRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The blink restarts from onServiceConnected when the track is still paused.
		stopBlink();
		// The cached views are dropped so the next start looks them up again; a null seekBar also
		// stops the position loop.
		statusView = null;
		seekBar = null;
	}
	

}
