/*
 * An Android activity that lists one podcast's tracks in a RecyclerView and drives playback,
 * downloads, sharing, track info and ringtone assignment for them. In onStart it binds to
 * AudioService for playback and to AudioCacheService for downloads, and it registers
 * LocalBroadcastManager receivers for those services, the ringtone service and the playlist
 * manager service. onStop undoes all of this. The playlist is either built straight from resource
 * arrays or loaded and expanded in the background by Podcast5647_PlaylistManager, whose result
 * broadcast replaces the playlist field and refreshes the adapter. A CacheSyncTask reconciles
 * cache entries with the files on disk and with the player. Ringtone actions pass through a
 * write-settings gate and a storage-permission gate, keeping the pending sound type and track
 * index across each round trip.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast5647 extends MivorioActivity implements
		View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

	/**
	 * Static, so it is shared by every instance. While false, the context menu offers neither the
	 * Download nor the Download-and-play entry for remote tracks.
	 */
	private static boolean cacheDownloadsEnabled = true;
	/**
	 * Shared helper that isParentReachable queries with this activity and the "material" key.
	 */
	private static ParentChecker appActivityHelper = new ParentChecker();

	/**
	 * Group ids for context menu entries. onContextItemSelected dispatches on the group and reads
	 * the track index from the item id. The three sound groups also serve as permission request
	 * codes, so onRequestPermissionsResult can tell which sound type was being set.
	 */
	private static final int				CONTEXT_GROUP_RINGTONE = 1;
	private static final int				CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int				CONTEXT_GROUP_ALARM = 3;
	private static final int				MENU_GROUP_SHARE = 4;
	private static final int				MENU_GROUP_TRACK_INFO = 6;
	private static final int				MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int				MENU_GROUP_DOWNLOAD = 12;
	private static final int				MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int				MENU_GROUP_STREAM = 14;
	private static final int				MENU_GROUP_PLAY = 15;
	private static final int				MENU_GROUP_PAUSE = 16;
	private static final int				MENU_GROUP_STOP = 17;
	private static final int				MENU_GROUP_REWIND = 18;
	private static final int				MENU_GROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone request.
	 */
	private static final int				ACTIVITY_WRITE_SETTINGS = 50;
	
	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog and read for its scroll offset in
	 * onSaveInstanceState.
	 */
	private View	 trackInfoView;
	/**
	 * Vertical scroll of the track info description, saved across recreation and reapplied after
	 * layout by a posted scrollTo.
	 */
	int				 trackInfoScrollY;
	/**
	 * The track info texts are written by showTrackInfo and read by onPrepareDialog, and they are
	 * kept in the instance state so the dialog can be rebuilt after recreation. An empty or null
	 * value hides its row.
	 */
	String			 trackInfoTitle;
	String			 trackInfoAlbum;
	String			 trackInfoArtist;
	String			 trackInfoYear;
	String			 trackInfoShoutcast;
	String			 trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog is up. When it is restored as
	 * non-null, onCreate loads the playlist with a zero age limit.
	 */
	AudioItem		 pendingTrackInfoItem;
	/**
	 * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	LoadTask		 trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata fetch returned nothing. While it matches, asking
	 * for that stream's info skips the fetch and shows only the title. It is kept in the instance
	 * state.
	 */
	volatile String lastBadHtml;
    
    /**
     * True when the resource arrays describe a playlist that needs expanding. It selects the load
     * path in onCreate and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once both the service and the playlist are ready. It is
     * cleared after that attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfiguration;
    
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    
	/**
	 * Null until the options menu exists or when the refresh entry was removed. showRefreshAction
	 * then defers through startProgressWhenActionReady.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can apply
	 * it. Both flags are kept in the instance state.
	 */
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. It is saved so the dialog state survives
	 * recreation and is cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	/**
	 * Can be replaced by a playlist manager broadcast or by the service's own instance when the
	 * service binds. Many methods therefore re-read it rather than keep a reference.
	 */
	private Playlist playlist;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackSource cacheDataSource;
	
    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView, and
     * playTrack nulls trackTitleView, so they are fetched again later.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
	private TextView trackTitleView; 
	/**
	 * Last status line text, kept even when its view is missing so onSaveInstanceState can store
	 * it.
	 */
	private String statusText;
    /**
     * Updated only when onToolbarSwatchReady reports a value other than -1.
     */
    private int toolbarSwatch;

	/**
	 * -1 means not yet resolved. onCreate fills it from ThemeResolver, and the share fallbacks use
	 * it to get a label.
	 */
	int accentColor = -1;

	/**
	 * The most recently started sync. Each service connection or LOADED broadcast replaces it, and
	 * onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Records the sound group and track first, because the rationale dialog and the system
	 * permission callback arrive later and need both values. If storage permission is missing, it
	 * either shows a rationale dialog or requests the permission directly, then returns, and
	 * onRequestPermissionsResult finishes the job. With permission it maps the group to a
	 * RingtoneManager type and calls setAsRingtone. A group other than the three sound groups does
	 * nothing. In every completed path the pending fields return to -1.
	 */
	private void ensureStoragePermissionThenSet(final int whichRingtone, final int which) {
		pendingRequestGroup = whichRingtone;
		pendingRequestItem = which;
		if (ContextCompat.checkSelfPermission(Podcast5647.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast5647.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestGroup equals whichRingtone here, so the request
								// code is one of the three sound groups that
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Podcast5647.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clearing both fields means a later onActivityResult finds
								// nothing pending and does not resume a declined request.
								pendingRequestGroup = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestGroup = -1;
						pendingRequestItem = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No rationale needed: the permission is requested straight away, using the group
				// as request code.
				ActivityCompat.requestPermissions(Podcast5647.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichRingtone);
			}
			return;
		}

		switch (whichRingtone) {
			case CONTEXT_GROUP_RINGTONE:
				setAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				setAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_GROUP_ALARM:
				setAsRingtone(which, RingtoneManager.TYPE_ALARM);
				break;
		}

		// For example, group CONTEXT_GROUP_ALARM with track 5 calls setAsRingtone(5, TYPE_ALARM),
		// and then both pending fields go back to -1.
		pendingRequestGroup = -1;
		pendingRequestItem = -1;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
	 * for ringtones only, a phone radio. Each failed check shows a toast and returns. Otherwise it
	 * starts SetRingtoneService with the item, the playlist folder and the type. ringtoneType must
	 * be one of the three RingtoneManager types, because getRingtoneTypeName throws for anything
	 * else when it builds the failure messages.
	 */
	private void setAsRingtone(int which, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// An out-of-range index becomes null here and gets the same toast as a missing item,
		// instead of reaching getItem.
		AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs telephony. Notification and alarm sounds are still allowed
		// on devices whose phone type is none.
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing the age limit
	 * along. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, and the latter starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.action.LOAD", null, this, Podcast5647_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5647_playlist.json");
    	intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    	startService(intent);
	}

    /**
     * Clears the pending item and task first, so a recreation after this point does not restart
     * the fetch. The dialog work is posted to the handler because fetch listeners call this. Pass
     * stream metadata for live streams or tags for files; either may be null. With a non-empty
     * stream title the dialog title becomes the item title, a blank line, then the stream title:
     * "Ep 1" and "Live now" give "Ep 1", blank line, "Live now".
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata, final TrackDetails tags) {
    	pendingTrackInfoItem = null;
    	trackInfoTask = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_METADATA);
					
					String scTitle = null, status = "";
					
					String endl = System.getProperty("line.separator");
					// The reference check matches the StreamInfo.empty() instance that
					// onPrepareDialog passes for a stream whose last fetch failed; it then gets
					// the plain title and no status.
					if (metadata != null && metadata != StreamInfo.empty()) {
						String shoutcastTitle = metadata.getTitle();
						if (shoutcastTitle.length() > 0) 
							scTitle = item.title + endl + endl + shoutcastTitle;
						else
							scTitle = item.title;
						// A non-zero status reads as online. The remaining lines list current and
						// unique listeners, peak, maximum and bitrate, each ending with the
						// platform line separator except the last.
						status += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl;
						status += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endl;
						status += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endl;
						status += getString(R.string.metadata_max_listeners, metadata.maxListeners) + endl;
						status += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else
						scTitle = item.title;

					trackInfoTitle = scTitle;
					// Without tags (live streams), album, artist and year become empty, so
					// onPrepareDialog hides those rows.
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoShoutcast = status;
					trackInfoDescription = item.description;
					
					// Resets the scroll so a new dialog opens at the top. showDialog then triggers
					// onPrepareDialog, which fills the views from these fields.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO);
    			
					boolean newBad = isNewLastBadHtml(item.uri);
    			}
    		});
    	}
    }

	/**
	 * Applies the mode to the service if bound and to the playlist if present, then stores its
	 * name under REPEAT_MODE in the shared preferences file that getRepeatMode reads. A null or
	 * empty message skips the toast, which is how the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// One toast is reused, so repeated taps replace its text instead of queueing new
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
    
	/**
	 * Sets shuffle only on the playlist. Unlike repeat, it is neither persisted nor pushed to the
	 * service here, and getShuffleMode reads it back from the playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reads the stored mode name. A missing value, or a name valueOf rejects, falls back to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", Context.MODE_PRIVATE);
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		if (name != null) {
			try {
				return Playlist.RepeatMode.valueOf(name);
			} catch (IllegalArgumentException e) {
			}
		}
		return Playlist.RepeatMode.OFF;
	}

    /**
     * Stores the text even when the view is not found, so onSaveInstanceState can still keep it.
     */
    private void setStatusText(String text) {
    	statusText = text;
    	if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(text);
    }

	/**
	 * Both buttons share one listener, which tells them apart by the button constant it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
	 * "a", uri "a" gives false and uri "b" gives true; a null uri gives false.
	 */
	private boolean isNewLastBadHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Null or empty names return false without asking the cache service. Otherwise the name is
	 * resolved to a path and checked on disk.
	 */
	private static boolean cacheFileExists(AudioCacheService audioCache, String fileName) {
		return audioCache != null && fileName != null && fileName.length() > 0
				&& new File(audioCache.getFilePath(fileName)).exists();
	}
    
    /**
     * Records the pending sound group and track, then explains why the permission is needed. OK
     * opens the system write-settings screen for this package under ACTIVITY_WRITE_SETTINGS, and
     * onActivityResult resumes the request if access was granted. Cancel, dismissal and any other
     * button clear the pending fields.
     */
    private void requestWriteSettingsPermission(final int whichRingtone, final int which) {
    	pendingRequestGroup = whichRingtone;
    	pendingRequestItem = which;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev22397.app218710"));
						startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestGroup = -1;
						pendingRequestItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestGroup = -1;
				pendingRequestItem = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    
    /**
     * Wraps the play intent as a service PendingIntent. Pending intents that differ only in extras
     * are matched by request code, so callers pass a fresh code from RequestCodes.next() to keep
     * each track's index and title.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int which, String trackTitle, int requestCode) {
    	Intent playIntent = buildPlayIntent(context, playlist, which, trackTitle);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
    }
    
    /**
     * Builds the PLAY intent for AudioService with the track index, the player type 2 that this
     * activity sets everywhere, the playlist id when there is a playlist and the manager prefix.
     * The title is added only when it is non-empty. A pending load intent for this podcast's saved
     * playlist file is attached under PLAYLIST_LOAD_INTENT.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int which, String trackTitle) {
		Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", which);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX", Podcast5647_PlaylistManager.getPackagePrefix());
		if (trackTitle != null)
			if (!trackTitle.isEmpty())
				intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", trackTitle);
		
		Intent loadIntent = Podcast5647_PlaylistManager.createLoadIntent(context, "Podcast5647_playlist.json");
		PendingIntent playlistIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
		
		return intent;
    }
    
    /**
     * Builds share text as the title, optional artist, album and formatted year in parentheses,
     * then the uri, wrapped in the listening_to string. For example, title "Ep 3", artist "Ann",
     * album "Talks" and no year give "Ep 3 (Ann, Talks) " followed by the uri. An item without a
     * title uses only its uri, and a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String savedText = "";
		if (item != null) {
			if (item.title == null || item.title.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0)
					savedText = item.uri;
			} else {
				String title = item.title;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += item.artist;
						if (hasAlbum) 
							title += ", " + item.album;
						if (hasYear) {
							// The year string is parsed with DateParser and shown as an
							// abbreviated locale date. The same formatting repeats in the
							// album-only and year-only branches.
							Date yearDate = DateParser.parse(item.year);
							title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						title += item.album;
						if (hasYear) {
							Date yearDate = DateParser.parse(item.year);
							title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date yearDate = DateParser.parse(item.year);
						title += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				// The title is non-empty in this branch, so a space always separates it from the
				// uri.
				if (title.length() > 0)
					title += " ";
				title += item.uri;
				savedText = title;
			}
		}
		return getString(R.string.listening_to, savedText);
    }

	/**
	 * Background reconciliation of cache entries for each playlist item the cache tracks. A kept
	 * entry loses its keep flag when storage is unavailable or its file is gone. A DOWNLOADED
	 * entry is marked kept if its file exists and reset to NONE otherwise. When the player is
	 * bound, queued remote non-live items are downloaded if StorageUtils allows it, stale PLAYING
	 * or STREAMING states become STOPPED, and the current track takes its state from the player.
	 * The result tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}
		
		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean listChanged = false;
			// Copies the fields into locals, because the UI thread can replace or null them while
			// this runs.
			AudioCacheService audioCache = Podcast5647.this.audioCache;
			Playlist playlist = Podcast5647.this.playlist;
			if (playlist != null && audioCache != null) {
				boolean canWriteToStorage = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.canDownload();
				if (audioService != null) {
					boolean isPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service holds another playlist, the empty item means no row counts
					// as current.
					AudioItem currentTrack = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on every pass, so onStop's cancel ends the loop
					// early.
					for (int which = 0; which < count && !isCancelled(); which++) {		
						AudioItem item = playlist.getItem(which);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (audioCache.isTracked(key)) {
								CacheItem cacheItem = audioCache.getItem(key);
								// For example, with storage available and the file deleted, the
								// keep flag is cleared and the list is marked changed.
								if (cacheItem.keep) {
									if (!(canWriteToStorage && cacheFileExists(audioCache, cacheItem.fileName))) {
										audioCache.setKeepFlag(key, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canWriteToStorage && cacheFileExists(audioCache, cacheItem.fileName))
										audioCache.setKeepFlag(key, true);
									else
										audioCache.setState(key, CacheItem.CacheState.NONE);
									listChanged = true;
								}
								
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											audioCache.download(item.uri, false);
										}
									}
								} else {
									// A row still marked as playing or streaming is stopped unless
									// it is the current track of this playlist in the player.
									if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
										if (!isPlaylist || !isCurrentTrack) {
											audioCache.setState(key, CacheItem.CacheState.STOPPED);
											listChanged = true;
										}
									}
								}
							}
							
							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED when paused. In any other player state, continue
							// leaves the row untouched and does not mark a change.
							if (isPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										audioCache.setState(key, CacheItem.CacheState.STREAMING);
									else
										audioCache.setState(key, CacheItem.CacheState.PLAYING);
								} else if (audioService.isPaused()) {
									audioCache.setState(key, CacheItem.CacheState.PAUSED);
								} else
									continue;
								listChanged = true;
							}
						}
					}
				} else {
					// Without a bound player, only the keep and download-file reconciliation runs.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {		
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (audioCache.isTracked(key)) {
								CacheItem cacheItem = audioCache.getItem(key);
								if (cacheItem.keep) {
									if (!(canWriteToStorage && cacheFileExists(audioCache, cacheItem.fileName))) {
										audioCache.setKeepFlag(key, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canWriteToStorage && cacheFileExists(audioCache, cacheItem.fileName))
										audioCache.setKeepFlag(key, true);
									else
										audioCache.setState(key, CacheItem.CacheState.NONE);
									listChanged = true;
								}
							}
						}
					}
				}
			}
			return listChanged;
		}
		
		@Override
		protected void onPostExecute(Boolean listChanged) {
			// A cancelled task leaves the adapter alone. A change triggers a full redraw.
			if (!isCancelled()) {
				if (listChanged) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Created on the thread that builds the activity, and used to post dialog work from the fetch
	 * listeners.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * "Requested" is set before bindService so onStart does not bind twice while a connection is
	 * pending. onStop unbinds if either flag is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	private AudioService audioService;
	/**
	 * On connect it either hands this playlist to a service that has none, or adopts the service's
	 * own instance when the two match. The service and the list then share one current index and
	 * playback state. It then starts a cache sync, handles pending autoplay and rebuilds the
	 * options menu.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder)service).service.get();
			audioServiceBound = true;
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setSyncEnabled(true);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setSyncEnabled(true);
					
					// recyclerView is set in onCreate, before any bind is issued in onStart.
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null)  
						adapter.setPlaylist(servicePlaylist);
				}
				
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();
					
				// autoPlayTrack comes from the launch intent. The track plays only if the player
				// is stopped, or paused on another playlist, so an ongoing session here is not
				// restarted. The request is cleared either way.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || 
						audioService.isPaused() && !samePlaylist)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Rebuilding the menu lets onPrepareOptionsMenu re-evaluate goto_current_track now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};
	
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private AudioCacheService audioCache;
	/**
	 * On connect it opens the shared cache file and then merges this podcast's own cache file. It
	 * re-enables sync if the service holds a matching playlist, gives the adapter the cache as its
	 * track source and starts a sync.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder)service).service.get();
			audioCacheBound = true;
			audioCache.openCacheFile("audio_cache.dat");
			audioCache.mergeCacheFile("Podcast5647_cache.dat");
			if (audioService != null && playlist != null) {
	 			if (playlist.matches(audioService.getPlaylist())) {
	 				audioService.setSyncEnabled(true);
	 			}
			}
			
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setTrackSource(audioCache);
			
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Detaching the adapter's track source stops rows from reading a cache that is gone.
			audioCacheBound = false;
			cacheDataSource = null;
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setTrackSource(null);
		}
	};

    /**
     * STATUS_CHANGE redraws the list. DELETED shows a toast only when the uri belongs to this
     * playlist. LOADED for either of the two cache files reruns the sync and redraws. ERROR shows
     * its message when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
        	
			if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
					playlist.indexOf(fromUri);
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
					if (playlist.indexOf(fromUri) != -1) {
						String msg = getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast5647.this, msg, Toast.LENGTH_LONG).show();
					}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast5647_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast5647.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * -1 means no ringtone request is pending. These hold the sound group and track across
	 * permission dialogs and the settings screen.
	 */
	private int pendingRequestGroup = -1;
	private int pendingRequestItem = -1;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
	 * rows, POSITION_CHANGED moves the seek bar and updates the time text, and ERROR puts the
	 * message into the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isMyPlaylist = isPlayingThisPlaylist();
			if (!isMyPlaylist)
				return;
			
			if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	        } else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same value drives the seek bar progress and TimeFormatter.formatTime.
					// The seek bar update runs only when seekBar is non-null.
					int seekPos = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					if (timeCurrentView == null)
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					if (timeCurrentView != null)
						timeCurrentView.setText(TimeFormatter.formatTime(seekPos));
				}
	        } else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the stored repeat mode and the
	 * current shuffle mode, reconcile it with the service through setPlaylistOnService and refresh
	 * the list. LOADED also saves it, and EXPANDED hides the refresh spinner. NOT_LOADED starts an
	 * expansion, giving a load, expand, save chain. ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service has no playlist or its playlist matches the current one,
				// and false with no service. It is computed before the field is replaced, so it
				// compares against the outgoing playlist.
				boolean isPlaylist = audioService != null ? audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the playlist is swapped, so the new playlist keeps the outgoing
				// playlist's shuffle setting.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Podcast5647_PlaylistManager.getLoadedPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistOnService(playlist);
					refreshList();
					savePlaylist();
					
					if (isPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaylist = audioService != null ? audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
 
				Playlist managerPlaylist = Podcast5647_PlaylistManager.getLoadedPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistOnService(playlist);
					refreshList();
					if (isPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must be a PlaylistStatus constant name, because valueOf
					// throws for anything else.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Track index requested by the launch intent, or -1 for none.
	 */
	private int autoPlayTrack = -1;
	
	private int ignoredWindowFlag = -536870913;
	private int ignoredWindowFlagCopy = -536870913;
	
	/**
	 * Switches for the context menu sound, share and options-menu share entries. All of them start
	 * enabled.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;

	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time view between visible and invisible. blinkVisible holds the state to
	 * apply next.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Shows the service position on the seek bar and the time text. A position of -1 resets the
	 * text to "0:00". It posts itself again after 1000 ms only while the service is playing, so
	 * pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) 
				return;
			
			int seekPos = audioService.getPosition();
			if (seekPos != -1) { 
				seekBar.setProgress(seekPos);
				if (timeCurrentView == null)
					timeCurrentView = (TextView)findViewById(R.id.time_current);
				if (timeCurrentView != null)
					timeCurrentView.setText(TimeFormatter.formatTime(seekPos));
			} else {
				seekBar.setProgress(seekPos);
				if (timeCurrentView == null)
					timeCurrentView = (TextView)findViewById(R.id.time_current);
				if (timeCurrentView != null)
					timeCurrentView.setText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};
	
	/**
	 * A service playlist that neither is this object nor matches it is left alone, and the method
	 * returns. For a matching copy, the service's current track is carried into this playlist: the
	 * service index is used if its item equals the service's current item, otherwise the current
	 * item is looked up here by item and then by uri. For example, a service index 4 that no
	 * longer holds the playing item, found at 6 here, gives current index 6. The playback state is
	 * copied before the playlist is installed.
	 */
	private void setPlaylistOnService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.empty();
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.matches(playlist))
						return;
					
					int which = servicePlaylist.getCurrentIndex();
					if (which == -1 || !AudioItem.areSame(servicePlaylist.getItem(which), audioService.getCurrentItem())) { 
						which = -1;
						
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							which = playlist.indexOf(currentTrack);
							if (which == -1)
								which = playlist.indexOf(currentTrack.uri);
						}
					}
					
					if (playlist.isValidIndex(which))
						playlist.setCurrentIndex(which);
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}
	
	private Toast toast = null;
	
	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value.
	 */
	private String getRingtoneTypeName(int whichRingtone) {
		int resId = 0;
		switch (whichRingtone) {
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
				throw new IllegalArgumentException("Invalid type: " + whichRingtone);
		}
		return getString(resId);
	}

	/**
	 * Lower-cases the fixed word, giving "podcast_event".
	 */
	private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Publishes a playlist shell (name, manual expand mode, current shuffle, repeat OFF, detail
	 * activity) to the manager. It then asks the manager to expand it from the four resource
	 * arrays and save the result to the playlist file. The spinner stays up until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast5647_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast5647/podcast_playlist_39";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5647_Episode";
		
		Playlist playlist = expander.build();
		Podcast5647_PlaylistManager.setLoadedPlaylist(playlist);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5647_track_files);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5647_track_titles);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5647_track_descriptions);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5647_track_types);
    	intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5647_playlist.json");
    	intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	
    	showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist and cache,
	 * then restores the saved scroll position. Pending autoplay follows the same rule as on
	 * service connect. autoPlayFirst is cleared only when both playlist and service exist and a
	 * request was handled.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast5647));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCache != null)
					adapter.setTrackSource(audioCache);
			}
		}
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || 
					audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || 
					audioService.isPaused() && !samePlaylist)
					playTrack(0);
			} else
				return;
			autoPlayFirst = false;
		}
	}

	/**
	 * Sets the playlist's current index even when the service is missing. With a service and an
	 * adapter item, it installs the playlist and sends the play action with the index, plus the
	 * saved cache progress as SEEK_TO when it is zero or more. A service that is not yet bound is
	 * bound with the same intent.
	 */
	private void playTrack(int which) {
		if (playlist != null)
			playlist.setCurrentIndex(which);
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(which);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setSyncEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", which);
			if (audioCache != null) {
				int savedPosition = audioCache.getProgress(item.uri);
				if (savedPosition >= 0)
					intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", savedPosition);
			}
			startService(intent);
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Prefers the playlist's shuffle mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode; 
	}
	
	/**
	 * Scrolls to the index savePlaybackState stored under listIndex, or to the top when none is
	 * stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
	        int firstVisibleItem = prefs.getInt(PREF_LIST_INDEX, 0);
	        if (layoutManager != null)
	        	layoutManager.scrollToPosition(firstVisibleItem);
		}
	}
	
	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible (-1). With a
	 * playlist it also stores its playback state name and current index. Nothing is saved before
	 * the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItem == -1)
				firstCompletelyVisibleItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstCompletelyVisibleItem);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * True only when a service and a playlist exist and the service's playlist matches. Whether
	 * audio is playing is not checked.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false;
	}

	private int displayRotation = -1;
	
	/**
	 * From API 23 the system must grant write-settings access; earlier versions need no grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Podcast5647.this);
		}
		return true;
	}
	
	/**
	 * Only a reported phone type of none counts as no phone service. A missing TelephonyManager
	 * counts as having one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		return true;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Puts the progress view on the refresh item, or records the request until onCreateOptionsMenu
	 * finds the item.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenActionReady = false;
		} else
			startProgressWhenActionReady = true;
	}

	/**
	 * Also drops any deferred request, so a later menu build does not show the spinner.
	 */
	private void hideRefreshAction() {
			if (refreshMenuItem != null) 
				MenuItemCompat.setActionView(refreshMenuItem, null);
			startProgressWhenActionReady = false;
	}
	
	/**
	 * The manager's static loaded playlist must be set before SAVE is sent, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.action.SAVE", null, this, Podcast5647_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5647_playlist.json");
    	Podcast5647_PlaylistManager.setLoadedPlaylist(playlist);
    	startService(intent);
	}

	/**
	 * The track index becomes every entry's item id. A remote track not yet downloaded gets
	 * download, cancel, stream, pause, stop and rewind entries according to its cache state and
	 * the player. A local or downloaded track gets play, pause, stop, rewind and delete. Share,
	 * track info and the allowed sound entries are added in both cases. Nothing is added for an
	 * invalid index.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int which)
 {
		if (playlist != null && playlist.isValidIndex(which)) {
			AudioItem item = playlist.getItem(which);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCache != null) {
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCache.isDownloaded(item.uri)) {
					if (cacheDownloadsEnabled) {		
						String key = item.uri;
						
						boolean enqueue = false;
						if (audioCache != null) {
				    		CacheItem.CacheState state = audioCache.getState(key);
				    		// Enqueueing is offered unless the track is already queued,
				    		// downloading, downloaded or playing. For example, NONE or STOPPED
				    		// allows it, QUEUED does not.
				    		enqueue = state != CacheItem.CacheState.QUEUED
				    				&& state != CacheItem.CacheState.DOWNLOADING
				    				&& state != CacheItem.CacheState.DOWNLOADED
				    				&& state != CacheItem.CacheState.PLAYING;
						}

						if (enqueue) {
							// Download-and-play is hidden while the track is being streamed, and
							// plain Download remains.
							if (audioCache.getState(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, which, 0, R.string.audio_context_menu_download_and_play);
							menu.add(MENU_GROUP_DOWNLOAD, which, 0, R.string.audio_context_menu_download);
						}
					}
					
					boolean isDownloading = false;
					if (audioCache != null)
						isDownloading = audioCache.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
					
					if (isDownloading)
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, which, 0, R.string.audio_context_menu_cancel_download);
					
					boolean canStream = false;
					if (audioCache != null) {
			    		CacheItem.CacheState state = audioCache.getState(item.uri);
			    		// Streaming is offered unless the track is streaming, downloading,
			    		// downloaded or playing.
			    		canStream = state != CacheItem.CacheState.STREAMING
			    				&& state != CacheItem.CacheState.DOWNLOADING
			    				&& state != CacheItem.CacheState.DOWNLOADED
			    				&& state != CacheItem.CacheState.PLAYING;
					}
					
					if (canStream)
						menu.add(MENU_GROUP_STREAM, which, 0, R.string.audio_context_menu_stream);
					
					// True only for the current row of the playlist the service holds.
					boolean isPlaying = (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(which));
					if (isPlaying && audioService.isPlaying())
						menu.add(MENU_GROUP_PAUSE, which, 0, R.string.audio_context_menu_pause);
					
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, which, 0, R.string.audio_context_menu_stop);
						
						int position = -1;
						if (audioService != null)
							position = audioService.getPosition();
						if (position > 0)
							menu.add(MENU_GROUP_REWIND, which, 0, R.string.audio_context_menu_rewind);
					} else {
						// A row that is not playing gets Rewind when the cache holds saved
						// progress above zero.
						if (audioCache.getProgress(item.uri) > 0)
							menu.add(MENU_GROUP_REWIND, which, 0, R.string.audio_context_menu_rewind);
					}

				} else {
					boolean isCurrentPlaylistTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(which);
					AudioService.PlaybackState currentPlaybackState = playlist.playbackState;
					
					// Play is offered unless this row is the current track and the playlist's
					// state is Playing.
					if (!isCurrentPlaylistTrack || currentPlaybackState != AudioService.PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, which, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentPlaylistTrack) {
						if (currentPlaybackState == AudioService.PlaybackState.Playing || 
							currentPlaybackState == AudioService.PlaybackState.Preparing)
		        			menu.add(MENU_GROUP_PAUSE, which, 0, R.string.audio_context_menu_pause);
	
						if (currentPlaybackState != AudioService.PlaybackState.Stopped)
		        			menu.add(MENU_GROUP_STOP, which, 0, R.string.audio_context_menu_stop);
						
						int position = -1;
						if (audioService != null)
							position = audioService.getPosition();
						if (position > 0)
							menu.add(MENU_GROUP_REWIND, which, 0, R.string.audio_context_menu_rewind);
					} else {
						if (audioCache.getProgress(item.uri) > 0)
							menu.add(MENU_GROUP_REWIND, which, 0, R.string.audio_context_menu_rewind);
					}
					
					if (item != null) {
						if (audioCache.isDownloaded(item.uri))
							menu.add(MENU_GROUP_DELETE, which, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE, which, 0, R.string.audio_context_menu_share);
			// Track info and the three sounds, handled by onContextItemSelected.
			menu.add(MENU_GROUP_TRACK_INFO, which, 0, R.string.track_info_dialog_title);
			if (ringtoneAllowed)
				menu.add(CONTEXT_GROUP_RINGTONE, which, 0, R.string.ringtone);
			if (notificationAllowed)
				menu.add(CONTEXT_GROUP_NOTIFICATION, which, 0, R.string.notification_sound);
			if (alarmAllowed)
				menu.add(CONTEXT_GROUP_ALARM, which, 0, R.string.alarm_sound);
		}
	}

	/**
	 * A negative index is ignored. The playlist is published through the manager's static slot so
	 * the detail activity can read it, and the launch goes through AdManager.
	 */
	@Override
	public void onItemClick(final int which) {
		if (which < 0)
			return;
		
    	Intent intent = new Intent(this, Podcast5647_Episode.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", which);
		Podcast5647_PlaylistManager.setLoadedPlaylist(playlist);
		AdManager.launch(this, new IntentLauncher(this, intent));
	}

	private static final int				DIALOG_TRACK_INFO = 2;
	private static final int				DIALOG_METADATA = 3;
	 
	/**
	 * After the write-settings screen, a granted permission resumes the pending request at the
	 * storage-permission step. A refusal clears the pending fields.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestGroup != -1 && pendingRequestItem != -1)
						ensureStoragePermissionThenSet(pendingRequestGroup, pendingRequestItem);
				} else {
					pendingRequestGroup = -1;
					pendingRequestItem = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override 
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Prev and next go to the service when it holds this
	 * playlist; otherwise they only move the playlist's current index and redraw. The shuffle
	 * button toggles SEQUENTIAL and SHUFFLE. The repeat button cycles the persisted mode OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast each time.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
		        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 without a playlist.
					intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
					startService(intent);
		        	
		        	String action = getAnalyticsEvent();
		        	String label = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
		        	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
		        	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
		    	if (isPlayingThisPlaylist()) {
		        	Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
		        	startService(intent);
		    	} else {
		    		if (playlist != null) {
		    			playlist.previous();
		    			
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null)
		    				adapter.notifyDataSetChanged();
		    		} else {
		    			String msg = getString(R.string.error_no_playlist);
		    			Toast.makeText(Podcast5647.this, msg, Toast.LENGTH_LONG).show();
		    		}
		    	}
			} else if (id == R.id.next) {
		    	if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        	startService(intent);
		    	} else {
		    		if (playlist != null) {
		    			playlist.next(Playlist.AdvanceMode.MANUAL);
		    			
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null)
		    				adapter.notifyDataSetChanged();
		    		} else {
		    			String msg = getString(R.string.error_no_playlist);
		    			Toast.makeText(Podcast5647.this, msg, Toast.LENGTH_LONG).show();
		    			return;
		    		}
		    	}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String text = "";
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					text = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					text = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, text);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	}
	
	/**
	 * The item id is the track index, and -1 means an entry not built by onCreateItemContextMenu,
	 * so it goes to super. Every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int which = item.getItemId();
		if (which == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
			case CONTEXT_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					// Write-settings access is checked first. Only then is storage permission
					// checked, inside ensureStoragePermissionThenSet.
					if (canWriteSettings())
						ensureStoragePermissionThenSet(CONTEXT_GROUP_RINGTONE, which);
					else
						requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, which);
				}
				break;

			case CONTEXT_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings())
						ensureStoragePermissionThenSet(CONTEXT_GROUP_NOTIFICATION, which);
					else
						requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, which);
				}
				break;

			case CONTEXT_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings())
						ensureStoragePermissionThenSet(CONTEXT_GROUP_ALARM, which);
					else
						requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, which);
				}
				break;

			case MENU_GROUP_DOWNLOAD: 
				if (playlist != null) {
					AudioItem selected = playlist.getItem(which);
					// Live streams and local tracks are never downloaded. Without a bound cache,
					// the same request is sent as a DOWNLOAD intent to the cache service.
					if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
						if (audioCache != null) 
							audioCache.download(selected.uri, false);
						else {
							Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", selected.uri);
							intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
	
			case MENU_GROUP_DOWNLOAD_AND_PLAY: 
				if (playlist != null) {
					AudioItem selected = playlist.getItem(which);
					if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
						// A fresh request code per call keeps each track's pending play intent
						// distinct.
						int requestCode = RequestCodes.next();	
						PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, which, selected.title, requestCode);
						if (playPendingIntent != null) {
							if (audioCache != null) 
								audioCache.startDownload(selected.uri, false, true, playPendingIntent);
							else {
								Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", selected.uri);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							String msg = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(Podcast5647.this, msg, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD: 
				if (playlist != null && audioCache != null) {
					AudioItem selected = playlist.getItem(which);
					if (selected != null)
						audioCache.cancelDownload(selected.uri);
				}
				break;

			case MENU_GROUP_STREAM: 
			case MENU_GROUP_PLAY: 
				playTrack(which);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			
			case MENU_GROUP_STOP: 
				if (audioService != null && playlist != null) {
					// Stop and pause act only when the selected row is the current track of the
					// playlist the service holds.
					boolean isPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(which);
					if (isPlaylist) {
						audioService.playerType = 2;
						audioService.setSyncEnabled(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
	
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(which);
					if (isPlaylist) {
						audioService.playerType = 2;
						audioService.setSyncEnabled(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
	
			case MENU_GROUP_SHARE: {
				Intent intent = null;
				if (!shareEnabled)
					break;
				
				if (playlist != null) {
					AudioItem selected = playlist.getItem(which);
					if (selected != null) {
						// Uses the same now-playing text as the options menu share, with the
						// themed label as fallback when the text is empty.
						String extra = buildNowPlayingText(selected);
						if (extra.length() == 0)
							extra = getString(R.string.listening_to, ThemeResolver.getLabel(this, accentColor));
	
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, extra);
					} else {
						String msg = getString(R.string.error_could_not_get_selected_item);
		    			Toast.makeText(Podcast5647.this, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					String msg = getString(R.string.error_no_playlist);
	    			Toast.makeText(Podcast5647.this, msg, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null)
					startActivity(intent);
				break;
			}
			
			// For the current track it seeks the player to 0 and clears the saved progress. For
			// any other track it clears only the saved progress, which needs a bound cache. The
			// list is redrawn only when something changed.
			case MENU_GROUP_REWIND: {
				boolean setPosition = false;
				if (audioService != null && playlist != null) {
					boolean isPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(which);
					if (isPlaylist) {
						audioService.playerType = 2;
						audioService.setSyncEnabled(true);
						audioService.seekTo(0);
						if (audioCache != null)
							audioCache.setProgress(playlist.getUri(which), 0);
						setPosition = true;
					} else if (audioCache != null) {
						audioCache.setProgress(playlist.getUri(which), 0);
						setPosition = true;
					}
					
					if (setPosition) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case MENU_GROUP_DELETE: 
				if (playlist != null) {
					AudioItem selected = playlist.getItem(which);
					if (selected != null) {
						if (audioCache != null) 
							audioCache.deleteCache(selected.uri);
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			// Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
			// pendingTrackInfoItem.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(which);
					if (selected != null) {
						pendingTrackInfoItem = selected;
						showDialog(DIALOG_METADATA);
					}
				}
				break;
			default: 
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Sets up the list, restores dialog and status state, and reads autoPlayTrack from the launch
	 * intent. If the manager is already loading or expanding, no new load starts, and the spinner
	 * is restored during an expansion. Otherwise an expandable playlist is loaded in the
	 * background, while a fixed one is built directly from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast5647_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ThemeResolver.resolve(this);

		boolean restartMetadataService = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restartMetadataService = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null)
	        	setStatusText(statusText);
			
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} 

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		boolean playlistLoading = Podcast5647_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5647_track_types, R.array.Podcast5647_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Age limit 0 while track info is being shown or restored; otherwise 24*60*60*1000
				// = 86,400,000 ms.
				loadPlaylist(showingTrackInfo || restartMetadataService ? 0L : 24*60*60*1000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast5647/podcast_playlist_39";
				expander = expander.addTracks(this, R.array.Podcast5647_track_files, R.array.Podcast5647_track_titles, R.array.Podcast5647_track_descriptions, R.array.Podcast5647_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5647_Episode";
				playlist = expander.build();
				
				refreshList();
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5647_track_types, R.array.Podcast5647_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Podcast5647_PlaylistManager.isExpanding(this)) 
				showRefreshAction();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
    		displayRotation = display.getRotation();
		}
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView, and both OK and cancel clear
	 * showingTrackInfo so it is not restored. Cancelling the progress dialog aborts the running
	 * fetch and removes the dialog, so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;						
					}
				})
				.create();
				break;
			}
			case DIALOG_METADATA: {
				ProgressDialog pd = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				pd.setMessage(message);
				
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
            				removeDialog(DIALOG_METADATA);
						}
					}
				});
				dialog = pd;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * The refresh entry stays only when needRefreshAction is set. A spinner request made before
	 * the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (!shareMenuEnabled) 
			menu.removeItem(R.id.share);
		else {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) 
				showRefreshAction();
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
		View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}
	
	/**
	 * Cancels any running fetch and drops the pending item and the service reference before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Share builds its text from the service's now-playing text plus the current uri, or from the
	 * playlist's current item, falling back to the themed label. The mode entries apply silently
	 * and are reported unhandled without a playlist. goto_current_track opens the detail view for
	 * the current track. Refresh saves the list position, then expands again. An intent set here
	 * is launched only when the item was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.share: {
				String extra = "";
				if (audioService != null && audioService.hasNowPlaying()) {
					String loadedTitle = audioService.getNowPlayingText();
					if (loadedTitle != null && loadedTitle.length() > 0) {
						// The no_track text counts as nothing playing, so only the uri is shared.
						if (!loadedTitle.equals(getString(R.string.no_track)))
							extra = getString(R.string.listening_to, loadedTitle);
					} 
					
		    		AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						if (!extra.isEmpty()) 
							extra += " ";
						extra += currentTrack.uri;
					} 
					
		    	} else {
		    		if (playlist != null) {
		    			int which = playlist.getCurrentIndex();
	    				if (which != -1) {
			    			extra = buildNowPlayingText(playlist.getCurrentItem());
		    			}
		    		}
		    	}
				
				if (extra.length() == 0)
					extra = getString(R.string.listening_to, ThemeResolver.getLabel(this, accentColor));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
				
				startActivity(shareIntent);
				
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
				
			case R.id.shuffle_mode_off:
				if (playlist != null) 
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				else
					handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				if (playlist != null) 
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				else
					handled = false;
				break;
				
			case R.id.goto_current_track: {
				boolean error = true;
				if (playlist != null && audioService != null) {
					boolean isPlaylist = playlist.matches(audioService.getPlaylist());
					int current = playlist.getCurrentIndex();
					if (isPlaylist && (current != -1)) {
		    			intent = new Intent(this, Podcast5647_Episode.class);
		    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			intent.putExtra("TRACK_INDEX", current);
		    			Podcast5647_PlaylistManager.setLoadedPlaylist(playlist);
		    			error = false;
	    			} 
	    		}
	    		
				if (error) {
	    			String msg = getString(R.string.no_current_track);
	    			Toast.makeText(Podcast5647.this, msg, Toast.LENGTH_LONG).show();
	    			intent = null;
	    		}
				
				break;
			}

			case R.id.refresh: 
			{
				savePlaybackState();
				expandPlaylist();
				String action = getAnalyticsEvent();
				String label = getActivityTitleForAnalytics();
				break;
			}
				
			case R.id.stop:
				if (audioService != null) {
		        	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
			handled = handled || super.onOptionsItemSelected(item);
		else if(intent != null)
        	startActivity(intent);
		
		return handled;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5647_activity_title);
	}
	
	/**
	 * Saves the list position and playback state whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		savePlaybackState();
        retainingConfiguration = false;
	}
	
	/**
	 * For track info, each row shows heading, line and text when its field is non-empty and hides
	 * all three otherwise. The description scroll is applied by a post after layout. For the
	 * progress dialog, a live stream starts MetadataTask unless its last fetch failed. Other
	 * tracks start AssetInfoTask on the asset file descriptor or RemoteInfoTask on the uri.
	 * Without a pending item, the dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
							titleText.setText(title);
						}
						
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null)
								artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null)
								artistLine.setVisibility(View.VISIBLE);
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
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
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null)
								albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null)
								albumLine.setVisibility(View.VISIBLE);
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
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
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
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
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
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
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollview != null) {
									scrollview.post(new Runnable() {
										@Override
										public void run() {
											scrollview.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);
							if (descriptionText != null)
								descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			
			case DIALOG_METADATA: {
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;
					if (item.type.isLiveStream()) {
						if (isNewLastBadHtml(item.uri)) {
							pendingTrackInfoItem = item;
							LoadTask.Listener listener = new LoadTask.Listener() {

								@Override
								public void onLoaded(final Object metadata) {
									if (metadata != null) {
					    				showTrackInfo(item, (StreamInfo) metadata, null);
									} else if (handler != null) {
										// Records the failed stream, so the next request for it
										// skips the fetch and shows only the title.
										lastBadHtml = item.uri;
			            				handler.post(new Runnable() {
											@Override
											public void run() {
				            					removeDialog(DIALOG_METADATA);
				            					Toast.makeText(Podcast5647.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
											}
			            				});
			            			}
								}
							};
							MetadataTask connectTask = new MetadataTask(listener);
							trackInfoTask = connectTask;
							connectTask.execute(item.uri);
						} else
			        		showTrackInfo(item, StreamInfo.empty(), null);
					} else {
						pendingTrackInfoItem = item;
						
						LoadTask.Listener listener = new LoadTask.Listener() {
		
							@Override
							public void onLoaded(final Object tags) {
								if (tags != null) {
				    				showTrackInfo(item, null, (TrackDetails) tags);
								} else if (handler != null) {
		            				handler.post(new Runnable() {
										@Override
										public void run() {
			            					removeDialog(DIALOG_METADATA);
			            					Toast.makeText(Podcast5647.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
		            				});
		            			}
							}
						};

						if (item.isAsset()) {
							AssetInfoTask connectTask = new AssetInfoTask(listener);
							trackInfoTask = connectTask;
		        			try {
		        				String source = item.uri;
		        				String baseDir = playlist != null ? playlist.folder : null;
		        				// Asset paths are relative to the playlist folder: folder "audio"
		        				// and uri "a.mp3" open "audio/a.mp3".
		        				if (baseDir != null && !"".equals(baseDir))
		        					source = baseDir + "/" + source;
		        				connectTask.execute(getAssets().openFd(source));
		        			} catch (IOException e) {
		        				e.printStackTrace();
		        				trackInfoTask = null;
		    	    			pendingTrackInfoItem = null;
		    	    			if (handler != null) {
		    	    				handler.post(new Runnable() {
										@Override
										public void run() {
					            			removeDialog(DIALOG_METADATA);
										}
		    	    				});
		    	    			}
		        			}
						} else {
							RemoteInfoTask connectTask = new RemoteInfoTask(listener);
							trackInfoTask = connectTask;
							connectTask.execute(item.uri);
						}
					}
				} else {
        			if (handler != null) {
	    				handler.post(new Runnable() {
							@Override
							public void run() {
            					removeDialog(DIALOG_METADATA);
	    					}
        				});
	    			}
				}
				
			}
			break;
			
		}
	}

	/**
	 * goto_current_track is visible only when the service holds this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isPlaylist = playlist.matches(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				enabled = isPlaylist && (current != -1);
			}
			menuItem.setVisible(enabled);
    	}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request codes are the sound groups set by ensureStoragePermissionThenSet. A grant
	 * applies the matching type to the pending track, and the pending fields are cleared whatever
	 * the outcome.
	 */
	@Override 
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_GROUP_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case CONTEXT_GROUP_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case CONTEXT_GROUP_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestGroup = -1;
		pendingRequestItem = -1;
	}

	/**
	 * For expandable playlists, the manager's last status decides: EXPANDED expands again, SAVED
	 * reloads with a 24-hour age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Podcast5647_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24*60*60*1000L);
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
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the flag.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Stores the pending track info item only when there is one. The description scroll is stored
	 * only while the dialog shows and its view exists; otherwise onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and starts and binds the cache service, once per start. If the cache
	 * is still bound, it reopens the shared cache file and merges this podcast's file. Each
	 * receiver is registered only when it is null, and onStop unregisters it and sets it back to
	 * null.
	 */
	@Override
    public void onStart() {
        super.onStart();
		
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheBindRequested) {			
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (audioCacheBound && audioCache != null) {
			audioCache.openCacheFile("audio_cache.dat");
			audioCache.mergeCacheFile("Podcast5647_cache.dat");
		}
		
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null)
	    		localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		
		if (audioReceiver == null) {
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
	    		localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev22397.app218710.Podcast5647.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	    		localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync and unbinds the player. The adapter's track source is detached and the cache is
	 * asked to save before the cache is unbound and nulled, since both steps need it. Receivers
	 * are unregistered, cached views dropped and the spinner hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Podcast5647_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setTrackSource(null);
		
		AudioCacheService.requestSave(this, audioCache);
		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCache = null;
		}
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
	        audioCacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
	        audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
	    seekBar = null;

	   	hideRefreshAction();
	}
	
	/**
	 * -1 means no swatch, and the previous value is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        if (swatch != -1) 
        	this.toolbarSwatch = swatch;
	}

	@Override
	protected void onUserLeaveHint() {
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() { 
		return false;
	}

	/**
	 * Delegates to the shared helper with this activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return appActivityHelper.isReachable(this, "material");
	}
	
	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

}
