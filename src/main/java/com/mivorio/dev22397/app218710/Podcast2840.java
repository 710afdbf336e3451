/*
 * Shows one podcast's episode list in a RecyclerView and controls playback, downloads and playlist
 * refreshes through three services. Playback goes through a bound AudioService, and downloads and
 * resume positions through a started and bound AudioCacheService. Podcast2840_PlaylistManager
 * loads, expands and saves the playlist when it is given intents. The shown Playlist is either
 * built from resource arrays in onCreate or delivered later by the playlist manager's local
 * broadcasts. The playlist, audioService and audioCacheService fields are shared by the receivers,
 * menus, dialogs and CacheSyncTask. onStart binds the services and registers four local receivers,
 * and onStop saves, unbinds and unregisters them again, so the two calls must stay paired.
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
import android.media.RingtoneManager;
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

public class Podcast2840 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
	/**
	 * One checker held statically and shared by every instance; isParentReachable is its only user
	 * here and asks it about "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker;
	static
	{
		parentChecker = new MivorioActivity.ParentChecker();
	}

	/**
	 * Static switch that gates the download items in the track context menu for every instance.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * -1 means not yet resolved; onCreate resolves it once, and the share fallbacks use it to get
	 * the app label.
	 */
	int themeResId = -1;
	/**
	 * serviceBound turns true in onServiceConnected. serviceStartRequested is set before
	 * bindService so that a second onStart does not bind again while the callback is still
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Same pairing for the cache service: cacheServiceStarted is set when the start and bind are
	 * issued, and cacheServiceBound is set once the connection callback arrives.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Most recently launched sync task; onStop cancels it, and each service connection or LOADED
	 * broadcast replaces it with a new one.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog (id 2), kept so onPrepareDialog and
	 * onSaveInstanceState can reach its fields and scroll view.
	 */
	private View trackInfoView;	
	/**
	 * Contents of the track info dialog. They are written before showDialog(2) and saved and
	 * restored through the instance state Bundle, so a recreated activity shows the same text and
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up. It is saved as
	 * "GettingTrackInfo", and a restored value makes onCreate treat the info dialog as showing.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared when a result arrives.
	 */
	LoadTask trackInfoTask;
	/**
	 * Uri of the last live-stream status page that returned no metadata, saved under
	 * "LastBad7Html" so recreation keeps skipping it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the list comes from the playlist manager rather than being built in memory;
	 * onRestart and onStop only save or refresh in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first moment both the playlist and the service exist plays track 0. onCreate
	 * starts it at false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress records a refresh animation that was requested before the refresh menu
	 * item existed. needRefreshAction decides whether the menu keeps a refresh item at all.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should be on screen; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackSource cacheSource;
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * Pending ringtone request: type 1, 2 or 3 (ringtone, notification, alarm) and the track
	 * index, with -1 meaning none. The type doubles as the permission request code.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from preferences on each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;
	private int pendingSeekPosition = -536870913;
	private int pendingSeekTarget = -536870913;
	/**
	 * These four flags gate the sound, share and share-menu entries in the menus.
	 */
	private boolean ringtoneSetAllowed = true;
	private boolean notificationSetAllowed = true;
	private boolean alarmSetAllowed = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Toggled by blinkRunnable to flash the current time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler tied to the thread that constructs the activity, the main thread; the info task
	 * listeners post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, with -1 meaning none. It is used once, by
	 * setupAdapter or onServiceConnected, and then reset.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast2840_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only while still -1, so a value set earlier is kept.
		if (themeResId == -1)
			themeResId = ThemeResolver.resolve(this);

		// Also set when a fetch was pending, so a recreated activity that was showing or fetching
		// track info reloads the list with a max age of 0 instead of a day.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setStatusText also stores the text so it can be saved again.
			if (statusText != null)
				setStatusText(statusText);
			// The saved key "StartProgressWhenActionReady" carries refreshInProgress, so a pending
			// refresh animation survives recreation until the menu item exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the playlist manager is idle, the list source is chosen from the resource arrays.
		// When it is already loading or expanding, that run will broadcast the result, so only the
		// flags and the animation are restored here.
		if (!Podcast2840_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast2840_track_types, R.array.Podcast2840_track_files);
			// An expandable list is loaded from the saved JSON by the manager. Its answer arrives
			// as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylistService(showingTrackInfo || wasShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Otherwise the list is built in memory from the four parallel resource arrays and
				// shown at once, with no broadcast round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				Playlist.PlaylistExpander builder = expander;
				builder.name = "Podcast2840/podcast_playlist_36";
				expander = builder.addTracks(this,
					R.array.Podcast2840_track_files, R.array.Podcast2840_track_titles, R.array.Podcast2840_track_descriptions,
					R.array.Podcast2840_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				// playlist is still null here, so getShuffleMode falls back to the service's mode
				// or to SEQUENTIAL.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast2840_Episode";
				playlist = expander.build();
				setupAdapter();
			}
		}
		else
		{
			// A restored instance already read playlistExpandable from the Bundle, so it is
			// recomputed only on a first creation.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast2840_track_types, R.array.Podcast2840_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast2840_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// The display can be null, in which case screenRotation stays -1.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			screenRotation = display.getRotation();
		}
	}

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. Context menu group 11 hands it to the
	 * cache service so playback can start once the download finishes.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String title,
		int requestCode)
	{
		Intent intent = buildPlayIntent(context, playlist, track, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with player type 2, the track index, this list's id
	 * and the manager key prefix. It also nests a second PendingIntent that lets the service load
	 * "Podcast2840_playlist.json" itself.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title)
	{
		Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, context,
			AudioService.class);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", track);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast2840_PlaylistManager.getKeyPrefix());
		// The title extra is added only when it is non-empty.
		if (title != null && !title.isEmpty())
			intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", title);
		// Lets the service load the playlist itself.
		Intent loadIntent = Podcast2840_PlaylistManager.createLoadIntent(context, "Podcast2840_playlist.json");
		// A fresh request code from RequestCodes.next() keeps this PendingIntent from matching and
		// reusing an earlier one with the same intent.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
			loadIntent, 0);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Handles the cache service's local broadcasts. It is registered in onStart and unregistered
	 * in onStop, so it only runs while the activity is started.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Rows show cache state, so any status change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					Playlist playlist = Podcast2840.this.playlist; // This activity's playlist.
					if (playlist != null)
						playlist.indexOf(fromUri);
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action))
			{
				// A deletion is reported only when the deleted uri belongs to this activity's
				// list; uris of other lists are ignored.
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					Playlist playlist = Podcast2840.this.playlist; // This activity's playlist.
					if (playlist != null && playlist.indexOf(fromUri) != -1)
						Toast.makeText(Podcast2840.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					Playlist playlist = Podcast2840.this.playlist; // This activity's playlist.
					if (playlist != null)
						playlist.indexOf(fromUri);
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
				if (filename != null)
				{
					// Only the two cache files this activity opens in onStart and in the
					// connection callback trigger a resync. Every other file name is ignored.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast2840_cache.dat"))
					{
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null)
							cacheSyncTask.execute();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action))
			{
				// A null or empty error message shows nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast2840.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor)
	{
		// -1 means no swatch colour was found, and the previous toolbar colour is kept.
		if (swatchColor != -1)
			this.toolbarColor = swatchColor;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast2840_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When shareMenuVisible is set, the share item is pinned to the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item is kept only when the list can be refreshed. A refresh animation
		// requested before this point, recorded in refreshInProgress, starts now that the item
		// exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// "Go to current track" is shown only when the service holds a list matching this one and
		// that list has a current index other than -1.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrent && currentTrack != -1)
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any case that builds an intent starts it and counts as handled. Cases that leave handled
		// false fall through to the superclass.
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position and playback state are saved before the list is rebuilt by
				// an expansion.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.goto_current_track:
				// The episode screen opens only for the service's current track of this list. In
				// every other case intent stays null and a toast explains why.
				if (playlist != null && audioService != null)
				{
					boolean isCurrent = playlist.matches(audioService.getPlaylist());
					final int currentTrack = playlist.getCurrentIndex();
					if ((isCurrent) && currentTrack != -1)
					{
						intent = new Intent(this, Podcast2840_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						// Publishes this list as the manager's current playlist, alongside
						// TRACK_INDEX in the intent.
						Podcast2840_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if (intent == null)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The shuffle and repeat items are left unhandled when there is no playlist, so the
			// superclass gets a chance to handle them.
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
					setShuffleMode(shuffleMode, null);
				else
					handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
					setShuffleMode(shuffleMode, null);
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			case R.id.share:
			{
				// Share text comes from the first source that has one. The service's now-playing
				// text is used, skipping the no_track placeholder, followed by its current item's
				// uri. Otherwise the shown list's current item goes through describeItem. If both
				// give nothing, the text names the app label.
				String shareString = "";
				if (audioService != null && audioService.hasNowPlaying())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
					{
						shareString = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (shareString.length() > 0)
							shareString += " ";
						shareString += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					shareString = describeItem(audioItem);
				}
				if (shareString.length() == 0)
					shareString = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeResId));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				break;
			}
			default:
				handled = false;
		}
		if (intent != null)
		{
			startActivity(intent);
			handled = true;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Id 2 is the track info dialog. Its view is kept in trackInfoView, and both OK and
			// cancel clear showingTrackInfo.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			// Id 3 is the indeterminate progress dialog shown while details load. Cancelling it
			// stops the task and calls removeDialog(3), so the next showDialog(3) builds a fresh
			// dialog and onPrepareDialog starts a new fetch.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each section's heading, divider and text are shown only when its
		// value is non-empty and hidden otherwise. A missing title shows the track_has_no_title
		// string instead.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				// The same show-or-hide pattern repeats below for the album, year, shoutcast and
				// description sections.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Only the description section can be long enough to scroll, so the saved
						// offset is restored only when a description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// For a live stream the status page is fetched, unless this URL is the one
					// that failed last. A known-bad URL shows only the item's own details through
					// StreamInfo.empty(), without a request.
					if (isNewHtmlUrl(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						LoadTask.Listener listener = new LoadTask.Listener()
						{
							@Override
							public void onLoaded(Object result)
							{
								StreamInfo metadata = (StreamInfo)result;
								// Remember a status page that could not be read so it isn't fetched again.
								if (metadata == null)
									lastBadHtml = audioItem.uri;
								showTrackInfo(audioItem, metadata);
							}
						};
						// The task reads the stream's status page. A null result means the page
						// could not be read, and the listener records that.
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				// Tracks that are not live streams have their tags read instead: assets through an
				// AssetFileDescriptor and everything else by uri.
				pendingTrackItem = audioItem;
				LoadTask.Listener tagListener = new LoadTask.Listener()
				{
					@Override
					public void onLoaded(Object result)
					{
						// A file whose tags can't be read gives none, and the item's own title shows.
						final TrackDetails tags = result != null ? (TrackDetails)result : new TrackDetails(null, null, null, null);
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							// The dialog swap is posted through the main-thread handler, so it
							// runs there whatever thread the listener was called on.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									// The tag title is used when non-empty, otherwise the item's
									// title. Shoutcast lines stay blank for files, and the
									// description comes from the item.
									trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : audioItem.title;
									trackInfoAlbum = tags.album;
									trackInfoArtist = tags.artist;
									trackInfoYear = tags.year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Assets are opened here and passed to the task as a file descriptor.
				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try
					{
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset tracks live under the playlist folder when it has one. For
						// example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". This
						// reads playlist.folder when the playlist is set.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									setTrackInfo(audioItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Every other non-live item has its tags read remotely from its uri.
				RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] {audioItem.uri});
				return;
			}
			// With no pending item, for example after a restore without one, the progress dialog
			// is just taken down.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Shared end of the live-stream path. It clears the task and pending item at once, then posts
	 * the swap from the progress dialog to the info dialog.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtmlUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields for a stream. With real metadata, a title "Radio" and a song "Song"
	 * become "Radio", a blank line, then "Song", and the server lines list status, listeners,
	 * peak, maximum and bitrate. Without metadata only the item's title shows and the shoutcast
	 * section is left empty.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamInfo metadata)
	{
		String shoutcastInfo;
		// empty() is a sentinel compared by identity. Only real metadata adds the song title and
		// the server lines.
		if (metadata != null && metadata != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getTitle().length() > 0
				? audioItem.title + lineSeparator + lineSeparator + metadata.getTitle() : audioItem.title;
			// Any nonzero status is reported as online.
			shoutcastInfo = getString(metadata.status != 0
				? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners,
				metadata.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Streams carry no tag data, so artist, album and year are blanked and their sections hide
		// in onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	// True unless the URL is the status page that failed last time.
	private boolean isNewHtmlUrl(String url)
	{
		// A null url counts as not new, so no fetch is attempted for it.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The default play mode is read again on every start, so a change made in the preferences
		// screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// AudioService is only bound here, not started. onServiceConnected finishes the setup,
		// including the auto-play and the cache sync.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, this,
				AudioService.class);
			startIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start the audio cache service if necessary.
		if (!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;
			// The cache service is both started and bound, so unbinding in onStop does not end it.
			// BIND_IMPORTANT raises its priority while bound.
			Intent cacheServiceIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, this.cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			if (audioCacheService != null)
			{
				// Tell the cache service its cache file names.
				audioCacheService.openCacheFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast2840_cache.dat");
			}
		}

		// Set up for receiving audio cache progress updates.
		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheBroadcastFilter = new IntentFilter(
				"com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
			audioCacheBroadcastFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheBroadcastFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheBroadcastFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
			audioCacheBroadcastFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
			audioCacheBroadcastFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
			audioCacheBroadcastFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
			audioCacheBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, audioCacheBroadcastFilter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceBroadCastFilter = new IntentFilter(
				"com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
			audioServiceBroadCastFilter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceBroadCastFilter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
			audioServiceBroadCastFilter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
			audioServiceBroadCastFilter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
			audioServiceBroadCastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceBroadCastFilter);
		}
		// Get set ringtone messages.
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter(
				"com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter loadBroadcastFilter = new IntentFilter(
				"com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadBroadcastFilter.addAction(
				"com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			loadBroadcastFilter.addAction(
				"com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_SAVED");
			loadBroadcastFilter.addAction(
				"com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			loadBroadcastFilter.addAction("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.ERROR");
			loadBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, loadBroadcastFilter);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every action below is dropped unless the service holds a list matching this one.
			boolean isPlayingThisList = isPlayingThisPlaylist();
			// Ignore messages that aren't for the playlist shown here.
			if (!isPlayingThisList)
				return;
			// A state change can alter any row's play indicator, so the whole list is redrawn.
			if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
				intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates move the seek bar and the time label only while a seek bar view
				// is set.
				if (progressSeekBar != null)
				{
					int seekPos = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatTime(seekPos));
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
				// Playback errors replace the text in the track title view.
				String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// PLAYLIST_LOADED: activePlaylist is decided against the old list before it is
			// replaced. It is true when the service exists and either has no list or holds one
			// matching the old list. The repeat mode comes from preferences, and the shuffle mode
			// is read while the old list is still in the field, so it carries over.
			if ("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean activePlaylist = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					activePlaylist = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast2840_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter shows the new list, and the list is
					// then saved back through the manager.
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (activePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// PLAYLIST_EXPANDED is handled like a load, but the list is not saved here because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// animation stops whether or not a list arrived.
				boolean activePlaylist = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					activePlaylist = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast2840_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (activePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra(
					"com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						// Only a failed expansion stops the spinner; other error statuses leave it
						// running.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track where it can be found.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			// When the service already has a list that is a different object but matches, the
			// current track is carried over. The service's index is kept when its item is the
			// service's current item. Otherwise the current item is searched in the new list,
			// first as an item and then by uri. For example, a service index of -1 while "ep2.mp3"
			// plays, with that uri at position 5 in the new list, sets the new current index to 5.
			// A list that does not match leaves the service untouched.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.empty();
				if (servicePlaylist != loadedPlaylist)
				{
					if (!servicePlaylist.matches(loadedPlaylist))
						return;
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							currentTrack = loadedPlaylist.indexOf(audioItem);
							if (currentTrack == -1)
								currentTrack = loadedPlaylist.indexOf(audioItem.uri);
						}
						else
							currentTrack = -1;
					}
					// An index that is -1 or out of range leaves the new list's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(currentTrack))
						loadedPlaylist.setCurrentIndex(currentTrack);
				}
				// The new list takes the service's playback state, so context menus built from
				// playlist.playbackState stay accurate.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text. A title is followed by any of album, artist and a short formatted
	 * date in parentheses, then the uri. For example, title "Ep 1", artist "Host" and uri
	 * "ep1.mp3" give "Ep 1 (Host) ep1.mp3". With no title only the uri is used. The result is
	 * always wrapped in the listening_to string, even for a null item.
	 */
	private String describeItem(AudioItem item)
	{
		// Builds the share text for the item.
		String shareString = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				shareString = title;
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveDate = date != null && date.length() > 0;
				if (haveAlbum || haveArtist || haveDate)
				{
					shareString += " (";
					int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
					if (haveAlbum)
					{
						shareString += album;
						if (haveArtist)
						{
							shareString += ", " + artist;
						}
						if (haveDate)
						{
							Date timeDate = DateParser.parse(date);
							shareString += ", " + DateUtils.formatDateTime(this, timeDate.getTime(), flags);
						}
					}
					else if (haveArtist)
					{
						shareString += artist;
						if (haveDate)
						{
							Date timeDate = DateParser.parse(date);
							shareString += ", " + DateUtils.formatDateTime(this, timeDate.getTime(), flags);
						}
					}
					else if (haveDate)
					{
						Date timeDate = DateParser.parse(date);
						shareString += DateUtils.formatDateTime(this, timeDate.getTime(), flags);
					}
					shareString += ")";
				}
				if (shareString.length() > 0)
					shareString += " ";
				shareString += item.uri;
			}
			else
			{
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
				{
					shareString = item.uri;
				}
			}
		}
		shareString = getString(R.string.listening_to, shareString);
		return shareString;
	}

	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		// Records the request first so onActivityResult can continue it after the system settings
		// screen returns.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// OK opens the system screen that grants this package write access to
							// system settings. Request code 50 is handled in onActivityResult.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + "com.mivorio.dev22397.app218710"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	// Sets the ringtone once the storage permission is granted, asking for it first if needed.
	private void requestPermissionsFor(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// With storage access already granted, the sound is set at once and the pending request is
		// cleared. Types 1, 2 and 3 map to ringtone, notification and alarm.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED)
		{
			switch (requestType)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			showPermissionRationale(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request type is used as the request code, so
								// onRequestPermissionsResult can map the result back to the sound
								// type.
								ActivityCompat.requestPermissions(Podcast2840.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
			);
		}
		else
		{
			// No explanation needed; request the permission.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestType);
		}
	}

	private void showPermissionRationale(String message,
		DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		// Both buttons share one click listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the request types sent by requestPermissionsFor. An empty or denied
		// result sets nothing, and the pending request is cleared after every result, including
		// codes handled by the superclass.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen. If access was granted and a request is still
		// pending, the flow moves on to the storage permission; otherwise the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					requestPermissionsFor(pendingRequestType, pendingTrackIndex);
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	/**
	 * The view lookup is cached. onStop and playTrack clear the cache so the next call finds the
	 * view again.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-backed lists refresh on return. An EXPANDED status triggers a new
		// expansion, SAVED triggers a load of the saved file with a one-day max age, and any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Podcast2840_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistService(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and playback state are stored every time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The list is not saved while the manager is already saving or expanding.
		if (playlistExpandable && !Podcast2840_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Clearing serviceStartRequested lets the next onStart bind again. A bind still waiting
		// for its callback is undone too.
		if (serviceBound || serviceStartRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		// Remove the cache source from the adapter to stop it being used after the service is
		// stopped and unbound.
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setTrackSource(null);
		// The save request goes out before audioCacheService is cleared below, so it still
		// receives the bound service when there is one.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBound || cacheServiceStarted)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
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
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are cleared so setStatusText and the position updates look them up again.
		trackTitleView = null;
		progressSeekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// An info fetch still running is cancelled so its listener does not post dialog changes
		// after the activity is gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A pending fetch is saved so the recreated activity can reopen the progress dialog.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows. Otherwise
		// no offset is written, and onCreate reads the default of 0.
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, and position 0 is stored instead.
			// restoreScrollPosition reads it back as listIndex.
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == RecyclerView.NO_POSITION)
				firstItemIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstItemIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both the service and the shown list exist and the service's list matches
		// it.
		boolean isPlayingThisList = audioService != null && playlist != null;
		if (isPlayingThisList)
			isPlayingThisList = playlist.matches(audioService.getPlaylist());
		return isPlayingThisList;
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 no separate write-settings grant exists, so access is assumed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// True when the cached file for the given local name exists on storage.
	private static boolean isCachedFilePresent(AudioCacheService cacheService, String localName)
	{
		// Null or empty names count as absent.
		return cacheService != null && localName != null && localName.length() > 0
			&& new File(cacheService.getFilePath(localName)).exists();
	}

	/**
	 * Toggles the time label between visible and invisible on each run, doing nothing while the
	 * view is unknown. BlinkTimer decides when it runs.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time label. A position of -1 shows "0:00".
	 * The runnable reschedules itself every 1000 ms through the seek bar only while the service is
	 * playing, so the updates stop once playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// Update the seekbar
				if (progressSeekBar != null)
				{
					int currentTime = audioService.getPosition();
					if (currentTime != -1)
					{
						progressSeekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.formatTime(currentTime));
					}
					else
					{
						progressSeekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Update the seekbar progress
						progressSeekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service, which is unwrapped here.
			audioService = (AudioService)((ServiceBinder)service).service.get();
			serviceBound = true;

			// If the service has no list or an empty one, it is given this list. If its list
			// matches, the activity adopts the service's object so both share one instance, and
			// the adapter is pointed at it. A different non-empty list in the service is left
			// alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setSyncEnabled(true);
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setSyncEnabled(true);
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Start the cache syncer now we have a service.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();

				// An explicit AutoPlayTrack wins over autoPlayPending, which starts track 0. As in
				// setupAdapter, a list already playing isn't restarted, such as after a rotation.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The options menu is rebuilt so "go to current track" reflects the new service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache file names are opened on every connection, matching the names the LOADED
			// broadcast checks for.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
			cacheServiceBound = true;
			// Tell the cache service its cache file names.
			audioCacheService.openCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast2840_cache.dat");
			if (audioService != null && playlist != null)
			{
				if (playlist.matches(audioService.getPlaylist()))
					audioService.setSyncEnabled(true);
			}
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			// The adapter reads cache states from the service from now on.
			if (adapter != null)
				adapter.setTrackSource(audioCacheService);
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The adapter's cache source is detached so rows stop querying a service that is gone.
			cacheServiceBound = false;
			cacheSource = null;
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setTrackSource(null);
		}
	};

	/**
	 * Sets the list's current index first, then plays only if the adapter yields an item and the
	 * service exists. A cached resume position of 0 or more is sent as SEEK_TO. For example, a
	 * progress of 90000 for the item's uri starts playback at that offset. If the service is not
	 * bound yet, the same intent is also used to bind it.
	 */
	private void playTrack(int track)
	{
		AudioItem audioItem = null;
		if (playlist != null)
			playlist.setCurrentIndex(track);

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			audioItem = adapter.getItem(track);

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setSyncEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", track);
			if (audioCacheService != null)
			{
				int cacheResumePosition = audioCacheService.getProgress(audioItem.uri);
				if (cacheResumePosition >= 0)
					intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", cacheResumePosition);
			}
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStartRequested = true;

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
	 * a live stream, and telephony for the ringtone type. Each failure shows its own toast, and
	 * only a track passing all of them is sent to SetRingtoneService with its folder and type.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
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
			return;
		}
		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is counted as having telephony; only PHONE_TYPE_NONE blocks
		// setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		int resId = 0;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted, and any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private static boolean isExternalStorageMounted()
	{
		return "mounted".equals(Environment.getExternalStorageState());
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		final int id = v.getId();

		// Play hands the shown list to the service and plays its current index, or 0 when there is
		// no list.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null)
					intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", playlist.getCurrentIndex());
				else
					intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", 0);
				intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
				startService(intent);
				String analyticsEvent = getEventName();
				final String analyticsEventType = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service only when it plays this list. Otherwise just the
			// shown list's cursor moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle flips between SEQUENTIAL and SHUFFLE, and any other mode turns it off.
			Playlist.ShuffleMode mode = getShuffleMode();
			Playlist.ShuffleMode newShuffleMode;
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or mode
			// counts as OFF.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// Sets the mode on the shown list, which is the object the service plays once it plays this list.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The shuffle mode is not saved to preferences, unlike the repeat mode. The single toast
		// is reused, so quick presses replace its text instead of stacking toasts.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		}
	}

	// The mode setRepeatMode stored under REPEAT_MODE, or OFF when none is stored.
	private Playlist.RepeatMode getRepeatMode()
	{
		String name = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity",
			Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
		// Reads the preferences file setRepeatMode writes, so a list delivered by the playlist
		// manager gets the user's last choice.
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the repeat mode to the service, the shown list and the saved preference, then shows
	 * the message, if any, in the shared toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity",
			Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Save the new repeat mode to preferences.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void expandPlaylist()
	{
		// Publishes a playlist built with this list's name, modes and detail screen but no tracks
		// as the manager's current playlist. The four resource array ids, the file name and
		// SAVE_AFTER_EXPANDING travel in the intent. The spinner started here is stopped by a
		// PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast2840_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		Playlist.PlaylistExpander builder = expander;
		builder.name = "Podcast2840/podcast_playlist_36";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast2840_Episode";
		Podcast2840_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast2840_track_files);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast2840_track_titles);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast2840_track_descriptions);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast2840_track_types);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast2840_playlist.json");
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative indexes are ignored. Otherwise the list is published as the manager's current
		// playlist and the episode screen is launched through AdManager.
		if (trackIndex < 0)
			return;

		// Start a new activity with details of the track.
		Intent intent = new Intent(this, Podcast2840_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast2840_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.launch(this, new IntentLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// The group id encodes the action and the item id carries the track index: 1 to 3 are
		// sounds, 4 share, 6 info, 11 download and play, 12 download, 13 cancel download, 14
		// stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Cache and playback items
		// are added only while the cache service is bound.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				menu.setHeaderTitle(audioItem.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null)
			{
				boolean isCurrentTrack;

				// This branch covers remote, non-live items that are not yet downloaded. Local,
				// live or already downloaded items take the play branch below.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream() &&
					!audioCacheService.isDownloaded(audioItem.uri))
				{
					if (downloadMenuEnabled)
					{
						CacheItem.CacheState state = audioCacheService.getState(audioItem.uri);
						// Download is offered unless the item is already queued, downloading,
						// downloaded or playing. Download and play is also withheld while the item
						// is streaming.
						if (state != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING)
						{
							if (audioCacheService.getState(audioItem.uri)
								!= CacheItem.CacheState.STREAMING)
								menu.add(11, trackIndex, 0,
									R.string.audio_context_menu_download_and_play);
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getState(audioItem.uri)
						== CacheItem.CacheState.DOWNLOADING)
						menu.add(13, trackIndex, 0,
							R.string.audio_context_menu_cancel_download);
					// Stream is offered only when no stream, download or playback is already under
					// way for the item.
					CacheItem.CacheState streamState = audioCacheService.getState(audioItem.uri);
					if (streamState != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING)
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					// isCurrentTrack means the service holds this list and this row is its current
					// track. Pause, stop and the live rewind apply only then.
					isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrent(trackIndex);
					if (isCurrentTrack && audioService.isPlaying())
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					// Otherwise offer rewind if the cache has a resume position for it.
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrent(trackIndex);
					// This branch reads the list's stored playbackState, which syncServicePlaylist
					// copies from the service, rather than asking the service directly.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is offered unless this row is the current track and is playing.
					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					if (isCurrentTrack)
					{
						if (playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing)
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						if (playbackState != AudioService.PlaybackState.Stopped)
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri))
					{
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// Track info and the three sounds, handled as groups 6 and 1 to 3 in
			// onContextItemSelected.
			menu.add(6, trackIndex, 0, R.string.track_info_dialog_title);
			if (ringtoneSetAllowed)
				menu.add(1, trackIndex, 0, R.string.ringtone);
			if (notificationSetAllowed)
				menu.add(2, trackIndex, 0, R.string.notification_sound);
			if (alarmSetAllowed)
				menu.add(3, trackIndex, 0, R.string.alarm_sound);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index. Items with id -1 come from elsewhere and go to the
		// superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		int categoryId = item.getGroupId();
		boolean handled = true;
		switch (categoryId)
		{
			case 1:
				// Setting a sound needs write-settings access first, then the storage permission.
				// Each step records the pending request so it can resume after the system dialog
				// or screen returns.
				if (ringtoneSetAllowed)
				{
					if (canWriteSettings())
						requestPermissionsFor(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}
				break;
			case 2:
				if (notificationSetAllowed)
				{
					if (canWriteSettings())
						requestPermissionsFor(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}
				break;
			case 3:
				if (alarmSetAllowed)
				{
					if (canWriteSettings())
						requestPermissionsFor(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}
				break;
			case 4:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String shareString = describeItem(audioItem);
							if (shareString.length() == 0)
								shareString = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeResId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
					break;
				}
				break;
			}
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Storing the item before showDialog(3) matters: onPrepareDialog reads
						// pendingTrackItem to start the fetch.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// A new request code keeps this play PendingIntent apart from earlier
						// ones. The cache service fires it to play the track once the download
						// completes.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, trackIndex,
							audioItem.title, requestCode);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								// Without a bound cache service, the same download-and-play
								// request is sent as a DOWNLOAD intent with the AUTOPLAY extras.
								Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Stream and play both go through playTrack; whether the track streams or plays
				// from cache is left to the service.
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause and stop act only on the service's current track of this list; other rows
				// do nothing.
				final boolean isCurrentTrack = audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
				if (isCurrentTrack)
				{
					audioService.playerType = 2;
					audioService.setSyncEnabled(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				final boolean isCurrentTrack = audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
				if (isCurrentTrack)
				{
					audioService.playerType = 2;
					audioService.setSyncEnabled(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean needUpdate = false;
					// For the current track, playback seeks to 0 and the saved cache progress is
					// reset too. For any other row only the cache progress is reset. Either change
					// redraws the rows.
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
					if (isCurrentTrack)
					{
						audioService.playerType = 2;
						audioService.setSyncEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						needUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						needUpdate = true;
					}
					if (needUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Deletion goes through the bound service or a DELETE intent; the DELETED
						// broadcast then shows the toast.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private void startRefreshAnimation()
	{
		// Without the refresh item yet, only the flag is set, and onCreateOptionsMenu starts the
		// spinner once the item exists.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.action.SAVE", null, this,
			Podcast2840_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast2840_playlist.json");

		// The list to save is published as the manager's current playlist before the SAVE intent
		// is sent.
		Podcast2840_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void loadPlaylistService(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast2840.PlaylistManager.action.LOAD", null, this,
			Podcast2840_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast2840_playlist.json");
		// The max age goes to the manager unchanged: onCreate passes 0 or a day, onRestart a day.
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	// Brings the cache states of the playlist's tracks in line with the files on storage and the service's state.
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		/**
		 * Runs off the UI thread and works on one copy each of the playlist, audioCacheService and
		 * audioService fields.
		 * Cancellation is checked once per track. Returns true when any cache entry changed, so
		 * onPostExecute knows to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changesMade = false;
			final Playlist playlist = Podcast2840.this.playlist;
			final AudioCacheService audioCacheService = Podcast2840.this.audioCacheService;
			final AudioService audioService = Podcast2840.this.audioService;
			if (playlist != null && audioCacheService != null)
			{
				boolean cacheDirectoryAvailable = StorageUtils.isExternalStorageAvailable();
				boolean cacheDownload = StorageUtils.canDownload();
				if (audioService != null)
				{
					boolean activePlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty(),
					// which isCurrentTrack is compared against.
					AudioItem currentTrack = (activePlaylist ? audioService.getCurrentItem() : AudioItem.empty());

					int trackCount = playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); ++track)
					{
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null)
						{
							String localUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
							if (audioCacheService.isTracked(localUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(localUri);
								// A kept entry loses its keep flag when storage is unavailable or
								// its file is gone. A DOWNLOADED entry that is not kept gains the
								// flag when its file exists, and is reset to NONE otherwise.
								if (cacheItem.keep)
								{
									// The file may have been deleted from the cache directory.
									if (!(cacheDirectoryAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)))
									{
										audioCacheService.setKeepFlag(localUri, false);
										changesMade = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheDirectoryAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName))
										audioCacheService.setKeepFlag(localUri, true);
									else
										audioCacheService.setState(localUri, CacheItem.CacheState.NONE);
									changesMade = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								// Queued remote, non-live tracks are downloaded when downloads are
								// currently allowed.
								if (cacheDownload && currentState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									{
										audioCacheService.download(audioItem.uri, false);
									}
								}
								else if ((currentState == CacheItem.CacheState.PLAYING ||
									currentState == CacheItem.CacheState.STREAMING) && (!activePlaylist || !isCurrentTrack))
								{
									// Reset track states that are set, but which aren't actually up to date.
									audioCacheService.setState(localUri, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while it
							// plays, or PAUSED while paused. In any other state the track is
							// skipped without a change.
							if (activePlaylist && isCurrentTrack)
							{
								// Set the current state.
								CacheItem.CacheState newState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else if (audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}
								else
									continue;
								audioCacheService.setState(localUri, newState);
								changesMade = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run. A kept entry whose file is still
					// present, or an entry that isn't DOWNLOADED, is skipped without counting as a
					// change.
					int trackCount = playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); ++track)
					{
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null)
						{
							String localUri = audioItem.uri;
							if (audioCacheService.isTracked(localUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(localUri);
								if (cacheItem.keep)
								{
									// The file may have been deleted from the cache directory.
									if (cacheDirectoryAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName))
										continue;
									audioCacheService.setKeepFlag(localUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheDirectoryAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName))
										audioCacheService.setKeepFlag(localUri, true);
									else
										audioCacheService.setState(localUri, CacheItem.CacheState.NONE);
								}
								changesMade = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService track = audioCacheService;
			}
			return changesMade;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changesMade = (Boolean)result;
			// Rows are redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && changesMade && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			// The shown list's mode wins, then the service's, then SEQUENTIAL.
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Reads the first fully visible row saved by savePlaybackState, defaulting to 0.
			final int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void setupAdapter()
	{
		if (recyclerView == null)
			return;

		// The first call creates the adapter, possibly with a null cache source. Later calls swap
		// in the new list and, when bound, the cache service.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
				playlist, audioCacheService,
				R.layout.podcast_list_row_podcast2840));
		}
		else // Replace the old adapter's contents.
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setTrackSource(audioCacheService);
			}
		}
		restoreScrollPosition();
		// Auto-play needs both the list and the service, and otherwise waits for
		// onServiceConnected. An explicit track plays only when the service is stopped, or paused
		// on a different list, and is then consumed. The same rule applies to autoPlayPending with
		// track 0.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
}
