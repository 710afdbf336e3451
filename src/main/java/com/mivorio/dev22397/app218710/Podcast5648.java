/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services, the audio playback service and the audio download cache service. onCreate either
 * builds the playlist from resource arrays or asks the playlist manager service to load or expand
 * it from a JSON file. The manager's answer comes back as a local broadcast to
 * PlaylistManagerReceiver, which swaps in the new playlist, lines it up with the playback service
 * and rebinds the adapter. onStart binds both services and registers four receivers, and onStop
 * saves, unbinds and unregisters them, so the service fields are set only in between. The per-row
 * context menu encodes each action as a group id that onContextItemSelected dispatches, and
 * CacheSyncTask brings the cache states in line with files on disk and the playing track.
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

/**
 * Serves as the adapter's row click listener and context menu listener: a row tap opens the
 * episode screen, and the context menu callback builds the per-row menu whose choices come back
 * through onContextItemSelected.
 */
public class Podcast5648 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.ItemClickListener,
		TrackListAdapter.ContextMenuListener {
	/**
	 * Request codes for the three sound kinds. startRingtoneSetFlow passes the kind as the storage
	 * permission request code, and onRequestPermissionsResult maps it back to a RingtoneManager
	 * type, so one value names both the permission request and the sound to set.
	 */
	private static final int REQUEST_GET_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_GET_NOTIFICATION_PERMISSIONS = 2;
	private static final int REQUEST_GET_ALARM_PERMISSIONS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * sound flow when the user comes back.
	 */
	private static final int ACTION_WRITE_SETTINGS = 50;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They live in a
	 * separate id space from the permission request codes, so sharing the value 2 with a request
	 * code causes no clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Static, so it holds for the whole process; it gates the two download entries that
	 * onCreateItemContextMenu offers.
	 */
	private static boolean showDownloadOptions = true;

	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * cacheBound is set only once the connection is delivered, while cacheBindRequested is set as
	 * soon as bindService is called. onStart checks both so it never binds twice while a
	 * connection is pending, and onStop unbinds when either is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * The latest sync task started by a service connection or a cache LOADED broadcast; onStop
	 * cancels the one held here.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track info dialog contents. fillTrackInfo sets them, onPrepareDialog shows them, and
	 * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
	 * without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as
	 * GettingTrackInfo, so onCreate can tell that a fetch was running and then passes a maximum
	 * age of 0 to loadPlaylist.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	LoadTask trackInfoTask;
	/**
	 * URI of the last live stream whose info could not be read. It is written from showTrackInfo's
	 * posted runnable and read by isNewBadHtml, which skips a new fetch for that same URI.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays describe a playlist that the manager must load or
	 * expand. It chooses between loading and building directly in onCreate, and decides whether
	 * onStop saves and onRestart refreshes.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate and at each auto-play; onServiceConnected and bindTrackList read it to
	 * start track 0.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item of the current options menu, or null when the menu is not built yet or has
	 * no refresh item; the spinner methods swap its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Each flag controls both whether onCreateItemContextMenu adds the sound entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private Playlist playlist;
	private TrackSource pendingAdapterSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private int toolbarSwatch;

	// Saved state (survives orientation changes)
	boolean showingTrackInfo;
	/**
	 * Looked up lazily by setTrackTitle; playTrack and onStop set it to null so the next call
	 * finds the view again.
	 */
	private TextView titleView;
	/**
	 * Last text shown through setTrackTitle, saved as StatusText and shown again in onCreate after
	 * recreation.
	 */
	private String statusText;

	/**
	 * -1 means not yet resolved; onCreate resolves it once from the theme, and the share actions
	 * fall back to its label when they have no text.
	 */
	int defaultTint = -1;

	/**
	 * Item position waiting for a permission or for the write-settings screen; -1 means none.
	 * pendingPermissionType, declared further down, holds the matching sound kind, and the two are
	 * always cleared together.
	 */
	private int pendingItemId = -1;

	/**
	 * Reloaded from the preferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	// Member objects
	private Toast toast = null;

	// Other member variables
	private int lastSeekPosition = -0x20000001; // use a large negative number as "uninitialized"
	private int lastPlaybackPosition = -0x20000001; // use a large negative number as "uninitialized"
	/**
	 * Same pairing as cacheBound and cacheBindRequested, but for the playback service connection.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * shareEnabled gates the per-row share entry; shareMenuEnabled decides in onCreateOptionsMenu
	 * whether the toolbar share item stays.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkOn = false;
	/**
	 * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
	 * the spinner once it finds the refresh item. Saved across recreation.
	 */
	private boolean startProgressWhenReady = false;
	/**
	 * Whether the options menu keeps its refresh item; it is true only for an expandable playlist.
	 */
	private boolean needRefreshAction = false;
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track position to play on launch, from the AutoPlayTrack intent extra; -1 means none, and it
	 * is reset to -1 once handled.
	 */
	private int autoPlayTrack = -1;

	/** Connection to the audio playback service */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands out the service through its service field's get(); the nested check
			// below allows for a null result.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			audioServiceBound = true;

			// Nothing is synced until this activity has a playlist; if the playlist arrives later,
			// PlaylistManagerReceiver and bindTrackList do the matching work.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An idle service with no tracks takes this playlist. A service already
					// holding a non-matching playlist is left alone, so playback started from
					// another screen is not replaced.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setSyncEnabled(true);
					} else {
						// When the service plays a matching playlist, this activity adopts the
						// service's instance, so the current track and state shown in the list are
						// the ones the service changes.
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setSyncEnabled(true);
							TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// Bring the cache states in line with the service
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					// Auto-play happens once per launch, and only if the service is stopped or
					// paused on another playlist. The flags are cleared so that a later reconnect
					// does not restart playback.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() ||
								(audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						// Here autoPlayFirst starts track 0 without the stopped-or-paused check
						// that bindTrackList applies.
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current item
			// now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// clears it, so code that checks audioService for null still reaches it.
			audioServiceBound = false;
		}
	};

	/** Connection to the audio download cache service */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			// The cache is opened from the file shared by all screens, then this screen's own
			// cache file is merged in. AudioCacheServiceReceiver answers a LOADED broadcast for
			// either file name with another sync.
			audioCacheService.openCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast5648_cache.dat");

			// Check to see if we have an audio service to sync with
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist())) {
				audioService.setSyncEnabled(true);
			}

			// Giving the adapter the cache service lets rows show download and progress state;
			// onServiceDisconnected and onStop take it away again.
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setTrackSource(audioCacheService);
			}

			// Now, set or clear cache states as needed to reflect reality
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingAdapterSource = null;
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setTrackSource(null);
			}
		}
	};

	/**
	 * Each run shows or hides the current-time text and then flips blinkOn, so successive runs
	 * alternate between hidden and visible; it does nothing until currentTimeView has been found.
	 */
	private BlinkTimer timeBlinkTask = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time text, and reposts itself every second
	 * while the service is playing. The loop therefore ends by itself once playback pauses or
	 * stops, or when the service or seek bar is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int milliSecs = audioService.getPosition();
			// -1 means the service has no position; the bar then gets -1 too and the time text
			// resets to 0:00.
			if (milliSecs != -1) {
				seekBar.setProgress(milliSecs);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.formatTime(milliSecs));
				}
			} else {
				seekBar.setProgress(milliSecs);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Callers pass a fresh code from RequestCodes.next(). With flags 0, getService returns an
	 * existing PendingIntent when the request code and the intent's action, component and data
	 * match, and extras are ignored in that match, so a repeated code would replay an earlier
	 * track index.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
												String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the service intent that plays trackIndex. It carries player type 2, the playlist id
	 * when known, the playlist manager's action prefix, an optional title, and a nested
	 * PendingIntent that starts a load of the saved playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast5648_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", title);
		}

		// The nested pending intent also gets its own request code, for the same reason as in
		// buildPlayPendingIntent.
		Intent loadIntent = Podcast5648_PlaylistManager.createLoadIntent(context, "Podcast5648_playlist.json");
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context,
						RequestCodes.next(),
						loadIntent, 0));
		return intent;
	}

	/**
	 * Builds share text: the title, then album, artist and formatted date in parentheses, then the
	 * URI, all placed into the listening_to string. For example, title Intro, artist Ann, no album
	 * or date and URI u give Intro (Ann) u. Without a title only the URI is used, and with neither
	 * the format gets an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String playing = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			playing = audioItem.title;

			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.date;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			// Commas appear only between parts that are present, in the order album, artist, date.
			// With no album the artist leads, and with only a date the date stands alone.
			if (hasAlbum || hasArtist || hasYear) {
				playing += " (";
				if (hasAlbum) {
					playing += album;
					if (hasArtist) {
						playing += ", ";
						playing += artist;
					}
					if (hasYear) {
						// DateUtils renders a locale date with abbreviated names, as chosen by
						// FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL.
						Date yearForDisplay = DateParser.parse(year);
						playing += ", ";
						playing += DateUtils.formatDateTime(this,
								yearForDisplay.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				} else {
					if (hasArtist) {
						playing += artist;
						if (hasYear) {
							Date yearForDisplay = DateParser.parse(year);
							playing += ", ";
							playing += DateUtils.formatDateTime(this,
									yearForDisplay.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else { // hasYear is true
						Date yearForDisplay = DateParser.parse(year);
						playing += DateUtils.formatDateTime(this,
								yearForDisplay.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				playing += ")";
			}
			// playing cannot be empty here because the title was non-empty, so a space always
			// separates it from the URI.
			playing = (playing.length() > 0 ? playing + " " : playing) + audioItem.uri;
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			playing = audioItem.uri;
		}

		playing = getString(R.string.listening_to, playing);

		return (playing);
	}

	/** Makes sure external storage may be written, then sets the item as ringtone, notification
	 * or alarm sound.
	 *
	 * @param requestCode kind of sound to set, also used as permission request code
	 * @param itemId id of item to use
	 */
	private void startRingtoneSetFlow(int requestCode, final int itemId) {
		// The pending pair is stored first because onRequestPermissionsResult receives only the
		// request code and must still find the item; each branch below, or the permission result,
		// clears it again.
		pendingPermissionType = requestCode;
		pendingItemId = itemId;
		int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When the user has denied before, an explanation dialog runs first. Only its OK
				// button goes on to the system request; Cancel, back or a touch outside drop the
				// pending pair.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
												int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Podcast5648.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// No thanks
										pendingPermissionType = -1;
										pendingItemId = -1;
										break;

									default:
										// interpret cancel as "No thanks"
										pendingPermissionType = -1;
										pendingItemId = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								// interpret cancel as "No thanks"
								pendingPermissionType = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// On a first request, or when the system will not show a rationale, the request
				// goes straight out and onRequestPermissionsResult continues the flow.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The permission is already held, so the sound is set at once from the request code
			// with no callback to wait for.
			switch (requestCode) {
				case REQUEST_GET_RINGTONE_PERMISSIONS:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_GET_NOTIFICATION_PERMISSIONS:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_GET_ALARM_PERMISSIONS:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
	 * may be in milliseconds. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, which starts an expansion for the latter.
	 */
	private void loadPlaylist(long maxFileAgeMillis) {
		final Intent managerIntent = new Intent("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.action.LOAD", null,
				this, Podcast5648_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5648_playlist.json");
		managerIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
		startService(managerIntent);
	}

	/**
	 * Called from a fetch task's listener. The task and pending item are cleared first, so a state
	 * save during the delay does not record a fetch that has finished; the dialog swap is posted
	 * to the main thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo, final TrackDetails tags) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog drops the managed progress dialog entirely, so the next
					// showDialog for it builds a new one.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, streamInfo, tags);
					// A dialog shown after a fetch always starts scrolled to the top; only a
					// restored dialog uses a saved offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Stream info that could not be read marks the URI, so it is not fetched again.
					if (streamInfo == null) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo, TrackDetails tags) {
		// StreamInfo.empty() is a shared instance compared by reference; it means no stream info.
		// The artist, album and year come from a file's tags; without tags they are cleared, which
		// hides those sections.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			// Example: item title Live and stream title Song give Live, a blank line, then Song,
			// using the platform line separator.
			String newLine = System.getProperty("line.separator");
			if (streamInfo.getTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine +
						streamInfo.getTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The stream status text lists online or offline (a non-zero status means online),
			// then current and unique listeners, peak, maximum and bitrate, one per line.
			trackInfoShoutcast = getString(streamInfo.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
							streamInfo.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// A null tags object clears the three fields, which makes onPrepareDialog hide those
		// sections.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	// The mode that setRepeatMode stored, or OFF when none is stored.
	private Playlist.RepeatMode getRepeatMode() {
		String name = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
		// Enum valueOf throws IllegalArgumentException for a stored name that matches no constant.
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the service and the playlist, then stores it under REPEAT_MODE in the
	 * same preferences file that getRepeatMode reads, so a later load keeps it; commit writes
	 * before returning. A non-empty message goes into the one reused toast, so quick taps replace
	 * its text instead of queueing toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Only the playlist's field changes and nothing is stored; when a new playlist arrives,
	 * PlaylistManagerReceiver carries the mode over through getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by whichButton; back or a touch
	 * outside reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/** Asks the user to allow this app to change system settings. */
	private void requestWriteSettings(int requestCode, int itemId) {
		pendingPermissionType = requestCode;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev22397.app218710"));
								startActivityForResult(intent, ACTION_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingItemId = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemId = -1;
					}
				});
	}

	/** Hands the loaded playlist to the audio service, keeping the current track in step. */
	private void syncServicePlaylist(Playlist loaded) {
		// With no service or no loaded playlist nothing happens. A service with no playlist is
		// simply handed the loaded one.
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.empty();
				// A different object that matches gets its current track carried over; a
				// non-matching one belongs to other playback, and the method returns without
				// touching the service.
				if (servicePlaylist != loaded) {
					if (!servicePlaylist.matches(loaded)) {
						return;
					}
					// The service playlist's index is trusted only if the item there is the one
					// the service is playing. Otherwise the playing item is looked up in the
					// loaded list, first as an item and then by URI. For example, if the service
					// plays an episode now at position 5 of the loaded list, indexOf gives 5 and
					// that becomes the current index.
					int current = servicePlaylist.getCurrentIndex();
					if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
						// translate the index of the current track from the service's playlist to ours
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							current = loaded.indexOf(currentItem);
							if (current == -1) {
								current = loaded.indexOf(currentItem.uri);
							}
						} else {
							current = -1;
						}
					}
					// -1 or an out-of-range index leaves the loaded playlist's current index as it
					// was.
					if (loaded.isValidIndex(current)) {
						loaded.setCurrentIndex(current);
					}
				}
				// The loaded copy takes the service's playback state, so the list shows the right
				// play or pause state.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 2;
		}
	}

	private int pendingPermissionType = -1;

	/**
	 * Keeps the text in statusText so it can be saved and restored even when the title view is
	 * missing.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * Sets the current index, then plays the adapter's item at that index through the service,
	 * resuming from the cache's saved position when that is 0 or more. Nothing is sent when there
	 * is no service or no item at that index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, which holds the playlist that bindTrackList or the
		// service connection gave it.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setSyncEnabled(true);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", index);

				// Resume from the saved position, if any
				if (audioCacheService != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress >= 0)
						intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", progress);
				}
				startService(intent);

				// Forces setTrackTitle to look the title view up again.
				titleView = null;

				// If the audio service is running but was stopped before, we have to rebind to it.
				if (!audioServiceBound) {
					audioServiceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/** Sets the item as ringtone, notification or alarm sound through the ringtone service.
	 *
	 * @param itemId id of item to use
	 * @param type ringtone type
	 */
	private void setRingtoneFromItem(int itemId, int type) {
		// Checks in order: external storage mounted, a playlist, a valid position, not a live
		// stream, and phone support for ringtones; each failure shows its own toast. Only then
		// does SetRingtoneService receive the item, its folder and the type, and its result comes
		// back to SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (item != null) {
					if (item.type.isLiveStream())
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other type throws, and
	 * the callers in this class pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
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
				throw (new IllegalArgumentException("Invalid type: " + type));
		}

		return (getString(resId));
	}

	/**
	 * Lower-cases the activity type, giving podcast_event.
	 */
	private static String getAnalyticsEvent() {
		return ("Podcast".toLowerCase() + "_event");
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resource arrays and save it
	 * afterwards; the intent carries only resource ids and the file name, and the settings travel
	 * through setCurrentPlaylist. Repeat starts OFF here, and PlaylistManagerReceiver reapplies
	 * the stored repeat mode when PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast5648_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast5648/podcast_playlist_40";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5648_Episode";

		// Hand the playlist settings to the manager before expanding
		Podcast5648_PlaylistManager.setCurrentPlaylist(builder.build());

		managerIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5648_track_files);
		managerIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5648_track_titles);
		managerIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5648_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5648_track_types);
		managerIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5648_playlist.json");
		managerIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		// The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
		// onStop.
		startRefreshSpinner();
	}

	/**
	 * Bind the Playlist to the adapter for the RecyclerView.
	 */
	private void bindTrackList() {
		// Without a recycler view nothing is bound, scrolled or played.
		if (recyclerView == null)
			return;
		// The first call creates the adapter; the cache service may still be null then, and
		// cacheServiceConnection sets it once bound.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast5648));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setTrackSource(audioCacheService);
				}
			}
		}

		// Scrolls to the position saveListPosition stored, so a reload or refresh keeps the user's
		// place.
		restoreListPosition();

		// Auto-play needs both the playlist and the service; onServiceConnected runs the same
		// check from the other side, so whichever arrives second starts playback, and clearing the
		// flags keeps it to once. A service that is playing anything, or paused on this playlist,
		// is not interrupted.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isThisPlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Priority: the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (shuffleMode);
	}

	/**
	 * restore the list to the last visited position when the screen is rebuilt
	 */
	private void restoreListPosition() {
		// Reads listIndex from this activity's own preferences file; 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * save the list position, the player state and the current track in the preferences
	 */
	private void saveListPosition() {
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
		// example with an empty list, so 0 is stored instead. The player state and current track
		// are stored as well, though restoreListPosition reads only listIndex.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist matches this one; the audio service receiver and the
	 * prev and next buttons use it to decide whether service events and commands concern this
	 * list.
	 */
	private boolean isPlaybackOfThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 no user grant was needed to change system settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true;
	}

	/**
	 * Returns true when the telephony service is unavailable, so only a device reporting
	 * PHONE_TYPE_NONE is refused a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the fully mounted state counts; read-only media fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows the progress layout in place of the refresh icon. With no refresh item yet, the
	 * request is remembered in startProgressWhenReady and onCreateOptionsMenu replays it.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			// the menu isn't ready yet; start when it is
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Restores the refresh icon and drops any deferred request, so a menu built later does not
	 * start the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Hands the current playlist to the manager through setCurrentPlaylist and asks it to write
	 * the JSON file; PLAYLIST_SAVED comes back and needs no handling.
	 */
	private void savePlaylistToFile() {
		Intent managerIntent = new Intent("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.action.SAVE", null,
				this, Podcast5648_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5648_playlist.json");
		Podcast5648_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * False for a missing service or an empty name; otherwise it tests whether a file exists at
	 * the service's path for that name.
	 */
	private static boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Podcast5648_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings request is handled here. After the settings screen, a grant with
	 * both pending values continues to the storage permission step, and a refusal drops the
	 * pending pair; every code also reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTION_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingItemId != -1) {
						startRingtoneSetFlow(pendingPermissionType, pendingItemId);
					}
				} else {
					pendingPermissionType = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the playlist position that onCreateItemContextMenu passed to
		// menu.add; -1 marks an item not added by that method.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids must match those used in onCreateItemContextMenu: 4 share, 6 info, 11 download
		// and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
		// delete; 1–3 set sounds.
		switch (item.getGroupId()) {
			// Groups 1 to 3 first check the system-settings grant. Without it the write-settings
			// screen is shown and the flow resumes in onActivityResult; with it,
			// startRingtoneSetFlow goes on to the storage permission.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						startRingtoneSetFlow(REQUEST_GET_RINGTONE_PERMISSIONS, itemId);
					} else {
						requestWriteSettings(REQUEST_GET_RINGTONE_PERMISSIONS, itemId);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						startRingtoneSetFlow(REQUEST_GET_NOTIFICATION_PERMISSIONS, itemId);
					} else {
						requestWriteSettings(REQUEST_GET_NOTIFICATION_PERMISSIONS, itemId);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						startRingtoneSetFlow(REQUEST_GET_ALARM_PERMISSIONS, itemId);
					} else {
						requestWriteSettings(REQUEST_GET_ALARM_PERMISSIONS, itemId);
					}
				}
				break;

			// Shares text built from the selected row rather than the playing track; if that text
			// is empty, the label from ThemeResolver is used instead.
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String sharedText = buildNowPlayingText(selected);
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to,
										ThemeResolver.getLabel(this, defaultTint));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Records the item and shows the progress dialog; onPrepareDialog then starts the
			// fetch, and its result replaces the progress dialog with the info dialog.
			case 6:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						pendingTrackItem = selected;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			// Download and play skips live streams and items that cannot be downloaded. The
			// pending play intent, with a fresh request code, goes to the bound cache service;
			// when it is not bound, a DOWNLOAD intent carries the same URI, autoplay flag and
			// pending intent.
			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, selected.title, requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(selected.uri, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download only, through the bound service, or through a DOWNLOAD intent with AUTOPLAY
			// false when it is not bound.
			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(selected.uri, false);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
					}
				}
				break;

			// Stream and play both go through playTrack, which resumes from any saved position.
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the track this playlist has as current while the service
			// plays this playlist, so a menu opened on another track does nothing.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 2;
					audioService.setSyncEnabled(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 2;
					audioService.setSyncEnabled(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Rewind on the service's current track seeks to 0 and clears the saved position. For
			// any other track only the saved position is cleared, which needs the cache service,
			// and rows redraw only if something was rewound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.playerType = 2;
						audioService.setSyncEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the downloaded file through the bound service, or with a DELETE intent when
			// it is not bound; the DELETED broadcast then shows a toast.
			case 19:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(selected.uri);
						}
					}
				}
				break;

			// Groups not handled here go to the superclass; handled ones consume the click by
			// returning true.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/** Called when the activity is created
	 *
	 * @param savedInstanceState Any state saved from prior instances of this activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up a broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast5648_activity_title);

		// The layout manager is kept in a field because bindTrackList restores, and onPause saves,
		// the scroll position through it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Capture the default tint
		if (defaultTint == -1) {
			defaultTint = ThemeResolver.resolve(this);
		}

		// True when the saved state shows that a track info fetch was in progress; it shortens the
		// playlist file age to 0 below.
		boolean gettingTrackInfo = false;
		// See if we have a prior instance to restore
		if (savedInstanceState != null) {
			// Keys must match onSaveInstanceState exactly, including LastBad7Html; a missing key
			// gives false, null or 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status is shown at once, so the title survives rotation.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which leaves auto-play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from its file and arrives
		// later by broadcast, while a fixed one is built from the resource arrays and bound at
		// once. While the manager is still busy, its result will arrive as a broadcast, so only
		// the flags and the spinner are set.
		if (!Podcast5648_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5648_track_types, R.array.Podcast5648_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Make sure the folder is loaded in the background
				long maxFileAgeMillis = showingTrackInfo || gettingTrackInfo ?
						0 : 24 * 60 * 60 * 1000; // reload if the saved playlist is older than a day
				// Example: with neither the info dialog showing nor a fetch pending, the limit is
				// 86,400,000 ms, one day; otherwise 0 is passed.
				loadPlaylist(maxFileAgeMillis);
			} else {
				// A fixed playlist uses the same settings as expandPlaylist, but its tracks are
				// added here from the four resource arrays.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast5648/podcast_playlist_40";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Podcast5648_track_files,
						R.array.Podcast5648_track_titles,
						R.array.Podcast5648_track_descriptions,
						R.array.Podcast5648_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5648_Episode";
				playlist = tracksBuilder.build();

				bindTrackList();
			}
		} else {
			// After recreation the saved flags are kept; only a fresh start recomputes whether the
			// playlist expands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5648_track_types, R.array.Podcast5648_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the spinner, deferred until the menu exists.
			if (Podcast5648_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Set the app to control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.refresh();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
			// can reach its fields and scroll view. OK and cancel clear showingTrackInfo, so a
			// later recreation does not show the dialog again.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// An indeterminate progress dialog; cancelling it cancels the running fetch, clears
			// the fetch state and removes the dialog.
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With sharing on, the share item always shows as an action with the share icon; otherwise
		// it is removed.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. Its reference is what the
		// spinner methods use, and a deferred spinner request is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, true));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.refresh();
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch still running, then clears the fetch state and drops the service
		// reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doDefault = false;

		switch (item.getItemId()) {
			// Opens the episode screen at the current index only when the service plays this
			// playlist and it has a current track, the same test onPrepareOptionsMenu uses;
			// otherwise a toast says there is none.
			case R.id.goto_current_track:
				boolean gotoCurrent = false;
				// Get the service's current play index
				if (playlist != null && audioService != null) {
					boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isThisPlaylist && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast5648_Episode.class);

						// Clear anything that might be in the way
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);

						// The episode screen gets the playlist through setCurrentPlaylist, since
						// the intent carries only the index.
						Podcast5648_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
						gotoCurrent = true;
					}
				}

				if (!gotoCurrent) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			// Saves the scroll position first, so bindTrackList can restore it when the expanded
			// playlist arrives.
			case R.id.refresh:
				saveListPosition();

				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			// Repeat and shuffle items need a playlist; without one they fall through to the
			// superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					doDefault = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					doDefault = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					doDefault = true;
				}
				break;

			// Share text prefers the service: its now-playing text, unless that equals the
			// no_track string, followed by the playing item's URI. Without a now-playing service,
			// the playlist's current item is described by buildNowPlayingText, and an empty result
			// falls back to the label.
			case R.id.share:
				String sharedText = "";
				if (audioService != null && audioService.hasNowPlaying()) {
					String playing = audioService.getNowPlayingText();
					if (playing != null && playing.length() > 0) {
						if (!playing.equals(getString(R.string.no_track))) {
							sharedText = getString(R.string.listening_to, playing);
						}
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						if (sharedText.length() > 0)
							sharedText += " "; // add separator
						sharedText += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to,
							ThemeResolver.getLabel(this, defaultTint));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(sendIntent);
				break;

			case R.id.shuffle_mode_off:
				if (playlist != null) {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				} else {
					doDefault = true;
				}
				break;

			case R.id.shuffle_mode_on:
				if (playlist != null) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				} else {
					doDefault = true;
				}
				break;

			// Stops the service whatever playlist it is playing.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			default:
				doDefault = true;
				break;
		}

		boolean handled = false;
		if (!doDefault) {
			handled = true;
		}

		// Items not handled here, and repeat or shuffle items with no playlist, go to the superclass.
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so returning or rebuilding scrolls back to
		// it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View heading;
		View line;
		switch (id) {
			// Runs each time the managed dialog is shown, so the saved fields are reapplied to the
			// same view. Each of artist, album, year, stream status and description shows its
			// heading, line and text only when non-empty, and hides all three otherwise.
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				// An empty title shows the no-title string.
				if ((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// After we set up the text, we also adjust the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scroll once the view has been laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									// trackInfoScrollY is 0 for a dialog shown after a fetch and
									// the saved offset after recreation.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				break;

			// Starts the fetch for pendingTrackItem each time the progress dialog is prepared. A
			// live stream fetches stream metadata unless its URI failed before, in which case the
			// info shows at once without a stream part. Other items read tags from an asset or
			// over the network, and each found item ends in the info dialog, through showTrackInfo
			// or the fallback below.
			case DIALOG_TRACK_INFO_PROGRESS:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) { // use the URL of a stream
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							LoadTask.Listener streamListener = new LoadTask.Listener() {
								@Override
								public void onLoaded(Object info) {
									showTrackInfo(item, (StreamInfo) info, null);
								}
							};
							MetadataTask streamTask = new MetadataTask(streamListener);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty(), null); // no additional info
						}
						break;
					}

					pendingTrackItem = item;
					LoadTask.Listener listener = new LoadTask.Listener() {
						@Override
						public void onLoaded(Object tags) {
							showTrackInfo(item, StreamInfo.empty(), (TrackDetails) tags);
						}
					};
					if (item.isAsset()) { // read the info from the asset
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							// Asset paths are relative to the playlist folder: folder audio and
							// URI a.mp3 open audio/a.mp3, and an empty folder leaves the URI
							// alone.
							String from = item.uri;
							String fileDirectory = playlist != null ? playlist.folder : null;
							if (fileDirectory != null && !"".equals(fileDirectory)) {
								from = fileDirectory + "/" + from;
							}
							AssetFileDescriptor afd = getAssets().openFd(from);
							assetTask.execute(afd);
						} catch (IOException e) {
							// An unreadable asset still shows the info dialog, with the title and
							// description only.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										fillTrackInfo(item, StreamInfo.empty(), null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				} else {
					// With no item to fetch, the progress dialog is just removed, posted to the
					// main handler.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}

				break;

		}
	}

	/**
	 * Update the menu options if needed.
	 * Called immediately before the menu is drawn.
	 *
	 * @param menu Menu to be updated
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current item is visible only when the service plays this playlist and it has a
		// current track, the same test onOptionsItemSelected applies.
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null) {
			boolean enabled = false;
			// Get the service's current play index
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isThisPlaylist && currentIndex != -1) {
					enabled = true;
				}
			}
			gotoCurrent.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Each sound request code maps back to its RingtoneManager type, and the sound is set for
		// pendingItemId only when the first result is a grant; an empty result array counts as
		// refused.
		switch (requestCode) {
			case REQUEST_GET_RINGTONE_PERMISSIONS: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_GET_NOTIFICATION_PERMISSIONS: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_GET_ALARM_PERMISSIONS: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared for every result, granted or not, including codes passed to
		// the superclass.
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from the background refreshes an expandable playlist according to the
		// manager's last status: after an expansion it expands again, and after a save it reloads
		// if the file is older than a day; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Podcast5648_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000); // reload if the saved playlist is older than a day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The in-progress item is saved only when set, so onCreate reads null when there is no
		// fetch.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is up; otherwise
		// the key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View selectedView = trackInfoView.findViewById(R.id.scrollview);
			if (selectedView != null) {
				trackInfoScrollY = selectedView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Initialize the audio service
		if (!audioServiceBound && !audioServiceBindRequested) {
			// Binding with the START action creates the service if needed; the requested flag
			// stops a second bind while the first connection is pending.
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Re-initialize the audio cache service
		if (!cacheBound && !cacheBindRequested) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it, and BIND_IMPORTANT raises its priority while bound. When it is already
			// bound, the cache files are only reopened.
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.openCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast5648_cache.dat");
		}

		// Each receiver is registered on the local broadcast manager only if it is not registered
		// yet, and onStop unregisters it and sets it to null, so the pairs stay balanced.
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheReceiverFilter =
					new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
			audioCacheReceiverFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheReceiverFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheReceiverFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
			audioCacheReceiverFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
			audioCacheReceiverFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
			audioCacheReceiverFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
			audioCacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheReceiverFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceReceiverFilter =
					new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
			audioServiceReceiverFilter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceReceiverFilter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
			audioServiceReceiverFilter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
			audioServiceReceiverFilter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
			audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneReceiverFilter =
					new IntentFilter("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");
			setRingtoneReceiverFilter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
			setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerReceiverFilter =
					new IntentFilter("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverFilter.addAction("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverFilter.addAction("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverFilter.addAction("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverFilter.addAction("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.ERROR");
			playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is written back unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Podcast5648_PlaylistManager.isSavingOrExpanding(this)) {
			// save the playlist if it's expandable and no one else is trying to save it
			savePlaylistToFile();
		}

		// Cancelling stops the sync loop at its next track and keeps onPostExecute from redrawing
		// rows.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also checks the requested flag, so a connection still pending is released too;
		// unbinding a connection that was never bound would throw IllegalArgumentException.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setTrackSource(null);
		}

		// The cache is asked to save while the service reference is still held; the reference is
		// set to null only after unbinding.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart, and the spinner is
		// reset because the menu may be rebuilt.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no color, so the previous swatch is kept.
		if (color != -1) {
			toolbarSwatch = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int viewId = view.getId();
		// Play hands this playlist to the service and plays its current index, or index 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// Prev and next command the service only while it plays this playlist; otherwise only
			// the list's own current track moves and the rows redraw, with no playback.
			if (isPlaybackOfThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaybackOfThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast; with no
			// playlist the cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/************************************************************************
	 *  overrides of TrackListAdapter.ItemClickListener methods
	 ***********************************************************************/

	@Override
	public final void onItemClick(int itemPosition) {
		if (itemPosition < 0) {
			return; // invalid position: do nothing
		}

		// The detail screen gets the position in the intent and the playlist through
		// setCurrentPlaylist; CLEAR_TOP clears any episode screen already in the task, together
		// with everything above it.
		Intent intent = new Intent(this, Podcast5648_Episode.class);

		// Clear anything that might be in the way
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemPosition);

		Podcast5648_PlaylistManager.setCurrentPlaylist(playlist);

		AdManager.launch(this,
				new IntentLauncher(this, intent));
	}

	/************************************************************************
	 *  overrides of TrackListAdapter.ContextMenuListener methods
	 ***********************************************************************/

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every entry is added with its action as the group id and the row position as the item
		// id, which onContextItemSelected reads back; an invalid position builds no menu.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The download and playback entries need the bound cache service; without it only the
		// info, sound and share entries appear.
		if (audioCacheService != null) {
			// The first branch covers a remote downloadable item that is not yet downloaded, where
			// download, cancel and stream apply; the other branch covers local or downloaded
			// items.
			boolean showDownloadedOptions =
					item != null && item.isDownloadable() && !item.isLocalFile() &&
							!audioCacheService.isDownloaded(item.uri);
			if (showDownloadedOptions) {
				// Download entries are offered when the state is none of queued, downloading,
				// downloaded or playing, and download and play is also hidden while streaming.
				if (showDownloadOptions) {
					String uri = item.uri;
					boolean add = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getState(uri);
						add = state != CacheItem.CacheState.QUEUED &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING;
					}
					if (add) {
						if (audioCacheService.getState(item.uri) !=
								CacheItem.CacheState.STREAMING) {
							menu.add(11, position, Menu.NONE,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, Menu.NONE,
								R.string.audio_context_menu_download);
					}
				}

				boolean isDownloading = false;
				String uri = item.uri;
				if (audioCacheService != null) {
					isDownloading = audioCacheService.getState(uri) ==
							CacheItem.CacheState.DOWNLOADING;
				}
				if (isDownloading) {
					menu.add(13, position, Menu.NONE,
							R.string.audio_context_menu_cancel_download);
				}

				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				boolean add = false;
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getState(uri);
					add = state != CacheItem.CacheState.STREAMING &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
				}
				if (add) {
					menu.add(14, position, Menu.NONE,
							R.string.audio_context_menu_stream);
				}

				// Pause, stop and rewind here follow the service's live state; rewind also appears
				// for a track that is not current but has a saved position above 0.
				boolean isControllingThis =
						audioService != null && playlist.matches(audioService.getPlaylist());
				boolean isPlayingThis = isControllingThis && playlist.isCurrent(position);
				if (isPlayingThis && audioService.isPlaying()) {
					menu.add(16, position, Menu.NONE,
							R.string.audio_context_menu_pause);
				}

				if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, Menu.NONE,
							R.string.audio_context_menu_stop);
					if (audioService != null &&
							audioService.getPosition() > 0) {
						menu.add(18, position, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, Menu.NONE,
							R.string.audio_context_menu_rewind);
				}
			} else {
				boolean isControllingThis =
						audioService != null && playlist.matches(audioService.getPlaylist());
				boolean isPlayingThis =
						isControllingThis && playlist.isCurrent(position);
				// This branch reads the playlist's stored playback state rather than asking the
				// service. Play shows unless this is the current track and playing, pause shows
				// while playing or preparing, and stop shows unless stopped.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if (!isPlayingThis || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(15, position, Menu.NONE,
							R.string.audio_context_menu_play);
				}

				if (isPlayingThis) {
					if (playbackState == AudioService.PlaybackState.Playing ||
							playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, Menu.NONE,
								R.string.audio_context_menu_stop);
					}
					if (audioService != null &&
							audioService.getPosition() > 0) {
						menu.add(18, position, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, Menu.NONE,
							R.string.audio_context_menu_rewind);
				}

				// Delete appears only for an item the cache reports as downloaded.
				if (item != null && audioCacheService.isDownloaded(item.uri)) {
					menu.add(19, position, Menu.NONE,
							R.string.audio_context_menu_delete);
				}
			}
		}

		// Track info and the three sounds, handled as groups 6 and 1 to 3 in
		// onContextItemSelected.
		menu.add(6, position, Menu.NONE, R.string.track_info_dialog_title);
		if (ringtoneAllowed) {
			menu.add(1, position, Menu.NONE, R.string.ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	/** Broadcast receiver that reports the status of the ringtone setting service */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				// no feedback is shown when the sound was set
			} else if ("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR".equals(intentAction)) {
				// errors are not reported here
			}
		}
	}

	/** Broadcast receiver that indicates the availability of a playlist to work with */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Only hand the new playlist to the service if it is playing from us (or nothing)
				boolean controlling = true;
				// Whether this screen controls the service is decided against the old playlist,
				// before it is replaced: a null service, or one holding a non-matching playlist,
				// is not controlled.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					controlling = false;
				}

				// The repeat mode comes from the preferences and the shuffle mode from the old
				// playlist, both read before the swap so the new playlist keeps them.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadingPlaylist = Podcast5648_PlaylistManager.getCurrentPlaylist();
				if (loadingPlaylist != null) {
					playlist = loadingPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Order matters: syncServicePlaylist carries the current track in first, then
					// the list is rebound with that index, and the playlist is written back to its
					// file.
					syncServicePlaylist(playlist);
					bindTrackList();
					savePlaylistToFile();

					if (controlling) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// We need to expand since we couldn't load.
				expandPlaylist();
			} else if ("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Only hand the new playlist to the service if it is playing from us (or nothing)
				boolean controlling = true;
				// Same steps as a load, except nothing is saved here because the expansion was
				// requested with SAVE_AFTER_EXPANDING, and the spinner stops even when the manager
				// returned no playlist.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					controlling = false;
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadingPlaylist = Podcast5648_PlaylistManager.getCurrentPlaylist();
				if (loadingPlaylist != null) {
					playlist = loadingPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					bindTrackList();

					if (controlling) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// Notification is all we should need.
			} else if ("com.mivorio.dev22397.app218710.Podcast5648.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// Only ERROR_EXPANDING stops the spinner; valueOf throws for a status name that is
				// no PlaylistStatus constant.
				String status = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus theStatus = PlaylistStatus.valueOf(status);
					switch (theStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/** Broadcast receiver that indicates the status of the audio cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Any cache status change redraws all rows, since each row's state is drawn from the
			// cache service.
			if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
					"com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// The deletion toast shows only for a URI that belongs to this playlist.
					if (playlist != null && playlist.indexOf(fromUri) != -1) {
						Toast.makeText(Podcast5648.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(intentAction)) {
				// Only the two cache files this screen opens trigger a new sync and a redraw.
				String loadedFile = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
				if (loadedFile != null &&
						(loadedFile.equals("audio_cache.dat") ||
								loadedFile.equals("Podcast5648_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
				// Notification is all we should need
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(intentAction)) {
				// An empty error message shows no toast.
				String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast5648.this, errorMessage, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Broadcast receiver for the status of the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Events from the service while it plays another playlist are ignored entirely.
			boolean isEventForThisPlaylist = isPlaybackOfThisPlaylist();
			if (!isEventForThisPlaylist)
				return; // not the current Playlist playing

			if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
				intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and the time text only while the seek bar is
				// set.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(newPosition));
					}
				}
			} else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Errors replace the track title, and through statusText they survive
					// recreation.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Task that brings the cache states of the playlist's tracks in line with the
	 * downloaded files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads the activity's service and playlist once at the start of the background run,
			// so a later swap does not change this run; the loop checks isCancelled before each
			// track.
			AudioCacheService audioCacheService = Podcast5648.this.audioCacheService;
			Playlist playlist = Podcast5648.this.playlist;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// Kept files count only when external storage is available;
				// StorageUtils.canDownload decides whether queued items start downloading.
				boolean useExternalCache = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.canDownload();
				if (audioService != null) {
					boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
					// For another playlist the playing item is AudioItem.empty(), so no track of
					// this list counts as playing.
					AudioItem trackItemFromService = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int maxTracks = playlist.size();
					for (int i = 0; i < maxTracks && !isCancelled(); ++i) {
						AudioItem newAudioItem = playlist.getItem(i);
						if (newAudioItem != null) {
							String uri = newAudioItem.uri;
							boolean isPlaying = newAudioItem.isSameAs(trackItemFromService);
							if (audioCacheService.isTracked(uri)) {
								CacheItem cache = audioCacheService.getItem(uri);
								// A kept item whose file is missing, or whose storage is
								// unavailable, loses its keep flag. A downloaded item without the
								// flag gets it if the file is present; otherwise its state returns
								// to NONE.
								if (cache.keep) {
									if (!(useExternalCache && isCachedFilePresent(audioCacheService, cache.fileName))) {
										// The file is gone, so remove the lock
										audioCacheService.setKeepFlag(uri, false);
										changed = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (useExternalCache && isCachedFilePresent(audioCacheService, cache.fileName)) {
										audioCacheService.setKeepFlag(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// A queued item starts downloading when downloads are allowed,
								// unless it is a live stream or not downloadable. An item the
								// cache marks as playing or streaming that the service is not
								// playing becomes STOPPED.
								CacheItem.CacheState status = cache.state;
								if (autoDownload &&
										status == CacheItem.CacheState.QUEUED) {
									if (newAudioItem.isDownloadable() && !newAudioItem.type.isLiveStream()) {
										audioCacheService.download(newAudioItem.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!isThisPlaylist || !isPlaying)) {
									// The cache says this track plays, but the audio service doesn't
									audioCacheService.setState(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track of this playlist then gets STREAMING or
							// PLAYING while playing, or PAUSED while paused; a stopped service
							// leaves it as it is.
							if (isThisPlaylist && isPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the keep flag and the downloaded state are
					// reconciled, by the same rules.
					int maxTracks = playlist.size();
					for (int i = 0; i < maxTracks && !isCancelled(); ++i) {
						AudioItem newAudioItem = playlist.getItem(i);
						if (newAudioItem != null) {
							String uri = newAudioItem.uri;
							if (audioCacheService.isTracked(uri)) {
								CacheItem cache = audioCacheService.getItem(uri);
								if (cache.keep) {
									if (useExternalCache && isCachedFilePresent(audioCacheService, cache.fileName)) {
										continue;
									}
									audioCacheService.setKeepFlag(uri, false);
								} else {
									if (cache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useExternalCache && isCachedFilePresent(audioCacheService, cache.fileName)) {
										audioCacheService.setKeepFlag(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows redraw only when this run changed something and was not cancelled.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
