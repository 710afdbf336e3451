/*
 * Shows a podcast episode list and lets the user play, stream, download, share or set episodes as
 * phone sounds, working against a bound audio playback service and a bound audio cache service.
 * The playlist either comes straight from resource arrays in onCreate or arrives later from
 * Podcast2883_PlaylistManager, whose load, expand and save results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop saves, cancels the cache sync, unbinds and unregisters them in turn. The service
 * connections hand the playlist to the audio service, give the cache service to the list adapter
 * and start CacheSyncTask to reconcile download and playback states. Ringtone requests survive
 * permission prompts through pendingRequestCode and pendingTrackIndex.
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
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the transport buttons and as the row click and context menu
 * listener that TrackListAdapter calls back, which is why the adapter receives this activity in
 * three argument positions.
 */
public class Podcast2883 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
	/**
	 * Ids for the managed dialogs; showDialog creates them through onCreateDialog and refills them
	 * in onPrepareDialog before each show.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * waiting sound assignment.
	 */
	private static final int REQ_SYSTEM_SETTINGS = 50;

	// context menu groups; the first three are also the ringtone request types
	private static final int GROUP_RINGTONE_ID = 1;
	private static final int GROUP_NOTIFICATION_ID = 2;
	private static final int GROUP_ALARM_ID = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * Groups 11 to 19 are the download and playback actions. onContextItemSelected switches on the
	 * literal numbers rather than these names, so a renumbering here has to be repeated there.
	 * Track info uses group 6, which has no constant.
	 */
	private static final int GROUP_PLAY_DOWNLOADED = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Playlist file name shared by load, expand, save and the reload PendingIntent built into play
	 * intents, so all of them address the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast2883_playlist.json";
	/**
	 * Both cache files are opened and merged into the cache service on each connection and on each
	 * later onStart while still bound; a LOADED broadcast naming either one restarts
	 * CacheSyncTask.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME = "Podcast2883_cache.dat";

	/**
	 * Used to register and unregister the four receivers in onStart and onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it is shared by all instances of this activity; when false, the download and
	 * download-and-play entries are left out of the row context menu.
	 */
	private static boolean showDownloadOptions = true;
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStartRequested marks that
	 * bindService was issued. onStart checks both to avoid a second bind, and onStop unbinds when
	 * either is set, even if the connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private AudioService audioService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Cache service reference, set between onServiceConnected and onStop; many menu actions fall
	 * back to starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Same bind bookkeeping as serviceBound and serviceStartRequested, for the cache service
	 * connection.
	 */
	private boolean cacheBindRequested;
	/**
	 * Holds only the most recently started sync task; onStop cancels that one, and earlier tasks
	 * replaced here run to their end.
	 */
	private CacheSyncTask cacheSyncTask;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * These flags gate both the ringtone, notification and alarm menu entries and their handling
	 * in onContextItemSelected; they start true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	/**
	 * shareEnabled gates the share row action; showShareAction decides whether the share toolbar
	 * item is kept in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility state that blinkTimer flips on each tick of the current-time label.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int screenRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
	 * once, either when the audio service connects or in updateAdapter, and reset to -1 whether or
	 * not playback was started.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	int themeColor = -1;

	private boolean playlistExpandable;
	/**
	 * Request to play the first row once the service and playlist are ready; onCreate clears it
	 * and each use resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Group id (1, 2 or 3) and row index of a sound assignment waiting on a permission answer, -1
	 * when nothing waits. The group id doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu when a refresh action is wanted; if an
	 * expand starts earlier, progressWhenReady records it so the spinner is started once the menu
	 * is built.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private Playlist playlist;

	/**
	 * Default play mode, re-read from PodcastPreferences on each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * True when the playlist can be expanded from resources, which keeps the refresh item in the
	 * options menu; saved and restored across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Cleared by trackSourceReset when the cache service disconnects.
	 */
	private TrackSource cachedEpisodeList;

	/**
	 * Track info dialog contents; they are written to the saved state and read back in onCreate,
	 * so a dialog reopened after rotation shows the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being loaded for the progress dialog; onPrepareDialog reads it to
	 * start the load, and it is parcelled as "GettingTrackInfo" so a recreated screen gets it
	 * back.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running detail loader; cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	LoadTask trackInfoTask;
	/**
	 * Address of the last live stream whose status page gave a null result; isNewHtml compares
	 * against it so that stream is not fetched again. It is kept in the saved state under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * One toast reused by setRepeatMode, so quick repeated taps replace the message instead of
	 * queueing several.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private int lastSeekPosition = -0x20000001;
	private TextView trackTitleView;
	private int lastTrackPosition = -0x20000001;
	/**
	 * Last status line text, saved and restored so the track title view can be refilled after
	 * recreation.
	 */
	private String statusText;
	private boolean retainingInstance;

	private int toolbarColor;

	/**
	 * Connection to the playback service; on connect it settles which playlist instance the
	 * service and this screen share, starts a cache sync and runs any waiting auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder wrapping the AudioService; any other binder makes
			// the cast throw.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
				Playlist playing = audioService.getPlaylist();
				// If the service already has a non-empty playlist that matches this one, the
				// service's instance is adopted so both sides see the same current index and
				// state; a different non-empty playlist in the service is left alone.
				if (playing != null && playing.size() != 0)
				{
					if (playlist.matches(playing))
					{
						playlist = playing;
						audioService.playerType = 2;
						audioService.setSyncEnabled(true);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playing);
						}
					}
				}
				else
				{
					// A service with no playlist or an empty one receives this screen's playlist.
					// Player type 2 is set on each hand-over in this class.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setSyncEnabled(true);
				}
				// Cache states are reconciled again now that the playing item can be read from the
				// service.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}
				// Auto-play runs here only when the playlist already exists at connect time;
				// otherwise updateAdapter picks it up once the playlist arrives.
				if (autoPlayTrack >= 0)
				{
					// A recreated screen reads the launch track again, so it is played only while
					// the service is stopped or paused on another playlist.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Without a launch track, a waiting auto-play starts row 0 whatever the
					// service's state.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can recompute whether the
			// go-to-current-track item shows.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache files are opened and merged before the adapter receives the service.
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.openCacheFile(AUDIO_CACHE_FILENAME);
			cacheService.mergeCacheFile(CACHE_FILENAME);
			// Playback sync is re-enabled only when the service is on this screen's playlist.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			{
				audioService.setSyncEnabled(true);
			}
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setTrackSource(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// On disconnect, the cached episode list is dropped and the adapter stops reading
			// cache states.
			cacheBound = false;
			trackSourceReset();
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setTrackSource(null);
			}
		}
	};

	// toggles the current time label on and off
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Does nothing until the time label has been looked up by setCurrentTimeText or the
			// position receiver.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after each change, so consecutive ticks alternate shown and
				// hidden.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time label from the service, then reposts itself 1000 ms later
	 * while the service is playing; once playback stops the next run does not repost, which ends
	 * the loop.
	 */
	private Runnable updateSeekBarTask = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is written to the bar as is and the label shows 0:00
					// instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(updateSeekBarTask, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh RequestCodes.next()
	 * value as code, so each download-and-play request gets its own PendingIntent rather than
	 * matching an earlier one with the same request code.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
												int index, String title, int code)
	{
		return PendingIntent.getService(context, code, buildPlayIntent(context, playlist, index, title), 0);
	}


	/**
	 * Builds the intent that makes AudioService play a track by index with player type 2. Besides
	 * the index it carries the playlist id, the manager's action prefix, a title when non-empty,
	 * and a nested PendingIntent that asks the playlist manager to load PLAYLIST_FILENAME.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
	{
		Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, context, AudioService
				.class);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX", Podcast2883_PlaylistManager
				.getActionPrefix());
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", title);
		}
		Intent playlistIntent = Podcast2883_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService
				(context, RequestCodes.next(), playlistIntent, 0));
		return intent;
	}

	/**
	 * Builds share text from an item's tags and address, wrapped in R.string.listening_to. With a
	 * title, non-empty artist, album and date go in parentheses after it, joined by commas, and
	 * the address follows after a space: title "Ep 5", artist "Ann", album "Live", no year gives
	 * "Ep 5 (Ann, Live) " then the uri. Without a title only the uri is used; a null item gives an
	 * empty description.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String trackDescription = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistValid = (artist != null && artist.length() > 0);
				boolean albumValid = (album != null && album.length() > 0);
				boolean yearValid = (year != null && year.length() > 0);
				trackDescription = title;
				if (artistValid || albumValid || yearValid)
				{
					trackDescription += " (";
					// Artist leads when present; otherwise album leads, otherwise the date stands
					// alone. The year string is parsed by DateParser and shown as an abbreviated
					// month date in the device's locale.
					if (artistValid)
					{
						trackDescription += artist;
						if (albumValid)
						{
							trackDescription += ", " + album;
						}
						if (yearValid)
						{
							Date date = DateParser.parse(year);
							trackDescription += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils
											.FORMAT_ABBREV_MONTH
											|
											DateUtils
													.FORMAT_SHOW_DATE);
						}
					}
					else if (albumValid)
					{
						trackDescription += album;
						if (yearValid)
						{
							Date date = DateParser.parse(year);
							trackDescription += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils
											.FORMAT_ABBREV_MONTH
											|
											DateUtils
													.FORMAT_SHOW_DATE);
						}
					}
					else if (yearValid)
					{
						Date date = DateParser.parse(year);
						trackDescription += DateUtils.formatDateTime(this, date.getTime(), DateUtils
								.FORMAT_ABBREV_MONTH
								|
								DateUtils
										.FORMAT_SHOW_DATE);
					}
					trackDescription += ")";
				}
				if (trackDescription.length() > 0)
				{
					trackDescription += " ";
				}
				trackDescription += item.uri;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					trackDescription = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Assigns a track as ringtone, notification or alarm sound once external storage write
	 * permission is held. type is a group id 1 to 3, stored with the index in the pending fields
	 * and used as the permission request code so onRequestPermissionsResult can finish the job;
	 * with permission already granted it calls setAsRingtone at once and clears the pending
	 * fields.
	 */
	private void setRingtoneWithPermission(final int type, final int index)
	{
		pendingRequestCode = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, a dialog explains first; OK requests the
			// permission, while Cancel, a dialog cancel or any other button clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast2883.this, new String[]{Manifest.permission
										.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionRationale(message, listener, cancelListener);
			}
			else
			{
				// No rationale needed: the request goes straight to the system with type as the
				// request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, type);
			}
		}
		else
		{
			// Maps group ids to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
			// other value sets nothing but still clears the pending fields.
			switch (type)
			{
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored playlist file, passing the maximum age
	 * the caller accepts; the answer is handled by PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromFile(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.action.LOAD", null,
				this, Podcast2883_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream and shows the info dialog, posting to
	 * uiHandler, which belongs to the thread that created the activity. The loader and pending
	 * item are cleared first, so cancelling the progress dialog after this point finds nothing to
	 * cancel.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					String shoutcast;
					// StreamInfo.empty() is treated like no info, so only the item's title is
					// shown and the stream section stays hidden.
					if (info != null && info != StreamInfo.empty())
					{
						String separator = System.getProperty("line.separator");
						String name = info.getTitle();
						// A non-empty stream name goes under the item title after a blank line:
						// title "Radio" and name "Hits" give "Radio", an empty line, then "Hits".
						trackInfoTitle = (name.length() > 0) ? item.title + separator + separator + name : item.title;
						// The status line reads online for any non-zero status, then current and
						// unique listeners, peak, maximum and bitrate, one per line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string
										.metadata_status_offline) +
								separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info
										.uniqueListeners) +
								separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					// Only a null result is remembered, so isNewHtml skips the next fetch for this
					// address; StreamInfo.empty() is not remembered.
					if (info == null)
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers a dialog dismissed by cancelling.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
										 DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Reads the repeat mode that setRepeatMode stores by constant name; a missing entry means OFF.
	 * The stored string has to be a RepeatMode name, since valueOf accepts nothing else.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		String name = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", 0).getString("REPEAT_MODE", null);
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * True for a non-null address that differs from the last one that gave a null result; null is
	 * never treated as new.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Explains why write-settings access is needed and, on OK, opens the system screen for this
	 * package. The pending fields stay set so onActivityResult can continue the assignment once
	 * access is granted.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingRequestCode = type;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev22397.app218710"));
						startActivityForResult(intent, REQ_SYSTEM_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionRationale(message, listener, cancelListener);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the audio service while keeping the service's
	 * current track. If the service holds another instance that matches, the new playlist's
	 * current index is taken from it, or found by item and then by address when the service's
	 * current item differs, and the playback state is copied. A service holding a non-matching
	 * playlist is left untouched.
	 */
	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist playing = audioService.getPlaylist();
			if (playing != null)
			{
				Playlist.empty();
				// Playlist.empty runs just before this compare, and the order should be kept.
				if (playing != playlist)
				{
					// A service on some other playlist keeps it; nothing is handed over.
					if (!playing.matches(newPlaylist))
					{
						return;
					}
					int index = playing.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// reports as current; otherwise that item is searched in the new list, first
					// by item, then by its uri.
					if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOf(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was loaded.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied whenever the service has a playlist, including when it
				// already holds this screen's own instance.
				newPlaylist.playbackState = audioService.getState();
			}
			// When the service has no playlist at all, the new one is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text for the saved state and shows it in the track title view, which is looked up
	 * once and cached; trackTitleView is reset to null elsewhere to force a fresh lookup.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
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
	 * Finds the current-time label on first use and reuses it; if the layout has no such view the
	 * text is dropped.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Starts playback of a row: marks it current in the playlist, reads the item from the adapter
	 * and sends the service a play intent with the index. Nothing is sent without both an adapter
	 * item and a service reference. If not yet bound, the same intent is used to bind.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null)
		{
			audioItem = adapter.getItem(index);
		}
		else
		{
			audioItem = null;
		}
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setSyncEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", index);
			if (cacheService != null)
			{
				// The cache service's stored progress for this address is sent as SEEK_TO when it
				// is 0 or more; a negative value sends no seek.
				int progress = cacheService.getProgress(audioItem.uri);
				if (progress >= 0)
				{
					intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Dropped so the next setStatusText looks the title view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks each precondition in turn, showing a toast and stopping at the first failure: storage
	 * mounted, a playlist, a valid row, not a live stream, and, for the ringtone type only, a
	 * telephony-capable device. Then SetRingtoneService receives the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Devices whose TelephonyManager reports PHONE_TYPE_NONE cannot take a
					// ringtone, while notification and alarm sounds still proceed.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Changes only the playlist's shuffle mode; unlike repeat mode it is not sent to the service
	 * or stored in preferences, and getPlayOrder reads it back from the playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		if (message != null)
		{
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its name in the shared
	 * preferences file that getRepeatMode reads; commit writes synchronously on this thread. A
	 * non-empty message is shown through the single reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Coming back from the write-settings screen: with access granted a waiting assignment
	 * continues through the storage permission step; without it the pending fields are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_SYSTEM_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both fields must be set; one left at -1 means the request was already answered
				// or cancelled.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 come from setRingtoneWithPermission and name the sound type; a denied
	 * or empty result sets nothing. The pending fields are cleared after each result, including
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the episode screen for a row, passing the playlist through the manager's static slot
	 * and the index as an extra; the launch goes through AdManager. Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		Intent intent = new Intent(Podcast2883.this, Podcast2883_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast2883_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.launch(this, new IntentLauncher(this, intent));
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			Playlist.ShuffleMode shuffleMode;
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service first, then asks for its current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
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
				// When the service is on this playlist, previous and next go to the service;
				// otherwise only the list's own selection moves and the rows are redrawn, with no
				// playback started.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				String message;
				// Shuffle toggles: sequential becomes shuffle, and any other mode becomes
				// sequential.
				if (getPlayOrder() == Playlist
						.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, message);
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// mode counts as OFF, so the tap sets ONE_TRACK on the service and in preferences
				// only.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Runs a row menu action. The menu item id is the row index, as onCreateItemContextMenu adds
	 * it, and the group id picks the action. Any handled group returns true even when a guard
	 * stopped the action; unknown groups and INVALID_POSITION go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != AdapterView.INVALID_POSITION)
		{
			Intent intent = null;
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// The ringtone groups act only while their allowed flag is true. Without
				// write-settings access, the user is sent to grant it first.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(GROUP_RINGTONE_ID, index);
						}
						else
						{
							requestWriteSettingsPermission(GROUP_RINGTONE_ID, index);
						}
					}
					break;
				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(GROUP_NOTIFICATION_ID, index);
						}
						else
						{
							requestWriteSettingsPermission(GROUP_NOTIFICATION_ID, index);
						}
					}
					break;
				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(GROUP_ALARM_ID, index);
						}
						else
						{
							requestWriteSettingsPermission(GROUP_ALARM_ID, index);
						}
					}
					break;
				// Share builds text from the row's tags, falls back to the app label from
				// ThemeResolver when it is empty, and starts an ACTION_SEND activity with plain
				// text.
				case 4:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String trackDescription = buildTrackDescription(audioItem);
								if (trackDescription.length() == 0)
								{
									String appName = ThemeResolver.getLabel(this, themeColor);
									trackDescription = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				// Track info: the item is stored and the progress dialog shown; onPrepareDialog
				// for that dialog starts the loader.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							pendingTrackItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// Download and play: a PendingIntent that plays this row is built with a unique
				// request code. A bound cache service gets it directly; otherwise
				// AudioCacheService is started with a DOWNLOAD intent carrying the address, the
				// autoplay flag and the PendingIntent.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							final int uniqueId = RequestCodes.next();
							PendingIntent playIntent = buildPlayPendingIntent(this, playlist, index,
									audioItem.title, uniqueId);
							if (playIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.uri, false, true, playIntent);
								}
								else
								{
									String fromUri = audioItem.uri;
									Intent downloadIntent = new Intent
											("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", fromUri);
									downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT",
											playIntent);
									startService(downloadIntent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				// Download only: same route as above but without autoplay, and again only for
				// downloadable, non-live items.
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false);
							}
							else
							{
								String fromUri = audioItem.uri;
								Intent downloadIntent = new Intent
										("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", fromUri);
								downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the tap does nothing.
				case 13:
					if (playlist != null)
					{
						if (cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				// Stream and play both go through playTrack; the source the service uses is not
				// chosen here.
				case 14:
				case 15:
					playTrack(index);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is on; other rows are ignored.
				case 16:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist
								.isCurrent(index);
						if (isCurrentTrack)
						{
							audioService.playerType = 2;
							audioService.setSyncEnabled(true);
							Intent serviceIntent = new Intent
									(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist
								.isCurrent(index);
						if (isCurrentTrack)
						{
							audioService.playerType = 2;
							audioService.setSyncEnabled(true);
							Intent serviceIntent = new Intent
									(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				// Rewind on the current track seeks the service to 0 and clears the stored
				// progress; on another row only the stored progress is reset, which needs the
				// cache service. The rows are redrawn only when one of these happened.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist
								.isCurrent(index);
						boolean isRewound = false;
						if (isCurrentTrack)
						{
							audioService.playerType = 2;
							audioService.setSyncEnabled(true);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							isRewound = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							isRewound = true;
						}
						if (isRewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Delete removes the cached file through the bound service, or by starting
				// AudioCacheService with a DELETE intent for the address.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCache(audioItem.uri);
							}
							else
							{
								String fromUri = audioItem.uri;
								Intent deleteIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", fromUri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Lower-casing "Podcast" and adding the suffix gives "podcast_event".
	 */
	private static String getEventPrefix()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast2883_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		View adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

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

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A color of -1 is ignored, so toolbarColor keeps its previous value.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * to PLAYLIST_FILENAME. A playlist built from an expander with only the name, manual expand
	 * mode, current shuffle order, repeat OFF and detail screen class set is published first
	 * through the manager's static slot. The refresh spinner runs until a PLAYLIST_EXPANDED
	 * broadcast or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast2883_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast2883/podcast_playlist_34";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast2883_Episode";
		Podcast2883_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast2883_track_files);
		expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast2883_track_titles);
		expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast2883_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast2883_track_types);
		expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * Creates the list adapter on first call or gives the existing one the current playlist and
	 * cache service, then restores the saved scroll row. Afterwards it runs a waiting auto-play
	 * when the service is preparing or is paused on another playlist; a launch track index is
	 * cleared after the check whether it played or not.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast2883));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setTrackSource(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist == null || audioService == null)
		{
			return;
		}
		if (autoPlayTrack >= 0)
		{
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayPending)
		{
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
			{
				playTrack(0);
			}
		}
		else
		{
			return;
		}
		// Reached after either auto-play branch; when neither was waiting the method has already
		// returned.
		autoPlayPending = false;
	}

	/**
	 * The shuffle mode comes from the playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved under "listIndex" in this activity's own preferences, row 0 when
	 * none was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences settings = getPreferences(0);
		if (settings != null)
		{
			int scrollTo = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollTo);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state name and current index; nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(0);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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

	/**
	 * True when a service reference exists and its playlist matches this one; previous, next and
	 * the audio receiver depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Write-settings access is checked at runtime only on API 23 and above; older releases count
	 * as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (!Settings.System.canWrite(this))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean telephonyEnabled = true;
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				telephonyEnabled = false;
			}
		}
		return telephonyEnabled;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other, so callers must pass converted types, not group ids.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameResId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}

	/**
	 * Shows the spinner in the refresh item if the menu exists; otherwise sets progressWhenReady
	 * so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Removes the spinner and drops any deferred start.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * The playlist is published through the manager's static slot before the SAVE intent, since
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.action.SAVE", null,
				this, Podcast2883_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast2883_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	protected void trackSourceReset()
	{
		cachedEpisodeList = null;
	}

	/**
	 * Builds the row menu. With a cache service, a remote downloadable item not yet downloaded
	 * gets download, cancel, stream, pause, stop and rewind entries by its cache state; any other
	 * item gets play, pause, stop, rewind and delete by the playlist's playback state. Share,
	 * track info and the sound entries follow whether or not the cache service is bound.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (cacheService != null)
				{
					boolean isCurrentTrack = false;
					boolean contextEnabled;
					// An item counts as remote and undownloaded only when it is downloadable, not
					// a local file and not yet downloaded; this picks which of the two entry sets
					// is used.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() &&
							!cacheService.isDownloaded(audioItem.uri))
					{
						contextEnabled = true;
					}
					else
					{
						contextEnabled = false;
					}
					if (contextEnabled)
					{
						if (showDownloadOptions)
						{
							String fromUri = audioItem.uri;
							CacheItem.CacheState state = (cacheService != null) ? cacheService.getState(fromUri) : CacheItem.CacheState.NONE;
							// Download entries appear only in states other than QUEUED,
							// DOWNLOADING, DOWNLOADED and PLAYING.
							boolean canDownload = !(state == CacheItem.CacheState.QUEUED || state == CacheItem
									.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state ==
									CacheItem.CacheState.PLAYING);

							if (canDownload)
							{
								state = cacheService.getState(audioItem.uri);
								// While STREAMING, download is still offered but download-and-play
								// is not.
								if (state != CacheItem.CacheState.STREAMING)
								{
									menu.add(GROUP_PLAY_DOWNLOADED, index, 0,
											R.string.audio_context_menu_download_and_play);
								}
								menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
							}
						}
						String fromUri = audioItem.uri;
						CacheItem.CacheState state = (cacheService != null) ? cacheService.getState(fromUri) : CacheItem.CacheState.NONE;
						boolean isDownloading = (state == CacheItem.CacheState.DOWNLOADING);
						if (isDownloading)
						{
							menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
						}
						fromUri = audioItem.uri;
						state = (cacheService != null) ? cacheService.getState(fromUri) : CacheItem.CacheState.NONE;
						// Stream appears unless the item is STREAMING, DOWNLOADING, DOWNLOADED or
						// PLAYING.
						boolean canStream = !(state == CacheItem.CacheState.STREAMING || state == CacheItem
								.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state ==
								CacheItem.CacheState.PLAYING);
						if (canStream)
						{
							menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
						}
						// isCurrentTrack can turn true only with a non-null service, which the
						// isPlaying and isPaused calls below rely on.
						if (audioService != null && playlist.matches(audioService.getPlaylist()))
						{
							isCurrentTrack = playlist.isCurrent(index);
						}
						if (isCurrentTrack && audioService.isPlaying())
						{
							menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
						{
							menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0)
							{
								menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
							}
						}
						else
						{
							// For other rows, rewind appears only when a stored progress above 0
							// exists.
							int progress = cacheService.getProgress(audioItem.uri);
							if (progress > 0)
							{
								menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
							}
						}
					}
					else
					{
						if (audioService != null && playlist.matches(audioService.getPlaylist()))
						{
							isCurrentTrack = playlist.isCurrent(index);
						}
						// Here the state comes from the playlist's playbackState, which
						// syncWithService copies from the service, rather than from the service
						// itself.
						AudioService.PlaybackState playbackState = playlist.playbackState;
						// Play is offered unless this row is current and playing.
						if (!(isCurrentTrack && playbackState == AudioService.PlaybackState.Playing))
						{
							menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
						}
						if (isCurrentTrack)
						{
							if (playbackState == AudioService.PlaybackState.Playing ||
									playbackState == AudioService.PlaybackState.Preparing)

							{
								menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
							}
							// Stop appears for the current row in any state except Stopped.
							if (playbackState != AudioService.PlaybackState.Stopped)
							{
								menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null && audioService.getPosition() > 0)
							{
								menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
							}
						}
						else
						{
							int progress = cacheService.getProgress(audioItem.uri);
							if (progress > 0)
							{
								menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
							}
						}
						// Delete is offered only for items the cache reports as downloaded.
						if (audioItem != null && cacheService.isDownloaded(audioItem.uri))
						{
							menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
						}
					}
				}
				// Share is added whatever the cache state.
				if (shareEnabled)
				{
					menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
				// Track info and the three sounds, handled as groups 6 and 1 to 3 in
				// onContextItemSelected.
				menu.add(6, index, 0, R.string.track_info_dialog_title);
				if (ringtoneAllowed)
				{
					menu.add(GROUP_RINGTONE_ID, index, 0, R.string.ringtone);
				}
				if (notificationAllowed)
				{
					menu.add(GROUP_NOTIFICATION_ID, index, 0, R.string.notification_sound);
				}
				if (alarmAllowed)
				{
					menu.add(GROUP_ALARM_ID, index, 0, R.string.alarm_sound);
				}
			}
		}
	}

	/**
	 * Inflates the options menu, pinning share as an icon or removing it, and keeps the refresh
	 * item only when a refresh action is needed; a spinner requested before the menu existed is
	 * started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		MenuItem menuItem;
		if (showShareAction)
		{
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshProgress();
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Sets up the list, restores dialog and refresh state from a saved bundle, reads the launch
	 * track, then picks the playlist source. If the manager is idle, an expandable playlist is
	 * loaded from file in the background, and any other is built at once from the resource arrays
	 * and shown. If the manager is already loading or expanding, the playlist is left to
	 * PlaylistManagerReceiver and only the spinner is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast2883_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ThemeResolver.resolve(this);
		}

		// Locals hold the restored flags for the load age choice below; the field is set
		// separately.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a detail fetch was under way when the screen was
			// destroyed.
			gettingTrackInfo = (pendingTrackItem != null) ? true : false;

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

			// Restored before the playlist decision, so a recreated screen keeps its refresh item
			// and spinner state.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Podcast2883_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2883_track_types, R.array
					.Podcast2883_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 0 is passed while the track info dialog was showing or its data was being
				// fetched; otherwise 86400000, one day in milliseconds.
				long maxAgeMilliseconds = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
				loadPlaylistFromFile(maxAgeMilliseconds);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast2883/podcast_playlist_34";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Podcast2883_track_files,
						R.array.Podcast2883_track_titles,
						R.array
								.Podcast2883_track_descriptions, R.array.Podcast2883_track_types);
				withTracks.expandMode = Playlist.ExpandMode.MANUAL;
				withTracks.shuffleMode = getPlayOrder();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast2883_Episode";
				// The playlist is built synchronously from resources, so the adapter can be filled
				// right away.
				playlist = withTracks.build();
				updateAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; a recreated screen keeps the restored
			// flags.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2883_track_types, R.array
						.Podcast2883_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast2883_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		View adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// screenRotation stays -1 if the default display is null.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.screenRotation = display.getRotation();
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service is on this playlist and it has
	 * a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem goToPlayingTrack = menu.findItem(R.id.goto_current_track);
		if (goToPlayingTrack != null)
		{
			boolean goToEnabled = false;
			if (playlist != null)
			{
				if (audioService != null)
				{
					boolean isPlaylist = playlist.matches(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isPlaylist && currentIndex != -1)
					{
						goToEnabled = true;
					}
				}
			}
			goToPlayingTrack.setVisible(goToEnabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items. Shuffle items and, without a playlist, repeat items are
	 * reported unconsumed, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;
		int itemId = item.getItemId();
		Intent intent;
		switch (itemId)
		{
			// The scroll row is saved before the playlist is rebuilt, so updateAdapter can restore
			// it when the expanded list arrives.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			// Share prefers the service's now-playing text, ignored when empty or equal to the
			// no-track string, followed by the current item's address; without now-playing info
			// the playlist's current item is described; an empty result falls back to the app
			// label.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasNowPlaying())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R
							.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null)
					{
						int index = playlist.getCurrentIndex();
						if (index != -1)
						{
							AudioItem audioItem = playlist.getCurrentItem();
							shareText = buildTrackDescription(audioItem);
						}
					}
				}
				if (shareText.length() == 0)
				{
					String appName = ThemeResolver.getLabel(this, themeColor);
					shareText = getString(R.string.listening_to, appName);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					consumed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					consumed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					consumed = false;
				}
				break;
			case R.id.preferences:
				Intent i = new Intent(Podcast2883.this, PodcastPreferences.class);
				startActivity(i);
				break;
			// The break sits inside the check, so any failing condition falls through to the
			// no-current-track toast.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean isPlaylist = playlist.matches(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isPlaylist && currentIndex != -1)
					{
						i = new Intent(Podcast2883.this, Podcast2883_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", currentIndex);
						Podcast2883_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(i);
						break;
					}
				}
				Toast.makeText(Podcast2883.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				consumed = false;
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the two managed dialogs. The progress dialog's cancel stops the loader; the info
	 * dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads the scroll offset from.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_PROGRESS:
				final ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel has effect only while a loader is recorded in trackInfoTask.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = pd;
				break;
			case DIALOG_TRACKINFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both mark the dialog closed, so
								// onSaveInstanceState stops saving it as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills or starts the managed dialogs before each show. For track info, each of artist, album,
	 * year, stream and description is shown with its heading and divider when its text is
	 * non-empty and hidden otherwise, because the same view is reused between tracks. For the
	 * progress dialog it starts the loader for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO && showingTrackInfo && trackInfoView != null)
		{
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				// An empty or null title shows the no-title string.
				String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
						getString(R.string.track_has_no_title);
				titleTextView.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null)
				{
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null)
				{
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null)
				{
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Scrolling is posted so it runs after the text has been laid out,
						// restoring the offset saved across recreation.
						scrollView.post(new Runnable()
						{
							@Override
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
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Live streams fetch status through MetadataTask unless the address gave a null
				// result before, in which case the dialog opens at once without stream info.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						LoadTask.Listener loadListener = new LoadTask.Listener()
						{
							@Override
							public void onLoaded(Object loaded)
							{
								// A status page that could not be read (null) gives the dialog
								// without stream info.
								showTrackInfo(item, (StreamInfo) loaded);
							}
						};
						MetadataTask task = new MetadataTask(loadListener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					// The progress dialog is removed first in both outcomes; only a non-null
					// result clears trackInfoTask and pendingTrackItem and uses the tag title when
					// non-empty, and a null result also shows the item's address in the status
					// line.
					LoadTask.Listener loadListener = new LoadTask.Listener()
					{
						@Override
						public void onLoaded(Object result)
						{
							TrackDetails loaded = (TrackDetails) result;
							removeDialog(DIALOG_PROGRESS);
							// Tags that could not be read (null) give the dialog with the title
							// and description only.
							if (loaded != null)
							{
								trackInfoTask = null;
								pendingTrackItem = null;
								trackInfoTitle = (loaded.title != null && loaded.title.length() > 0) ? loaded.title :
										item.title;
								trackInfoAlbum = loaded.album;
								trackInfoArtist = loaded.artist;
								trackInfoYear = loaded.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACKINFO);
							}
							else if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										String title = item.title;
										removeDialog(DIALOG_PROGRESS);
										trackInfoTitle = title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACKINFO);
										setStatusText(item.uri);
									}
								});
							}
						}
					};
					LoadTask task;
					// Packaged assets are read through an asset file descriptor; everything else
					// is fetched by address.
					if (item.isAsset())
					{
						task = new AssetInfoTask(loadListener);
					}
					else
					{
						task = new RemoteInfoTask(loadListener);
					}
					trackInfoTask = task;
					if (task instanceof AssetInfoTask)
					{
						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset path: folder
							// "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							if (folder != null && !"".equals(folder))
							{
								uri = folder + "/" + uri;
							}
							((AssetInfoTask) task).execute(getAssets().openFd(uri));
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();

							// An asset that cannot be opened gives the same fallback dialog as
							// unreadable tags, with the loader state cleared first.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACKINFO);
										setStatusText(item.uri);
									}
								});
							}
						}
					}
					else
					{
						((RemoteInfoTask) task).execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item the info dialog opens with all fields empty.
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS);
							trackInfoTitle = "";
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = "";
							showDialog(DIALOG_TRACKINFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Cancels any running loader and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves scroll and playback state on each pause.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return from the background an expandable playlist is refreshed by the manager's last
	 * status: EXPANDED expands again, SAVED reloads the file with a one-day age limit, and any
	 * other status leaves it.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Podcast2883_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while it is showing; otherwise no
	 * offset is written and onCreate falls back to 0. The other fields are written each time so
	 * onCreate can read them back by the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the audio service with a START intent (bind only) and starts then binds the cache
	 * service with its importance tied to the activity; an already bound cache reopens its files.
	 * Each receiver is registered only while its field is null, and onStop nulls them, so one
	 * registration exists per start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.openCacheFile(AUDIO_CACHE_FILENAME);
			cacheService.mergeCacheFile(CACHE_FILENAME);
		}
		if (cacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Releases what onStart took, in order: saves an expandable playlist unless the manager is
	 * busy, cancels the sync task, unbinds the audio service, detaches the cache from the adapter,
	 * asks the cache service to save, unbinds it, unregisters each receiver and stops the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Podcast2883_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStartRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		// The adapter stops reading cache states before the cache service reference is dropped
		// below.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setTrackSource(null);
		}
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			if (!"com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev22397.app218710.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service is on this playlist: state changes
	 * redraw the rows, position changes move the seek bar and time label, and errors go to the
	 * status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			if (!isPlayingPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action))
			{
				String state = data.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
				int playType = data.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are shown only once a seek bar is attached.
				if (seekBar != null)
				{
					int position = data.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatTime(position));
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
				String error = data.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts: status changes redraw the rows, deletion of an address in this
	 * playlist shows a toast, a LOADED broadcast for either cache file reruns CacheSyncTask and
	 * redraws, and non-empty errors are shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = data.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						int itemIndex = playlist.indexOf(fromUri);
						if (itemIndex != AdapterView.INVALID_POSITION)
						{
						}
					}
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = data.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						int itemIndex = playlist.indexOf(fromUri);
						if (itemIndex != AdapterView.INVALID_POSITION)
						{
							Toast.makeText(Podcast2883.this, R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = data.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
				if (fileName != null && (fileName.equals(AUDIO_CACHE_FILENAME) || fileName.equals
						(CACHE_FILENAME)))
				{
					// The new task replaces the field, so a later onStop cancels this run.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action))
			{
				String error = data.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
				{
					Toast.makeText(Podcast2883.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Adopts playlists delivered by the manager. LOADED and EXPANDED both take the manager's
	 * current playlist when it has one, apply the stored repeat mode and the shuffle order, sync
	 * it with the service and refill the list; NOT_LOADED falls back to expanding from resources,
	 * and ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			if ("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the previous playlist field: true when the service holds a
				// matching playlist or none at all, false when there is no service or it is on
				// another playlist.
				boolean isPlaying = true;
				if (audioService == null)
				{
					isPlaying = false;
				}
				else if (audioService.getPlaylist() != null)
				{
					Playlist current = audioService.getPlaylist();
					if (!current.matches(playlist))
					{
						isPlaying = false;
					}
				}
				// A loaded playlist comes in with the stored repeat mode and with the shuffle mode from
				// getPlayOrder, whatever was stored in the file.
				Playlist.RepeatMode repeat = getRepeatMode();
				// getPlayOrder runs before the field is replaced, so the shuffle order carries
				// over from the previous playlist, or comes from the service or SEQUENTIAL when
				// there was none.
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist playlist = Podcast2883_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Podcast2883.this.playlist = playlist;
					Podcast2883.this.playlist.repeatMode = repeat;
					Podcast2883.this.playlist.shuffleMode = shuffleMode;
					syncWithService(Podcast2883.this.playlist);
					updateAdapter();
					// Only a loaded playlist is saved here; the expand request already asked the
					// manager to save after expanding.
					savePlaylist();
					if (isPlaying)
					{
						audioService.setPlaylist(Podcast2883.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean isPlaying = true;
				if (audioService == null)
				{
					isPlaying = false;
				}
				else if (audioService.getPlaylist() != null)
				{
					Playlist current = audioService.getPlaylist();
					if (!current.matches(playlist))
					{
						isPlaying = false;
					}
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist playlist = Podcast2883_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Podcast2883.this.playlist = playlist;
					Podcast2883.this.playlist.repeatMode = repeat;
					Podcast2883.this.playlist.shuffleMode = shuffleMode;
					syncWithService(Podcast2883.this.playlist);
					updateAdapter();
					if (isPlaying)
					{
						audioService.setPlaylist(Podcast2883.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.mivorio.dev22397.app218710.Podcast2883.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = data.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// is acted on.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with what the audio service is playing.
	 * It runs off the UI thread on one copy each of the playlist and cacheService fields, and
	 * reports whether the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Object[] input)
		{
			final Playlist playlist = Podcast2883.this.playlist;
			final AudioCacheService cacheService = Podcast2883.this.cacheService;
			boolean updated = false;
			if (playlist != null && cacheService != null)
			{
				// Storage and download availability are read once per run and used for every row.
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.canDownload();
				// Without a service reference only keep flags and DOWNLOADED states are
				// reconciled; playback states are left as stored.
				if (audioService != null)
				{
					boolean audioServicePlaying = playlist.matches(audioService.getPlaylist());
					// When the service is not on this playlist, a placeholder item stands in for
					// the playing item.
					AudioItem nowPlaying = (audioServicePlaying) ? audioService.getCurrentItem() :
							AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(nowPlaying);
							boolean fileOnDisk;
							if (cacheService.isTracked(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								// A DOWNLOADED entry without the keep flag is kept only if
								// StorageUtils.isExternalStorageAvailable() and its file still exists.
								// Otherwise it is reset to NONE.
								if (!cacheItem.keep)
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// The file counts as present only when storage is
										// available, the entry has a non-empty file name and the
										// path from getFilePath exists.
										fileOnDisk = storageAvailable && (cacheService != null &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0) && new File(cacheService
												.getFilePath(cacheItem
														.fileName))
												.exists());

										if (fileOnDisk)
										{
											cacheService.setKeepFlag(uri, true);
										}
										else
										{
											cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										// Either outcome changes the entry, so a redraw is
										// requested.
										updated = true;
									}
								}
								else
								{
									// Kept entries lose the keep flag when their file is gone;
									// their state is not changed.
									fileOnDisk = storageAvailable && (cacheService != null &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && new File(cacheService
											.getFilePath(cacheItem
													.fileName))
											.exists());

									if (!fileOnDisk)
									{
										cacheService.setKeepFlag(uri, false);
										updated = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are re-sent for download only when
								// StorageUtils.canDownload() is true. Entries left PLAYING or
								// STREAMING for any track other than the service's current one
								// become STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cacheService.download(item.uri, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem
										.CacheState.STREAMING)
								{
									if (!audioServicePlaying || !isCurrentTrack)
									{
										cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The row the service is on gets its live state: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other service state the
							// row is skipped without marking an update.
							if (audioServicePlaying && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}
								updated = true;
							}
						}
					}
				}
				else
				{
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean fileOnDisk;
							if (cacheService.isTracked(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								if (!cacheItem.keep)
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										fileOnDisk = storageAvailable && (cacheService != null &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0) && new File(cacheService
												.getFilePath(cacheItem
														.fileName))
												.exists());

										if (fileOnDisk)
										{
											cacheService.setKeepFlag(uri, true);
										}
										else
										{
											cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
								else
								{
									fileOnDisk = storageAvailable && (cacheService != null &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && new File(cacheService
											.getFilePath(cacheItem
													.fileName))
											.exists());

									if (!fileOnDisk)
									{
										cacheService.setKeepFlag(uri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			// True when any entry was changed, which onPostExecute turns into a redraw.
			return updated;
		}

		/**
		 * Runs on the main thread; a cancelled run or one with no changes leaves the list as it
		 * is.
		 */
		@Override
		protected void onPostExecute(Boolean updated)
		{
			if (!isCancelled() && updated)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
