/*
 * Shows a podcast's episode list in a RecyclerView through TrackListAdapter and sends playback
 * commands to AudioService and download commands to AudioCacheService. The playlist comes from
 * Podcast2838_PlaylistManager: start-service intents ask for a load, expand or save, and the
 * answer returns as a local broadcast while the Playlist object itself passes through the
 * manager's static current-playlist slot. onStart binds both services and registers four local
 * receivers; onStop saves the list, cancels the cache sync, unbinds and unregisters. The service
 * connections, receivers and CacheSyncTask all read and replace the same fields (audioService,
 * cacheService, playlist, the adapter), so most paths null-check them first. Setting a track as
 * ringtone, notification or alarm sound runs a write-settings step and then a storage-permission
 * step, holding the request in pendingPermissionType and pendingTrackIndex until the result
 * arrives.
 */
package com.mivorio.dev22397.app218710;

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

/**
 * The activity serves as its own button click, row click and row context-menu listener;
 * refreshAdapter passes it three times to the TrackListAdapter constructor for those roles.
 */
public class Podcast2838 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares it; while false, onCreateItemContextMenu leaves out the
	 * download and download-and-play entries for remote tracks.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBindPending is set when onStart calls bindService, and cacheBound once the connection
	 * arrives. onStop unbinds when either is set, so a bind still in flight is released as well.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is kept here; onStop cancels it and sets the field to null.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (id 2). showTrackInfo or TrackInfoListener fill them,
	 * onPrepareDialog writes them into the views, and onSaveInstanceState and onCreate carry them
	 * across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is loading. onPrepareDialog reads it to pick a loader, and it is
	 * saved under GettingTrackInfo; a restored non-null value makes onCreate load the playlist
	 * with max age 0.
	 */
	AudioItem pendingItem;
	/**
	 * Loader started for pendingItem. Cancelling dialog 3 or onDestroy cancels it through this
	 * reference.
	 */
	LoadTask infoTask;
	/**
	 * Uri of the last live stream whose metadata came back as StreamInfo.empty(). isDifferentHtml
	 * compares against it, so asking again for that same stream shows empty info without fetching.
	 * Saved under LastBad7Html.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both a playlist and the audio service are present;
	 * refreshAdapter and audioConnection clear it after their attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu shows it then. Saved as StartProgressWhenActionReady.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackSource listData;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * -1 means not resolved yet; onCreate resolves it through ThemeResolver, and the share
	 * fallbacks use it for the label.
	 */
	int themeResId = -1;
	/**
	 * Both stay -1 while no sound request waits. Types 1, 2 and 3 are ringtone, notification and
	 * alarm, and the same value is the permission request code, so onRequestPermissionsResult
	 * turns 3 into the 4 that setRingtoneOfType and getRingtoneTypeName expect.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * One Toast reused by applyShuffleMode and setRepeatMode, so quick repeated toggles change the
	 * text of the toast already shown.
	 */
	private Toast toast = null;
	private int savedPosition = -536870913;
	private int savedDuration = -536870913;
	/**
	 * Same bound/pending pair as for the cache service. playTrack and onStart set audioBindPending
	 * before binding, and neither binds again while either flag is set.
	 */
	private boolean audioBound = false;
	private boolean audioBindPending = false;
	/**
	 * Each flag gates both the context-menu entry and the matching handler in
	 * onContextItemSelected; the handler checks it again.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareMenu = true;
	/**
	 * Toggled by every blinkScheduler tick that finds currentTimeView.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so it is tied to that thread's looper. Loader
	 * results are posted through it before they touch dialogs or views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Index from the launch intent's AutoPlayTrack extra; -1 means none. audioConnection or
	 * refreshAdapter consumes it once and resets it to -1.
	 */
	private int autoPlayIndex = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		// When the service holds a non-empty list that matches this screen's, that object is
		// adopted so the rows show the service's current track and state. When the service holds
		// no list or an empty one, this screen's list is handed over. A non-empty list that does
		// not match is left untouched. Pending auto-play and a menu rebuild follow.
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			Podcast2838.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
			Podcast2838.this.audioBound = true;
			if (Podcast2838.this.playlist != null && Podcast2838.this.audioService != null) {
				final Playlist loadedPlaylist = Podcast2838.this.audioService.getPlaylist();
				// A non-empty service list belonging to another playlist is neither replaced nor
				// adopted here.
				if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
					if (Podcast2838.this.playlist.matches(loadedPlaylist)) {
						Podcast2838.this.playlist = loadedPlaylist;
						// Player type 2 is the same value every play intent from this class
						// carries under PLAYER_TYPE.
						Podcast2838.this.audioService.playerType = 2;
						Podcast2838.this.audioService.setSyncEnabled(true);
						final TrackListAdapter adapter = (TrackListAdapter) Podcast2838.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(loadedPlaylist);
						}
					}
				} else {
					Podcast2838.this.audioService.setPlaylist(Podcast2838.this.playlist);
					Podcast2838.this.audioService.playerType = 2;
					Podcast2838.this.audioService.setSyncEnabled(true);
				}
				// Cache states depend on the service's current track, so the sync runs again once
				// the service is known. The previous task is cancelled before the new one starts.
				Podcast2838.this.startCacheSync();
				// By operator precedence the test is isStopped() || (isPaused() && !isCurrent). A
				// stopped service plays the requested track, a service paused on another list is
				// switched, and a paused or playing track of this list is left alone. The index is
				// consumed either way.
				if (Podcast2838.this.autoPlayIndex >= 0) {
					final boolean isCurrent = Podcast2838.this.playlist.matches(Podcast2838.this.audioService.getPlaylist());
					if (Podcast2838.this.audioService.isStopped() || Podcast2838.this.audioService.isPaused() && !isCurrent) {
						Podcast2838.this.playTrack(Podcast2838.this.autoPlayIndex);
					}
					Podcast2838.this.autoPlayIndex = -1;
					Podcast2838.this.autoPlayPending = false;
				} else if (Podcast2838.this.autoPlayPending) {
					Podcast2838.this.playTrack(0);
					Podcast2838.this.autoPlayPending = false;
				}
			}
			// The visibility of goto_current_track depends on audioService, so
			// onPrepareOptionsMenu runs again.
			Podcast2838.this.supportInvalidateOptionsMenu();
		}
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			Podcast2838.this.audioBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Sets up the cache service, gives the adapter its cache states through setTrackSource,
		// and starts a sync.
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			Podcast2838.this.cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			Podcast2838.this.cacheBound = true;
			// The shared audio_cache.dat is opened before this screen's Podcast2838_cache.dat is
			// merged into it. onStart repeats the same pair when the service is already bound.
			Podcast2838.this.cacheService.openCacheFile("audio_cache.dat");
			Podcast2838.this.cacheService.mergeCacheFile("Podcast2838_cache.dat");
			if (Podcast2838.this.audioService != null && Podcast2838.this.playlist != null && Podcast2838.this.playlist.matches(Podcast2838.this.audioService.getPlaylist())) {
				Podcast2838.this.audioService.setSyncEnabled(true);
			}
			final TrackListAdapter adapter = (TrackListAdapter) Podcast2838.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setTrackSource(Podcast2838.this.cacheService);
			}
			Podcast2838.this.startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			Podcast2838.this.cacheBound = false;
			// The adapter loses its track source at the same time, so rows stop reading from a
			// disconnected service.
			Podcast2838.this.listData = null;
			final TrackListAdapter adapter = (TrackListAdapter) Podcast2838.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setTrackSource(null);
			}
		}
	};
	/**
	 * Each tick swaps currentTimeView between visible and invisible, making the time label blink.
	 * Ticks that run before the view is found change nothing, and blinkOn keeps its value.
	 */
	private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Podcast2838.this.currentTimeView != null) {
				if (Podcast2838.this.blinkOn) {
					Podcast2838.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Podcast2838.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Podcast2838.this.blinkOn = !Podcast2838.this.blinkOn;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and the time label, and posts itself again one
	 * second later only while the service reports playing, so it stops by itself after a pause or
	 * stop. Nothing happens while the service or seek bar is missing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Podcast2838.this.audioService != null) {
				if (Podcast2838.this.seekBar != null) {
					final int position = Podcast2838.this.audioService.getPosition();
					// A position of -1 is set on the seek bar unchanged, and the label shows 0:00
					// in place of a formatted time.
					if (position != -1) {
						Podcast2838.this.seekBar.setProgress(position);
						// The label is looked up on first use and then cached.
						if (Podcast2838.this.currentTimeView == null) {
							Podcast2838.this.currentTimeView = (TextView) Podcast2838.this.findViewById(R.id.time_current);
						}
						if (Podcast2838.this.currentTimeView != null) {
							Podcast2838.this.currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					} else {
						Podcast2838.this.seekBar.setProgress(position);
						if (Podcast2838.this.currentTimeView == null) {
							Podcast2838.this.currentTimeView = (TextView) Podcast2838.this.findViewById(R.id.time_current);
						}
						if (Podcast2838.this.currentTimeView != null) {
							Podcast2838.this.currentTimeView.setText("0:00");
						}
					}
					// postDelayed on the seek bar runs the runnable on the UI thread. A stopped
					// chain needs another post to start again.
					if (Podcast2838.this.audioService.isPlaying()) {
						Podcast2838.this.seekBar.postDelayed(Podcast2838.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Wraps buildPlayIntent in a service PendingIntent with flags 0. Android treats PendingIntents
	 * with the same action, component and request code as one and keeps the first one's extras, so
	 * callers pass a fresh code from RequestCodes.next() to get this track's extras.
	 */
	static PendingIntent getPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String albumName, final int pendingIntentId) {
		final Intent intent = buildPlayIntent(context, playlist, trackIndex, albumName);
		return PendingIntent.getService(context, pendingIntentId, intent, 0);
	}
	/**
	 * Builds the AudioService PLAY intent with track index, player type 2, the playlist id when
	 * there is a playlist, the manager's prefix, and the title only when it is non-empty. It also
	 * attaches a PendingIntent that asks the playlist manager to load Podcast2838_playlist.json.
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String albumName) {
		final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX", Podcast2838_PlaylistManager.getPrefix());
		if (albumName != null && !albumName.isEmpty()) {
			intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", albumName);
		}
		final Intent loadIntent = Podcast2838_PlaylistManager.createLoadIntent(context, "Podcast2838_playlist.json");
		// A new request code per call keeps each attached load PendingIntent distinct for the same
		// reason as in getPlayPendingIntent.
		final PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}
	/**
	 * Builds share text as title, then "(album, artist, date)" from whichever parts are non-empty,
	 * then the uri, all wrapped in the listening_to string. Example: title "Ep 1", artist "Show",
	 * no album or year gives "Ep 1 (Show) " plus the uri. With no title only the uri is used; with
	 * a null item the wrapped text is empty.
	 */
	private String buildTrackDescription(final AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				trackDescription = title;
				final String albumName = item.album;
				final String artistName = item.artist;
				final String year = item.year;
				if (albumName != null && albumName.length() > 0) {
					hasAlbum = true;
				}
				if (artistName != null && artistName.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// Parts always appear in the order album, artist, date, joined by ", " inside one
				// pair of parentheses. The nested branches differ only in which parts exist. The
				// year is parsed by DateParser and formatted as an abbreviated date.
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription += " (";
					if (hasAlbum) {
						trackDescription += albumName;
						if (hasArtist) {
							trackDescription = trackDescription + ", " + artistName;
							if (hasYear) {
								final Date date = DateParser.parse(year);
								trackDescription = trackDescription + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasYear) {
							final Date date = DateParser.parse(year);
							trackDescription = trackDescription + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						trackDescription += artistName;
						if (hasYear) {
							final Date date = DateParser.parse(year);
							trackDescription = trackDescription + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						final Date date = DateParser.parse(year);
						trackDescription += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackDescription += ")";
				}
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += item.uri;
			} else {
				final String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, trackDescription);
	}
	/**
	 * Storage step of the sound flow, run once system settings may be written. Without
	 * WRITE_EXTERNAL_STORAGE it requests the permission, first showing a rationale dialog when the
	 * platform says one is due, and uses the sound type as the request code. When the permission
	 * is already held, the sound is set at once and the pending request cleared.
	 */
	private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
		this.pendingPermissionType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				final String permissionRequest = this.getString(R.string.file_save_permission_request);
				this.showPermissionRationale(permissionRequest, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
								// The request code is the stored type 1, 2 or 3, which
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Podcast2838.this, permissions, Podcast2838.this.pendingPermissionType);
								break;
							// Cancel, any other button and a dismissal (onCancel below) all drop
							// the pending request, so a later result finds nothing to resume.
							case DialogInterface.BUTTON_NEGATIVE:
								Podcast2838.this.pendingPermissionType = -1;
								Podcast2838.this.pendingTrackIndex = -1;
								break;
							default:
								Podcast2838.this.pendingPermissionType = -1;
								Podcast2838.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Podcast2838.this.pendingPermissionType = -1;
						Podcast2838.this.pendingTrackIndex = -1;
					}
				});
			} else {
				final String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
				ActivityCompat.requestPermissions(this, permissions, ringtoneType);
			}
		} else {
			// Types 1 and 2 pass through unchanged, and 3 becomes 4, the value getRingtoneTypeName
			// names as the alarm sound. Any other type sets nothing but still clears the pending
			// request.
			switch (ringtoneType) {
				case 1:
					this.setRingtoneOfType(trackIndex, 1);
					break;
				case 2:
					this.setRingtoneOfType(trackIndex, 2);
					break;
				case 3:
					this.setRingtoneOfType(trackIndex, 4);
					break;
			}
			this.pendingPermissionType = -1;
			this.pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load Podcast2838_playlist.json, passing maxAgeMillis
	 * along. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver answers with expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.action.LOAD", null, this, Podcast2838_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast2838_playlist.json");
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	/**
	 * Finishes a live-stream info request. The request fields are cleared at once, so
	 * onSaveInstanceState no longer records it. The dialog work is posted to the handler so it
	 * runs on the handler's thread, whichever thread delivered the result.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			// On the handler thread: dismiss the loading dialog, fill the info fields, and open
			// dialog 2, which onPrepareDialog fills from them.
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Podcast2838.this.removeDialog(3);
					String infoText;
					// StreamInfo.empty() is compared by identity and means no metadata. In that
					// case only the track title is shown, and the uri is stored in lastBadHtml
					// below so the next request for it skips the fetch.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						final String trackName = audioItem.title;
						final String streamTitle = streamInfo.getTitle();
						// Example: track "Radio" with stream title "Song" gives "Radio", two line
						// separators, then "Song". An empty stream title leaves just "Radio".
						Podcast2838.this.trackInfoTitle = (streamTitle.length() > 0) ? (trackName + lineSeparator + lineSeparator + streamTitle) : trackName;
						// A non-zero status counts as online, zero as offline. The remaining lines
						// fill the listener counts and bitrate into their resource strings, one
						// value per line.
						final String statusLine = Podcast2838.this.getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						final String listenersLine = Podcast2838.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						final String peakListenersLine = Podcast2838.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						final String maxListenersLine = Podcast2838.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						final String bitrateLine = Podcast2838.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
						infoText = statusLine + lineSeparator + listenersLine + lineSeparator + peakListenersLine + lineSeparator + maxListenersLine + lineSeparator + bitrateLine;
					} else {
						Podcast2838.this.trackInfoTitle = audioItem.title;
						infoText = "";
					}
					Podcast2838.this.trackInfoShoutcast = infoText;
					// Live streams have no tags, so these are blanked and onPrepareDialog hides
					// the artist, album and year rows.
					Podcast2838.this.trackInfoArtist = "";
					Podcast2838.this.trackInfoAlbum = "";
					Podcast2838.this.trackInfoYear = "";
					Podcast2838.this.trackInfoDescription = audioItem.description;
					Podcast2838.this.trackInfoScrollY = 0;
					Podcast2838.this.showingTrackInfo = true;
					Podcast2838.this.showDialog(2);
					if (streamInfo == StreamInfo.empty()) {
						Podcast2838.this.lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}
	private void startCacheSync() {
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		// An AsyncTask runs only once, so every sync needs a new instance; the previous one is
		// cancelled first.
		this.cacheSyncTask = new CacheSyncTask();
		this.cacheSyncTask.execute();
	}
	/**
	 * Changes only the activity's playlist. Unlike setRepeatMode it neither tells the audio
	 * service nor stores a preference. A null or empty message shows no toast, which is what the
	 * options menu passes.
	 */
	private void applyShuffleMode(final Playlist.ShuffleMode newShuffleMode, final String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = newShuffleMode;
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			this.toast.setText(toastMessage);
			this.toast.show();
		}
	}
	/**
	 * The repeat mode that setRepeatMode stored, or OFF when none is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The preference file named after SoundBoardActivity is shared with setRepeatMode. Enum
		// valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
		// constant.
		final String repeatName = this.getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", 0).getString("REPEAT_MODE", null);
		return (repeatName != null) ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
	}
	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE.
	 * PlaylistManagerReceiver reads it back through getRepeatMode and applies it to every loaded
	 * or expanded playlist.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(newRepeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = newRepeatMode;
		}
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				// commit() writes synchronously, so the stored mode is in place before the method
				// returns.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toastMessage);
				this.toast.show();
			}
		}
	}
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back presses
	 * and outside taps go to onCancelListener instead.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}
	/**
	 * True for a non-null uri other than the last one whose metadata came back empty. A null uri
	 * gives false, which sends onPrepareDialog to show empty info without a fetch.
	 */
	private boolean isDifferentHtml(final String compareHtml) {
		return compareHtml != null && !compareHtml.equals(this.lastBadHtml);
	}
	/**
	 * First step of the sound flow when canWriteSettings is false. The request is recorded, and OK
	 * opens the system page that lets this package write settings, with request code 50.
	 * onActivityResult resumes the flow from there. Cancel, any other button or a dismissal drops
	 * the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		this.pendingPermissionType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		final String permissionRequest = this.getString(R.string.write_settings_permission_request);
		this.showPermissionRationale(permissionRequest, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Podcast2838.this.pendingPermissionType = -1;
						Podcast2838.this.pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						final Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						final Uri originalUri = Uri.parse("package:com.mivorio.dev22397.app218710");
						manageIntent.setData(originalUri);
						Podcast2838.this.startActivityForResult(manageIntent, 50);
						break;
					default:
						Podcast2838.this.pendingPermissionType = -1;
						Podcast2838.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				Podcast2838.this.pendingPermissionType = -1;
				Podcast2838.this.pendingTrackIndex = -1;
			}
		});
	}
	// Hands the given playlist to the audio service, keeping the service's current track and state when it plays the same list.
	private void attachPlaylistToService(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.empty();
				// When the service already holds this same object, no index is remapped; only its
				// playback state is copied.
				if (servicePlaylist != newPlaylist) {
					// A list that does not match is left with the service: the method returns
					// before setPlaylist.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when the item at that index is the one
					// playing. Otherwise the playing item is looked up in the new list, first as
					// an item, then by its uri. Example: service index 3, but the playing episode
					// sits at 5 in the new list, so 5 is used.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// -1 or an index outside the new list leaves its current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service state, so rows for the playing track show it
				// as playing.
				newPlaylist.playbackState = this.audioService.getState();
			}
			// With no service list the new list is handed over as it is; otherwise only after the
			// match and index steps above.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}
	/**
	 * Kept in statusText so onSaveInstanceState can save it. The title view is looked up again
	 * after onStop or playTrack has cleared the cached reference.
	 */
	private void setStatusText(final String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}
	/**
	 * Marks the track current, gives the playlist to the service, and sends a play intent for that
	 * index. The item comes from the adapter, so nothing plays before the adapter exists or when
	 * it returns no item. Without a service reference nothing is sent either.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = adapter.getItem(trackIndex);
		}
		if (trackItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setSyncEnabled(true);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
			// A stored cache progress of 0 or more is sent as SEEK_TO so playback starts at that
			// point; a negative value sends no seek.
			if (this.cacheService != null) {
				final int seekTo = this.cacheService.getProgress(trackItem.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekTo);
				}
			}
			// startService keeps the service running beyond the binding. When not yet bound, the
			// same intent is bound as well, so audioConnection receives the service.
			this.startService(intent);
			// Cleared so setStatusText looks the title view up again.
			this.trackTitleView = null;
			if (!this.audioBound) {
				this.audioBindPending = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Last step of the sound flow. It checks for mounted external storage, a playlist, a valid
	 * index, an item there and a track that is not a live stream, then starts SetRingtoneService
	 * with the item, the playlist folder and the type. Each failed check shows its own long toast.
	 */
	private void setRingtoneOfType(final int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem selectedTrack = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					selectedTrack = this.playlist.getItem(trackIndex);
				}
				if (selectedTrack != null) {
					if (selectedTrack.type.isLiveStream()) {
						final String typeName = this.getRingtoneTypeName(ringtoneType);
						final String message = this.getString(R.string.unable_to_set_live_stream, typeName);
						final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					} else if (this.hasTelephony() || ringtoneType != 1) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", selectedTrack);
						final String rootFolder = this.playlist.folder;
						intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", rootFolder);
						intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					} else {
						final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			final String typeName = this.getRingtoneTypeName(ringtoneType);
			final String message = this.getString(R.string.unable_to_set_no_external_storage, typeName);
			final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	/**
	 * Accepts only the codes setRingtoneOfType uses, 1, 2 and 4. The menu's alarm type 3 would
	 * throw here, so callers map it to 4 first.
	 */
	private String getRingtoneTypeName(final int type) {
		final int nameId;
		switch (type) {
			case 1:
				nameId = R.string.ringtone;
				break;
			case 2:
				nameId = R.string.notification_sound;
				break;
			case 4:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(nameId);
	}
	/**
	 * Returns "podcast_event", the lower-cased prefix joined to "_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	/**
	 * Builds a playlist with this screen's name, modes and episode activity, adds no tracks
	 * itself, and places it in the manager's current-playlist slot. The manager is then asked to
	 * expand it from the four resource arrays and save it to Podcast2838_playlist.json. The
	 * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast2838_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast2838/podcast_playlist_33";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = this.getShuffleMode();
		// Repeat is OFF here, but PlaylistManagerReceiver replaces it with the stored mode when
		// the expanded list arrives.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast2838_Episode";
		Podcast2838_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast2838_track_files);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast2838_track_titles);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast2838_track_descriptions);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast2838_track_types);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast2838_playlist.json");
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshSpinner();
	}
	/**
	 * The first call creates the adapter with this playlist, the cache service (which may still be
	 * null) and the row layout. Later calls only swap in the playlist and, when bound, the cache
	 * service. It then restores the saved scroll row and runs any pending auto-play. Nothing
	 * happens without a RecyclerView.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast2838));
		} else {
			final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
				if (this.cacheService != null) {
					adapter.setTrackSource(this.cacheService);
				}
			}
		}
		this.restoreScrollPosition();
		if (this.playlist != null && this.audioService != null) {
			// Same start rule as in audioConnection: stopped, or paused on another list. A pending
			// track 0 is also held to it here.
			if (this.autoPlayIndex >= 0) {
				final boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
					this.playTrack(this.autoPlayIndex);
				}
				this.autoPlayIndex = -1;
			} else {
				// While no playlist or service exists yet, the outer test skips this block and
				// both requests stay pending for audioConnection.
				if (!this.autoPlayPending) {
					return;
				}
				final boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}
	/**
	 * Prefers the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Scrolls to the row saveScrollPosition stored in this activity's private preferences, or row
	 * 0 when none is stored.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Stores the first fully visible row, plus the playback state name and current index when a
	 * playlist exists. onPause and the refresh action call it, so restoreScrollPosition can return
	 * to that row after a rebuild.
	 */
	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, which is saved as 0.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			final SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * True when the service plays this screen's list. The prev and next buttons use it to choose
	 * between commanding the service and moving the local list, and AudioServiceReceiver drops
	 * broadcasts when it is false.
	 */
	private boolean isPlaybackActive() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}
	/**
	 * Before Android 6.0 the write-settings right needs no runtime check, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
	 * blocks ringtones.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}
	/**
	 * Replaces the refresh item with a progress view.
	 */
	private void showRefreshSpinner() {
		boolean pending;
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			pending = false;
		} else {
			// The menu is not built yet; show the spinner once it is.
			pending = true;
		}
		this.progressPending = pending;
	}
	/**
	 * Clears the pending flag too, so the next menu build does not bring the spinner back.
	 */
	private void hideRefreshSpinner() {
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, (View) null);
		}
		this.progressPending = false;
	}
	/**
	 * The playlist travels through the manager's static slot; the intent carries only the file
	 * name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.action.SAVE", null, this, Podcast2838_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast2838_playlist.json");
		Podcast2838_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	/**
	 * Opens the episode screen for the tapped row through AdManager.launch, passing the index as
	 * TRACK_INDEX and the playlist through the manager's static slot. FLAG_ACTIVITY_CLEAR_TOP
	 * clears activities above an episode screen already in the task. Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(final int trackIndex) {
		if (trackIndex < 0) return;
		final Intent intent = new Intent(this, Podcast2838_Episode.class);
		// onOptionsItemSelected builds the same intent for goto_current_track but starts it
		// directly.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast2838_PlaylistManager.setCurrentPlaylist(this.playlist);
		AdManager.launch(this, new IntentLauncher(this, intent));
	}
	/**
	 * Group ids encode the action and item ids the track index, which onContextItemSelected reads
	 * back: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop,
	 * 18 rewind, 19 delete, 4 share, 6 info, 1 to 3 the sounds. Playback and cache entries appear
	 * only while the cache service is bound.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			final AudioItem trackItem = this.playlist.getItem(trackIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.cacheService != null) {
				boolean isCurrentTrack = false;
				// Remote, not local and not yet downloaded tracks get the download branch; every
				// other track gets the play branch below.
				if (trackItem != null && trackItem.isRemote() && !trackItem.isLocalFile() && !this.cacheService.isDownloaded(trackItem.uri)) {
					if (downloadEnabled) {
						final String trackUrl = trackItem.uri;
						boolean canDownload = false;
						if (this.cacheService != null) {
							final CacheItem.CacheState cacheState = this.cacheService.getState(trackUrl);
							// Download is offered unless the track is queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while the
							// track streams.
							canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
						}
						if (canDownload) {
							if (this.cacheService.getState(trackItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					final String trackUrl = trackItem.uri;
					boolean canCancel = false;
					if (this.cacheService != null) {
						canCancel = (this.cacheService.getState(trackUrl) == CacheItem.CacheState.DOWNLOADING);
					}
					if (canCancel) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					if (this.cacheService != null) {
						final CacheItem.CacheState cacheState = this.cacheService.getState(trackUrl);
						// Stream is offered unless the track already streams, downloads, is
						// downloaded or plays.
						canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					// Current means this list is the service's list and the row is its current
					// index; pause, stop and rewind need that.
					if (this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
						isCurrentTrack = true;
					}
					if (isCurrentTrack && this.audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears for a playing or paused current track, and rewind only when the
					// service position is above 0. For other tracks rewind appears when the cache
					// has stored progress.
					if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.cacheService.getProgress(trackItem.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
						isCurrentTrack = true;
					}
					// This branch reads the state copied into the playlist rather than asking the
					// service. Play is hidden only for the current track while it is Playing;
					// pause also shows while Preparing.
					final AudioService.PlaybackState playbackState = this.playlist.playbackState;
					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.cacheService.getProgress(trackItem.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for tracks whose download is on disk.
					if (trackItem != null && this.cacheService.isDownloaded(trackItem.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share, info and the three sounds appear even while the cache service is unbound.
			if (this.canShare) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// Track info and the three sounds, handled as groups 6 and 1 to 3 in
			// onContextItemSelected.
			menu.add(6, trackIndex, 0, R.string.track_info_dialog_title);
			if (this.canSetRingtone) {
				menu.add(1, trackIndex, 0, R.string.ringtone);
			}
			if (this.canSetNotification) {
				menu.add(2, trackIndex, 0, R.string.notification_sound);
			}
			if (this.canSetAlarm) {
				menu.add(3, trackIndex, 0, R.string.alarm_sound);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast2838_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Names of the activities used as parents, from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return Podcast2838.parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Request 50 returns from the write-settings page. If the right is now held and a request is
	 * still recorded, the flow resumes with the storage step; without the right, the request is
	 * dropped. The superclass still receives every result, code 50 included.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
		switch (requestCode) {
			case 50:
				if (this.canWriteSettings()) {
					if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
						this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
					}
				} else {
					this.pendingPermissionType = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(final View v) {
		if (v == null) return;
		final int id = v.getId();
		// Play hands the playlist to the service and starts its current index, or 0 without a
		// playlist. Unlike playTrack it neither seeks to the cached position nor binds.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
				this.startService(intent);
				Podcast2838.getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays another list or none, only the local cursor moves and the
			// rows redraw; without a playlist a toast reports it.
			if (this.isPlaybackActive()) {
				final Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlaybackActive()) {
				final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap always switches to the
			// opposite of SEQUENTIAL.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.applyShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
			} else {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.applyShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Taps cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, starting from the playlist's
			// mode, or OFF without a playlist.
			final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Reads back the encoding from onCreateItemContextMenu: item id as track index, group id as
	 * action. An item id of -1 or an unknown group goes to the superclass. Each handler checks its
	 * own conditions again, since service and playlist state can change between the menu opening
	 * and the tap.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
			// Sound groups 1 to 3 check the write-settings right first, and only then take the
			// storage step. The group number is also the type and the permission request code.
			case 1:
				if (this.canSetRingtone) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(1, trackIndex);
					} else {
						this.requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (this.canSetNotification) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(2, trackIndex);
					} else {
						this.requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (this.canSetAlarm) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(3, trackIndex);
					} else {
						this.requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Share uses the row's track text, falling back to the app label only when the
			// description is empty, and sends it as plain text.
			case 4:
				if (this.canShare) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						final AudioItem selected = this.playlist.getItem(trackIndex);
						if (selected != null) {
							final String trackDescription = this.buildTrackDescription(selected);
							shareIntent = new Intent("android.intent.action.SEND");
							String shareText;
							if (trackDescription.length() == 0) {
								shareText = this.getString(R.string.listening_to, ThemeResolver.getLabel(this, this.themeResId));
							} else {
								shareText = trackDescription;
							}
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// Info only records the item and opens loading dialog 3. onPrepareDialog starts the
			// matching loader.
			case 6:
				if (this.playlist != null) {
					final AudioItem selected = this.playlist.getItem(trackIndex);
					if (selected != null) {
						this.pendingItem = selected;
						this.showDialog(3);
					}
				}
				break;
			// Download and play applies only to remote tracks that are not live streams. The play
			// PendingIntent is handed to the cache service together with the download. Without a
			// bound service, the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
			case 11:
				if (this.playlist != null) {
					final AudioItem selected = this.playlist.getItem(trackIndex);
					if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
						// A fresh request code keeps this track's play extras, as described at
						// getPlayPendingIntent.
						final int requestCode = RequestCodes.next();
						final PendingIntent playPending = getPlayPendingIntent(this, this.playlist, trackIndex, selected.title, requestCode);
						if (playPending != null) {
							if (this.cacheService != null) {
								this.cacheService.startDownload(selected.uri, false, true, playPending);
							} else {
								final Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", selected.uri);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playPending);
								this.startService(intent);
							}
							Podcast2838.getEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, for remote tracks that are not live streams; without a bound service
			// it is sent as a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (this.playlist != null) {
					final AudioItem selected = this.playlist.getItem(trackIndex);
					if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(selected.uri, false);
						} else {
							final Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", selected.uri);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			// Cancel needs a bound cache service; nothing is sent otherwise.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					final AudioItem selected = this.playlist.getItem(trackIndex);
					if (selected != null) {
						this.cacheService.cancelDownload(selected.uri);
					}
				}
				break;
			// Stream and play both go through playTrack with the row index.
			case 14:
			case 15:
				this.playTrack(trackIndex);
				Podcast2838.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the current track of this screen's list, sent as intents
			// to the service.
			case 16:
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
					this.audioService.playerType = 2;
					this.audioService.setSyncEnabled(true);
					final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
					this.audioService.playerType = 2;
					this.audioService.setSyncEnabled(true);
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			// Rewind needs the audio service even for a track that is not current. The current
			// track seeks to 0; any track with a bound cache service gets its stored progress
			// reset to 0. The rows redraw only when one of these happened.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean isCurrentTrack = false;
					boolean needUpdate = false;
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
						isCurrentTrack = true;
					}
					if (isCurrentTrack) {
						this.audioService.playerType = 2;
						this.audioService.setSyncEnabled(true);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							final String trackUrl = this.playlist.getUri(trackIndex);
							this.cacheService.setProgress(trackUrl, 0);
						}
						needUpdate = true;
					} else if (this.cacheService != null) {
						final String trackUrl = this.playlist.getUri(trackIndex);
						this.cacheService.setProgress(trackUrl, 0);
						needUpdate = true;
					}
					if (needUpdate) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					final AudioItem selected = this.playlist.getItem(trackIndex);
					if (selected != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCache(selected.uri);
						} else {
							final Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", selected.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its checks let nothing happen.
		return true;
	}
	/**
	 * Restores dialog and refresh state from the bundle, reads the AutoPlayTrack index from the
	 * launch intent, and starts getting a playlist. An expandable list is loaded from the
	 * manager's saved file; a fixed list is built at once from the resource arrays and shown.
	 * While the manager is already loading or expanding, nothing new starts, and the spinner shows
	 * during an expansion.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast2838_activity_title);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeResId == -1) {
			this.themeResId = ThemeResolver.resolve(this);
		}
		boolean gettingTrackInfo = false;
		// Keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (this.pendingItem != null);
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		if (!Podcast2838_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2838_track_types, R.array.Podcast2838_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is one day (24 × 60 × 60 × 1000). It becomes 0 when a track info
				// dialog was open or loading.
				long maxAgeMillis = 86400000L;
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0L;
				}
				this.loadPlaylist(maxAgeMillis);
			} else {
				// The fixed list is built with the same name, modes and episode activity as in
				// expandPlaylist, with tracks added from the four arrays.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast2838/podcast_playlist_33";
				final Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Podcast2838_track_files, R.array.Podcast2838_track_titles, R.array.Podcast2838_track_descriptions, R.array.Podcast2838_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				trackBuilder.shuffleMode = this.getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast2838_Episode";
				this.playlist = trackBuilder.build();
				this.refreshAdapter();
			}
		} else {
			// Without a bundle the flags are computed again; with one they keep the saved values.
			if (savedInstanceState == null) {
				final boolean allEnabled = Playlist.isExpandable(this, R.array.Podcast2838_track_types, R.array.Podcast2838_track_files);
				this.playlistExpandable = allEnabled;
				this.needRefreshAction = allEnabled;
			}
			if (Podcast2838_PlaylistManager.isExpanding(this)) {
				this.showRefreshSpinner();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		final Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}
	/**
	 * Dialog 2 shows track info in a view inflated once and kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is
	 * the indeterminate loading dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Podcast2838.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Podcast2838.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the loading dialog cancels the loader, drops the request and removes
				// the dialog, so the next showDialog(3) builds a new one. With no loader running
				// nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Podcast2838.this.infoTask != null) {
							Podcast2838.this.infoTask.cancel(true);
							Podcast2838.this.infoTask = null;
							Podcast2838.this.pendingItem = null;
							Podcast2838.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * Inflates the list menu and keeps or drops the share and refresh items according to the
	 * flags. The refresh item is stored so a spinner can be attached, and a spinner requested
	 * before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.showShareMenu) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.showRefreshSpinner();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}
	/**
	 * Cancels the running info loader and drops the request and the service reference before the
	 * superclass teardown.
	 */
	@Override
	public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Goto opens the episode screen only when the service plays this list and it has a
			// current index, the same test onPrepareOptionsMenu uses for the item's visibility;
			// otherwise a toast says there is no current track.
			case R.id.goto_current_track: {
				boolean haveTrack = false;
				if (this.playlist != null && this.audioService != null) {
					final boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
					final int trackIndex = this.playlist.getCurrentIndex();
					if (isCurrent && trackIndex != -1) {
						final Intent intent = new Intent(this, Podcast2838_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast2838_PlaylistManager.setCurrentPlaylist(this.playlist);
						this.startActivity(intent);
						haveTrack = true;
					}
				}
				if (!haveTrack) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.preferences: {
				final Intent intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// The scroll row is saved first so refreshAdapter can restore it once the expanded
			// list arrives.
			case R.id.refresh:
				this.saveScrollPosition();
				this.expandPlaylist();
				Podcast2838.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			// Menu repeat choices need a playlist and show no toast; without a playlist they are
			// not handled here and go to the superclass.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Prefers the service's now-playing text plus the current item's uri; when the service
			// is absent or has nothing playing, it builds the text from the playlist's current
			// item. With no text at all it falls back to listening_to with ThemeResolver's label.
			case R.id.share: {
				String trackDescription = "";
				if (this.audioService != null && this.audioService.hasNowPlaying()) {
					final String trackTitle = this.audioService.getNowPlayingText();
					// The no_track text counts as nothing playing, so only the uri is used.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						trackDescription = this.getString(R.string.listening_to, trackTitle);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					trackDescription = this.buildTrackDescription(this.playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0) {
					trackDescription = this.getString(R.string.listening_to, ThemeResolver.getLabel(this, this.themeResId));
				}
				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.applyShuffleMode(shuffleMode, null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.applyShuffleMode(shuffleMode, null);
				handled = true;
				break;
			}
			// Stop is reported as handled even when no service is bound.
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * The list row is saved each time the screen loses focus, so restoreScrollPosition can return
	 * to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveScrollPosition();
		this.retainingConfig = false;
	}
	/**
	 * Runs each time a managed dialog is shown. For dialog 2, each optional section (artist,
	 * album, year, stream info, description) shows its heading, divider and text only when the
	 * text is non-empty, and hides all three otherwise. For dialog 3 it starts the loader for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String trackTitle = this.trackInfoTitle;
						// An empty or missing title shows the track_has_no_title text.
						if (trackTitle == null || trackTitle.length() <= 0) {
							trackTitle = this.getString(R.string.track_has_no_title);
						}
						titleText.setText(trackTitle);
					}
					final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll offset is applied in a runnable posted to the ScrollView
							// after the text is set. It is the value saved in onSaveInstanceState,
							// or 0 for freshly loaded info.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Podcast2838.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem audioItem = this.pendingItem;
				if (audioItem != null) {
					// Live streams fetch stream metadata unless the uri is the one last known to
					// return none; then empty info is shown at once.
					if (audioItem.type.isLiveStream()) {
						final String baseName = audioItem.uri;
						if (this.isDifferentHtml(baseName)) {
							this.pendingItem = audioItem;
							final MetadataListener listener = new MetadataListener(audioItem);
							final MetadataTask metadataTask = new MetadataTask(listener);
							this.infoTask = metadataTask;
							metadataTask.execute(new String[] { baseName });
						} else {
							this.showTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						this.pendingItem = audioItem;
						final TrackInfoListener listener = new TrackInfoListener(audioItem);
						// An asset path gets the playlist folder as a prefix when the folder is
						// non-empty. Example: folder "a" and uri "b.mp3" open "a/b.mp3". If openFd
						// fails, the request is dropped and an error toast is posted.
						if (audioItem.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(listener);
							this.infoTask = assetTask;
							try {
								String baseName = audioItem.uri;
								final String rootFolder = (this.playlist != null) ? this.playlist.folder : null;
								if (rootFolder != null && !"".equals(rootFolder)) {
									baseName = rootFolder + "/" + baseName;
								}
								final AssetFileDescriptor afd = this.getAssets().openFd(baseName);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							} catch (final IOException e) {
								e.printStackTrace();
								this.infoTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new ShowInfoErrorRunnable(audioItem));
								}
							}
						} else {
							// Other non-live tracks have their tags read from the uri by
							// RemoteInfoTask.
							final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							this.infoTask = remoteTask;
							remoteTask.execute(new String[] { audioItem.uri });
						}
					}
				} else if (this.handler != null) {
					// With nothing pending, the loading dialog is just closed.
					this.handler.post(new ClearInfoRunnable());
				}
				break;
		}
	}
	/**
	 * Shows goto_current_track only when the service plays this list and a current index exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean isVisible = false;
			if (this.playlist != null && this.audioService != null) {
				final boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
				final int trackIndex = this.playlist.getCurrentIndex();
				if (isCurrent && trackIndex != -1) {
					isVisible = true;
				}
			}
			gotoCurrentItem.setVisible(isVisible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission; 3 becomes type 4. A denial sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOfType(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOfType(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOfType(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every code, whether granted, denied or passed on.
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}
	/**
	 * For expandable lists, checks the manager's last status again: after EXPANDED it expands
	 * again, after SAVED it reloads with a one-day max age, and any other status starts nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Podcast2838_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is taken only while the info
	 * dialog is shown and its view exists.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	/**
	 * Binds the audio service with a START intent (BIND_AUTO_CREATE creates it if needed), and
	 * both starts and binds the cache service, with BIND_IMPORTANT, so it keeps running past the
	 * binding. When the cache service is still bound, its files are reopened instead. Each
	 * receiver is registered only while its field is null, and onStop clears the fields.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The pending flag keeps a second bind from starting before the first connection arrives.
		if (!this.audioBound && !this.audioBindPending) {
			this.audioBindPending = true;
			final Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound && !this.cacheBindPending) {
			this.cacheBindPending = true;
			final Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheBound && this.cacheService != null) {
			// Same file order as in cacheConnection: open the shared file, then merge this
			// screen's.
			this.cacheService.openCacheFile("audio_cache.dat");
			this.cacheService.mergeCacheFile("Podcast2838_cache.dat");
		}
		if (this.cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
			}
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Podcast2838_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		// The sync is cancelled before the services are released, because its background loop
		// reads both.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.audioBound || this.audioBindPending) {
			this.unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioBindPending = false;
		}
		// The adapter drops the cache service before it is unbound, so rows do not read from a
		// released service.
		final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setTrackSource(null);
		}
		AudioCacheService.requestSave(this, this.cacheService);
		if (this.cacheBound || this.cacheBindPending) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindPending = false;
			this.cacheService = null;
		}
		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Views are looked up again after the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshSpinner();
	}
	/**
	 * -1 means no swatch was found, and the previous color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int styleColor) {
		if (swatchColor != -1) {
			this.toolbarSwatch = swatchColor;
		}
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Sets the audio_main layout, which holds the recycler and time views this class looks up.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev22397.app218710.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Takes loaded or expanded playlists from the manager's static slot, applies the stored repeat
	 * mode and the current shuffle mode, and hands them to the service and the list. LOADED also
	 * saves the list back; NOT_LOADED falls back to expanding; EXPANDED and an ERROR_EXPANDING
	 * status hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlaying = false;
				if (Podcast2838.this.audioService != null) {
					// Worked out before the field is replaced: true when the service has no list
					// or plays the old one.
					wasPlaying = (Podcast2838.this.audioService.getPlaylist() == null || Podcast2838.this.audioService.getPlaylist().matches(Podcast2838.this.playlist));
				}
				// Both modes are read before the playlist field changes, so the new list inherits
				// the old list's shuffle mode.
				final Playlist.RepeatMode repeatMode = Podcast2838.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Podcast2838.this.getShuffleMode();
				final Playlist savedPlaylist = Podcast2838_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					Podcast2838.this.playlist = savedPlaylist;
					Podcast2838.this.playlist.repeatMode = repeatMode;
					Podcast2838.this.playlist.shuffleMode = shuffleMode;
					Podcast2838.this.attachPlaylistToService(Podcast2838.this.playlist);
					Podcast2838.this.refreshAdapter();
					Podcast2838.this.savePlaylist();
					// When the service had no list or played the old one, it is given the new
					// object outright after the attach step.
					if (wasPlaying) {
						Podcast2838.this.audioService.setPlaylist(Podcast2838.this.playlist);
						Podcast2838.this.audioService.playerType = 2;
					}
					Podcast2838.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is built again from resources.
				Podcast2838.this.expandPlaylist();
			} else if ("com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = false;
				if (Podcast2838.this.audioService != null) {
					wasPlaying = (Podcast2838.this.audioService.getPlaylist() == null || Podcast2838.this.audioService.getPlaylist().matches(Podcast2838.this.playlist));
				}
				final Playlist.RepeatMode repeatMode = Podcast2838.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Podcast2838.this.getShuffleMode();
				final Playlist savedPlaylist = Podcast2838_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					Podcast2838.this.playlist = savedPlaylist;
					Podcast2838.this.playlist.repeatMode = repeatMode;
					Podcast2838.this.playlist.shuffleMode = shuffleMode;
					Podcast2838.this.attachPlaylistToService(Podcast2838.this.playlist);
					Podcast2838.this.refreshAdapter();
					if (wasPlaying) {
						Podcast2838.this.audioService.setPlaylist(Podcast2838.this.playlist);
						Podcast2838.this.audioService.playerType = 2;
					}
					Podcast2838.this.supportInvalidateOptionsMenu();
				}
				// Hidden even when the manager's slot held no playlist.
				Podcast2838.this.hideRefreshSpinner();
			} else if (!"com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev22397.app218710.Podcast2838.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR broadcast with a status reaches here; a status name that is not a
				// PlaylistStatus constant makes valueOf throw.
				final String status = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_EXPANDING:
							Podcast2838.this.hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * STATUS_CHANGE redraws the rows. DELETED shows a toast for tracks of this list only. LOADED
	 * reruns the sync for either of this screen's two cache files. ERROR shows the message it
	 * carries.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = Podcast2838.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && Podcast2838.this.playlist != null) {
					Podcast2838.this.playlist.indexOf(fromUri);
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
				// Deletions of tracks from other playlists are ignored.
				final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && Podcast2838.this.playlist != null && Podcast2838.this.playlist.indexOf(fromUri) != -1) {
					Toast.makeText(Podcast2838.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
				// Loading finished for one of the two files opened in cacheConnection or onStart,
				// so cache states are checked again.
				final String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast2838_cache.dat"))) {
					Podcast2838.this.startCacheSync();
					final RecyclerView.Adapter adapter = Podcast2838.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast2838.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Reacts only while the service plays this screen's list: state changes redraw the rows,
	 * position changes move the seek bar and time label, and errors become the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Podcast2838.this.isPlaybackActive()) {
				return;
			}
			if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
				intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = Podcast2838.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is set to null in onStop, and this field is never assigned
				// elsewhere here, so the update happens only when it is non-null.
				if (Podcast2838.this.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
					Podcast2838.this.seekBar.setProgress(seekPosition);
					if (Podcast2838.this.currentTimeView == null) {
						Podcast2838.this.currentTimeView = (TextView) Podcast2838.this.findViewById(R.id.time_current);
					}
					if (Podcast2838.this.currentTimeView != null) {
						Podcast2838.this.currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if (!"com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
					&& !"com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Podcast2838.this.setStatusText(errorMessage);
				}
			}
		}
	}
	// Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Returns whether any cache entry changed. It runs off the main thread and reads the
		 * playlist and cache service once, since the main thread replaces or clears them, and
		 * each loop stops early once cancelled.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean cacheChanged = false;
			final Playlist playlist = Podcast2838.this.playlist;
			final AudioCacheService cacheService = Podcast2838.this.cacheService;
			if (playlist != null && cacheService != null) {
				// Both storage checks are read once per run. Without external storage no file
				// counts as present.
				final boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
				final boolean allowAutoDownload = StorageUtils.canDownload();
				if (Podcast2838.this.audioService != null) {
					// Current track is the service's item only when the service plays this list.
					final boolean isCurrentPlaylist = playlist.matches(Podcast2838.this.audioService.getPlaylist());
					AudioItem currentTrack;
					if (isCurrentPlaylist) {
						currentTrack = Podcast2838.this.audioService.getCurrentItem();
					} else {
						// The empty item stands in when another list plays, so no row counts as
						// current.
						currentTrack = AudioItem.empty();
					}
					for (int trackIndex = 0, trackCount = playlist.size(); trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
						final AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							final String trackUrl = trackItem.uri;
							final boolean isCurrentTrack = trackItem.isSameAs(currentTrack);
							if (cacheService.isTracked(trackUrl)) {
								final CacheItem cacheItem = cacheService.getItem(trackUrl);
								// A kept entry whose file is gone loses its keep flag. A
								// downloaded entry not yet kept is kept when its file exists and
								// reset to NONE when it does not.
								if (cacheItem.keep) {
									boolean hasFile = false;
									if (hasExternalStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final String filePath = cacheService.getFilePath(cacheItem.fileName);
										final File cacheFile = new File(filePath);
										hasFile = cacheFile.exists();
									}
									if (!hasFile) {
										cacheService.setKeepFlag(trackUrl, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = false;
									if (hasExternalStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final String filePath = cacheService.getFilePath(cacheItem.fileName);
										final File cacheFile = new File(filePath);
										hasFile = cacheFile.exists();
									}
									if (hasFile) {
										cacheService.setKeepFlag(trackUrl, true);
									} else {
										cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								// The state is the one read before the changes above, so a reset
								// to NONE does not stop this step.
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when downloads are allowed and
								// the track is remote and not a live stream.
								if (allowAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
										cacheService.download(trackItem.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
									// Playing or streaming marks left on tracks that no longer
									// play become STOPPED.
									cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The current track's entry takes the service state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (Podcast2838.this.audioService.isPlaying()) {
									if (Podcast2838.this.audioService.isStreaming()) {
										cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
									}
									cacheChanged = true;
								} else if (Podcast2838.this.audioService.isPaused()) {
									cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; play states are left as
					// they are.
					for (int trackIndex = 0, trackCount = playlist.size(); trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
						final AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							final String trackUrl = trackItem.uri;
							if (cacheService.isTracked(trackUrl)) {
								final CacheItem cacheItem = cacheService.getItem(trackUrl);
								if (cacheItem.keep) {
									boolean hasFile = false;
									if (hasExternalStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final String filePath = cacheService.getFilePath(cacheItem.fileName);
										final File cacheFile = new File(filePath);
										hasFile = cacheFile.exists();
									}
									if (!hasFile) {
										cacheService.setKeepFlag(trackUrl, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = false;
									if (hasExternalStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final String filePath = cacheService.getFilePath(cacheItem.fileName);
										final File cacheFile = new File(filePath);
										hasFile = cacheFile.exists();
									}
									if (hasFile) {
										cacheService.setKeepFlag(trackUrl, true);
									} else {
										cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return cacheChanged;
		}
		@Override
		protected final void onCancelled() {
		}
		/**
		 * Redraws the rows only when the task was not cancelled and some entry changed.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean cacheChanged = (Boolean) result;
			if (!this.isCancelled() && cacheChanged && Podcast2838.this.recyclerView != null) {
				final RecyclerView.Adapter adapter = Podcast2838.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	// Receives the stream metadata of a live stream and shows it.
	private final class MetadataListener implements LoadTask.Listener {
		private final AudioItem audioItem;

		MetadataListener(final AudioItem item) {
			this.audioItem = item;
		}

		@Override
		public void onLoaded(final Object result) {
			// A null result counts as empty, so showTrackInfo shows no stream lines and remembers
			// the uri.
			final StreamInfo streamInfo = (StreamInfo) result;
			Podcast2838.this.showTrackInfo(this.audioItem, streamInfo != null ? streamInfo : StreamInfo.empty());
		}
	}
	// Receives the tags read from an asset or remote file and shows them.
	private final class TrackInfoListener implements LoadTask.Listener {
		private final AudioItem audioItem;

		TrackInfoListener(final AudioItem item) {
			this.audioItem = item;
		}

		@Override
		public void onLoaded(final Object result) {
			final TrackDetails trackInfo = (TrackDetails) result;
			// The request is cleared before the result is checked, so a failed load also leaves no
			// pending item.
			Podcast2838.this.infoTask = null;
			Podcast2838.this.pendingItem = null;
			if (Podcast2838.this.handler == null) {
				return;
			}
			// A null result posts the error toast and shows no info dialog.
			if (trackInfo == null) {
				Podcast2838.this.handler.post(new ShowInfoErrorRunnable(this.audioItem));
				return;
			}
			Podcast2838.this.handler.post(new Runnable() {
				@Override
				public void run() {
					Podcast2838.this.removeDialog(3);
					// A non-empty tag title wins; otherwise the playlist item's title is used.
					Podcast2838.this.trackInfoTitle = (trackInfo.title != null && trackInfo.title.length() > 0) ? trackInfo.title : TrackInfoListener.this.audioItem.title;
					Podcast2838.this.trackInfoAlbum = trackInfo.album;
					Podcast2838.this.trackInfoArtist = trackInfo.artist;
					Podcast2838.this.trackInfoYear = trackInfo.year;
					// Files have no stream info, so that section stays hidden.
					Podcast2838.this.trackInfoShoutcast = "";
					Podcast2838.this.trackInfoDescription = TrackInfoListener.this.audioItem.description;
					Podcast2838.this.trackInfoScrollY = 0;
					Podcast2838.this.showingTrackInfo = true;
					Podcast2838.this.showDialog(2);
				}
			});
		}
	}
	/**
	 * Closes the loading dialog and reports the failure in a long toast; loader failures post it
	 * to the handler.
	 */
	private final class ShowInfoErrorRunnable implements Runnable {
		private final AudioItem localAudioItem;

		ShowInfoErrorRunnable(final AudioItem item) {
			this.localAudioItem = item;
		}

		@Override
		public void run() {
			Podcast2838.this.removeDialog(3);
			Toast.makeText(Podcast2838.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Closes the loading dialog; posted when dialog 3 is prepared with no pending item.
	 */
	private final class ClearInfoRunnable implements Runnable {
		@Override
		public void run() {
			Podcast2838.this.removeDialog(3);
		}
	}
}
