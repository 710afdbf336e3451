/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and options for download, cancel, delete, rewind, stop and share. In onStart the
 * activity binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them again. trackIndex says which
 * playlist entry is shown. The shown entry counts as active only when the service holds a matching
 * playlist and its currentIndex equals trackIndex, and most UI updates test that first. Commands
 * go straight to a bound service when one is connected; otherwise they are sent as startService
 * intents that carry action and extra strings.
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

/**
 * Activity state lives in fields that both ServiceConnection callbacks and the broadcast receivers
 * read and write on the main thread. The service references are null whenever the matching service
 * isn't connected, and every caller has to allow for that.
 */
public class Podcast2839_Episode extends MivorioActivity {
	// context menu item ids
	private static final int CONTEXT_ITEM_PLAY_DOWNLOAD = 11;
	private static final int CONTEXT_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_ITEM_STREAM = 14;
	private static final int CONTEXT_ITEM_PLAY = 15;
	private static final int CONTEXT_ITEM_PAUSE = 16;
	private static final int CONTEXT_ITEM_STOP = 17;
	private static final int CONTEXT_ITEM_REWIND = 18;
	private static final int CONTEXT_ITEM_DELETE = 19;

	/**
	 * When this is false, onPrepareOptionsMenu hides the download, cancel and delete items, and
	 * the context menu leaves out both download entries.
	 */
	private static boolean downloadEnabled = true;
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Stays -1 until onCreate resolves it through ThemeResolver. loadTrack then uses it to look up
	 * the podcast name.
	 */
	int podcastId = -1;
    /**
     * The value -1 means no episode is shown. loadTrack sets it only after finding an item at the
     * new index. onCreate can also restore it from the "Track" key in the saved state.
     */
    private int trackIndex = -1;
    private boolean showShareAction = true;
	/**
	 * STREAM is only the starting value. onStart overwrites it from PodcastPreferences on each
	 * start, and the play button and the context Play entry use it.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private final Handler handler = new Handler();
	/**
	 * The blink runnable flips this on each tick, so the current-time view alternates between
	 * visible and invisible.
	 */
	private boolean statusBlinkVisible;
	private Playlist playlist;
	private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * A connection is "bound" once onServiceConnected runs and "requested" once bindService has
	 * been called. onStart binds only when both flags are false, which avoids a second bind
	 * between a request and its callback. onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound;
    private boolean audioServiceBindRequested;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
	/**
	 * This is the starting value. applyToolbarColor keeps it when the theme attribute doesn't
	 * resolve and no swatch colour was given.
	 */
	private int toolbarColor = -536870913;
	private int toolbarSwatchColor;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's service reference can come back null. That is why the bound flag is set
            // before the null check: onStop must still unbind the connection.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
			
			audioServiceBound = true;

			// the service may already be gone
			if (audioService == null)
				return;
            updateSeekBar();
            // Reconciles the activity's playlist with the service's. An empty service takes ours.
            // A matching one replaces ours so both share one object. A different playlist that is
            // preparing, playing or paused is left alone. In any other state it is replaced.
            if (playlist != null) {
            	// make sure current playlist is loaded in audio service
            	Playlist servicePlaylist = audioService.getPlaylist();
				
				// if audio service playlist is null or empty, use the activity playlist
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
            		// Player type 2 is the value the adoption check below and the STATE_CHANGED
            		// filter in AudioServiceReceiver compare against.
            		audioService.playerType = 2;
				} else {
					// if this is the playlist used in the service, use that playlist
					if (playlist.matches(servicePlaylist)) {
						// After this, playlist.getCurrentIndex() and playbackState read the
						// service's own object, so the activity sees track changes the service
						// makes.
						playlist = servicePlaylist;
					} else {
						// if another playlist is playing, don't do anything
						if (servicePlaylist.playbackState == PlaybackState.Preparing ||
								servicePlaylist.playbackState == PlaybackState.Playing ||
								servicePlaylist.playbackState == PlaybackState.Paused) {
							// don't change anything
						} else {
							// replace whatever is in the playlist with this one
							audioService.setPlaylist(playlist);
							// This branch runs only when the foreign playlist is in none of the
							// three active states.
							audioService.playerType = 2;
						}
					}
				}
            
	            // refresh the options menu now that the service is bound
	            supportInvalidateOptionsMenu();
	            
