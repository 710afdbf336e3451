/*
 * Shows a podcast's tracks in a RecyclerView and drives their playback, download, sharing and
 * ringtone setting through two bound services, AudioService and AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Podcast5650_PlaylistManager service, whose result returns as a local broadcast that replaces the
 * playlist field. onStart binds both services and registers four receivers, and onStop saves the
 * playlist and cache, then unbinds and unregisters them. audioService and audioCacheService stay
 * null until their connection callbacks run; onStop clears the cache reference and onDestroy
 * clears the audio one.
 */
package com.mivorio.dev22397.app218710;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast5650 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
	/**
	 * Obtained in onCreate, then used to register the receivers in onStart and unregister them in
	 * onStop; local broadcasts stay within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by onCreateOptionsMenu only while refreshAvailable holds, null otherwise; the refresh
	 * spinner is attached to this item as an action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was asked for before the menu item existed, so onCreateOptionsMenu shows
	 * it later; it is saved under StartProgressWhenActionReady so the request survives recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists and saved under NeedRefreshAction.
	 */
	private boolean refreshAvailable;
	/**
	 * Result of Playlist.isExpandable for this screen's arrays. When true, the list comes from the
	 * manager service, onStop saves it and onRestart reloads it; when false, onCreate builds it
	 * directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, setupAdapter or the audio service connection starts track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Looked up lazily by setStatusText and set back to null in onStop and after playTrackAt, so
	 * the next use looks the view up again.
	 */
	private TextView trackTitleView;
	/**
	 * Looked up lazily by the position updaters and the blink ticker, which do nothing while it
	 * stays null.
	 */
	private TextView timeCurrentView;
	/**
	 * Position updates from the receiver and from progressRunnable are skipped while this is null;
	 * onStop clears it.
	 */
	private SeekBar seekBar;
	/**
	 * Set when the bind completes and cleared in onDestroy; until then every use of it is guarded
	 * by a null check or by isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared in onStop after unbinding; the adapter reads
	 * per-track cache state from it.
	 */
	private AudioCacheService audioCacheService;
	private TrackSource cacheAdapterSource;
	/**
	 * The list shown by the adapter. When the service already plays a matching list, that service
	 * instance replaces this one, so both sides see the same current index and state.
	 */
	private Playlist playlist;
	/**
	 * True while the track info dialog (id 2) is open; it is saved so a recreated activity brings
	 * the dialog back.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setStatusText, saved as StatusText and shown again in onCreate.
	 */
	private String statusText;

	// int fields
	int appNameId = -1;
	/**
	 * Ringtone request (1 ringtone, 2 notification, 3 alarm) waiting on a permission; -1 means
	 * none is waiting.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * List position that goes with pendingRingtoneType, kept across the settings screen and the
	 * permission prompt; -1 means none.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when absent. Whichever of setupAdapter
	 * or the audio connection first has both a playlist and a service consumes it, and only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Holds the last swatch colour reported by onToolbarSwatchReady that was not -1.
	 */
	private int toolbarColor;

	/**
	 * A single Toast is reused by setRepeatMode and setShuffleMode, so a new message replaces the
	 * text of the one on screen instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * All bits set except bit 29: 1 << 29 is 0x20000000, its complement is 0xDFFFFFFF, and ANDing
	 * with -1 keeps that, which is -536870913 as an int.
	 */
	private int noTrackMarker = -1 & ~(1 << 29);
	private int noTrackMarkerAlt = -1 & ~(1 << 29);

	// boolean fields
	private static boolean cacheActionsEnabled = true;
	/**
	 * Set when the connection arrives. audioServiceStarted is set as soon as a bind is requested,
	 * so while a bind is pending the two flags together keep onStart from binding twice.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	/**
	 * Same pair of flags for the cache service: bound once connected, started once onStart has
	 * started and bound it.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	/**
	 * The next three flags gate both the context menu entries and the handlers of groups 1, 2 and
	 * 3.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	/**
	 * Gates the share entry (group 4) in the context menu and its handler.
	 */
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareMenuShown = true;
	/**
	 * Flipped on every blink tick, so successive ticks alternate hiding and showing the time
	 * label.
	 */
	private boolean blinkVisible = false;

	// handler objects
	private final Handler uiHandler = new Handler();
	/**
	 * The most recent cache reconciliation task; onStop cancels the one stored here.
	 */
	private Podcast5650.CacheStatusTask cacheStatusTask;
	/**
	 * The four receivers are non-null exactly while registered; onStart registers only those that
	 * are null and onStop unregisters and clears them.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

	// display rotation property
	private int displayRotation = -1;

	// track info fields (to survive a screen rotation)
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied once
	 * updateTrackInfoFields has filled the description.
	 */
	int trackInfoScrollY;
	/**
	 * Title, album, artist, year, stream status and description are filled by fillTrackInfo, saved
	 * across rotation and displayed by updateTrackInfoFields.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. It is saved as GettingTrackInfo, and when present on
	 * restore onCreate loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackItem;

	// task objects
	LoadTask pendingInfoTask;

	// volatile fields - used by background thread
	volatile String lastBadHtml;

	public Podcast5650()
	{
	}

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev22397.app218710.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the outcome of loadPlaylist and expandPlaylist. The manager leaves the resulting
	 * list where getLastPlaylist returns it, and the broadcast only tells this activity to pick it
	 * up.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because matches compares against
				// the old list. For example, with a service whose list is null it is true, and
				// with no bound service it is false, so the new list is not pushed.
				boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// Repeat and shuffle are set to the user's last choices over whatever the loaded
				// file stored.
				final Playlist.RepeatMode repeat = getRepeatModeDefault();
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				// Null when the manager has nothing to hand over; the broadcast is then ignored.
				Playlist loadedPlaylist = Podcast5650_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Copies the service's current track and state into the new list before the
					// adapter draws it.
					syncPlaylistWithService(playlist);

					setupAdapter();

					// Stores the list again right away, now carrying the repeat and shuffle modes
					// just applied.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// The go-to-current-track item depends on the playlist, so the menu is
					// rebuilt.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to a fresh expansion, which also starts the refresh
				// spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as PLAYLIST_LOADED, without a save here, because expandPlaylist
				// asked the manager to save after expanding.
				boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				final Playlist.RepeatMode repeat = getRepeatModeDefault();
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Podcast5650_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylistWithService(playlist);

					setupAdapter();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Stops the spinner even when no list came back.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra names a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other name. Only ERROR_EXPANDING stops the
				// spinner.
				final String statusText = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();

							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Cache state is drawn per row, so every row is rebound.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOf(fromUri);
					}
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					// Only deletions of a file for a track on this screen produce the toast.
					if ((playlist != null) && (playlist.indexOf(fromUri) != -1))
					{
						Toast.makeText(Podcast5650.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");

				// Reacts only to the two cache files opened by the connection and by onStart, then
				// reconciles the cache with the list in the background.
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast5650_cache.dat")))
				{
					// Replaces the stored reference without cancelling a task that may still be
					// running.
					cacheStatusTask = new CacheStatusTask();

					if (cacheStatusTask != null)
					{
						cacheStatusTask.execute();
					}

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action))
			{
				// Null or empty messages show nothing.
				String errMsg = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");

				if (errMsg != null && errMsg.length() > 0)
				{
					Toast.makeText(Podcast5650.this, errMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				// We're not playing this current playlist, so don't respond to any broadcasts from the audio service

				return;
			}

			if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
				intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);

				// Refresh the list so the current track highlighting follows the playback state

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same value feeds the seek bar progress and TimeFormatter, so both show
					// one position.
					int seekPos = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);

					if (timeCurrentView == null)
					{
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}

					if (timeCurrentView != null)
					{
						timeCurrentView.setText(TimeFormatter.formatTime(seekPos));
					}
				}
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action))
			{
				// Service errors go to the status line rather than to a toast.
				final String errMsg = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");

				if (errMsg != null)
				{
					setStatusText(errMsg);
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries the service instance, and its get() result is cast to
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist pl = audioService.getPlaylist();

				// A service with no list, or an empty one, gets this screen's list and starts
				// syncing with it.
				if (pl == null || pl.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setSyncEnabled(true);
				}
				else
				{
					// When the service already plays a matching list, its own instance is adopted
					// and handed to the adapter, so index and state changes made by the service
					// appear in the rows without copying.
					if (playlist.matches(pl))
					{
						playlist = pl;
						audioService.playerType = 2;
						audioService.setSyncEnabled(true);

						final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(pl);
						}
					}
				}

				// Reconciles cache state now that the playing item is known.
				cacheStatusTask = new CacheStatusTask();

				if (cacheStatusTask != null)
				{
					cacheStatusTask.execute();
				}

				if (autoPlayTrack >= 0)
				{
					// As in setupAdapter, only a stopped service, or one paused on another
					// playlist, is started, so a recreation does not interrupt current playback.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
					{
						playTrackAt(autoPlayTrack);
					}
					// Cleared whether or not playback started, so the intent's request acts once.
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}

			// The go-to-current-track item's visibility depends on audioService, which has just
			// arrived.
			supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; the audioService reference is kept until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Same binder pattern as the audio connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			audioCacheBound = true;

			// Opens the shared cache file and merges this screen's own file into it; the LOADED
			// broadcasts these cause start further reconciliation passes.
			audioCacheService.openCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast5650_cache.dat");

			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			{
				audioService.setSyncEnabled(true);
			}

			// The adapter reads download and progress state for each row from the cache service.
			final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setTrackSource(audioCacheService);
			}

			// A pass right away as well, since the cache service is now available to
			// CacheStatusTask.
			cacheStatusTask = new CacheStatusTask();

			if (cacheStatusTask != null)
			{
				cacheStatusTask.execute();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			// The adapter's source is dropped too, so rows stop asking a service that is gone.
			cacheAdapterSource = null;

			final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setTrackSource(null);
			}
		}
	};

	/**
	 * A BlinkTimer that blinks the current time label.
	 */
	private BlinkTimer progressTicker = new BlinkTimer(new Runnable()
	{
		// Toggles visibility each tick: with blinkVisible starting false, the first tick hides the
		// label and the second shows it again.
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Runnable for updating the seek bar and current time while playing
	private Runnable progressRunnable = new Runnable()
	{
		// Reschedules itself every 1000 ms only while the service reports playing, so the chain
		// ends on its own when playback stops or the service is gone.
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int seekPos = audioService.getPosition();

				// The service returns -1 when there is no position; the bar is then set to -1 and
				// the label reads 0:00.
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);

					if (timeCurrentView == null)
					{
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}

					if (timeCurrentView != null)
					{
						timeCurrentView.setText(TimeFormatter.formatTime(seekPos));
					}
				}
				else
				{
					seekBar.setProgress(seekPos);

					if (timeCurrentView == null)
					{
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}

					if (timeCurrentView != null)
					{
						timeCurrentView.setText("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent screen can be reached is decided by appHelper for the material style.
		return appHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast5650_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 is ignored and the previous colour is kept.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screen classes come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save any changes to the playlist

		if (playlistExpandable && !Podcast5650_PlaylistManager.isSaving(this))
		{
			// Only expandable playlists, which the manager keeps in a file, are saved, and no save
			// is requested while one is already running.
			savePlaylist();
		}

		if (cacheStatusTask != null)
		{
			// Cancelling with interruption also makes the per-track loop in doInBackground stop at
			// its next isCancelled check, and onPostExecute then skips the refresh.
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Resetting audioServiceStarted lets onStart bind again when the activity returns.
		// A bind still waiting for its connection is undone as well.
		if (audioServiceBound || audioServiceStarted)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}

		final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			// The adapter lets go of the cache service before that service is unbound.
			adapter.setTrackSource(null);
		}

		// Save the audio cache and close the service

		AudioCacheService.requestSave(this, audioCacheService);

		// requestSave runs first because it takes the still-bound service reference, which is
		// cleared here.
		if (audioCacheBound || audioCacheStarted)
		{
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both views are looked up again when the screen returns.
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshInProgress, so a spinner is not replayed on the next menu build.
		hideRefreshProgress();
	}

	// Lifecycle events and related methods

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class sets the content view, so the RecyclerView can be looked up next.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast5650_activity_title);

		// Setup the RecyclerView with a layout manager

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row updates do not change the RecyclerView's own size, so it can skip relayout of
		// itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showInfo = false;

		// Resolved once per instance; -1 means not yet resolved.
		if (appNameId == -1)
		{
			appNameId = ThemeResolver.resolve(this);
		}

		// Keys match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track whose info was being fetched reopens the info flow, and the playlist is then
			// loaded with maximum age 0.
			if (pendingTrackItem != null) showInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			// These three restore the refresh state, so a recreation during an expansion keeps its
			// spinner and menu item.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check intent for info on what to play

		final Intent intent = getIntent();

		if (intent != null)
		{
			// Later consumed by setupAdapter or the audio connection.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// Create (set up) the playlist, either now, or after a playlist load completes

		if (Podcast5650_PlaylistManager.isLoading(this))
		{
			// While a load is running, no new one is requested; a fresh start only recomputes the
			// flags, and a restored one keeps its saved values. The result arrives through the
			// playlist receiver registered in onStart.
			if (savedInstanceState == null)
			{
				playlistExpandable = refreshAvailable =
						Playlist.isExpandable(this, R.array.Podcast5650_track_types, R.array.Podcast5650_track_files);
			}

			// An expansion in progress shows the spinner, deferred until the menu exists if need
			// be.
			if (Podcast5650_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5650_track_types, R.array.Podcast5650_track_files);

			if (playlistExpandable)
			{
				refreshAvailable = true;
				// Maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, or 0 when track
				// info is shown or pending.
				loadPlaylist(showingTrackInfo || showInfo ? 0 : (24 * 60 * 60 * 1000));
			}
			else
			{
				// A non-expandable list is built at once from the four resource arrays and shown
				// without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast5650/podcast_playlist_42";

				Playlist.PlaylistExpander expanderWithTracks = expander.addTracks(this, R.array.Podcast5650_track_files,
						R.array.Podcast5650_track_titles, R.array.Podcast5650_track_descriptions,
						R.array.Podcast5650_track_types);

				// Manual expansion, repeat OFF and the episode screen as detail activity;
				// expandPlaylist applies the same settings.
				expanderWithTracks.expandMode = Playlist.ExpandMode.MANUAL;
				expanderWithTracks.shuffleMode = getShuffleMode();
				expanderWithTracks.repeatMode = Playlist.RepeatMode.OFF;
				expanderWithTracks.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5650_Episode";

				playlist = expanderWithTracks.build();

				setupAdapter();
			}
		}

		// Volume keys change the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd();

		// The display's rotation is recorded when the screen is created.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the content ad when the base class triggers the delayed load.
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start, so a preference change takes effect when the user comes back.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bound, not started; playTrackAt later starts the service with a play intent.
		// BIND_AUTO_CREATE creates the service if it is not yet running.
		if (!audioServiceBound && !audioServiceStarted)
		{
			audioServiceStarted = true;

			Intent startIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null,
					this, AudioService.class);

			startIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);

			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Started before binding, so the cache service keeps running after onStop unbinds.
		if (!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;

			Intent cacheStartIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			startService(cacheStartIntent);

			bindService(cacheStartIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.openCacheFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast5650_cache.dat");
			}
		}

		// Each receiver is registered only when null, so repeated onStart calls do not register it
		// twice; onStop unregisters and clears it.
		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");

			intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new Podcast5650.AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast5650.AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Podcast5650.SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Podcast5650.PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the list's scroll position and playback info so setupAdapter can scroll back.
		saveListPosition();

		// Resets the flag that onRetainCustomNonConfigurationInstance sets.
		configChanging = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed when shareMenuShown is
		// false.
		if (shareMenuShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. Keeping a reference lets a spinner
		// requested before the menu existed be shown now.
		if (refreshAvailable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Intents gathered in the switch are started after it, and cases that set neither handled
		// nor an intent fall through to the base class.
		boolean handled = false;

		Intent intent = null;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				// The shuffle items pass no message, so no toast appears, unlike the toolbar
				// toggle in onClick.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				handled = true;

				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				handled = true;

				break;
			}
			case R.id.repeat_mode_off:
			{
				// Without a playlist the repeat items stay unhandled and go to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}

				break;
			}
			// Opens the episode screen on the service's current track only when the service is
			// playing this list. The break inside skips the no-current-track toast, and the
			// playlist is handed over through the manager.
			case R.id.goto_current_track:
			{
				handled = true;

				if (playlist != null && audioService != null)
				{
					Playlist pl = audioService.getPlaylist();
					boolean playing = playlist.matches(pl);
					int currentTrack = playlist.getCurrentIndex();

					if (playing && currentTrack != -1)
					{
						intent = new Intent(this, Podcast5650_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);

						Podcast5650_PlaylistManager.setLastPlaylist(playlist);

						break;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}
			case R.id.refresh:
			{
				handled = true;

				// The scroll position is saved first, so setupAdapter can scroll back once the
				// expanded list arrives.
				saveListPosition();

				expandPlaylist();

				getEventName();

				getActivityTitleForAnalytics();

				break;
			}
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);

				break;
			}
			case R.id.share:
			{
				// Built from the service's now-playing text and its current item's uri. Otherwise
				// it comes from describeItem on the playlist's current track, and when still empty
				// the app label is used.
				String shareText = "";

				if (audioService != null && audioService.hasNowPlaying())
				{
					String trackName = audioService.getNowPlayingText();

					// The placeholder no_track text is not shared as a title.
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (shareText.length() > 0) shareText += " ";

						shareText += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						shareText = describeItem(playlist.getCurrentItem());
					}
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ThemeResolver.getLabel(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;

				break;
			}
			case R.id.stop:
			{
				handled = true;

				if (audioService != null)
				{
					// Sends the service its own stop action as a started-service intent.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}
		}

		if (intent != null)
		{
			handled = true;

			startActivity(intent);
		}

		// Anything not handled here goes to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shows the item only when the service is playing this list and a current track is set,
		// the same test that go_to_current_track uses.
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null)
		{
			boolean enabled = false;

			if (playlist != null && audioService != null)
			{
				enabled = playlist.matches(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
			}

			gotoCurrentTrackItem.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		// An info fetch still running is cancelled, so it cannot post results to a destroyed
		// activity.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}

		pendingTrackItem = null;

		// The activity drops its reference; the connection itself was already released in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed here. A last manager status of EXPANDED triggers a
		// new expansion, and SAVED reloads the file with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Podcast5650_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only when a fetch is pending, and read back in onCreate under the same key.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken live from the open dialog, so the rotated dialog opens at the
		// same spot.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called before the activity is destroyed for a configuration change; marks that a
	 * configuration change is in progress.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called when an item in the RecyclerView is clicked.
	 *
	 * @param position the item's position in the adapter.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast5650_Episode.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// The episode screen gets the list through the manager's static hand-off; the intent
		// carries only the index.
		Podcast5650_PlaylistManager.setLastPlaylist(playlist);

		AdManager.launch(this, new IntentLauncher(this, intent));
	}

	/**
	 * Called when an item in the RecyclerView is long-pressed
	 * to create context menu items.
	 *
	 * @param menu     the context menu.
	 * @param position the item's position in the adapter.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id selects the action in onContextItemSelected, and its item id is
		// the list position. The groups are 11 download and play, 12 download, 13 cancel download,
		// 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share, 6 track info and
		// 1 to 3 the sounds. Both methods must use the same numbers.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				// Each entry added below uses the list position as its item id, which
				// onContextItemSelected reads back.
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without the cache service, only share, track info and the three sounds are offered.
			if (audioCacheService != null)
			{
				// Remote, non-live tracks not yet downloaded get the download and stream entries;
				// local, live or downloaded tracks get the play branch below.
				if (item != null && item.isRemote() && !item.type.isLiveStream() && !audioCacheService.isDownloaded(item.uri))
				{
					if (cacheActionsEnabled)
					{
						String id = item.uri;
						boolean enabled = false;

						if (audioCacheService != null)
						{
							CacheItem.CacheState cacheState = audioCacheService.getState(id);

							// Download is offered unless the track is queued, downloading,
							// downloaded or playing. For example, a STREAMING track passes this
							// test, but the next check hides download-and-play, leaving only
							// download.
							if (cacheState != CacheItem.CacheState.QUEUED
									&& cacheState != CacheItem.CacheState.DOWNLOADING
									&& cacheState != CacheItem.CacheState.DOWNLOADED
									&& cacheState != CacheItem.CacheState.PLAYING)
							{
								enabled = true;
							}
						}

						if (enabled)
						{
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, position, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}

					String uri = item.uri;
					boolean downloading = audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;

					if (downloading)
					{
						menu.add(13, position, Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					}

					uri = item.uri;
					boolean canStream = false;

					if (audioCacheService != null)
					{
						CacheItem.CacheState cacheState = audioCacheService.getState(uri);

						// Streaming is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						if (cacheState != CacheItem.CacheState.STREAMING
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING)
						{
							canStream = true;
						}
					}

					if (canStream)
					{
						menu.add(14, position, Menu.NONE,
								R.string.audio_context_menu_stream);
					}

					// Pause and stop appear only for the service's current track. Rewind appears
					// when that track has a position above 0, or when another track has saved
					// progress in the cache.
					boolean isCurrentPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrent(position);

					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(16, position, Menu.NONE,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, position, Menu.NONE,
								R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isCurrentPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrent(position);
					// The state comes from the playlist, which the service shares or which
					// syncPlaylistWithService updates.
					AudioService.PlaybackState state = playlist.playbackState;

					// Offer play unless this track is the one currently playing

					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, position, Menu.NONE,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrack)
					{
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, position, Menu.NONE,
									R.string.audio_context_menu_pause);
						}

						// Stop is offered in every state except Stopped, so a paused or preparing
						// track can still be stopped.
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, position, Menu.NONE,
									R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}

					// Only a downloaded file can be deleted.
					if (item != null && audioCacheService.isDownloaded(item.uri))
					{
						menu.add(19, position, Menu.NONE,
								R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}

			// Track info and the three sounds, handled as groups 6 and 1 to 3 in
			// onContextItemSelected.
			menu.add(6, position, Menu.NONE, R.string.track_info_dialog_title);

			if (ringtoneAllowed)
			{
				menu.add(1, position, Menu.NONE, R.string.ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, Menu.NONE, R.string.notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, Menu.NONE, R.string.alarm_sound);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int item_id = item.getItemId();

		// The item id is the list position set in onCreateItemContextMenu; -1 goes to the base
		// class.
		if (item_id != -1)
		{
			Intent intent = null;
			boolean trackEvent = false;
			// The group numbers must match those given in onCreateItemContextMenu.
			int group = item.getGroupId();

			switch (group)
			{
				case 11:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(item_id);

						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code, so it is not matched
							// with an earlier one for another track, since PendingIntent matching
							// ignores extras.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = buildPendingPlayIntent(this, playlist, item_id,
									trackItem.title, requestCode);

							if (pendingIntent != null)
							{
								// With the service bound it is called directly; otherwise a
								// DOWNLOAD intent carrying the same autoplay data is started after
								// the switch.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(trackItem.uri, false,
											true, pendingIntent);
								}
								else
								{
									intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", pendingIntent);
								}

								trackEvent = true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(item_id);

						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
						{
							// Same choice as above, without autoplay.
							if (audioCacheService == null)
							{
								intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
							}
							else
							{
								audioCacheService.download(trackItem.uri, false);
							}
						}
					}

					break;
				}
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem trackItem = playlist.getItem(item_id);

						if (trackItem != null)
						{
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}

					break;
				}
				// Stream and play both call playTrackAt; the service and cache decide how the
				// track is fetched.
				case 14:
				case 15:
				{
					playTrackAt(item_id);

					trackEvent = true;

					break;
				}
				case 16:
				{
					// The menu was built earlier, so the track is checked again in case playback
					// has moved on.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(item_id))
					{
						audioService.playerType = 2;
						audioService.setSyncEnabled(true);

						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
					}

					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(item_id))
					{
						audioService.playerType = 2;
						audioService.setSyncEnabled(true);

						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
					}

					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean processed = false;

						// For the current track the service seeks to 0 and its saved progress is
						// reset. Another track only has its saved progress reset, so playTrackAt
						// later sends no nonzero SEEK_TO for it.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(item_id))
						{
							audioService.playerType = 2;
							audioService.setSyncEnabled(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(item_id), 0);
							}

							processed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(item_id), 0);

							processed = true;
						}

						if (processed)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}

					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(item_id);

						if (trackItem != null)
						{
							if (audioCacheService == null)
							{
								intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", trackItem.uri);
							}
							else
							{
								audioCacheService.deleteCache(trackItem.uri);
							}
						}
					}

					break;
				}
				case 1:
				{
					// With write-settings access the next step is the storage permission; without
					// it the settings screen is requested first, and the choice is kept in the
					// pending fields.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, item_id);
						}
						else
						{
							requestWriteSettingsPermission(1, item_id);
						}
					}

					break;
				}
				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, item_id);
						}
						else
						{
							requestWriteSettingsPermission(2, item_id);
						}
					}

					break;
				}
				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, item_id);
						}
						else
						{
							requestWriteSettingsPermission(3, item_id);
						}
					}

					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						// Built from describeItem, falling back to the app label.
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(item_id);

							if (trackItem != null)
							{
								String shareText = describeItem(trackItem);

								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, ThemeResolver.getLabel(this, appNameId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					break;
				}

				case 6:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(item_id);

						if (trackItem != null)
						{
							// The track is stored first, because onPrepareDialog for id 3 reads it
							// and starts the fetch.
							pendingTrackItem = trackItem;

							showDialog(3);
						}
					}

					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			// Intents built in the switch are started as service commands here.
			if (intent != null)
			{
				startService(intent);
			}

			if (trackEvent)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	// Permission dialog and setting ringtone

	private boolean canWriteSettings()
	{
		// Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Stores the request, then offers the system write-settings screen. Its result comes back to
	 * onActivityResult with request code 50, and declining or cancelling clears the pending
	 * fields.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int positionInList)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = positionInList;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								// The package uri opens the settings page of this app.
								intent.setData(Uri.parse("package:com.mivorio.dev22397.app218710"));
								startActivityForResult(intent, 50);

								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;

								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The same listener serves both buttons and switches on which one was pressed.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener okListener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * With storage access already granted, the sound is set at once; otherwise the permission is
	 * requested with the type (1, 2 or 3) as request code, which onRequestPermissionsResult maps
	 * back.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int positionInList)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = positionInList;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The pending type doubles as the request code, so 1, 2 or
										// 3 reaches onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Podcast5650.this, new String[]
												{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRingtoneType);

										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;

										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]
						{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						ringtoneType);
			}
		}
		else
		{
			// Request types 1, 2 and 3 map to ringtone, notification and alarm
			switch (ringtoneType)
			{
				case 1:
				{
					setRingtone(positionInList, 1);

					break;
				}
				case 2:
				{
					setRingtone(positionInList, 2);

					break;
				}
				case 3:
				{
					// Alarm requests use 3 in menus and request codes but 4 here, the value that
					// setRingtone and ringtoneTypeName accept.
					setRingtone(positionInList, 4);

					break;
				}
			}

			// Cleared once the request has been dispatched, so a later settings result does not
			// repeat it.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// pendingTrackIndex is read before the fields are cleared at the end; a denial
				// just clears them.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 1);
				}

				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 2);
				}

				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 4);
				}

				break;
			}
			default:
			{
				// Request codes other than 1 to 3 go to the base class, and the pending fields are
				// cleared in that case too.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
			}
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				// Returning from the settings screen with access resumes the request, which now
				// goes on to the storage check; without access the pending request is dropped.
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					{
						setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the list's current index, then, when the adapter has the item and the service is bound,
	 * hands the list to the service and starts it with a play intent. With no adapter item or
	 * service, only the index changes.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// Request audio service to start playback now

		AudioItem trackItem = null;

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			trackItem = adapter.getItem(position);
		}

		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setSyncEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", position);

			if (audioCacheService != null)
			{
				// Saved progress is passed as SEEK_TO when it is 0 or more. For example, a stored
				// 30000 sends SEEK_TO 30000, while -1 sends no extra.
				int seekTo = audioCacheService.getProgress(trackItem.uri);

				if (seekTo >= 0)
				{
					intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekTo);
				}
			}

			startService(intent);

			trackTitleView = null;

			// When the service is not yet bound, the same play intent is used to bind to it.
			if (!audioServiceBound)
			{
				audioServiceStarted = true;

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setStatusText(String text)
	{
		statusText = text;

		// The view is looked up lazily, so text set before the layout exists is only stored.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and playlist and stores it under REPEAT_MODE, the key
	 * getRepeatModeDefault reads. commit writes synchronously before the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor preferencesEditor = settings.edit();

			if (preferencesEditor != null)
			{
				preferencesEditor.putString("REPEAT_MODE", mode.name());
				preferencesEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			if (msg != null && msg.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Playlists loaded or expanded on this screen take the repeat mode stored under
	 * "REPEAT_MODE" by setRepeatMode, or OFF when none is stored.
	 */
	private Playlist.RepeatMode getRepeatModeDefault()
	{
		// No stored name gives OFF; a name that is not a RepeatMode constant makes valueOf throw,
		// which also gives OFF.
		String name = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);

		try
		{
			return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
		}
		catch (IllegalArgumentException e)
		{
			return Playlist.RepeatMode.OFF;
		}
	}

	/**
	 * Applies the mode to the playlist, which the service shares while it plays this list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		// Shuffle is not written to preferences; getShuffleMode reads it back from the playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;

		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Restore the position of the RecyclerView in the activity's current shared preferences.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			// Falls back to the top of the list when nothing was saved; getPreferences uses a file
			// of this activity only.
			int position = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Save the position of the RecyclerView in the activity's current shared preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example when no row is fully visible, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor edit = preferences.edit();

				if (edit != null)
				{
					edit.putInt("listIndex", position);

					if (playlist != null)
					{
						// The playback state name and current index are stored alongside the
						// scroll position in the same file.
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * Builds a PLAY command for AudioService with the track index, player type, playlist id,
	 * manager prefix and optional title. It also attaches a PendingIntent that, when fired, has
	 * the manager load Podcast5650_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
	{
		Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null,
				context, AudioService.class);

		intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX", Podcast5650_PlaylistManager.getPackagePrefix());

		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", title);
		}

		Intent managerIntent = Podcast5650_PlaylistManager.createLoadIntent(context,
				"Podcast5650_playlist.json");

		PendingIntent pendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), managerIntent, 0);

		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	/**
	 * Wraps buildPlayIntent as a service PendingIntent; group 11 of the context menu passes it to
	 * the cache service with autoplay set.
	 */
	static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist,
	                                            int index, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * True only when a service is bound, a list exists and the service's list matches it; the
	 * audio receiver and the next and previous buttons rely on this test.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Makes the playlist follow the audio service's current track and playback state,
	 * then hands the playlist to the service.
	 */
	private void syncPlaylistWithService(Playlist pl)
	{
		if (audioService != null && pl != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// When the service holds this very object, only the state is copied. A different
				// list that does not match returns before setPlaylist, so the service keeps its
				// own.
				Playlist.empty();

				if (servicePlaylist != pl)
				{
					if (!servicePlaylist.matches(pl))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service index is used when its item is the one really playing; otherwise
					// the current item is looked up in pl, first as an item, then by uri. For
					// example, a consistent service index 3 makes pl's current index 3.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = pl.indexOf(currentItem);

							if (index == -1)
							{
								index = pl.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (pl.isValidIndex(index))
					{
						pl.setCurrentIndex(index);
					}
				}

				// A service with no list skips all of this and simply receives pl below.
				pl.playbackState = audioService.getState();
			}

			audioService.setPlaylist(pl);
			audioService.playerType = 2;
		}
	}

	private static String getEventName()
	{
		// Evaluates to podcast_event.
		return ("Podcast".toLowerCase() + "_event");
	}

	private boolean hasTelephony()
	{
		// Without a TelephonyManager the device is treated as having telephony; PHONE_TYPE_NONE
		// means no phone radio.
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String describeItem(AudioItem item)
	{
		// A titled item becomes title, then extras in parentheses, a space and the uri. For
		// example, title Ep 1, author A and a date give Ep 1 (A, formatted date) followed by the
		// uri. An untitled item gives just the uri, and the result is always wrapped in
		// listening_to.
		String name = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String author = item.author;
				String album = item.album;
				String dateText = item.date;

				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = dateText != null && dateText.length() > 0;

				name = item.title;

				if (hasAuthor || hasAlbum || hasDate)
				{
					name = item.title + " (";

					if (hasAuthor)
					{
						name += author;

						if (hasAlbum)
						{
							name += ", " + album;
						}

						if (hasDate)
						{
							// The date string is parsed and formatted with abbreviated month and
							// day names.
							Date d = DateParser.parse(dateText);
							name += ", " + DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						name += album;

						if (hasDate)
						{
							Date d = DateParser.parse(dateText);
							name += ", " + DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						Date d = DateParser.parse(dateText);

						name += DateUtils.formatDateTime(this, d.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					name += ")";
				}

				if (name.length() > 0) name += " ";

				name += item.uri;
			}
			else
			{
				String track = item.uri;

				if (track != null && track.length() > 0)
				{
					name = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, name);
	}

	private void expandPlaylist()
	{
		// Asks the manager to expand the list from the resource arrays and save it as
		// Podcast5650_playlist.json. The template built here is handed over through
		// setLastPlaylist, and the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
		final Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast5650_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast5650/podcast_playlist_42";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5650_Episode";

		Podcast5650_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5650_track_files);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5650_track_titles);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5650_track_descriptions);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5650_track_types);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5650_playlist.json");

		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner is stopped by the receiver when the expansion reports back.
		showRefreshProgress();
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		final Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.action.LOAD", null,
				this, Podcast5650_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5650_playlist.json");
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5650.PlaylistManager.action.SAVE", null,
				this, Podcast5650_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5650_playlist.json");

		// The list to save is passed through the manager's static slot, not through the intent.
		Podcast5650_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
	}

	private void setRingtone(int positionInList, int ringtoneType)
	{
		// Needs mounted external storage, a valid item, a non-live track, and telephony when the
		// type is 1. The work is then done by SetRingtoneService, which reports back through the
		// ringtone broadcasts.
		if (isExternalStorageMounted())
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(positionInList))
				{
					item = playlist.getItem(positionInList);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

					}
					else if (!hasTelephony() && (ringtoneType == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		int id;

		// Accepts 1, 2 and 4 only; any other value, such as the menu's 3, throws.
		switch (ringtoneType)
		{
			case 1:
			{
				id = R.string.ringtone;

				break;
			}
			case 2:
			{
				id = R.string.notification_sound;

				break;
			}
			case 4:
			{
				id = R.string.alarm_sound;

				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}

		return getString(id);
	}

	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later calls swap its playlist and cache source, so the rows
		// keep their view holders.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
					playlist, audioCacheService, R.layout.podcast_list_row_podcast5650));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
				{
					adapter.setTrackSource(audioCacheService);
				}
			}
		}

		// Scrolls back to the position saved by saveListPosition.
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				// Plays only if the service is stopped, or paused on another list, so an activity
				// recreated mid-playback does not restart the track.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (startPlaybackPending)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// Without a pending request there is nothing to start, and the flag reset below is
				// skipped.
				return;
			}

			startPlaybackPending = false;
		}
	}

	private void showRefreshProgress()
	{
		// Without a menu item the request is remembered, and onCreateOptionsMenu shows it once the
		// item exists.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshInProgress = false;
	}

	private boolean isNewHtml(String url)
	{
		// Null is never new; any other uri counts as new unless it equals lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clears the pending fetch, so onPrepareDialog will not restart it.
		pendingInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)
		{
			// uiHandler was created on the UI thread with the activity, so the dialog changes run
			// there whatever thread calls this method.
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the progress dialog (id 3), then opens the info dialog (id 2)
					// scrolled to the top.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;

		// With stream info, the title becomes the item title, two line separators and the stream
		// title. For example, News and Live give News, a blank line, then Live, and the status
		// lines follow in trackInfoShoutcast.
		if (info != null && info != StreamInfo.empty())
		{
			String separator = System.getProperty("line.separator");

			trackInfoTitle = info.getTitle().length() > 0 ? item.title + separator + separator + info.getTitle() : item.title;

			// A nonzero status reads as online.
			shoutcast = getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are emptied, so updateTrackInfoFields hides their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info fields in the views of the track info dialog, once it has been made.
	 */
	void updateTrackInfoFields()
	{
		// Each section's heading, line and text are shown only when its value is non-empty and
		// hidden with GONE otherwise; a missing title shows track_has_no_title.
		if (trackInfoView != null)
		{
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (title != null)
			{
				final String titleText = trackInfoTitle;

				title.setText((titleText != null && titleText.length() > 0)
						? titleText : getString(R.string.track_has_no_title));
			}

			View label = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (label != null) label.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (label != null) label.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			label = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (label != null) label.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (label != null) label.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			label = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (label != null) label.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (label != null) label.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			label = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (label != null) label.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (label != null) label.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			label = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (label != null) label.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text has been laid out.
						scrollView.post(new Runnable()
						{
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (label != null) label.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Forgets the track whose info is being fetched, and its task, once the fetch has ended.
	 */
	void clearTrackInfoState()
	{
		pendingInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The track info dialog opens scrolled to its top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	// Displays the track information dialog

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Id 3 starts a fetch each time the progress dialog is shown. A live stream uses
		// MetadataTask unless its uri equals lastBadHtml, an asset uses AssetInfoTask, and
		// anything else uses RemoteInfoTask; id 2 refills the info views.
		switch (id)
		{
			case 3:
			{
				final AudioItem item = pendingTrackItem;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingTrackItem = item;

							final MetadataLoadListener listener = new MetadataLoadListener(Podcast5650.this, item);
							MetadataTask task = new MetadataTask(listener);

							pendingInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							// A uri recorded in lastBadHtml skips the fetch and shows the dialog
							// with empty stream info.
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = item;

						final TrackInfoResultListener listener = new TrackInfoResultListener(Podcast5650.this, item);

						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);

							pendingInfoTask = task;

							try
							{
								final String filename = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder, a slash and the uri when
								// the folder is non-empty. For example, sounds and a.mp3 give
								// sounds/a.mp3.
								final String qualifiedFileName = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;

								// openFd throws IOException for a missing asset; the pending
								// fields are then cleared and an error runnable is posted.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(qualifiedFileName)});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								pendingInfoTask = null;
								pendingTrackItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new ShowInfoErrorRunnable(Podcast5650.this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);

							pendingInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					if (uiHandler != null)
					{
						// With no track pending, a runnable clearing the info state is posted.
						uiHandler.post(new ClearInfoRunnable(Podcast5650.this));
					}
				}

				break;
			}
			case 2:
			{
				if (showingTrackInfo)
				{
					updateTrackInfoFields();
				}

				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Id 3 is an indeterminate progress dialog whose cancel stops the fetch. Id 2 inflates the
	 * info layout and keeps it in trackInfoView, so updateTrackInfoFields and onSaveInstanceState
	 * can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 3:
			{
				ProgressDialog pd = new ProgressDialog(this);

				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});

				break;
			}
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(view)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog either way clears showingTrackInfo, so it is
								// not restored after rotation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);

				break;
			}
		}

		return dialog;
	}

	/**
	 * Brings cache entries in line with the files on disk and with the service's playback state,
	 * then returns true when any entry changed so that onPostExecute redraws the list.
	 */
	final class CacheStatusTask extends AsyncTask
	{

		public CacheStatusTask()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean result = false;

			Playlist pl = playlist;
			// Read once, so a reference cleared on the UI thread does not affect this pass.
			AudioCacheService audioCacheService = Podcast5650.this.audioCacheService;

			// Needs both a playlist and the cache service; otherwise nothing is checked and false
			// is returned.
			if (pl != null && audioCacheService != null)
			{
				final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				final boolean canDownload = StorageUtils.canDownload();

				// With a bound audio service, playback state is checked as well; without one, only
				// the file checks in the else branch run.
				if (audioService != null)
				{
					boolean playing = pl.matches(audioService.getPlaylist());
					AudioItem playingItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
					int length = pl.size();

					for (int index = 0; index < length && !isCancelled(); ++index)
					{
						AudioItem item = pl.getItem(index);

						if (item != null)
						{
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);

							if (audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								// A kept entry whose file is gone, or whose storage is
								// unavailable, loses its keep flag.
								if (cacheItem.keep)
								{
									boolean hasFile = false;

									if (storageAvailable
											&& audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										hasFile = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}

									if (!hasFile)
									{
										audioCacheService.setKeepFlag(uri, false);

										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasFile = false;

									if (storageAvailable
											&& audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										hasFile = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}

									if (hasFile)
									{
										audioCacheService.setKeepFlag(uri, true);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									result = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads start again when downloading is possible, but
								// only for remote, non-live tracks.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Restart queued downloads
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!playing || !isPlayingItem)
									{
										audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);

										result = true;
									}
								}
							}

							// The item the service is playing gets STREAMING or PLAYING while it
							// plays, and PAUSED while paused.
							if (playing && isPlayingItem)
							{
								if (audioService.isPlaying())
								{
									audioCacheService.setState(uri, audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

									result = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);

									result = true;
								}
							}
						}
					}
				}
				else
				{
					for (int index = 0, length = pl.size(); index < length && !isCancelled(); ++index)
					{
						AudioItem item = pl.getItem(index);

						if (item != null)
						{
							String uri = item.uri;

							if (audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.keep)
								{
									boolean hasFile = false;

									if (storageAvailable
											&& audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										hasFile = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}

									if (!hasFile)
									{
										audioCacheService.setKeepFlag(uri, false);

										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasFile = false;

									if (storageAvailable
											&& audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										hasFile = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}

									if (hasFile)
									{
										audioCacheService.setKeepFlag(uri, true);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object changed)
		{
			// No redraw after cancellation or when nothing changed.
			if (!isCancelled() && ((Boolean) changed))
			{
				if (recyclerView != null)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// Handles the player buttons; pause and stop send the service's own actions only when it
		// is bound.
		if (view != null)
		{
			final int id = view.getId();

			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service takes this list and plays its current index, or 0 when there is
					// no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					final int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;

					intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.next)
			{
				// When the service plays this list it moves to the next track itself. Otherwise
				// only the list's current index moves, and the rows are redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list the mode counts
				// as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}
}
