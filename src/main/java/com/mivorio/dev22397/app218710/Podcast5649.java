/*
 * Shows a podcast's track list in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setting for its tracks. onStart binds AudioService and AudioCacheService and registers
 * four local broadcast receivers, and onStop saves, unbinds and unregisters them, so the service
 * references are only usable between those two calls. The playlist is either built from resource
 * arrays in onCreate or obtained from Podcast5649_PlaylistManager through LOAD, EXPAND and SAVE
 * intents, which hands results back through its static current playlist and a broadcast. Context
 * menu entries carry the track index as item id and the action code as group id, and
 * onContextItemSelected dispatches on that pair.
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
 * Implements the adapter's row click and row context-menu callbacks, so the adapter asks this
 * activity to build each row's menu and to open a row. Most fields below either live only between
 * onStart and onStop or are carried across recreation through the saved-instance bundle written in
 * onSaveInstanceState and read back in onCreate.
 */
public class Podcast5649 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
   /**
    * Static switch checked in onCreateItemContextMenu: when false, the "download" and "download
    * and play" entries are never offered, while cancel, stream and playback entries still are.
    */
   private static boolean downloadOptionsEnabled = true;
   /**
    * Shared by every instance and consulted by isParentReachable with the key "material".
    */
   private static ParentChecker parentChecker = new ParentChecker();

   /**
    * -1 means not resolved yet; onCreate resolves it once through ThemeResolver, and both share
    * paths use it to get a fallback label when no track text is available.
    */
   int themeColor = -1;

   // THIS KEEPS TRACK OF THE PENDING PERMISSION REQUEST
   private int pendingPermissionType = -1;
   /**
    * Together with the type above, remembers which sound request is in flight across the settings
    * screen and the permission prompt. Type 1 is ringtone, 2 notification and 3 alarm; the type is
    * also passed as the permission request code, so onRequestPermissionsResult can match it. Both
    * are -1 when nothing is pending and are reset after every outcome.
    */
   private int pendingPermissionIndex = -1;

   /**
    * Taken from the binder in audioConnection and cleared in onDestroy; it stays non-null after an
    * unexpected disconnect, so callers also check audioBound where that matters.
    */
   private AudioService audioService;
   /**
    * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
    * at most one instance listens at a time; the same pattern holds for the other three receivers.
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set when cacheConnection connects and nulled in onStop after unbinding; every cache call
    * first checks it for null and falls back to an intent where a fallback exists.
    */
   private AudioCacheService audioCacheService;
   private AudioCacheServiceReceiver audioCacheReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Local broadcasts stay inside this app process; all four receivers are registered and
    * unregistered through this one instance.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * The most recently started reconcile pass; onStop cancels it, and each new connection or cache
    * LOADED broadcast replaces it with a fresh task.
    */
   private CacheRefreshTask cacheRefreshTask;
   /**
    * Inflated once in onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
    * onSaveInstanceState to capture the description scroll offset.
    */
   private View trackInfoView;

   // SAVE TRACK INFO DURING CONFIGURATION CHANGES
   int trackInfoScrollY;
   /**
    * These texts are what dialog 2 displays; they are written by the tag loader or showTrackInfo
    * before showDialog(2), and saved under the TrackInfo* keys so the dialog can be refilled after
    * recreation.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * The item whose info the progress dialog (id 3) is loading; saved as the "GettingTrackInfo"
    * parcelable, so a recreated activity re-runs the load when the dialog is prepared again.
    */
   AudioItem pendingTrackItem;
   /**
    * The running tag or metadata task; cancelling the progress dialog and onDestroy both cancel
    * it, and every result path sets it back to null.
    */
   LoadTask trackInfoLoader;
   /**
    * URI of the last live stream whose status page produced no result; isNewHtml compares against
    * it so that page is not fetched again, and it survives recreation under the "LastBad7Html"
    * key.
    */
   volatile String lastBadHtml;

   /**
    * Replaced on every PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, or built directly in
    * onCreate; when the service already holds a matching list, the service's own instance is
    * adopted so both share one current index.
    */
   private Playlist currentPlaylist;
   private TrackSource cacheList;

   private PlayMode playMode = PlayMode.STREAM;
   private Toast toast = null;

   private int pendingSeekPosition = -536870913;
   private int lastSeekPosition = -536870913;
   /**
    * audioBound becomes true once the connection arrives, while audioStarted becomes true as soon
    * as a bind is requested; onStart binds only when both are false, and onStop unbinds when
    * either is true.
    */
   private boolean audioBound = false;
   private boolean audioStarted = false;
   /**
    * Same pairing as the audio flags: cacheStartRequested is set when onStart starts and binds the
    * cache service, and cacheBound once the connection arrives.
    */
   private boolean cacheBound;
   private boolean cacheStartRequested;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   /**
    * True when the track resources need expansion by the playlist manager; it selects loading or
    * expanding over building the list in place, and is saved under "PlaylistIsExpandable".
    */
   private boolean playlistExpandable;
   private int toolbarSwatch;
   /**
    * When true, the first track is started as soon as both service and playlist are available;
    * onCreate resets it to false.
    */
   private boolean pendingAutoPlay;
   /**
    * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
    * cleared again in onPause.
    */
   private boolean configurationChanging;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * These four switches gate the ringtone, notification, alarm and share entries in the row menu
    * and the matching branches in onContextItemSelected.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;
   /**
    * Toggled by the blinker each time it runs, so the elapsed-time view alternates between visible
    * and invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Held only while the refresh action is present in the menu; null means startRefreshProgress
    * cannot attach a spinner yet.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it once
    * the refresh item is found, and it is saved under "StartProgressWhenActionReady".
    */
   private boolean refreshProgressShown;
   /**
    * Decides whether the refresh action stays in the options menu; it is set only when the
    * playlist is expandable.
    */
   private boolean refreshNeeded;
   /**
    * Last text put in the track title view; saved under "StatusText" and re-applied through
    * setTrackTitle in onCreate.
    */
   private String statusText;
   /**
    * True while dialog 2 is up; its OK and cancel handlers clear it, and onPrepareDialog only
    * fills the views when it is set.
    */
   boolean trackInfoShowing;
   /**
    * Created while the activity is constructed, so it posts to the main thread; task listeners use
    * it for every dialog swap and view update.
    */
   private final Handler mainHandler = new Handler();

   /**
    * Display rotation captured at the end of onCreate.
    */
   private int lastRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is consumed
    * and reset to -1 the first time both the service and the playlist are ready, either in
    * audioConnection or in refreshAdapter.
    */
   private int autoPlayTrack = -1;

   /**
    * Playback service connection; when a playlist is already loaded, it reconciles that list with
    * whatever the service holds and then handles any pending auto-play.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder is a ServiceBinder whose service field holds the running service; it is cast
         // to AudioService here.
         audioService = (AudioService)((ServiceBinder)binder).service.get();
         audioBound = true;
         // Without a loaded playlist nothing is reconciled here; the later PLAYLIST_LOADED or
         // PLAYLIST_EXPANDED broadcast does it through syncWithServicePlaylist.
         if (currentPlaylist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // THE SERVICE HAS A PLAYLIST - MAKE SURE IT IS THE ONE WE JUST LOADED
               if (currentPlaylist.matches(servicePlaylist)) {
                  // Adopting the service's instance means index changes made by the service show
                  // directly in this list, and the adapter is switched to the same object.
                  currentPlaylist = servicePlaylist;
                  // Player type 2 is the same value every play intent from this activity carries.
                  audioService.playerType = 2;
                  audioService.setSyncEnabled(true);
                  TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // THE SERVICE DOES NOT HAVE A PLAYLIST - PROVIDE IT
               audioService.setPlaylist(currentPlaylist);
               audioService.playerType = 2;
               audioService.setSyncEnabled(true);
            }
            // Service state is now readable, so a reconcile pass can mark the playing or paused
            // track in the cache.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
               cacheRefreshTask.execute();
            }
            if (autoPlayTrack >= 0) {
               // As in refreshAdapter, only a stopped service, or one paused on another playlist,
               // is started, so a recreation does not interrupt current playback.
               if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrack);
               }
               // The request is dropped even when the check above declined to play, so it is never
               // retried later by refreshAdapter.
               autoPlayTrack = -1;
               pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }
         // Forces onPrepareOptionsMenu to run again, so "go to current track" appears once the
         // service is known to play this list.
         supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; the audioService reference remains until onDestroy, which is
         // why the other checks are done on the reference.
         audioBound = false;
      }
   };

   /**
    * Cache service connection; it loads the cache files, points the adapter at the service as its
    * track source and starts a reconcile pass.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // Same binder layout as the playback service, with the service read from the
         // ServiceBinder.
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
         cacheBound = true;
         // The shared cache file is opened first and this screen's own cache file is merged into
         // it; onStart repeats the same pair when the service is already bound, and the LOADED
         // receiver accepts either file name.
         audioCacheService.openCacheFile("audio_cache.dat");
         audioCacheService.mergeCacheFile("Podcast5649_cache.dat");
         // Sync is enabled only when the service is playing this very playlist, so another
         // screen's playback is left alone.
         if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist())) {
            audioService.setSyncEnabled(true);
         }
         // Giving the adapter the cache lets each row show its download state; onStop and a
         // disconnect set the source back to null.
         TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setTrackSource(audioCacheService);
         }
         // Each connect starts its own reconcile pass, replacing the field's earlier task without
         // cancelling it.
         cacheRefreshTask = new CacheRefreshTask();
         if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Clears the flag and detaches the adapter, but audioCacheService keeps its reference
         // until onStop nulls it.
         cacheBound = false;
         cacheList = null;

         TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setTrackSource(null);
         }
      }
   };

   /**
    * Each run shows or hides the elapsed-time view according to blinkVisible and then flips it, so
    * consecutive runs alternate visible, invisible, visible.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Copies the service position into the seek bar and elapsed-time text, then reposts itself one
    * second later while playback continues; once the service reports not playing, the chain stops
    * until something posts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Both the service and the seek bar are required; the runnable quietly ends when either
         // is missing.
         if (audioService == null || seekBar == null) {
            return;
         }

         int pos = audioService.getPosition();
         // -1 is passed to the seek bar unchanged and the text shows 0:00; any other value is
         // formatted by TimeFormatter.
         if (pos == -1) {
            seekBar.setProgress(pos);
            if (timeCurrentView == null) {
               timeCurrentView = (TextView)findViewById(R.id.time_current);
            }
            if (timeCurrentView != null) {
               timeCurrentView.setText("0:00");
            }
         } else {
            seekBar.setProgress(pos);
            if (timeCurrentView == null) {
               timeCurrentView = (TextView)findViewById(R.id.time_current);
            }
            if (timeCurrentView != null) {
               timeCurrentView.setText(TimeFormatter.formatTime(pos));
            }
         }
         // Reposting through the seek bar ties the callback to that view's message queue, and only
         // a playing service keeps the loop alive.
         if (audioService.isPlaying()) {
            // UPDATE PROGRESS AGAIN AFTER 1 SECOND
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   /**
    * Wraps createPlayIntent as a service PendingIntent. Because pending intents that differ only
    * in extras are treated as the same, callers pass a fresh RequestCodes.next() value so each
    * track keeps its own index and title; with flags 0 an existing match would be reused as is.
    */
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String playName, int requestCode) {
      return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, position, playName), 0);
   }

   /**
    * Builds the PLAY intent for AudioService with the track index, player type 2 and the playlist
    * manager's action prefix.
    */
   private static Intent createPlayIntent(Context context, Playlist playlist, int position, String playName) {
      Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", position);
      intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
      // The playlist id is added only when a playlist is given, so callers may pass null and still
      // get a playable intent.
      if (playlist != null) {
         intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
      }
      // The action prefix tells the receiving service which playlist manager's actions to use for
      // this screen.
      intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX", Podcast5649_PlaylistManager.getActionPrefix());

      // The title extra is omitted for null or empty names rather than sent as an empty string.
      if (playName != null && !playName.isEmpty()) {
         intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", playName);
      }
      // A second PendingIntent rides along that asks the playlist manager to load
      // "Podcast5649_playlist.json", so the service can trigger the load of this screen's saved
      // list itself.
      Intent loadIntent = Podcast5649_PlaylistManager.createLoadIntent(context, "Podcast5649_playlist.json");
      PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
      intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
      return intent;
   }

   /**
    * Builds share text of the form "title (artist, album, date) uri" inside the listening_to
    * string. With title "T", artist "A", album "B" and no date the name is "T (A, B) " plus the
    * URI; a track without a title yields just its URI, and a null track yields an empty name.
    */
   private String describeTrack(AudioItem track) {
      String trackName = "";
      if (track != null) {
         String trackTitle = track.title;
         if (trackTitle != null && trackTitle.length() > 0) {
            trackName = trackTitle;
            String artist = track.artist;
            String album = track.album;
            String dateText = track.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = dateText != null && dateText.length() > 0;
            // The parenthesised part appears only when at least one of artist, album or date is
            // non-empty, and its pieces are joined with ", " in that order.
            if (hasArtist || hasAlbum || hasDate) {
               trackName += " (";
               if (hasArtist) {
                  trackName += artist;
                  if (hasAlbum) {
                     trackName += ", " + album;
                  }
                  if (hasDate) {
                     // The stored date text goes through DateParser and is shown as an abbreviated
                     // date, without the time of day.
                     Date date = DateParser.parse(dateText);
                     trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasAlbum) {
                  trackName += album;
                  if (hasDate) {
                     Date date = DateParser.parse(dateText);
                     trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasDate) {
                  Date date = DateParser.parse(dateText);
                  trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               trackName += ")";
            }
            if (trackName.length() > 0) {
               trackName += " ";
            }
            trackName += track.uri;
         } else {
            String fileName = track.uri;
            if (fileName != null && fileName.length() > 0) {
               trackName = track.uri;
            }
         }
      }
      // The name is inserted into the localized listening_to format string.
      return getString(R.string.listening_to, trackName);
   }

   /**
    * These overrides feed the base activity: the analytics title and type, no custom window color,
    * a list rather than a detail screen, and a toolbar.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast5649_activity_title);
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
    * Parent activity class names come from a string array resource.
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
      // Parent reachability is delegated to the shared checker with the key "material".
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   private static String getPodcastEventName() {
      return "Podcast".toLowerCase() + "_event";
   }

   /**
    * Request code 50 is the return from the system write-settings screen opened by
    * requestWriteSettingsPermission. If access was granted and a request is still pending, it
    * continues with the storage permission step; otherwise the pending request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            // Both values must still be set, because the dialog's cancel paths may already have
            // cleared them.
            if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
               requestRingtonePermission(pendingPermissionType, pendingPermissionIndex);
            }
         } else {
            // Write access was not granted, so the request ends here without any message.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
         }
      }
      // The base class also sees every result, including code 50.
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the transport buttons and the shuffle and repeat indicators. Play always hands this
    * playlist to the service and starts it at the list's current index, or 0 without a list; pause
    * and stop only send the action, and all of them need the service reference.
    */
   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }

      int id = v.getId();
      // Play replaces whatever list the service had with this one, unlike the row menu's pause and
      // stop, which check for a match first.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
            int currentIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            startService(intent);
            getPodcastEventName();
            getActivityTitleForAnalytics();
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
         // While the service plays this list, prev and next are sent to the service; otherwise
         // only the list's own cursor moves and the rows are redrawn, so nothing starts playing.
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (currentPlaylist != null) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
         }
      } else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (currentPlaylist != null) {
            currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
         }
      } else if (id == R.id.indicator_shuffle) {
         // DETERMINE THE CURRENT SHUFFLE MODE AND CHANGE TO THE OTHER
         Playlist.ShuffleMode mode =
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
               Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
         // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes back
         // to SEQUENTIAL. The toast text follows the new mode.
         String message = getString(mode == Playlist.ShuffleMode.SHUFFLE ? //
            R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
         setShuffleMode(mode, message);
      } else if (id == R.id.indicator_repeat) {
         // DETERMINE THE CURRENT REPEAT MODE AND CHANGE TO THE NEXT MODE IN THE SEQUENCE:
         // (OFF) -> (REPEAT ONE) -> (REPEAT ALL) -> (OFF) ...
         Playlist.RepeatMode repeat = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
         switch (repeat) {
         case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
         case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
         case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
         default:
            break;
         }
      }
   }

   /**
    * Dispatches row menu entries built in onCreateItemContextMenu: the group id is the action code
    * and the item id is the track index. Groups not listed fall through to the base class, whose
    * answer is returned; handled groups always return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // THE ITEM ID CARRIES THE TRACK INDEX
      int index = item.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      // Codes: 1 to 3 set a system sound, 4 share, 6 info, 11 download and play, 12 download, 13
      // cancel, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete from cache.
      int groupId = item.getGroupId();
      switch (groupId) {
      case 1:
         // SET AS RINGTONE
         {
            // The system sound path needs write-settings access first; when it is already granted
            // this goes straight to the storage permission step, otherwise the settings screen is
            // offered. The code 1, 2 or 3 travels on as the pending type.
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestRingtonePermission(1, index);
               } else {
                  requestWriteSettingsPermission(1, index);
               }
            }
         }
         break;
      case 2:
         // SET AS NOTIFICATION SOUND
         {
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestRingtonePermission(2, index);
               } else {
                  requestWriteSettingsPermission(2, index);
               }
            }
         }
         break;
      case 3:
         // SET AS ALARM SOUND
         {
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestRingtonePermission(3, index);
               } else {
                  requestWriteSettingsPermission(3, index);
               }
            }
         }
         break;
      case 4:
         // SHARE SONG
         {
            // Sends the describeTrack text as plain text through ACTION_SEND; a missing playlist
            // or item becomes an error toast instead.
            if (shareEnabled) {
               Intent intent = null;
               int errorResourceId = 0;
               if (currentPlaylist != null) {
                  AudioItem track = currentPlaylist.getItem(index);
                  if (track != null) {
                     String trackName = describeTrack(track);
                     if (trackName.length() == 0) {
                        trackName = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, trackName);
                  } else {
                     errorResourceId = R.string.error_could_not_get_selected_item;
                  }
               } else {
                  errorResourceId = R.string.error_no_playlist;
               }
               if (intent != null) {
                  startActivity(intent); // LET THE USER CHOOSE A SHARE HANDLER
               } else {
                  Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      case 6:
         // SHOW SONG INFO
         {
            if (currentPlaylist != null) {
               AudioItem track = currentPlaylist.getItem(index);
               if (track != null) {
                  // The item is parked before showDialog(3), because onPrepareDialog for the
                  // progress dialog reads it to pick and start the right loader.
                  pendingTrackItem = track;
                  showDialog(3);
               }
            }
         }
         break;

      case 11:
         // DOWNLOAD AND THEN PLAY SELECTED SONG
         {
            // Download-and-play is offered only for downloadable items that are not live streams,
            // and the same check is repeated here before acting.
            if (currentPlaylist != null) {
               AudioItem track = currentPlaylist.getItem(index);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  // PLAY INTENT TO FIRE WHEN THE DOWNLOAD COMPLETES
                  int requestCode = RequestCodes.next();
                  // The play intent fires when the download completes; its fresh request code
                  // keeps it apart from other tracks' pending play intents.
                  PendingIntent autoplayIntent = createPlayPendingIntent(this, currentPlaylist, index, track.title, requestCode);
                  if (autoplayIntent != null) {
                     // A bound cache service gets a direct call; otherwise a DOWNLOAD intent with
                     // the AUTOPLAY extras starts the service, which then receives the same
                     // pending play intent.
                     if (audioCacheService != null) {
                        audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
                     } else {
                        Intent intent =
                           new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                     }
                     getPodcastEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
         break;

      case 12:
         // DOWNLOAD SELECTED SONG
         {
            if (currentPlaylist != null) {
               AudioItem track = currentPlaylist.getItem(index);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false starts it
                  // instead of the direct call.
                  if (audioCacheService == null) {
                     Intent intent =
                        new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", track.uri);
                     intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                     startService(intent);
                  } else {
                     audioCacheService.download(track.uri, false);
                  }
               }
            }
         }
         break;
      case 13:
         // CANCEL DOWNLOAD OF SELECTED SONG
         {
            // Cancelling needs the bound cache service; there is no intent fallback, so the entry
            // does nothing while unbound.
            if (currentPlaylist != null && audioCacheService != null) {
               AudioItem track = currentPlaylist.getItem(index);
               if (track != null) {
                  audioCacheService.cancelDownload(track.uri);
               }
            }
         }
         break;
      case 14:
      case 15:
         // START SELECTED SONG
         {
            // Groups 14 (stream) and 15 (play) both end in playTrack, which picks any saved seek
            // position from the cache.
            playTrack(index);
            getPodcastEventName();
            getActivityTitleForAnalytics();
         }
         break;
      case 16:
         // PAUSE SELECTED SONG
         {
            // Pause and stop act only on the row that is current in the list the service is
            // playing, so a menu opened on another row does nothing.
            if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) &&
               currentPlaylist.isCurrent(index)) {
               audioService.playerType = 2;
               audioService.setSyncEnabled(true);
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;
      case 17:
         // STOP SELECTED SONG
         {
            if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) &&
               currentPlaylist.isCurrent(index)) {
               audioService.playerType = 2;
               audioService.setSyncEnabled(true);
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;
      case 18:
         // REWIND SELECTED SONG
         {
            // Rewind has two effects: for the service's current track it seeks to 0 and clears the
            // saved progress; for any other track it only clears the saved progress, which needs
            // the cache service. The rows are redrawn only when one of these happened.
            if (audioService != null && currentPlaylist != null) {
               boolean trackChanged = false;
               if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrent(index)) {
                  audioService.playerType = 2;
                  audioService.setSyncEnabled(true);
                  // PERFORM THE REWIND
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                  }
                  trackChanged = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                  trackChanged = true;
               }
               if (trackChanged) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
         break;
      case 19:
         // DELETE SELECTED SONG FROM CACHE
         {
            // Deleting goes through the bound cache service, or through a DELETE intent that
            // starts it; the DELETED broadcast later shows a toast for tracks of this list.
            if (currentPlaylist != null) {
               AudioItem track = currentPlaylist.getItem(index);
               if (track != null) {
                  if (audioCacheService == null) {
                     Intent intent =
                        new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", track.uri);
                     startService(intent);
                  } else {
                     audioCacheService.deleteCache(track.uri);
                  }
               }
            }
         }
         break;
      default:
         return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Restores saved dialog and list state, reads the auto-play request, then either asks the
    * playlist manager for the saved list or builds the list from resources. The manager's answer
    * arrives later as a broadcast to the receiver registered in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Needed before onStart registers the receivers.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Podcast5649_activity_title);
      // Fixed size lets the RecyclerView skip relayout when only row contents change.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // Resolved only once, so the value survives later calls.
      if (themeColor == -1) {
         themeColor = ThemeResolver.resolve(this);
      }

      boolean showingTrackInfo = false;
      if (savedInstanceState != null) {
         // RESTORE STATE AFTER CONFIGURATION CHANGE
         trackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The failed status page is restored so a recreated screen still skips it.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // RESTORE INFORMATION FOR TRACK INFO DIALOG
         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A load that was in flight counts as showing track info, which changes the playlist age
         // limit below.
         showingTrackInfo = pendingTrackItem != null || showingTrackInfo;
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // RESTORE INFORMATION FOR TRACK LIST DISPLAY
         statusText = savedInstanceState.getString("StatusText");
         // Writing through setTrackTitle both refills the title view and keeps statusText for the
         // next save.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         // A spinner request and the refresh flag are restored, so onCreateOptionsMenu can show
         // them again.
         refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // autoPlayTrack is read from the launching intent on every create, including recreation.
      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      pendingAutoPlay = false;
      // While the manager is already loading, no new request is sent; the pending result still
      // arrives by broadcast.
      boolean loading = Podcast5649_PlaylistManager.isBusyLoading(this);
      if (!loading) {
         // Decided from the track type and file resource arrays, so the same resources always give
         // the same path.
         playlistExpandable =
            Playlist.isExpandable(this, R.array.Podcast5649_track_types, R.array.Podcast5649_track_files);
         if (playlistExpandable) {
            // LOAD THE SAVED PLAYLIST, REFRESHING IT WHEN IT IS TOO OLD
            refreshNeeded = true;
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, a day; while track info is showing or loading,
            // the max age passed is 0 instead.
            long timeoutMs =
               trackInfoShowing || showingTrackInfo ? 0 :
                  24 * 60 * 60 * 1000; // 24 HOURS
            // The LOAD intent's result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
            // the latter triggers an expansion.
            loadPlaylist(timeoutMs);
         } else {
            // BUILD THE PLAYLIST DIRECTLY FROM THE RESOURCES
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // The list name matches the one expandPlaylist uses, which keeps the built and
            // expanded lists identifiable as the same playlist.
            expander.name = "Podcast5649/podcast_playlist_41";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast5649_track_files, R.array.Podcast5649_track_titles,
               R.array.Podcast5649_track_descriptions, R.array.Podcast5649_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5649_Episode";
            // Built synchronously, so the adapter can be filled at once without any broadcast.
            currentPlaylist = resourceExpander.build();
            refreshAdapter();
         }
      } else {
         // During a load on a fresh start the flags are computed here; on recreation the values
         // restored from the bundle are kept.
         if (savedInstanceState == null) {
            playlistExpandable =
               Playlist.isExpandable(this, R.array.Podcast5649_track_types, R.array.Podcast5649_track_files);
            refreshNeeded = playlistExpandable;
         }
         // Shows the spinner if the manager is expanding right now; startRefreshProgress defers it
         // until the menu exists.
         if (Podcast5649_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();

      // Records the rotation once the screen is set up.
      Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         lastRotation = defaultDisplay.getRotation();
      }
   }

   /**
    * Dialog 2 is the track info alert built around trackInfoView, and dialog 3 is the
    * indeterminate progress shown while info loads. Both are filled in onPrepareDialog, and
    * removeDialog(3) forces the progress dialog to be rebuilt on next use.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case 2:
         // The inflated view is kept in a field, so onPrepareDialog and onSaveInstanceState can
         // reach its sections.
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this) //
            .setTitle(R.string.track_info_dialog_title) //
            .setView(trackInfoView) //
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { //
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  trackInfoShowing = false;
               }
            }) //
            .setOnCancelListener(new DialogInterface.OnCancelListener() { //
               @Override
               public void onCancel(DialogInterface dialog) {
                  trackInfoShowing = false;
               }
            }) //
            .create();
         break;
      case 3:
         // The progress dialog's cancel is the only way to stop a load from the screen.
         ProgressDialog progress = new ProgressDialog(this);
         dialog = progress;
         progress.setMessage(getString(R.string.getting_track_info));
         progress.setIndeterminate(true);
         // Cancelling stops the loader, drops the pending item and removes the dialog; when no
         // loader is running the cancel does nothing extra.
         progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               if (trackInfoLoader != null) {
                  trackInfoLoader.cancel(true);
                  trackInfoLoader = null;
                  pendingTrackItem = null;
                  removeDialog(3);
               }
            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }

   /**
    * Inflates the list menu, pins share to the toolbar when visible, and keeps the refresh action
    * only when refreshNeeded. A spinner requested before the menu existed is started here, because
    * refreshMenuItem is only found now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      boolean consumed = true;

      // When share is hidden its menu item is removed outright rather than disabled.
      if (shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // startRefreshProgress clears refreshProgressShown once the spinner is attached.
         if (refreshProgressShown) {
            startRefreshProgress();
         }
      } else {
         // Clearing the reference makes later spinner calls only record the request.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // This base-class overload receives the inflater and the consumed flag.
      return super.onCreateOptionsMenu(inflater, menu, consumed);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();
   }

   /**
    * Cancels any info loader and drops the pending item and the service reference before the base
    * teardown.
    */
   @Override
   public void onDestroy() {
      if (trackInfoLoader != null) {
         trackInfoLoader.cancel(true);
         trackInfoLoader = null;
      }
      pendingTrackItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Handles the options menu; items that set consumed return true, others fall to the base class.
    * Any sub-activity intent is started after the switch.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed = false;
      Intent subActivityIntent = null;
      int itemId = item.getItemId();

      switch (itemId) {
      // Opens the episode screen only when the service plays this list and it has a current index;
      // otherwise a toast explains there is no current track.
      case R.id.goto_current_track:
         // SHOW THE TRACK DISPLAY FOR THE CURRENTLY PLAYING SONG
         {
            consumed = true;
            boolean isThisPlaylist = false;
            int currentTrack = -1;
            // Both values are needed; without a service the item always ends in the toast.
            if (currentPlaylist != null && audioService != null) {
               isThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
               currentTrack = currentPlaylist.getCurrentIndex();
            }
            if (isThisPlaylist && currentTrack != -1) {
               subActivityIntent = new Intent(this, Podcast5649_Episode.class);
               // CLEAR_TOP brings back an existing episode screen instead of stacking another, and
               // the playlist is handed over through the manager's static field.
               subActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               subActivityIntent.putExtra("TRACK_INDEX", currentTrack);
               // ENSURE TRACK DISPLAY IS PRIMED WITH THE CURRENT PLAYLIST
               Podcast5649_PlaylistManager.setCurrentPlaylist(currentPlaylist);
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
         }
         break;
      case R.id.preferences:
         consumed = true;
         subActivityIntent = new Intent(this, PodcastPreferences.class);
         break;
      // The list position is saved before expansion, so refreshAdapter can restore it when the
      // expanded list arrives.
      case R.id.refresh:
         {
            consumed = true;

            // saveListPosition also records the playback state and current index.
            saveListPosition();
            expandPlaylist();
            getPodcastEventName();
            getActivityTitleForAnalytics();
         }
         break;
      case R.id.repeat_mode_all:
         if (currentPlaylist != null) {
            consumed = true;
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         }
         break;
      case R.id.repeat_mode_off:
         if (currentPlaylist != null) {
            consumed = true;
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         }
         break;
      case R.id.repeat_mode_single:
         if (currentPlaylist != null) {
            consumed = true;
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         }
         break;
      // Share prefers the service's now-playing text, then the current item's URI; failing that it
      // describes this list's current item, and as a last resort uses the theme label.
      case R.id.share:
         {
            consumed = true;

            String trackName = "";
            // Now-playing text equal to the no_track string is treated as missing.
            if (audioService != null && audioService.hasNowPlaying()) {
               String text = audioService.getNowPlayingText();
               if (text != null && text.length() > 0 &&
                  !text.equals(getString(R.string.no_track))) {
                  trackName = getString(R.string.listening_to, text);
               }
               AudioItem track = audioService.getCurrentItem();
               if (track != null) {
                  if (trackName.length() > 0) {
                     trackName += " ";
                  }
                  trackName += track.uri;
               }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
               trackName = describeTrack(currentPlaylist.getCurrentItem());
            }
            // With nothing to describe, the share text names the app theme label instead.
            if (trackName.length() == 0) {
               trackName = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(intent); // LET THE USER CHOOSE A SHARE HANDLER
         }
         break;
      case R.id.shuffle_mode_off:
         {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            consumed = true;
            setShuffleMode(shuffleMode, null);
         }
         break;
      case R.id.shuffle_mode_on:
         {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            consumed = true;
            setShuffleMode(shuffleMode, null);
         }
         break;
      // Stop is sent regardless of which list the service is playing.
      case R.id.stop:
         consumed = true;
         if (audioService != null) {
            Intent intent =
               new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         break;
      }
      // Starting the activity after the switch lets one code path serve both goto_current_track
      // and preferences.
      if (subActivityIntent != null) {
         startActivity(subActivityIntent);
      }
      // Unhandled items still reach the base class.
      return consumed || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the scroll position on every pause, so returning restores the list where it was.
    */
   @Override
   public void onPause() {
      super.onPause();

      saveListPosition();

      // Cleared after each pause, so a later recreation that is not a configuration change sees
      // false.
      configurationChanging = false;
   }

   // FILL IN THE DIALOGS BEFORE THEY ARE SHOWN
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Fills dialog 2 from the saved track texts, or, for dialog 3, starts the loader matching
      // the pending item. Each info section shows its heading, divider and text only when its text
      // is non-empty, and hides all three otherwise.
      super.onPrepareDialog(id, dialog);
      switch (id) {
      // Dialog 2 is refilled every time it is shown, including after recreation, from the fields
      // restored in onCreate.
      case 2:
         // FILL IN THE TRACK INFO TEXTVIEW FOR THE DIALOG
         if (trackInfoShowing && trackInfoView != null) {
            // An empty or missing title shows track_has_no_title instead of a blank line.
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               tv.setText(
                  trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }

            // Artist, album, year, stream status and description each use the same heading, line
            // and text trio, so a section disappears as a whole.
            View label = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
               if (label != null) {
                  label.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (label != null) {
                  label.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            label = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
               if (label != null) {
                  label.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (label != null) {
                  label.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            label = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
               if (label != null) {
                  label.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (label != null) {
                  label.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            label = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
               if (label != null) {
                  label.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (label != null) {
                  label.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            label = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
               if (label != null) {
                  label.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackDescription);
                  text.setVisibility(View.VISIBLE);

                  // The scroll offset is applied after layout through post, because scrolling
                  // before the text is laid out would have no effect.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (label != null) {
                  label.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
         break;
      // Dialog 3 chooses a loader: stream metadata for live streams, asset tags for bundled files
      // and remote tags for other URIs. Every path ends by removing dialog 3 and, when results
      // arrive, showing dialog 2.
      case 3:
         {
            // Read into a final local so the listeners below keep the item even after the field is
            // cleared.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
               // Live streams have no file tags; their info comes from a status page unless that
               // page already failed.
               if (trackItem.type.isLiveStream()) {
                  // A URI equal to lastBadHtml skips the network fetch and shows the info without
                  // status.
                  if (isNewHtml(trackItem.uri)) {
                     // BEGIN FETCHING THE STREAM STATUS
                     pendingTrackItem = trackItem;
                     // The listener hands the StreamInfo result to showTrackInfo, which switches
                     // dialogs on the main thread.
                     MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onLoaded(Object result) {
                           showTrackInfo(trackItem, (StreamInfo)result);
                        }
                     };
                     // Kept in trackInfoLoader so the progress dialog's cancel and onDestroy can
                     // stop it.
                     MetadataTask task = new MetadataTask(listener);
                     trackInfoLoader = task;
                     task.execute(new String[] { trackItem.uri });
                  } else {
                     // THIS PAGE ALREADY FAILED; SHOW THE INFO WITHOUT STREAM STATUS
                     showTrackInfo(trackItem, StreamInfo.empty());
                  }
               } else {
                  pendingTrackItem = trackItem;
                  // Tag listener shared by the asset and remote loaders; it clears the loader
                  // state, then posts the swap from dialog 3 to dialog 2 onto the main thread.
                  LoadTask.Listener listener = new LoadTask.Listener() {
                     @Override
                     public void onLoaded(Object result) {
                        // Tags that could not be read (null) leave every field empty.
                        final TrackDetails tags = (TrackDetails)result;
                        // Each field is read separately so a missing result simply leaves all four
                        // null.
                        final String title = tags != null ? tags.title : null;
                        final String album = tags != null ? tags.album : null;
                        final String artist = tags != null ? tags.artist : null;
                        final String year = tags != null ? tags.year : null;
                        // Cleared before posting, so a recreation after this point does not
                        // restart the load.
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                           mainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);
                                 // A tag title wins; without one, the playlist title is shown.
                                 trackTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                 trackAlbum = album;
                                 trackArtist = artist;
                                 trackYear = year;
                                 // File tracks have no stream status, so that section is hidden.
                                 trackShoutcast = "";
                                 trackDescription = trackItem.description;
                                 trackInfoScrollY = 0;
                                 trackInfoShowing = true;
                                 showDialog(2);
                              }
                           });
                        }
                     }
                  };
                  // Bundled tracks are opened as asset file descriptors; other files are read from
                  // their URI by RemoteInfoTask.
                  if (trackItem.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     trackInfoLoader = task;
                     try {
                        String trackFileName = trackItem.uri;
                        String playlistFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // A non-empty playlist folder prefixes the asset name: folder "f" and URI
                        // "a.mp3" open "f/a.mp3".
                        if (playlistFolder != null && ! "".equals(playlistFolder)) {
                           trackFileName = playlistFolder + "/" + trackFileName;
                        }
                        // openFd throws IOException when the asset cannot be opened, which sends
                        // control to the catch block below.
                        AssetFileDescriptor assetFile = getAssets().openFd(trackFileName);
                        task.execute(new AssetFileDescriptor[] { assetFile });
                     } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                           mainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                 showTrackInfo(trackItem, null);
                              }
                           });
                        }
                     }
                  } else {
                     // Other tracks have their tags read from the URI itself.
                     RemoteInfoTask task = new RemoteInfoTask(listener);
                     trackInfoLoader = task;
                     task.execute(new String[] { trackItem.uri });
                  }
               }
            } else {
               // With no pending item, for example after a load finished before recreation, the
               // stale progress dialog is dismissed on the next main-loop pass.
               if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(3);
                     }
                  });
               }
            }
         }
         break;

      }
   }

   /**
    * Shows "go to current track" only when the service plays this list and the list has a current
    * index; audioConnection and the load receiver call supportInvalidateOptionsMenu so this runs
    * again.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.goto_current_track);
      if (item != null) {
         boolean hasCurrentTrack = false;
         if (currentPlaylist != null && audioService != null) {
            boolean isThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
            int currentTrack = currentPlaylist.getCurrentIndex();
            // -1 is the list's value for no current track.
            hasCurrentTrack = isThisPlaylist && currentTrack != -1;
         }
         item.setVisible(hasCurrentTrack);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1, 2 and 3 are the pending types passed to requestPermissions; a grant sets the
    * matching system sound for the pending index. A denial or an empty result array does nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Codes outside 1 to 3 belong to the base class.
      switch (requestCode) {
      case 1:
         // PROCESS REQUEST FOR RINGTONE
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         // PROCESS REQUEST FOR NOTIFICATION SOUND
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         // PROCESS REQUEST FOR ALARM SOUND
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      // The pending request is cleared after every result, so a denial cannot be replayed later.
      pendingPermissionType = -1;
      pendingPermissionIndex = -1;
   }

   /**
    * On return to an expandable screen, it refreshes ads and checks the manager's stored status:
    * an expanded list is expanded again, a saved one is loaded with a 24-hour limit (86,400,000
    * ms). Any other status starts no request.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Podcast5649_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            long timeoutMs = 24 * 60 * 60 * 1000; // 24 HOURS
            loadPlaylist(timeoutMs);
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

   /**
    * Marks that the activity is being recreated for a configuration change; onPause clears the
    * mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configurationChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys onCreate reads back: dialog texts, in-flight item, failed status page, list
    * flags and status text.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);

      // SAVE INFORMATION FOR TRACK INFO DIALOG
      if (pendingTrackItem != null) {
         // Only written while a load is in flight; onCreate then gets null and treats it as no
         // load.
         bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      bundle.putString("LastBad7Html", lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
      // The scroll offset is captured only while dialog 2 is up; otherwise the key is absent and
      // onCreate restores 0.
      if (trackInfoShowing && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", trackTitle);
      bundle.putString("TrackInfoAlbum", trackAlbum);
      bundle.putString("TrackInfoArtist", trackArtist);
      bundle.putString("TrackInfoYear", trackYear);
      bundle.putString("TrackInfoShoutcast", trackShoutcast);
      bundle.putString("TrackInfoDescription", trackDescription);
      // SAVE INFORMATION FOR TRACK LIST DISPLAY
      bundle.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
      bundle.putBoolean("NeedRefreshAction", refreshNeeded);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   /**
    * Binds the playback service, starts and binds the cache service, and registers the four
    * receivers. Each step is guarded by its flag or null check, so repeated onStart calls without
    * onStop add nothing twice.
    */
   @Override
   public void onStart() {
      super.onStart();

      // The preferred play mode is re-read on every start, so a change in preferences applies on
      // return.
      playMode = PodcastPreferences.getDefaultPlayMode(this);

      // Binding with BIND_AUTO_CREATE creates the playback service if needed, without starting it;
      // playTrack later starts it with an intent.
      if (!audioBound && !audioStarted) {
         audioStarted = true;
         Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is both started and bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises its priority while bound.
      if (!cacheBound && !cacheStartRequested) {
         cacheStartRequested = true;
         Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(intent);
         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (cacheBound && audioCacheService != null) {
         audioCacheService.openCacheFile("audio_cache.dat");
         audioCacheService.mergeCacheFile("Podcast5649_cache.dat");
      }

      // Listens for download progress, cache deletion, cache file loading and errors.
      if (audioCacheReceiver == null) {
         IntentFilter statusFilter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
         statusFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
         statusFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
         statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioCacheReceiver = new AudioCacheServiceReceiver();
         if (audioCacheReceiver != null) {
            localBroadcastManager.registerReceiver(audioCacheReceiver, statusFilter);
         }
      }

      // Listens for playback state, position, track and error changes; the receiver ignores them
      // unless this playlist is playing.
      if (audioServiceReceiver == null) {
         IntentFilter statusFilter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
         statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
         }
      }

      // Listens for the two outcomes of SetRingtoneService.
      if (ringtoneReceiver == null) {
         IntentFilter statusFilter = new IntentFilter("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");
         statusFilter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
         statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, statusFilter);
         }
      }

      // Listens for the manager's load, save, expand and error results.
      if (playlistReceiver == null) {
         IntentFilter statusFilter = new IntentFilter("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.broadcast.PLAYLIST_LOADED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.broadcast.PLAYLIST_SAVED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         statusFilter.addAction("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.broadcast.ERROR");
         statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, statusFilter);
         }
      }
   }

   /**
    * Saves an expandable list, cancels the reconcile pass, unbinds both services and unregisters
    * all receivers, undoing onStart. Clearing the flags here is what lets the next onStart bind
    * and register again.
    */
   @Override
   public void onStop() {
      super.onStop();

      // A save already in progress at the manager is not duplicated.
      if (playlistExpandable && !Podcast5649_PlaylistManager.isBusySaving(this)) {
         savePlaylist();
      }

      if (cacheRefreshTask != null) {
         cacheRefreshTask.cancel(true);
         cacheRefreshTask = null;
      }

      // A bind still waiting for its connection is undone as well.
      if (audioBound || audioStarted) {
         // Unbinding also covers a bind that was requested but never connected, since audioStarted
         // is set before the connection arrives.
         unbindService(audioConnection);
         audioBound = false;
         audioStarted = false;
      }

      // The adapter is detached from the cache before the service reference is dropped, so rows
      // stop reading it.
      TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setTrackSource(null);
      }

      // The save request receives the current reference, which may be null, before it is cleared
      // below.
      AudioCacheService.requestSave(this, audioCacheService);
      // The cache service keeps running because it was also started; only this binding ends.
      if (cacheBound || cacheStartRequested) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheStartRequested = false;
         audioCacheService = null;
      }

      // Unregistering and nulling each receiver lets onStart create a fresh one on the next start.
      if (audioCacheReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Views are dropped so they are looked up again after a restart.
      trackTitleView = null;

      seekBar = null;

      // Removes the spinner and clears any deferred request.
      stopRefreshProgress();
   }

   /**
    * A swatch of -1 is ignored and the previous value kept.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
      // REMEMBER THE TOOLBAR COLOR SWATCH
      if (toolbarSwatch != -1) {
         this.toolbarSwatch = toolbarSwatch;
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Negative positions are ignored; otherwise the episode screen opens at the tapped index.
    */
   @Override
   public void onItemClick(int position) {
      if (position < 0) {
         return;
      }

      // CLEAR_TOP reuses an existing episode screen instead of stacking another.
      Intent intent = new Intent(this, Podcast5649_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      // ENSURE TRACK DISPLAY IS PRIMED WITH THE CURRENT PLAYLIST
      Podcast5649_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      // The launch goes through AdManager, which receives the intent wrapped in an IntentLauncher.
      AdManager.launch(this, new IntentLauncher(this, intent));
   }

   /**
    * Builds a row's menu. Entries are added with the action code as group id and the row index as
    * item id, which onContextItemSelected relies on. Cache-dependent entries need the bound cache
    * service; share, info and the three sound entries are added regardless.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int index) {
      // Invalid indexes and a missing list produce an empty menu.
      if (currentPlaylist == null || !currentPlaylist.isValidIndex(index)) {
         return;
      }

      // The title header falls back to a generic menu title for a missing item.
      boolean isCurrentTrack = false;
      AudioItem track = currentPlaylist.getItem(index);

      // USE THE TRACK TITLE AS THE MENU HEADER
      if (track != null) {
         menu.setHeaderTitle(track.title);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // OFFER OPTIONS FOR DOWNLOADING, PLAYING AND MANAGING AUDIO CACHE
      if (audioCacheService != null) {
         // Items that cannot be downloaded, are local, or are already cached get play, pause,
         // stop, rewind and delete entries; the other branch handles items that still could be
         // downloaded.
         if (track == null || !track.isDownloadable() || track.isLocalFile() ||
            audioCacheService.isDownloaded(track.uri)) {
            // NOT DOWNLOADABLE / ALREADY CACHED
            isCurrentTrack = audioService != null && currentPlaylist.matches(audioService.getPlaylist());
            isCurrentTrack = isCurrentTrack && currentPlaylist.isCurrent(index);

            // The play state comes from the playlist, which syncWithServicePlaylist copies from
            // the service.
            AudioService.PlaybackState playState = currentPlaylist.playbackState;

            // OFFER THE OPTION TO JUST PLAY THE FILE IF NOT CURRENTLY PLAYING:
            if (!isCurrentTrack || playState != AudioService.PlaybackState.Playing) {
               // Play is offered unless this row is the current one and already playing, so a
               // paused or stopped current row can be resumed.
               menu.add(15, index, 0, R.string.audio_context_menu_play);
            }

            // Pause appears while playing or preparing, stop for any state but Stopped, and rewind
            // once the service position is past 0.
            if (isCurrentTrack) {
               if (playState == AudioService.PlaybackState.Playing ||
                  playState == AudioService.PlaybackState.Preparing) {
                  menu.add(16, index, 0, R.string.audio_context_menu_pause);
               }
               if (playState != AudioService.PlaybackState.Stopped) {
                  menu.add(17, index, 0, R.string.audio_context_menu_stop);
               }
               if (audioService != null && audioService.getPosition() > 0) {
                  menu.add(18, index, 0, R.string.audio_context_menu_rewind);
               }
            } else if (audioCacheService.getProgress(track.uri) > 0) {
               menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }

            // IF TRACK IS MANAGED BY THE CACHE, THEN PROVIDE DELETE OPTION
            if (track != null && audioCacheService.isDownloaded(track.uri)) {
               menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
         } else {
            // DOWNLOADABLE
            // OFFER THE OPTION TO DOWNLOAD IF OPTIONS ARE ENABLED
            if (downloadOptionsEnabled) {
               // The state decides the entries: with NONE, download, download-and-play and stream
               // all appear; with STREAMING, only download appears, since streaming blocks
               // download-and-play and stream. With QUEUED, DOWNLOADING, DOWNLOADED or PLAYING no
               // download entry appears.
               CacheItem.CacheState downloadState = audioCacheService.getState(track.uri);
               boolean canDownload =
                  downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING &&
                     downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
               if (canDownload) {
                  if (audioCacheService.getState(track.uri) != CacheItem.CacheState.STREAMING) {
                     menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                  }
                  menu.add(12, index, 0, R.string.audio_context_menu_download);
               }
            }

            // CANCEL DOWNLOAD PROVIDED
            if (audioCacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADING) {
               // Cancel is offered only while a download is actually running.
               menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }

            // STREAM UNLESS ALREADY PLAYING OR DOWNLOADING THE TRACK:
            int streamIndex = 14;
            // Stream is offered unless the track is streaming, downloading, downloaded or playing.
            CacheItem.CacheState cacheState = audioCacheService.getState(track.uri);
            boolean canStream =
               cacheState != CacheItem.CacheState.STREAMING &&
                  cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED &&
                  cacheState != CacheItem.CacheState.PLAYING;
            if (canStream) {
               menu.add(streamIndex, index, 0, R.string.audio_context_menu_stream);
            }

            // The current-track test uses the service's flags here rather than the list's play
            // state.
            isCurrentTrack = audioService != null && currentPlaylist.matches(audioService.getPlaylist());
            isCurrentTrack = isCurrentTrack && currentPlaylist.isCurrent(index);

            // Pause appears only while the service reports playing.
            if (isCurrentTrack && audioService.isPlaying()) {
               menu.add(16, index, 0, R.string.audio_context_menu_pause);
            }

            // Stop and rewind need a playing or paused service; otherwise a saved cache position
            // past 0 still offers rewind.
            if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
               menu.add(17, index, 0, R.string.audio_context_menu_stop);
               if (audioService != null && audioService.getPosition() > 0) {
                  menu.add(18, index, 0, R.string.audio_context_menu_rewind);
               }
            } else if (audioCacheService.getProgress(track.uri) > 0) {
               menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
         }
      }

      // OFFER THE OPTION TO SHARE THIS TRACK
      if (shareEnabled) {
         // The share entry is added for every valid row when enabled, whether or not the cache is
         // bound.
         menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
      // Track info and the three sounds, handled as groups 6 and 1 to 3 in onContextItemSelected.
      menu.add(6, index, 0, R.string.track_info_dialog_title);
      // The three sound entries map to groups 1, 2 and 3, which later become the pending
      // permission type.
      if (ringtoneEnabled) {
         menu.add(1, index, 0, R.string.ringtone);
      }
      if (notificationEnabled) {
         menu.add(2, index, 0, R.string.notification_sound);
      }
      if (alarmEnabled) {
         menu.add(3, index, 0, R.string.alarm_sound);
      }
   }

   /**
    * The layout is supplied through this base-class hook.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Starts an expansion by the playlist manager and shows the spinner. The finished list comes
    * back as PLAYLIST_EXPANDED, or the spinner is stopped by an ERROR broadcast with
    * ERROR_EXPANDING.
    */
   private void expandPlaylist() {
      Intent intent =
         new Intent("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast5649_PlaylistManager.class);
      // A template playlist with name, modes and detail class is placed in the manager's static
      // field before the EXPAND intent is sent.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Podcast5649/podcast_playlist_41";
      expander.expandMode = Playlist.ExpandMode.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5649_Episode";
      // The template keeps the current shuffle mode, so an expanded list shuffles the same way.
      Podcast5649_PlaylistManager.setCurrentPlaylist(expander.build());
      // The manager receives the resource array ids rather than their contents.
      intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5649_track_files);
      intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5649_track_titles);
      intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5649_track_descriptions);
      intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5649_track_types);
      intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5649_playlist.json");
      // Asks the manager to save after expanding, which is why the EXPANDED handler does not save.
      intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // The spinner stays until the EXPANDED or error broadcast stops it.
      startRefreshProgress();
   }

   /**
    * Picks the list's shuffle mode, then the service's, and SEQUENTIAL when neither exists.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      // THE PLAYLIST'S MODE, ELSE THE SERVICE'S, ELSE SEQUENTIAL
      Playlist.ShuffleMode shuffleMode = null;
      if (shuffleMode == null) {
         // The list's mode takes priority, so changes made through setShuffleMode show here at
         // once.
         if (currentPlaylist != null) {
            shuffleMode = currentPlaylist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Asks the playlist manager to load the saved JSON; maxAgeMs is handed to the manager
    * unchanged.
    */
   private void loadPlaylist(long maxAgeMs) {
      // LOAD EXPANDED PLAYLIST STATE
      Intent intent =
         new Intent("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.action.LOAD", null, this,
            Podcast5649_PlaylistManager.class);
      // The same file name is used by savePlaylist, expandPlaylist and createPlayIntent.
      intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5649_playlist.json");
      intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
      startService(intent);
   }

   /**
    * Sets the list's current index, hands the list to the service and sends PLAY for that index.
    * The item is read through the adapter, so without an adapter or service nothing is played.
    */
   private void playTrack(int index) {
      // The index moves even when nothing ends up being played.
      if (currentPlaylist != null) {
         currentPlaylist.setCurrentIndex(index);
      }

      AudioItem track = null;
      // The adapter's item at that index decides whether to play.
      TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         track = adapter.getItem(index);
      }

      if (track != null && audioService != null) {
         audioService.setPlaylist(currentPlaylist);
         audioService.playerType = 2;
         audioService.setSyncEnabled(true);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", index);
         // A saved cache progress of 0 or more becomes SEEK_TO, for example 30000 resumes at
         // 30000; a negative progress adds no extra.
         if (audioCacheService != null) {
            int currentSeekPosition = audioCacheService.getProgress(track.uri);
            // A value of 0 is still sent, which starts the track from its beginning.
            if (currentSeekPosition >= 0) {
               intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", currentSeekPosition);
            }
         }
         startService(intent);
         // The title view is looked up again the next time a title is set.
         trackTitleView = null;
         // Binding here delivers a connection when playback starts while the screen was not yet
         // bound.
         if (!audioBound) {
            audioStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Shows the current list in the adapter and handles auto-play once the service is also ready. A
    * pending request starts only when the service is stopped, or paused on another list; a service
    * paused on this list is left alone.
    */
   private void refreshAdapter() {
      // SHOW THE CURRENT PLAYLIST AND START ANY PENDING AUTO-PLAY
      if (recyclerView == null) {
         return;
      }

      // The adapter is created once; later calls only swap its playlist and track source.
      if (recyclerView.getAdapter() == null) {
         TrackListAdapter adapter =
            new TrackListAdapter(this, this, this, currentPlaylist, audioCacheService, R.layout.podcast_list_row_podcast5649);
         recyclerView.setAdapter(adapter);
      } else {
         // The track source is updated only when the cache is bound, so a later unbind does not
         // clear it here.
         TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(currentPlaylist);
            if (audioCacheService != null) {
               adapter.setTrackSource(audioCacheService);
            }
         }
      }
      // Jumps to the row saved by saveListPosition.
      restoreScrollPosition();

      // Without the service, auto-play stays pending for audioConnection.
      if (currentPlaylist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = false;
            samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
            // With the service playing, nothing starts; paused on this same list also starts
            // nothing.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (pendingAutoPlay) {
            boolean samePlaylist = false;
            samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(0);
            }
         } else {
            // Nothing was pending, so pendingAutoPlay stays as it is.
            return;
         }
         // Reached only after handling one of the two requests.
         pendingAutoPlay = false;
      }
   }

   /**
    * Checks write access to system settings, needed before a system sound can be set.
    */
   private boolean canWriteSettings() {
      boolean hasAccess = true;
      // Below API 23 there is no runtime write-settings gate, so access is assumed.
      if (Build.VERSION.SDK_INT >= 23) {
         hasAccess = Settings.System.canWrite(this);
      }
      return hasAccess;
   }

   /**
    * Maps RingtoneManager.TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE to their labels for
    * error toasts.
    */
   private String getRingtoneTypeName(int type) {
      int id = 0;
      switch (type) {
      case RingtoneManager.TYPE_ALARM:
         // SHOW THE APPROPRIATE RESOURCE NAME FOR THE OPERATION BEING REQUESTED
         id = R.string.alarm_sound;

         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         // SHOW THE APPROPRIATE RESOURCE NAME FOR THE OPERATION BEING REQUESTED
         id = R.string.notification_sound;

         break;
      case RingtoneManager.TYPE_RINGTONE:
         // SHOW THE APPROPRIATE RESOURCE NAME FOR THE OPERATION BEING REQUESTED
         id = R.string.ringtone;

         break;
      // Any other type throws IllegalArgumentException; setAsRingtone only passes the three
      // RingtoneManager types.
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(id);
   }

   /**
    * True when the device has a phone radio; setAsRingtone refuses a ringtone without one.
    */
   private boolean hasTelephony() {
      boolean _hasTelephony = true;
      // Without a TelephonyManager the default true stays, so the ringtone request goes ahead.
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      // NOT ALL TABLETS HAVE A TELEPHONE TIED TO THEM
      if (tm != null) {
         // CAN MAKE AND RECEIVE CALLS
         _hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }

      return _hasTelephony;
   }

   /**
    * True only in the MEDIA_MOUNTED state, so read-only and removed storage count as unavailable.
    */
   private static boolean isExternalStorageMounted() {
      // DETERMINE IF MAIN EXTERNAL STORAGE IS AVAILABLE YET
      boolean mounted = false;

      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         mounted = true;
      }

      return mounted;
   }

   /**
    * False when the cache service is null or the name is null or empty.
    */
   private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
      // The path comes from the cache service, and the file must exist on disk.
      return cacheService != null && fileName != null && fileName.length() > 0 &&
         new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * True for a non-null URL other than the last one that failed.
    */
   private boolean isNewHtml(String htmlUrl) {
      return htmlUrl != null && ! htmlUrl.equals(lastBadHtml);
   }

   /**
    * True when the service's list matches this screen's list; AudioServiceReceiver and the
    * transport buttons both rely on it.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && currentPlaylist != null &&
         currentPlaylist.matches(audioService.getPlaylist());
   }

   /**
    * Scrolls to the row stored under "listIndex", or 0 when nothing was saved.
    */
   private void restoreScrollPosition() {
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         int savedPosition = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(savedPosition);
         }
      }
   }

   /**
    * Second step of setting a sound: records the request, then asks for storage write permission
    * if needed. A rationale dialog may come first; with the permission granted the sound is set at
    * once and the request cleared.
    */
   private void requestRingtonePermission(int type, int position) {
      pendingPermissionType = type;
      pendingPermissionIndex = position;

      // Storage write permission is checked before the sound is handed to SetRingtoneService.
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            showPermissionDialog(message, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     // PROCEED THROUGH THE ALERT DIALOG TO SYSTEM PERMISSION REQUEST
                     ActivityCompat.requestPermissions(Podcast5649.this,
                        new String[] {
                           Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        pendingPermissionType);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     // CLEAR CURRENT PERMISSION REQUEST (USER DECLINED)
                     pendingPermissionType = -1;
                     pendingPermissionIndex = -1;
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener() { //
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionIndex = -1;
               }
            });
         } else {
            // BEGIN OS PERMISSION REQUEST SEQUENCE
            ActivityCompat.requestPermissions(this, new String[] {
                  Manifest.permission.WRITE_EXTERNAL_STORAGE
               },
               type);
         }
      } else {
         // WE HAVE WRITE ACCESS
         switch (type) {
         // Codes 1, 2 and 3 map to ringtone, notification and alarm.
         case 1:
            // SET THE PENDING SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);

            break;
         case 2:
            // SET THE PENDING SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);

            break;
         case 3:
            // SET THE PENDING SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_ALARM);

            break;
         default:
            break;
         }

         // Clearing here matches the reset in onRequestPermissionsResult.
         pendingPermissionType = -1;
         pendingPermissionIndex = -1;
      }
   }

   /**
    * First step of setting a sound: records the request and offers to open the system
    * write-settings screen for this app. onActivityResult picks up the answer under request code
    * 50.
    */
   private void requestWriteSettingsPermission(int type, int position) {
      pendingPermissionType = type;
      pendingPermissionIndex = position;

      String message = getString(R.string.write_settings_permission_request);
      showPermissionDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            Intent intent;
            switch (which) {
            // OK opens the system screen and leaves the request pending; anything else drops it.
            case DialogInterface.BUTTON_POSITIVE:
               intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.mivorio.dev22397.app218710"));
               // Code 50 is what onActivityResult checks.
               startActivityForResult(intent, 50);
               break;
            default:
               // CLEAR CURRENT PERMISSION REQUEST (USER DECLINED THE REQUEST)
               pendingPermissionType = -1;
               pendingPermissionIndex = -1;
               break;
            }
         }
      }, new DialogInterface.OnCancelListener() { //
         @Override
         public void onCancel(DialogInterface dialog) {
            // CLEAR CURRENT PERMISSION REQUEST (USER DECLINED THE REQUEST)
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
         }
      });
   }

   /**
    * Stores the first fully visible row under "listIndex", plus the list's play state and current
    * index when a list exists, in this activity's private preferences.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         // With no fully visible row, for example an empty list, 0 is stored.
         if (position == RecyclerView.NO_POSITION) {
            // NO COMPLETELY-VISIBLE TRACK FOUND
            position = 0;
         }

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               if (currentPlaylist != null) {
                  editor.putString("playerState", currentPlaylist.playbackState.name());
                  editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
               }
               // commit writes synchronously, so the position is stored before the pause
               // completes.
               editor.commit();
            }
         }
      }
   }

   /**
    * Asks the manager to save the current list to the JSON file, handing it over through the
    * manager's static field first.
    */
   private void savePlaylist() {
      Intent intent =
         new Intent("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.action.SAVE", null, this, Podcast5649_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5649_playlist.json");
      Podcast5649_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      startService(intent);
   }

   /**
    * Checks external storage, the index, live streams and telephony, in that order, then sends the
    * item, folder and type to SetRingtoneService. Each failed check shows a toast and stops.
    */
   private void setAsRingtone(int index, int type) {
      // Storage comes first, so even a bad index reports missing storage while storage is
      // unavailable.
      if (!isExternalStorageMounted()) {
         String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();

         return;
      }

      AudioItem track = null;
      if (currentPlaylist != null) {
         if (currentPlaylist.isValidIndex(index)) {
            track = currentPlaylist.getItem(index);
         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      if (track != null) {
         // Live streams cannot become a system sound.
         if (track.type.isLiveStream()) {
            // CANNOT SET LIVE STREAM AS RINGTONE, ALARM OR NOTIFICATION
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
         } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // DEVICES WITHOUT TELEPHONY CANNOT HAVE A RINGTONE
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
         }

         // The result returns as a local broadcast to SetRingtoneReceiver.
         Intent intent = new Intent(this, SetRingtoneService.class);
         intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", track);
         // The folder lets the service find bundled files the same way the track info loader does.
         intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
         intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", type);
         startService(intent);
      } else {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Applies the mode to the playlist, which the service shares while it plays this list.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      // Without a list only the toast is shown.
      if (currentPlaylist != null) {
         currentPlaylist.shuffleMode = shuffleMode;
      }
      if (message != null && message.length() > 0) {
         // One toast is reused, so quick taps replace its text instead of queuing new toasts.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         toast.setText(message);
         toast.show();
      }
   }

   /**
    * The mode stored under "REPEAT_MODE" by setRepeatMode, or OFF when none is stored.
    */
   private Playlist.RepeatMode getRepeatMode() {
      // Reads the same preferences file that setRepeatMode writes.
      String name = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", Context.MODE_PRIVATE)
         .getString("REPEAT_MODE", null);
      try {
         // A stored name that no longer matches any constant throws, and the catch returns OFF
         // instead.
         return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
      } catch (IllegalArgumentException e) {
         return Playlist.RepeatMode.OFF;
      }
   }

   /**
    * Applies the repeat mode to the service and the list, stores its enum name for getRepeatMode,
    * and shows the message if one is given. ONE_TRACK, for example, is stored as "ONE_TRACK".
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      // The service is updated even when it is playing another list.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (currentPlaylist != null) {
         currentPlaylist.repeatMode = repeatMode;
      }

      // Stored so each playlist load applies the last choice.
      SharedPreferences preferences =
         getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor preferencesEditor = preferences.edit();
         if (preferencesEditor != null) {
            // The enum name is what valueOf in getRepeatMode reads back.
            preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
            preferencesEditor.commit();
         }
      }

      // SHOW THE MESSAGE IF ONE WAS GIVEN
      if (message != null && message.length() > 0) {
         if (message != null && message.length() > 0) {
            // The shared toast is reused, as in setShuffleMode.
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   /**
    * Shows text in the track title view and keeps it in statusText for saving; the view is looked
    * up again after being cleared.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      // The view reference is dropped in onStop and playTrack, so it is fetched again here.
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      // OK and cancel share one listener, which switches on the button id.
      new AlertDialog.Builder(this) //
         .setMessage(message) //
         .setPositiveButton(android.R.string.ok, listener) //
         .setNegativeButton(android.R.string.cancel, listener) //
         .setOnCancelListener(cancelListener) //
         .create() //
         .show();
   }

   /**
    * The loader state is cleared at once, and the UI work is posted to the main thread. Any result
    * other than StreamInfo.empty() (compared by reference) adds stream status lines; otherwise
    * only the title is shown and the empty sections are hidden.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo result) {
      // Cleared before the UI work, so a recreation after this point does not restart the load.
      trackInfoLoader = null;
      pendingTrackItem = null;
      if (mainHandler != null) {
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               // The progress dialog is removed before dialog 2 is shown.
               removeDialog(3);

               String shoutcast = null;
               // Identity comparison with StreamInfo.empty() tells a skipped fetch from a real
               // result.
               if (result != null && result != StreamInfo.empty()) {
                  String line = System.getProperty("line.separator");
                  // A stream title is added after a blank line: item "R" and stream title "S" give
                  // "R", two line separators, then "S".
                  trackTitle = result.getTitle().length() > 0 ? (item.title + line + line + result.getTitle()) : item.title;
                  // The status text lists online or offline, current and unique listeners, peak,
                  // maximum and bitrate, one per line.
                  shoutcast =
                     getString(result.status != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline) + line +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + line +
                        getString(R.string.metadata_max_listeners, result.maxListeners) + line +
                        getString(R.string.metadata_bitrate, result.bitrate);
               } else {
                  // Without a status result only the item title shows and the status section is
                  // hidden.
                  trackTitle = item.title;
                  shoutcast = "";
               }
               trackShoutcast = shoutcast;
               trackArtist = "";
               trackAlbum = "";
               trackYear = "";
               trackDescription = item.description;
               trackInfoScrollY = 0;
               trackInfoShowing = true;
               // The dialog is filled in onPrepareDialog from the fields set just above.
               showDialog(2);

               // A stream status page that could not be read is not fetched again.
               if (result == null && item.type.isLiveStream()) {
                  lastBadHtml = item.uri;
               }
            }
         });
      }
   }

   /**
    * Shows a spinner on the refresh action, or remembers the request for onCreateOptionsMenu when
    * the menu item is not there yet.
    */
   private void startRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         // The request is satisfied, so it is not replayed.
         refreshProgressShown = false;
      } else {
         // BECAUSE TOOLBAR MAY NOT BE READY YET
         refreshProgressShown = true;
      }
   }

   /**
    * Removes the spinner and drops any deferred request.
    */
   private void stopRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }

      // Cleared even without a menu item, so a deferred request is cancelled too.
      refreshProgressShown = false;
   }

   // GIVE THE NEW PLAYLIST THE SERVICE'S CURRENT TRACK AND STATE, THEN HAND IT TO THE SERVICE
   private void syncWithServicePlaylist(Playlist playlist) {
      // Needs both the service and a list; otherwise the service's list is left untouched.
      if (audioService != null && playlist != null) {
         // Without a service list, the new list is handed over directly.
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.empty();
            // Callers have already stored the new list in currentPlaylist, so this branch runs
            // when the service holds a different instance.
            if (servicePlaylist != currentPlaylist) {
               // A service playing another screen's list is left untouched, and its play state is
               // not copied.
               if (!servicePlaylist.matches(playlist)) {
                  // THE SERVICE IS PLAYING ANOTHER PLAYLIST
                  return;
               }
               // SAME PLAYLIST; UPDATE CURRENT TRACK FROM SERVICE
               int currentTrack = servicePlaylist.getCurrentIndex();
               // The service's index is kept when its list still shows the playing item there;
               // otherwise the item is searched in the new list. For example, a playing item at
               // index 3 that moved to index 5 after a refresh is found at 5 by indexOf.
               if (currentTrack == -1 ||
                  !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                  AudioItem playingItem = audioService.getCurrentItem();
                  if (playingItem != null) {
                     // LOCATE THE CURRENT FILE IN THE NEW PLAYLIST
                     currentTrack = playlist.indexOf(playingItem);
                     // Searching by URI also finds the track when its other fields changed between
                     // versions.
                     if (currentTrack == -1) {
                        currentTrack = playlist.indexOf(playingItem.uri);
                     }
                  } else {
                     currentTrack = -1;
                  }
               }
               // An index not found in the new list leaves the list's own index unchanged.
               if (playlist.isValidIndex(currentTrack)) {
                  playlist.setCurrentIndex(currentTrack);
               }
            }

            // UPDATE PLAY STATE FROM SERVICE
            playlist.playbackState = audioService.getState();
         }
         // The service receives the new instance, so later index changes are shared with this
         // screen.
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
      }
   }

   /**
    * Updates the list, seek bar and title from playback broadcasts, but only while the service
    * plays this screen's list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts about another list are ignored entirely.
         if (!isPlayingThisPlaylist()) {
            // ONLY UPDATE WHILE THIS PLAYLIST IS PLAYING
            return;
         }

         // A state change only redraws the rows; the adapter reads the new state itself.
         if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");

            int playerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra defaults to 0 when absent.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               if (timeCurrentView == null) {
                  timeCurrentView = (TextView)findViewById(R.id.time_current);
               }
               if (timeCurrentView != null) {
                  timeCurrentView.setText(TimeFormatter.formatTime(position));
               }
            }
         } else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // NOTHING TO UPDATE
         } else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
            // NOTHING TO UPDATE
         } else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
            // An error message replaces the track title text and is saved with it.
            String error = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   /**
    * Keeps the rows and messages in step with cache broadcasts: status changes redraw the rows,
    * deletions of this list's tracks show a toast, a loaded cache file starts a reconcile, and
    * errors show the message.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Status changes come during downloads, so each one redraws the rows.
         if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && currentPlaylist != null) {
               currentPlaylist.indexOf(uri);
            }
         } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
            // The toast appears only when the deleted URI belongs to this list.
            String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && currentPlaylist != null) {
               int index = currentPlaylist.indexOf(uri);
               if (index != -1) {
                  Toast.makeText(Podcast5649.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
               }
            }
         } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
            // Only the two cache files opened by this screen trigger a reconcile.
            String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
            // Other screens' cache files are ignored.
            if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast5649_cache.dat"))) {
               cacheRefreshTask = new CacheRefreshTask();
               if (cacheRefreshTask != null) {
                  cacheRefreshTask.execute();
               }

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
            // NOTHING TO UPDATE
         } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
            // Empty error messages are not shown.
            String message = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
               Toast.makeText(Podcast5649.this, message, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // NO FEEDBACK IS SHOWN FOR EITHER RESULT
         if (!"com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev22397.app218710.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Takes new lists from the playlist manager. LOADED and EXPANDED adopt the manager's list with
    * the saved repeat mode and current shuffle mode, sync it with the service, redraw and update
    * the menu. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // A loaded list is saved again, and replaces the service's list when the service was
         // playing the old one.
         if ("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean wasPlaying = false;

            // DID THE SERVICE HAVE NO PLAYLIST OR THIS ONE?
            if (audioService != null) {
               // Checked against the old list before it is replaced: a service with no list or a
               // matching one counts as playing this list.
               wasPlaying =
                  audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist);
            }

            // PRESERVE CURRENT SHUFFLE MODE WHEN RE-LOADING PLAYLIST
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The repeat mode the user chose last is applied on every load.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The manager hands over the result through its static field.
            Playlist playlist = Podcast5649_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               currentPlaylist = playlist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               // Copies the service's current index and play state into the new list before it is
               // shown.
               syncWithServicePlaylist(currentPlaylist);

               // refreshAdapter also handles any pending auto-play.
               refreshAdapter();
               // Saving right after loading writes the list back with the applied modes.
               savePlaylist();

               // After syncWithServicePlaylist, this makes sure the service holds the new instance
               // even when the lists no longer match.
               if (wasPlaying) {
                  // THIS PLAYLIST WAS BEING PLAYED:
                  // REPLACE PLAYBACK SERVICE'S CURRENT PLAYLIST
                  audioService.setPlaylist(currentPlaylist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
         } else if ("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // REUSE THE REFRESH MENU ACTION:
            expandPlaylist();
         } else if ("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as the loaded case without a save, since the EXPAND intent already asked
            // for SAVE_AFTER_EXPANDING.
            boolean wasPlaying = false;

            // DID THE SERVICE HAVE NO PLAYLIST OR THIS ONE?
            if (audioService != null) {
               wasPlaying =
                  audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist);
            }

            // PRESERVE CURRENT SHUFFLE MODE WHEN RE-LOADING PLAYLIST
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist.RepeatMode repeatMode = getRepeatMode();

            Playlist playlist = Podcast5649_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               currentPlaylist = playlist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(currentPlaylist);

               refreshAdapter();
               if (wasPlaying) {
                  // THIS PLAYLIST WAS BEING PLAYED:
                  // REPLACE PLAYBACK SERVICE'S CURRENT PLAYLIST
                  audioService.setPlaylist(currentPlaylist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }

            // The expansion is finished, so the spinner is removed even when no list arrived.
            stopRefreshProgress();

         } else if ("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // NOTHING TO UPDATE
         } else if ("com.mivorio.dev22397.app218710.Podcast5649.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status name is turned back into a PlaylistStatus.
            String statusName = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               // Only a failed expansion changes the screen, by removing the spinner.
               switch (status) {
               case ERROR_EXPANDING:
                  // SHOW USER EXPANSION HAS FAILED:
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
    * Reconciles cache entries with the files on disk and with the service's play state.
    * doInBackground runs on a worker thread and reads the activity's fields once. It returns a
    * Boolean that says whether any entry changed, and the list is redrawn only in that case.
    */
   final class CacheRefreshTask extends AsyncTask {
      @Override
      protected final Object doInBackground(Object[] params) {
         // Any state or flag change below sets this, which decides the redraw.
         boolean haveChanges = false;
         // Read once, so that onStop clearing the field or a new playlist does not affect this
         // run.
         AudioCacheService audioCacheService = Podcast5649.this.audioCacheService;
         Playlist currentPlaylist = Podcast5649.this.currentPlaylist;

         if (currentPlaylist != null && audioCacheService != null) {
            // Storage and download availability are read once for the whole pass.
            boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
            boolean haveDownloadLocation = StorageUtils.canDownload();

            // With the service available, the pass also corrects play states; otherwise only the
            // file checks run.
            if (audioService != null) {
               // Computed once; every track in this pass uses the same answer.
               boolean playingThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
               // If the service plays another playlist, an empty item stands in as the current
               // item. Every use of the match is also guarded by playingThisPlaylist.
               AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               // The count is read once; cancellation is checked before each track.
               int trackCount = currentPlaylist.size();

               for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                  AudioItem track = currentPlaylist.getItem(i);
                  if (track == null) {
                     continue;
                  }

                  String trackId = track.uri;
                  // Only true for the item the service is playing in this list.
                  boolean currentIsOnThisTrack = track.isSameAs(currentItem);
                  // Only tracks the cache knows are checked against the disk.
                  if (audioCacheService.isTracked(trackId)) {
                     CacheItem cacheItem = audioCacheService.getItem(trackId);
                     // A kept entry whose file is gone or whose storage is unavailable loses its
                     // keep flag; a DOWNLOADED entry becomes kept when its file exists and NONE
                     // when it does not.
                     if (cacheItem.keep) {
                        // KEPT FILE STATE CHECK
                        boolean hasValidFile = hasExternalStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName);
                        if (!hasValidFile) {
                           audioCacheService.setKeepFlag(trackId, false);
                           haveChanges = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // "DOWNLOADED" FILE STATE CHECK
                        boolean hasValidFile = hasExternalStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName);
                        if (hasValidFile) {
                           // DOWNLOADED FILE IS STILL AVAILABLE: KEEP IT
                           audioCacheService.setKeepFlag(trackId, true);
                        } else {
                           // DOWNLOADED FILE IS GONE
                           audioCacheService.setState(trackId, CacheItem.CacheState.NONE);
                        }
                        // Both outcomes of the DOWNLOADED check count as a change.
                        haveChanges = true;
                     }

                     // RESUME QUEUED DOWNLOADS AND STOP STALE PLAYBACK STATES
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // A QUEUED track is downloaded again when a download location exists; PLAYING
                     // or STREAMING entries that are not the service's current track become
                     // STOPPED. For example, a track left STREAMING while the service now plays
                     // another track is set to STOPPED.
                     if (!haveDownloadLocation || cacheState != CacheItem.CacheState.QUEUED) {
                        // Only PLAYING and STREAMING are checked for staleness.
                        if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                           if (!playingThisPlaylist || !currentIsOnThisTrack) {
                              audioCacheService.setState(trackId, CacheItem.CacheState.STOPPED);
                              haveChanges = true;
                           }
                        }
                     } else {
                        // Only downloadable tracks that are not live streams are downloaded again.
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                           audioCacheService.download(track.uri, false);
                        }
                     }
                  }

                  // SYNCHRONIZE CURRENT STATE TO PLAYBACK STATE
                  if (playingThisPlaylist && currentIsOnThisTrack) {
                     // The current track gets STREAMING or PLAYING while playing, and PAUSED while
                     // paused; a stopped service leaves its state alone.
                     if (audioService.isPlaying()) {
                        if (audioService.isStreaming()) {
                           audioCacheService.setState(trackId, CacheItem.CacheState.STREAMING);
                        } else {
                           audioCacheService.setState(trackId, CacheItem.CacheState.PLAYING);
                        }
                        haveChanges = true;
                     } else if (audioService.isPaused()) {
                        audioCacheService.setState(trackId, CacheItem.CacheState.PAUSED);
                        haveChanges = true;
                     }
                  }
               }
            } else {
               // SERVICE IS NOT AVAILABLE; CAN'T GET ACTUAL STATE
               int trackCount = currentPlaylist.size();
               // Without the service, only the file checks run and play states are left as they
               // are.
               for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                  AudioItem track = currentPlaylist.getItem(i);
                  if (track == null) {
                     continue;
                  }

                  String trackId = track.uri;
                  if (audioCacheService.isTracked(trackId)) {
                     CacheItem cacheItem = audioCacheService.getItem(trackId);
                     if (cacheItem.keep) {
                        // KEPT FILE STATE CHECK
                        boolean hasValidFile = hasExternalStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName);
                        if (!hasValidFile) {
                           audioCacheService.setKeepFlag(trackId, false);
                           haveChanges = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // "DOWNLOADED" FILE STATE CHECK
                        boolean hasValidFile = hasExternalStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName);
                        if (hasValidFile) {
                           // DOWNLOADED FILE IS STILL AVAILABLE: KEEP IT
                           audioCacheService.setKeepFlag(trackId, true);
                        } else {
                           // DOWNLOADED FILE IS GONE
                           audioCacheService.setState(trackId, CacheItem.CacheState.NONE);
                        }
                        haveChanges = true;
                     }
                  }
               }
            }
         } else if (currentPlaylist != null) {
            // NOTHING TO CHECK WITHOUT THE CACHE SERVICE
         }

         // Autoboxed to Boolean for onPostExecute.
         return haveChanges;
      }

      /**
       * Nothing to do on cancellation; no redraw happens.
       */
      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object o) {
         // doInBackground always returns a Boolean, so this cast holds.
         boolean haveChanges = (Boolean)o;
         // A cancelled task never redraws, even if it found changes.
         if (! isCancelled()) {
            // The view may be gone, so it is checked before redrawing.
            if (haveChanges && recyclerView != null) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }
}