	            // if we were paused and are reopening the playlist on the same item,
	            // update the blinking animation
	            if (audioService != null &&
	        			playlist.getCurrentIndex() == trackIndex &&
	        			audioService.state == PlaybackState.Paused) {
	        		// The playlist's current item is at trackIndex and the service is paused on
	        		// the same item, so the blinker stops and the time stays steady while paused.
	        		AudioItem item = playlist.getCurrentItem();
	        		if (item != null && item.isSameAs(audioService.getCurrentItem())) {
	        			stopBlink();
	        		}
	        	}
	            // This return keeps the adoption path below for the case where the activity had no
	            // playlist of its own.
	            return;
            }

            // no playlist yet; adopt the service's podcast playlist if it belongs to this activity
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist of our own, the service's playlist is adopted only if it is
            // non-empty, was set with player type 2, and names this activity, either exactly
            // through activityName or as a substring through activityNameFragment.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
            	String name = getClass().getName();
            	if (name.equals(servicePlaylist.activityName) || name.contains(servicePlaylist.activityNameFragment)) {
            		playlist = servicePlaylist;
            		// Shows whichever entry the service is currently on.
            		loadTrack(playlist.getCurrentIndex());
            	}
            }
    	}
    	
        public final void onServiceDisconnected(ComponentName className) {
            // The requested flag is left set, so onStart won't bind again, but onStop still calls
            // unbindService for this connection.
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			// As with the audio connection, the flag is set before the null check so that onStop
			// always unbinds.
			cacheBound = true;
            if (audioCacheService != null) {
            	// load the generic and podcast caches
            	audioCacheService.openCacheFile("audio_cache.dat");
            	// The generic cache file is opened first and the podcast file is merged into it.
            	// onStart repeats the same pair when it returns while still bound.
            	audioCacheService.mergeCacheFile("Podcast2839_cache.dat");
            	if (playlist != null) {
                	AudioItem item = playlist.getItem(trackIndex);
                	if (item != null) {
		            	updateStatus(item.uri);
		
		                // restore download progress, in case user has switched away and then back
		            	boolean restoredProgressFromService = false;
		            	// If the service is on this very entry, the seek bar is driven by
		            	// updateSeekBar and the progress updater, so the saved cache progress is
		            	// skipped. Otherwise the saved position is put back on the bar.
		            	if (audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
		            		restoredProgressFromService = true;
		            	if (!restoredProgressFromService)
		            		restoreProgress(item.uri);
                	}
	            	
	            	// Download, cancel and delete depend on cache state, so their visibility is
	            	// recomputed once the cache service is available.
	            	updateMenuItems();
            	}
            }
        }
        
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager registers and unregisters the three receivers in onStart and
		// onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this); 

		setToolbarTitle(R.string.Podcast2839_activity_title);
		
		// specialized layout for player controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The episode controls are inflated into the music_controls stub. With NO_ID the inflated
		// root keeps its own id from the layout instead of taking the stub's.
		if (stub != null) {
			// inflate the correct layout into our stub placeholder
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The views are looked up once and kept. registerForContextMenu makes a long press on
		// play, pause or the button row open the menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The podcast id is resolved only on the first onCreate of this instance.
		if (podcastId == -1)
			podcastId = ThemeResolver.resolveId(this, Podcast2839.class.getName());

		if (savedInstanceState != null) {
			// Retrieve current track index
			trackIndex = savedInstanceState.getInt("Track");
			// If no playlist is loaded yet, the restored index stays in trackIndex, and onStart
			// loads it after fetching the playlist from Podcast2839_PlaylistManager.
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// TRACK_INDEX defaults to -1 when absent. loadTrack ignores an index that has no item, so
		// trackIndex stays -1.
		if (playlist != null && trackIndex == -1) {
			// No track was set; use the one from the intent
			final Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast2839_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 makes applyToolbarColor use the theme colour until a palette swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// The manager's playlist replaces ours only when it exists. A null result keeps the
			// episode list already shown.
			Playlist newPlaylist = Podcast2839_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			// An intent without TRACK_INDEX leaves the current episode on screen.
			if (index != -1)
				loadTrack(index);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References to four items are kept so that updateMenuItems and updateGotoTrackItem can
		// change their visibility later without rebuilding the menu.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With showShareAction set, Share is pinned to the toolbar with its own icon. Otherwise it
		// is removed from the menu entirely.
		if (showShareAction) {
	        final MenuItem item = menu.findItem(R.id.share);
	        if (item != null) { 
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
			        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible only while the service holds this playlist and is on
		// another entry. For example, with entry 2 shown and the playlist's current index at 5, it
		// shows. With -1 or 2, it hides.
		if (gotoCurrentTrackItem != null) {
			
			if (playlist != null && audioService != null) {
				boolean isPlaylistRunning = playlist.matches(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean visible = isPlaylistRunning && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(visible);
			} else {
				// disable; playlist not ready yet
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
        // Both services and the playlist are needed. isDownloadable means a downloadable item that
        // isn't downloaded yet. Download also needs canDownload, cancel needs a QUEUED or
        // DOWNLOADING state, and delete needs the file to be downloaded.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
        	String currentFile = getCurrentFile();
        	AudioItem item = playlist.getItem(trackIndex);
        	boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentFile);
	        if (downloadItem != null) {
	        	boolean showDownloadAction = isDownloadable && canDownload(currentFile);
	        	downloadItem.setVisible(showDownloadAction);
	        }
	        if (cancelDownloadItem != null) {
	        	boolean showCancelDownloadAction = isDownloadable && isQueuedOrDownloading(currentFile);
	        	cancelDownloadItem.setVisible(showCancelDownloadAction);
	        }
	        if (deleteItem != null) {
	        	boolean showDeleteAction = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
	        	deleteItem.setVisible(showDeleteAction);
	        }
        } else {
	        // Without the cache service or a playlist, no cache action can be resolved, so all
	        // three items are hidden.
	        if (downloadItem != null)
	        	downloadItem.setVisible(false);
	        if (cancelDownloadItem != null)
	        	cancelDownloadItem.setVisible(false);
	        if (deleteItem != null)
	        	deleteItem.setVisible(false);
        }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
        switch (item.getItemId()) {
	        // Jumps to the entry the playlist reports as current. If there is none, or no
	        // playlist, a toast names the reason and the event is still consumed.
	        case R.id.goto_current_track:
	        {
	        	int id;
	        	if (playlist != null) {
	        		int index = playlist.getCurrentIndex();
	        		if (index != -1) {
		        		loadTrack(index);
		        		return true;
	        		} else {
	        			id = R.string.no_current_track;
	        		}
	        	} else {
	        		id = R.string.error_no_playlist;
	        	}
	    		Toast.makeText(this, id, Toast.LENGTH_LONG).show();
	    		return true;
	        }
	        case R.id.download:
	        	// A connected cache service is called directly. Otherwise the same request travels
	        	// as a DOWNLOAD intent whose FROM_URI extra is the current file and whose AUTOPLAY
	        	// extra is false.
	        	if (audioCacheService != null) {
	        		audioCacheService.download(getCurrentFile(), false);
	        	} else {
	        		// start from service
	        		Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        		downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
	        		downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
	        		startService(downloadIntent);
	        	}
	    		return true;
	        case R.id.cancel_download:
	        	// Cancel works only through a bound cache service. Without one it does nothing,
	        	// though the event is still consumed.
	        	if (audioCacheService != null) {
	        		audioCacheService.cancelDownload(getCurrentFile());
	        	}
	        	return true;
	        case R.id.delete:
	        	// Delete mirrors download: a direct call when bound, otherwise a DELETE intent
	        	// with FROM_URI.
	        	if (audioCacheService != null) {
	        		audioCacheService.deleteCache(getCurrentFile());
	        	} else {
	        		// start from service
	        		Intent deleteIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        		deleteIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
	        		startService(deleteIntent);
	        	}
	    		return true;
	        case R.id.preferences:
	        	intent = new Intent(this, PodcastPreferences.class);
	        	startActivity(intent);
				return true;
	        // Rewind seeks the service to 0 and clears the saved progress of the playlist's
	        // current item. The seek bar is reset only when the shown entry is the one loaded in
	        // the service.
	        case R.id.rewind:
	        	// only when this playlist is active
        		if (isPlaylistActive()) {
	        		audioService.seekTo(0);
	            	if (audioCacheService != null && playlist != null) {
	            		AudioItem currentItem = playlist.getCurrentItem();
	            		if (currentItem != null)
	            			audioCacheService.setProgress(currentItem.uri, 0);
	            	}
	        		if (getSeekBar() != null) {
	        			if (isCurrentlyPlaying()) {
	        				seekBar.setProgress(0);
	        				setCurrentTime("0:00");
	                	}
	        		}
	        	}
	    		return true;
	        case R.id.stop:
	        	// only when this playlist is active
	        	if (isPlaylistActive()) { 
		        	// Stop is sent as an intent even though the service is bound, and only when
		        	// the service holds this playlist.
		        	intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", 
							null,
							getApplicationContext(),
							AudioService.class);
		    		startService(intent);
	        	}
	    		return true;
	        case R.id.share:
	        	// Builds "title (author, subtitle, date) uri". With title "Ep 1", author "A", no
	        	// subtitle and a parseable date, the result is "Ep 1 (A, <short date>) <uri>". A
	        	// date that doesn't parse is left out.
	        	String shareText = "";

	        	String title = getTitle().toString();
	        	if (playlist != null) {
			        AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						shareText = track.title;
						String author = track.author;
						String subtitle = track.subtitle;
						String dateString = track.date;
						Date date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
						boolean hasDate = dateString != null && dateString.length() > 0;
						if (hasAuthor || hasSubtitle || hasDate) {
							shareText += " (";
				        	if (hasAuthor) {
				        		shareText += author;
				        		if (hasSubtitle)
				        			shareText += ", " + subtitle;
				        		if (hasDate) {
				        			date = DateParser.parse(dateString);
				        			if (date != null)
				        				shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        		}
				        	} else if (hasSubtitle) {
				        		shareText += subtitle;
				        		if (hasDate) {
				        			date = DateParser.parse(dateString);
				        			if (date != null)
				        				shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        		}
				        	} else if (hasDate) {
			        			date = DateParser.parse(dateString);
			        			if (date != null)
			        				shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        	}
				        	shareText += ")";
						}

						shareText += " ";
						shareText += track.uri;
					}
				}

	        	// The activity title is used only when there is no playlist at all.
	        	if (playlist == null)
	        		shareText = title;

	        	// The text goes into the listening_to string and out through a plain-text
	        	// ACTION_SEND, so the user picks the target app.
	        	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	        	shareIntent.setType("text/plain");
		    	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
	        			getString(R.string.listening_to, 
	        					shareText));
		    	startActivity(shareIntent);
	    		return true;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is rebuilt on each long press from the current cache and playback state.
		// addMenuItemIfMissing keeps ids that super may already have added from appearing twice.
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// A downloadable, not yet downloaded entry gets download, cancel, stream, pause and stop
		// entries as its state allows. Any other entry gets play, pause and stop instead.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItemIfMissing(menu, CONTEXT_ITEM_PLAY_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, CONTEXT_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItemIfMissing(menu, CONTEXT_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				// streaming is offered unless the file is already streaming, downloading or playing
				String currentFile = getCurrentFile();
				// Streaming is offered only when the cache state is none of STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING and PAUSED. For example, QUEUED or NONE allows
				// it, while PAUSED does not.
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheState state = audioCacheService.getState(currentFile);
					canStream = state != CacheState.STREAMING &&
							state != CacheState.DOWNLOADING &&
							state != CacheState.DOWNLOADED &&
							state != CacheState.PLAYING &&
							state != CacheState.PAUSED;
				}
				if (canStream)
					addMenuItemIfMissing(menu, CONTEXT_ITEM_STREAM, R.string.audio_context_menu_stream);
				// isCurrentlyPlaying only says the service is on this entry, so the service's own
				// playing or paused state is checked as well.
				if (isCurrentlyPlaying() && audioService.isPlaying())
					addMenuItemIfMissing(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
			} else if (audioService == null) {
				// With no audio service, isCurrentlyPlaying is false, so the condition
				// short-circuits and Play is always added.
				if (!isCurrentlyPlaying() || !audioService.isPlaying())
					addMenuItemIfMissing(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
			} else {
				if (!isCurrentlyPlaying() || !audioService.isPlaying())
					addMenuItemIfMissing(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
				if (isCurrentlyPlaying() && audioService.isPlaying())
					addMenuItemIfMissing(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
			}
			// Rewind is offered whenever the seek bar shows any progress, including progress
			// restored from the cache.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, CONTEXT_ITEM_REWIND, R.string.audio_context_menu_rewind);
			if (audioCacheService.isDownloaded(getCurrentFile()))
				addMenuItemIfMissing(menu, CONTEXT_ITEM_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Looks the id up first, so calling this again with the same id adds nothing.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Cases that end in break fall through to the code after the switch and return true. The
        // others return directly.
        switch (item.getItemId()) {
	        case CONTEXT_ITEM_PLAY_DOWNLOAD:
	        	if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// A fresh request code keeps this PendingIntent from being treated as
						// equal to one created earlier with another code.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast2839.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
						if (audioCacheService != null) {
							// The pending play intent goes to the cache service so that playback
							// can start from it once the download completes.
							audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
							break;
						}
						// start from service
						Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						// The unbound path carries the same request as extras: AUTOPLAY set to
						// true, plus the pending play intent under AUTOPLAY_INTENT.
						downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
						break;
					}
	        	}
				// Reached when there is no playlist or no item at trackIndex. Nothing is started.
				return true;
			case CONTEXT_ITEM_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					// start from service
					Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case CONTEXT_ITEM_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
			    return true;
			case CONTEXT_ITEM_STREAM:
				// Stream forces streaming whatever the preference, while Play uses the preferred
				// mode.
				playTrack(PlayMode.STREAM);
				break;
			case CONTEXT_ITEM_PLAY:
				playTrack(playMode);
				break;
			case CONTEXT_ITEM_PAUSE:
				// this can only happen if we're currently playing
				if (isCurrentlyPlaying())
					pausePlayback();
				// pausePlayback repeats the same check on the service's playlist and index before
				// sending PAUSE.
				return true;
			case CONTEXT_ITEM_STOP:
				if (isPlaylistActive()) { 
					intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", 
							null,
							getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;
			case CONTEXT_ITEM_REWIND:
				// The same rewind steps as the options-menu Rewind item.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
	            		AudioItem currentItem = playlist.getCurrentItem();
	            		if (currentItem != null)
	            				audioCacheService.setProgress(currentItem.uri, 0);
	            	}
					if (getSeekBar() != null && isCurrentlyPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case CONTEXT_ITEM_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					// start from service
					Intent deleteIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Only the Stream, Play and bound Download-and-play cases get here.
		getActivityTitleForAnalytics();
		return true;
	}

	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast2839_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}


	@Override
	protected void setContentView() {
		// The layout must provide the music_controls stub and the view ids looked up across this
		// class.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	protected boolean isDetailActivity()  {
		return true;
	}
	
	
	/**
	 * Saved under "Track". onCreate reads it back before onStart loads the entry.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Save current track index
		state.putInt("Track", trackIndex);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The playlist is fetched at most once per instance here. Later changes come through
		// onNewIntent or adoption from the service.
		if (playlist == null)
			playlist = Podcast2839_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			int index;
			// A track from saved state or an earlier start wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				// restore the current track
				index = trackIndex;
				loadTrack(index);
			} else {
				// use index from intent, if any
				final Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// The play mode is read on every start, so a changed preference applies after returning
		// from PodcastPreferences.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START action with PLAYER_TYPE 2 goes in the bind intent. BIND_AUTO_CREATE creates
		// the service if needed, and onServiceConnected finishes the setup.
		if (!audioServiceBound && !audioServiceBindRequested){
			audioServiceBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", 
					null,
					getApplicationContext(),
					AudioService.class);
            audioIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
        // start and bind to CacheService
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", 
                    null,
                    getApplicationContext(),
					AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after this
			// activity unbinds. BIND_IMPORTANT raises its priority while bound.
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection, 
					Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT);

		} else if (cacheBound) {
			// we're returning to this activity while service is connected, so
			// get the current cache
        	if (audioCacheService != null) {
            	// Reloads both cache files so that changes made while away are picked up.
            	audioCacheService.openCacheFile("audio_cache.dat");
            	audioCacheService.mergeCacheFile("Podcast2839_cache.dat");
			}
		}
    	
    	// Each receiver is created and registered only when its field is null. onStop unregisters
    	// it and clears the field, so each start registers exactly one instance.
    	if (audioServiceReceiver == null) {
			// creates an intent filter to listen to broadcast
			IntentFilter filter = new IntentFilter(
			        "com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
			// Audio service events: state, now-playing text, position, track change and error.
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			
		}
        if (fileDownloaderReceiver == null) {
			// creates an intent filter to listen to broadcast
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
			// Downloader events, which AudioServiceReceiver doesn't cover: downloaded, progress,
			// cancel and error.
			filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			
		}
        if (audioCacheServiceReceiver == null) {
			// creates an intent filter to listen to broadcast
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
			// Cache service events. Every receiver compares a file extra with getCurrentFile, so
			// events for other files are ignored.
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// Without a bound service this returns early. onServiceConnected calls it again once the
		// service arrives.
		updateSeekBar();
    }

	@Override
	public void onStop() {
		super.onStop();
		// The save request runs before the unbind, while audioCacheService may still be set.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Either flag triggers the unbind, which covers a bind whose callback never arrived. All
		// fields are reset so the next onStart binds fresh.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
	        audioServiceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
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
		// Dropping the views makes later lookups find them again. It also stops the progress
		// updater, which reschedules only while seekBar is non-null.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// The blinker is stopped before teardown so it doesn't keep toggling the time view.
		stopBlink();
		super.onDestroy();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchBodyColorText) {
		// A background value of -1 keeps the default backgrounds. The text colour is passed on in
		// every case, and -1 there means the theme colour.
		if (swatchBgColor != -1) {
			toolbarSwatchColor = swatchBgColor;
			
			// Try to update player controls
			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarSwatchColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(swatchBodyColorText);
	}
	
	private void applyToolbarColor(int swatchBodyTextColor) {
		// With -1, the toolbar theme's colour is resolved by name. If the theme attribute isn't
		// set (0), toolbarColor keeps its previous value.
		if (swatchBodyTextColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				String toolbarThemeName = ThemeUtils.resolveReference(this, toolbarThemeId);
				toolbarColor = ThemeUtils.getColor(toolbarThemeName);
			} 
		} else {
			toolbarColor = swatchBodyTextColor;
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		// SRC_IN keeps each icon's shape but replaces its colour with the toolbar colour.
		if (play != null)
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarColor);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(toolbarColor);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(toolbarColor);
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(toolbarColor);
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(toolbarColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static parentChecker whether the parent screen can be reached, passing
		// "material".
		return parentChecker.isReachable(this,"material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	/**
	 * Receives AudioService broadcasts. Every handler goes through the same UI helpers that
	 * updateControls and updateSeekBar use.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(final Context context, final Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
				int playerType = broadcastIntent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
				AudioItem item = broadcastIntent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");
				// Any state change for another player type, another playlist position or another
				// item puts the screen in its idle look: bar at 0, play button shown, blinking.
				// For example, with entry 3 shown while the service plays entry 4, entry 3 is
				// shown idle.
				if (playerType != 2 || playlist == null || item == null || 
						playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				} else {
				
					// The STATE extra must hold the exact name of a PlaybackState constant,
					// because valueOf accepts nothing else.
					PlaybackState state = PlaybackState.valueOf(stateStr);
					
					updatePlayPauseButtons(state == PlaybackState.Playing);
	
					boolean updateMenu;
					
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						// While playing, a cache state such as DOWNLOADED or STREAMING takes
						// precedence over the plain PLAYING label.
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						setStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && 
									(audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
						// Preparing and unknown states return here, before the go-to item update,
						// which runs only for Playing.
						return;
					} else {
						return;
					}
					updateMenu = PlaybackState.valueOf(stateStr) == PlaybackState.Playing;
					
					if (updateMenu) {
						updateGotoTrackItem();
					}
				}
			} else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
				String currentFile = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
				// Position updates apply only to the shown file. They move the bar, the time text
				// and the saved cache progress, so the position survives a restart.
				if (isCurrentFile(currentFile)) {
					int position = broadcastIntent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
	                if (audioCacheService != null) {
	                	audioCacheService.setProgress(currentFile, position);
	                }
				}
			} else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrack = broadcastIntent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);
				// Follows the service to its new entry only while it plays this playlist. A
				// broadcast naming the shown entry changes nothing.
				if (newTrack != trackIndex && isPlaylistActive()) {
					loadTrack(newTrack);
				}
			} else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
	                setStatusText(CacheState.ERROR);
				}
			}
        }
	}
	
	/**
	 * Receives downloader broadcasts. Each action first compares FROM_URI with the shown file and
	 * returns on a mismatch, so events for other downloads never touch this screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(final Context context, final Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (filename == null || filename.length() == 0 || !filename.equals(getCurrentFile())) {
					// not our file
					return;
				}
				
				long progress = broadcastIntent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
				long totalBytes = broadcastIntent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);
				// When the total size is known, the message shows bytes of total and the bar is
				// updated. When it is 0, only the byte count is shown and the bar is left as it
				// was.
				if (totalBytes > 0) {
					setStatusMessage(TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					// ProgressBar takes ints, so both long byte counts pass through toProgress
					// before use. The bar hides once progress reaches the total.
					int intProgress = TimeFormatter.toProgress(progress);
					int intTotalBytes = TimeFormatter.toProgress(totalBytes);
					if (downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null) {
	                    downloadProgress.setMax(intTotalBytes);
	                    downloadProgress.setProgress(intProgress);
						// The bar stays visible while progress is below the total and hides once
						// they are equal.
						downloadProgress.setVisibility(intProgress < intTotalBytes ? View.VISIBLE : View.GONE);
					}
				} else {
					setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				updateMenuItems();
			} else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (filename == null || filename.length() == 0 || !filename.equals(getCurrentFile())) {
					// not our file
					return;
				}
				
                // set status text, update menu, etc.
                setStatusText(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
				updateMenuItems();
			} else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (filename == null || filename.length() == 0 || !filename.equals(getCurrentFile())) {
					// not our file
					return;
				}
				
				// A specific error message from the downloader is preferred over the generic ERROR
				// label.
				String errorMessage = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					setStatusText(CacheItem.CacheState.ERROR);
				}
				hideDownloadProgress();
				updateMenuItems();
			}
        }
	}
	
	/**
	 * Receives AudioCacheService broadcasts. Each one refreshes the status line and the
	 * option-item visibility for the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(final Context context, final Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
				String loadedFilename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
				if (loadedFilename == null)
					return;
				
				// Only the two cache files this activity opens trigger a menu refresh, because a
				// loaded cache can change whether the file counts as downloaded.
				if (loadedFilename.equals("audio_cache.dat") || 
						loadedFilename.equals("Podcast2839_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (filename == null || filename.length() == 0 || !filename.equals(getCurrentFile())) {
					// not our file
					return;
				}
				
                // status
				hideDownloadProgress();
				updateMenuItems();
                setStatusText(CacheState.DOWNLOADED);
                // saveCacheState records DOWNLOADED and, when the service is on this entry and
                // playing or paused, its position as well.
                saveCacheState(filename, CacheState.DOWNLOADED);
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
					updateMenuItems();
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (filename == null || filename.length() == 0 || !filename.equals(getCurrentFile())) {
					// not our file
					return;
				}
				
				// A file already in the cache is handled the same way as a finished download.
				hideDownloadProgress();
				updateMenuItems();
				setStatusText(CacheState.DOWNLOADED);
				saveCacheState(filename, CacheState.DOWNLOADED);
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
	                // set status text, update menu, etc.
	                setStatusMessage(context.getString(R.string.status_deleted));
	                // The deleted message stays for 4500 ms. The delayed task then reads the
	                // service fields at run time, shows the playing or paused state or else the
	                // cache state, and refreshes the menu. If both services are gone by then, only
	                // the menu refresh runs, and it hides the cache items.
	                if (handler != null) {
	                	handler.postDelayed(new Runnable() {
							public void run() {
								// refresh status message after a delay
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusText(CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getState(getCurrentFile()));
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
	                	}, 4500);
	                }
	                // The toast appears at once, independent of the delayed status refresh.
	                Toast.makeText(Podcast2839_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
	                // set status text, update menu, etc.
	                setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
	                // set status text, update menu, etc.
					String errorMessage = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
				if (filename == null || filename.length() == 0 || !filename.equals(getCurrentFile())) {
					// not our file
					return;
				}
				
                // set status text, update menu, etc.
                String newStatus = broadcastIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATUS");
                if (newStatus != null) {
                	// As with STATE_CHANGED, STATUS must be an exact constant name. A missing
                	// STATUS extra is ignored.
                	CacheItem.CacheState state = CacheItem.CacheState.valueOf(newStatus);
                	setStatusText(state);
					updateMenuItems();
                }
			}
        }
	}

    
    final class PlayClickListener implements View.OnClickListener {
		public final void onClick(final View view) {
			// Uses the preferred play mode, just like the context Play entry.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		public final void onClick(final View view) {
			pausePlayback();
		}
	}

	// stores the cache state of a file, with the current playback position when known
	private void saveCacheState(String uri, CacheState state) {
		// Nothing is stored while the cache is unbound or there is no playlist. The position is
		// included only when the service is on this entry and playing or paused, and otherwise
		// only the state is set.
		if (uri != null && audioCacheService != null && playlist != null) {
			int position;
			if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				position = audioService.getPosition();
			} else {
				position = -1;
			}
			if (position != -1) {
				audioCacheService.setProgressAndState(uri, position, state);
				return;
			}
			audioCacheService.setState(uri, state);
		}
	}

	private void startMediaService(Intent intent) {
		// The intent is always started. If the service isn't bound yet, a bind is requested and
		// onServiceConnected later calls updateSeekBar. If it is already bound, the bar is
		// refreshed at once.
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}
	
	private SeekBar getSeekBar() {
		// The bar is looked up lazily and cached until onStop clears it.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Returns the cache state unless it is NONE. For example, while playing, a DOWNLOADED file
	 * shows DOWNLOADED, a file with no cache entry shows PLAYING, and without a bound cache it
	 * falls back to the default.
	 */
	private CacheState resolveCacheStatus(String uri, CacheState defaultState) {
		CacheState cacheState = CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getState(uri);
		}
		if (cacheState != CacheState.NONE)
			return cacheState;
		return defaultState;
	}
	
	/**
	 * Only DOWNLOADING counts here. updateMenuItems uses this for the cancel item, while
	 * onPrepareOptionsMenu and the context menu also count QUEUED.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		
		return audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Returns false while the cache is unbound. Otherwise a download is allowed unless the file is
	 * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
	 */
	private boolean canDownload(final String uri) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state != CacheItem.CacheState.QUEUED && 
				state != CacheState.DOWNLOADING && 
				state != CacheItem.CacheState.DOWNLOADED && 
				state != CacheItem.CacheState.PLAYING;
	}

	private boolean isQueuedOrDownloading(final String uri) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state == CacheItem.CacheState.QUEUED || 
				state == CacheState.DOWNLOADING;
	}
	
	/**
	 * True when the service holds this playlist and its currentIndex equals trackIndex, whether it
	 * is playing, paused or stopped. Callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentlyPlaying() {
		if (audioService == null || playlist == null)
			return false;
		
		return playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}
	
	/**
	 * Ignores the index: it only checks that the service's playlist matches ours.
	 */
	private boolean isPlaylistActive() {
		if (audioService == null || playlist == null)
			return false;
		
		return playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Compares against the playlist's own current index, so no service is needed.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentFile(String uri) {
		// Empty or null names never match, so broadcasts without a file are ignored.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentFile
	 * and the receivers therefore match nothing.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null)
	    		return item.uri;
    	}
		return "";
	}

	private void setTotalTime(String time) {
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setText(time);
		}
	}

	/**
	 * Resets the bar and the time text, not the saved cache progress.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Runs on the seek bar's message queue and reschedules itself every 1000 ms while the service
	 * is playing. When paused it updates once more and stops. The bar moves only when the service
	 * is on the shown entry.
	 */
	private Runnable progressUpdater = new Runnable() {
        public final void run() {
        	if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
        		boolean shouldUpdate = false;
        		if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
        			shouldUpdate = true;
				}

		        if(shouldUpdate) {
					int position = audioService.getPosition();
					// A position of 0 or less shows "0:00" instead of a formatted time.
					if (position > 0){
					    seekBar.setProgress(position);
					    setCurrentTime(TimeFormatter.formatTime(position));
					}else{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if(audioService.isPlaying()){
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    private void setStatusMessage(String status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(status);
    }
    
	/**
	 * STOPPED and READY clear the status line. Every other state shows its label.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (status != CacheState.STOPPED && status != CacheState.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
    }
    
	/**
	 * Exactly one of play and pause is visible, and a tap on the button row goes to the listener
	 * that matches what is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			if (isPlaying)
				buttonsView.setOnClickListener(pauseClickListener);
			else
				buttonsView.setOnClickListener(playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
    
	/**
	 * Does nothing without a bound service. Otherwise it applies the same per-state handling as
	 * the STATE_CHANGED receiver, using the state read from the service.
	 */
	private void updateControls() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			return;
		}
		PlaybackState state = audioService.getState();

		if (state == PlaybackState.Playing){
			updateSeekBar();
			startBlink();
			setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
		} else if (state == PlaybackState.Paused) {
			stopBlink();
			setStatusText(CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped){
			resetSeekBar();
			startBlink();
			setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isDownloadable() && 
						(audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
	
	private void updateSeekBar() {
		// The seek bar is looked up fresh on every call, replacing the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		// don't update time and progress bar if the current track isn't active
		boolean playingCorrectTrack;
		
		// The service's duration and position apply only when it holds this playlist at
		// trackIndex. Otherwise the bar shows the saved cache progress for the shown file.
		if ((playlist != null && playlist.matches(audioService.getPlaylist())) &&
				audioService.currentIndex == trackIndex)
			playingCorrectTrack = true;
		else
			playingCorrectTrack = false; 
		if(audioService.isPrepared() && playingCorrectTrack) {
			// The bar's max becomes the service's duration, so progress values and seekTo share
			// the service's position scale.
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0){
			    seekBar.setProgress(position);
			    setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			position = audioService.getDuration();
			if (position > 0)
				setTotalTime(TimeFormatter.formatTime(position));
			else
				setTotalTime("0:00");
			// The updater chain starts only while playing. A paused track gets this single update.
			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			// Show progress of last track played with audio cache service
			AudioItem item = null;
			if (playlist != null) {
		    	item = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress > 0) {
		            seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
			    seekBar.setProgress(0);
			}
		}

		// A user drag seeks the service only when it is on the shown entry. The time text and the
		// saved progress update in every case, so playTrack later starts from the dragged position
		// through getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean playingCorrectTrack;
					if ((playlist != null && playlist.matches(audioService.getPlaylist())) &&
							audioService.currentIndex == trackIndex)
						playingCorrectTrack = true;
					else
						playingCorrectTrack = false;
					if (playingCorrectTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Pause shows only when the service is playing the shown entry.
		updatePlayPauseButtons(audioService.isPlaying() && playingCorrectTrack);
	}

	private void loadTrack(int index){
		if (playlist != null){
			final AudioItem currentItem = playlist.getItem(index);
			// An index without an item is ignored and trackIndex keeps its old value.
			if (currentItem == null)
				return;

			// Set index
			trackIndex = index;

	        // Get track data
			String title = currentItem.title;
			String description = currentItem.description;
			String pubDate = currentItem.date;

	        // Parse published date, if available
	        String pubDateStr = "";
	        // A parseable date becomes a relative phrase at minute resolution, for example a few
	        // days ago. A date that doesn't parse is shown as raw text, and an empty one hides the
	        // date view.
	        if (pubDate != null && pubDate.length() > 0) {
		        Date date = DateParser.parse(pubDate); 
		        Date now = new Date();
		        if (date != null) {
		        	CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
		        	        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
		        	pubDateStr = relativeDate.toString();
				} else {
					pubDateStr = pubDate;
				}
	        }

        	// Update title
    		TextView titleText = (TextView)findViewById(R.id.title_text);
			if (titleText != null)
		    	titleText.setText(title);

			// Update track
			TextView trackText = (TextView)findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// Positions are 1-based for display. Index 0 of a 12-entry playlist shows as 1 of
				// 12.
				String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (trackText != null) {
					trackText.setText(trackStr);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackText != null)
					trackText.setVisibility(View.GONE);
			}

			// Update date
            TextView dateText = (TextView)findViewById(R.id.date_text);
            if (pubDateStr != null && pubDateStr.length() > 0) {
				if (dateText != null) {
					dateText.setText(pubDateStr);
    				dateText.setVisibility(View.VISIBLE);
				}
            } else {
    			if (dateText != null)
    				dateText.setVisibility(View.GONE);
            }

			// Update item description
    		TextView descText = (TextView)findViewById(R.id.description_text);
			if (descText != null) {
				// Only null gets the placeholder text. An empty description is shown as it is.
				if (description == null)
					description = getString(R.string.no_description);
		    	descText.setText(description);
			}

			// If we have artist info, update it
	    	String artistHeading = "";
    		TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
    		View artistHeadingBar = findViewById(R.id.artist_line);
    		TextView artistText = (TextView)findViewById(R.id.artist_text);
	    	if (artistHeading.length() > 0) {
    			if (artistHeadingText != null)
    				artistHeadingText.setVisibility(View.VISIBLE);
    			if (artistHeadingBar != null)
    				artistHeadingBar.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(artistHeading);
					artistText.setVisibility(View.VISIBLE);
				}
	    	} else {
    			if (artistHeadingText != null)
    				artistHeadingText.setVisibility(View.GONE);
    			if (artistHeadingBar != null)
    				artistHeadingBar.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
	    	}

			// Update status
			updateStatus(currentItem.uri);

			// Hide the download progress bar
			if (getCacheStatus(currentItem.uri) != CacheState.DOWNLOADING) {
				hideDownloadProgress();
			}

            // The item's duration, times 1000, sets the bar's max before the service is prepared.
            // updateSeekBar later replaces it with the service's duration.
            if (currentItem.duration > 0) {
                setTotalTime(TimeFormatter.formatDuration(currentItem.duration));
				if (getSeekBar() != null) {
    	            seekBar.setMax(currentItem.duration * 1000);
                }
            }

            // restore download progress, in case user has switched away and then back
            restoreProgress(currentItem.uri);

				// The cache progress has already been restored after the max was set, since a
				// progress value above the old max would be clamped. The go-to item, the option
				// items and the play controls are then refreshed for the new entry.
				updateGotoTrackItem();
    			updateMenuItems();
				updateControls();
			getActivityTitleForAnalytics();
			new StringBuilder("Podcast (").append(ThemeResolver.resolveName(this, podcastId)).append(")");
		}
	}
	
    /**
     * Reports NONE when the cache service isn't bound.
     */
    private CacheState getCacheStatus(String uri) {
    	if (audioCacheService != null) {
    		return audioCacheService.getState(uri);
    	} else {
    		return CacheState.NONE;
    	}
    }
    
	/**
	 * Leaves the status line untouched when the cache service isn't bound.
	 */
	private void updateStatus(String uri) {
    	if (audioCacheService != null) {
    		setStatusText(audioCacheService.getState(uri));
		}
    }

    private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
        	downloadProgress.setVisibility(View.GONE);
    }
    
    private void restoreProgress(String uri) {
    	if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            // Only a positive saved position is applied. Zero leaves the bar as it was.
            if (progress > 0) {
	        	if (getSeekBar() != null) {
	                seekBar.setProgress(progress);
	                setCurrentTime(TimeFormatter.formatTime(progress));
	        	}
            }
    	}
    }
    
    /**
     * Visibility is changed on the kept items directly, and the menu is invalidated only when a
     * value actually changed. Without the cache service or a playlist, all three items are hidden.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean updateMenu = false;
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentFile);
	        if (downloadItem != null) {
	            boolean oldValue = downloadItem.isVisible();
	            boolean newValue = isDownloadable && canDownload(currentFile);
	            if (oldValue != newValue) {
	            	downloadItem.setVisible(newValue);
	            	updateMenu = true;
	            }
	        }
	        if (cancelDownloadItem != null) {
	            boolean oldValue = cancelDownloadItem.isVisible();
	            boolean newValue = isDownloadable && isDownloading(currentFile);
	            if (oldValue != newValue) {
	            	cancelDownloadItem.setVisible(newValue);
	            	updateMenu = true;
	            }
	        }
	        if (deleteItem != null) {
	            boolean oldValue = deleteItem.isVisible();
	            boolean newValue = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
	            if (oldValue != newValue) {
	            	deleteItem.setVisible(newValue);
	            	updateMenu = true;
	            }
	        }
    		if (updateMenu)
    			supportInvalidateOptionsMenu();
        } else {
        	boolean updateMenu = false;
	        if (downloadItem != null) {
	            if (downloadItem.isVisible()) {
	            	downloadItem.setVisible(false);
	            	updateMenu = true;
	            }
	        }
	        if (cancelDownloadItem != null) {
	            if (cancelDownloadItem.isVisible()) {
	            	cancelDownloadItem.setVisible(false);
	            	updateMenu = true;
	            }
	        }
	        if (deleteItem != null) {
	            if (deleteItem.isVisible()) {
	            	deleteItem.setVisible(false);
	            	updateMenu = true;
	            }
	        }
    		if (updateMenu)
    			supportInvalidateOptionsMenu();
        }
    }
    
	private void startBlink() {
		// Does nothing until timeCurrentText has been looked up, which happens the first time
		// setCurrentTime runs.
		if (statusBlinker != null && timeCurrentText != null) {
			statusBlinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private BlinkTimer statusBlinker = new BlinkTimer(
		new Runnable() {
			// Each tick shows or hides the current-time view according to statusBlinkVisible, then
			// flips the flag. BlinkTimer sets the pace.
			public final void run() {
				if (timeCurrentText != null){
					timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					statusBlinkVisible = !statusBlinkVisible;
				}
			}
		}
	);

	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean oldValue = gotoCurrentTrackItem.isVisible();
			// Visible only with a bound service, a shown entry, this playlist active in the
			// service and the playlist's current index on a different entry.
			boolean newValue = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (oldValue != newValue) {
				gotoCurrentTrackItem.setVisible(newValue);
				supportInvalidateOptionsMenu();
			}
		}
    }

	private void stopBlink() {
        // Leaves the time visible even if the last blink tick had hidden it.
        if (statusBlinker != null)
            statusBlinker.stop();
        if (timeCurrentText != null)
            timeCurrentText.setVisibility(View.VISIBLE);
	}

	/**
	 * Hands this activity's playlist to the service and turns on auto-start, replacing whatever it
	 * held. The play position is taken from the seek bar, so playback resumes where the bar shows.
	 * Local or bundled items play at once. Downloadable items that aren't cached play from the
	 * download if there is one, stream in STREAM mode, or otherwise start a download that plays
	 * when done.
	 */
	private void playTrack(PlayMode mode) {

		// Requires a valid trackIndex. The service gets our playlist before the PLAY intent, so
		// the intent's TRACK_INDEX refers to this playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
	    	final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files, assets and live streams play at once from the seek bar's position,
				// which is also saved as the cache progress.
				if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
					// Play local or bundled files and live streams
					final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", 
                            null,
                            getApplicationContext(),
							AudioService.class);
					intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
					int seek = getSeekPosition();
					intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seek);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seek);
					setStatusText(CacheItem.CacheState.PLAYING);
					startMediaService(intent);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
	                // Downloadable items need the cache service. A downloaded file plays locally,
	                // STREAM mode streams, and anything else starts a download whose position is
	                // taken from the bar.
	                if (audioCacheService != null) {
	                	if (audioCacheService.isDownloaded(item.uri)) {
	    					final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", 
                                null,
                                getApplicationContext(),
	    							AudioService.class);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
							int seek = getSeekPosition();
							intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seek);
							audioCacheService.setProgress(item.uri, seek);

							boolean isCurrentFile = false;
							// If the service is already on this file and streaming it, the status
							// stays STREAMING until the local file takes over.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
								isCurrentFile = true;
							if (isCurrentFile && audioService.isStreaming()) {
								setStatusText(CacheState.STREAMING);
							} else {
								setStatusText(CacheState.PLAYING);
							}
							startMediaService(intent);
	    				} else if (mode == PlayMode.STREAM) {
	    					// streaming
	    					final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", 
                                null,
                                getApplicationContext(),
	    							AudioService.class);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
							int seek = getSeekPosition();
							intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seek);
							audioCacheService.setProgress(item.uri, seek);
							boolean isCurrentFile = false;
							// The reverse case: a service already playing this file locally keeps
							// the PLAYING label instead of STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
								isCurrentFile = true;
							if (isCurrentFile && audioService.isPlayingLocalFile()) {
								setStatusText(CacheState.PLAYING);
							} else {
								setStatusText(CacheState.STREAMING);
							}
							startMediaService(intent);
						} else {
	        				// download
	        				if (canDownload(item.uri)) {
		        				// A download starts only when canDownload allows it and the URI is
		        				// non-empty. If it doesn't, nothing happens and no message is
		        				// shown.
		        				String url = item.uri;
		        				if (url != null && url.length() > 0) {
		        					// External storage is checked first. A download call that
		        					// returns false gets its own toast.
		        					if (StorageUtils.isExternalStorageAvailable()) {
		        						audioCacheService.setProgress(item.uri, getSeekPosition());
			        					if (!audioCacheService.download(url, true)) {
			        						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			        					}
		        					} else {
		        						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		        					}
		        				}
	    					}
	        			}
	        		} else {
						// A downloadable item can't be played, streamed or downloaded without the
						// cache service, so the user is told instead.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void pausePlayback() {
		// Pausing needs the service on the shown entry. The cache is marked PAUSED before PAUSE is
		// sent, so a status read before the service broadcasts already shows paused.
		if (audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.currentIndex == trackIndex) {
			// remember the paused state in the cache
			if (audioCacheService != null)
				audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
			final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", 
					null,
					getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	private int getSeekPosition() {
		// Without a seek bar, playback starts from 0.
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
}
