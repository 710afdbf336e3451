/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through a bound audio service, a bound audio cache service, and intents to a
 * playlist manager and a ringtone service. The playlist is either built straight from resource
 * arrays or, when those arrays describe an expandable list, loaded or expanded by the playlist
 * manager. The manager's results arrive as local broadcasts and are adopted, handed to the audio
 * service and pushed into the adapter. onStart binds both services and registers four local
 * receivers; onStop saves an expandable list, cancels the cache sync, unbinds and unregisters, so
 * the service fields are only dependable between those two calls. A CacheSyncTask started after
 * each service connection and cache file load brings the list's cache entries in line with the
 * files on disk and the player, while a per-row context menu encodes its action in the group id
 * and the row in the item id.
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
 * Row taps arrive in onItemClick and row long presses in onCreateItemContextMenu through the
 * TrackListAdapter listener interfaces, while onClick dispatches the player buttons by view id.
 */
public class Podcast2842
        extends
            MivorioActivity
        implements
            View.OnClickListener,
            TrackListAdapter.ItemClickListener,
            TrackListAdapter.ContextMenuListener
{
	// static members
    private static boolean autoDownloadEnabled = true;

    /**
     * Name given to every playlist this activity builds, both the resource-array list in onCreate
     * and the settings template in expandPlaylist.
     */
    protected static final String PLAYLIST_NAME = "Podcast2842/podcast_playlist_37";
    /**
     * File name the playlist manager is told to load from, save to and expand into; the same name
     * goes into the nested load intent built by createPlayIntent.
     */
    protected static final String PLAYLIST_FILENAME = "Podcast2842_playlist.json";
    /**
     * Per-list cache file merged into the shared audio_cache.dat on each cache connection and on
     * each onStart while bound; a LOADED broadcast naming either file starts a cache sync.
     */
    protected static final String CACHE_FILENAME = "Podcast2842_cache.dat";

    /**
     * Class of the episode detail screen, stored as each built playlist's detailActivityClassName;
     * it names the same class that onItemClick and the go-to-current action open.
     */
    protected static final String TRACK_CLASS_NAME = "com.mivorio.dev22397.app218710.Podcast2842_Episode";

    /**
     * Keys in the activity's private preferences written by saveListPosition. Of these,
     * restoreScrollPosition reads back LIST_INDEX_ATTR; the other two record the playlist's
     * playback state name and current index.
     */
    private static final String STATE_PLAYER_TYPE_ATTR   = "playerState";
    private static final String CURRENT_TRACK_ATTR       = "currentTrack";
    private static final String LIST_INDEX_ATTR          = "listIndex";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the codes 1 to 3 that requestPermissions uses for the storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * ID_GETTING_TRACK_INFO_DIALOG is what starts a track info load, and ID_TRACK_INFO_DIALOG
     * displays the result.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Shared by all instances of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    // members
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and clears the
     * field, so repeated starts do not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop or a disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Set in onStart before binding, so a second onStart that runs before the connection callback
     * does not start and bind the cache service again; onStop clears it.
     */
    private boolean cacheServiceStarted;
    /**
     * Null until the cache service connects and again after onStop.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Most recently started sync task. startCacheSync replaces it without cancelling the previous
     * one, and onStop cancels only the task held here.
     */
    private CacheSyncTask cacheSyncTask;

    // indicates whether the activity is currently showing the "track info" dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog's scroll view, onPrepareDialog scrolls back to it, and showing newly loaded info
     * resets it to 0.
     */
    int trackInfoScrollY;

	/**
	 * Texts shown by the track info dialog. setTrackInfo fills them, onPrepareDialog hides each
	 * section whose text is null or empty, and they survive recreation through the saved state
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    // the item whose track info is currently being fetched
    AudioItem pendingTrackItem;
    /**
     * Loader for pendingTrackItem. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    LoadTask trackInfoTask;
    // stream address whose statistics page could not be read the last time
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that the playlist manager must load or expand.
     * It leads onCreate to keep the refresh action, makes onStop save the list and makes onRestart
     * reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of setupAdapter and the audio service connection first finds both a
     * playlist and the service starts track 0 and clears the flag; setupAdapter skips the start
     * while the service plays, or is paused on, this list.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    // reference to the layout manager for the RecyclerView, so we can save our place
    // in the list as the user scrolls up and down.
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action of the options menu, or null before the menu exists or when the refresh
     * action was removed. setRefreshPending and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu applies
     * it, and the flag is carried across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps the refresh action; set in onCreate for expandable lists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it,
     * onPrepareDialog fills the dialog only when it is set, and onCreate uses it to choose the
     * playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. On connection it is replaced by the service's own object when
     * the two match, and on LOADED or EXPANDED broadcasts by the manager's playlist.
     */
    private Playlist playlist;
    private TrackSource nowPlayingTrackView;

    /**
     * currentTimeView and trackTitleView are looked up lazily by setCurrentTime and
     * showStatusText; onStop drops seekBar and trackTitleView, and each use checks for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Last toolbar colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last status text shown in the title view, kept so onCreate can show it again after
     * recreation.
     */
    private String statusText_text;

    // default art to use when sharing (-1 = not resolved yet)
    int defaultArtId = -1;
    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission, or -1 when none. They carry the request across the confirm dialogs, the
     * write-settings screen and the permission result, and the flow resets both when it ends.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Default play mode, read again from the preferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Single Toast reused by setShuffleMode and setRepeatMode, so a quick series of mode changes
     * replaces the text of one toast instead of queueing several.
     */
    private Toast toast = null;
    private int trackInfoCancelFlag = -536870913;
    private int trackInfoCancelFlag2 = -536870913;

	/**
	 * serviceBound is true from the audio connection callback until a disconnect or onStop;
	 * serviceBinding is set when bindService is called and cleared in onStop. onStart binds only
	 * when both are false, and playTrack binds only when serviceBound is false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    /**
     * ringtoneAllowed, notificationAllowed and alarmAllowed gate both the context menu entries and
     * the handling of groups 1 to 3; shareEnabled does the same for group 4, and shareVisible
     * decides whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Next visibility titleBlinker gives the time label; since it starts false, the first tick
     * hides the label and the second shows it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * runnables posted from loader callbacks touch dialogs on the main thread.
     */
    private final Handler uiHandler = new Handler();

    // current orientation of the device
    private int displayRotation = -1;
    // track to start playing once the audio service is connected (-1 = none)
    private int autoPlayTrack = -1;

    // AudioService connection
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // On connection the activity and service settle on one playlist object. If the service
        // holds a non-empty list matching this one, the activity adopts that object so index and
        // state changes made by the service show in the rows; if the service holds none or an
        // empty one, it gets this activity's list. A non-matching service list leaves both
        // untouched, and a cache sync and any pending auto-play follow.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is this app's ServiceBinder; its service reference is read and cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.matches(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setSyncEnabled(true);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // audio service doesn't have a playlist yet, so
                    // set its playlist here
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setSyncEnabled(true);
                }

                // Runs the sync now that the player state can be compared with the cache entries.
                startCacheSync();

                // An explicit track from the launching intent wins over a pending "play first
                // track". Both are cleared so playback starts only once per connection. As in
                // setupAdapter, a list already playing is not restarted, such as after a rotation.
                if (autoPlayTrack >= 0)
                {
                    // Example: a service paused on another list leads to a start; a service paused
                    // on this list, or one that is playing, keeps its playback.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Unlike setupAdapter, this path starts track 0 without checking the service
                    // state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The go-to-current menu item depends on audioService, so the menu is prepared again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // AudioCacheService connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On cache connection the cache files are opened and merged, sync is turned on when the
        // service plays this list, the adapter gets the cache as its track source, and a sync pass
        // starts.
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;

            // The shared cache file is opened first and this list's own file merged into it;
            // onStart repeats the same two calls when it finds the service already bound.
            audioCacheService.openCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILENAME);

            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()))
            {
                audioService.setSyncEnabled(true);
            }

            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // Rows read cache state through this track source; setupAdapter passes the same
                // object when it builds a new adapter.
                adapter.setTrackSource(audioCacheService);
            }

            // sync the cache contents with the file system
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The adapter loses its track source, so rows stop reading from the disconnected
            // service.
            cacheServiceBound = false;
            nowPlayingTrackView = null;
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setTrackSource(null);
            }
        }
    };

    // toggles the visibility of the current time display
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Flips the current-time label between visible and invisible on each tick; BlinkTimer
        // decides the timing.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service position, then reposts itself after
     * 1000 ms only while the service reports playing, so the loop ends by itself once playback
     * stops and must be posted again to restart. A position of -1 sets the bar to -1 and shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // request playback progress update every second
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0 the system returns an
     * existing PendingIntent that matches on request code and on the intent's filter fields,
     * keeping its old extras, so callers pass a fresh code from RequestCodes.next() to keep each
     * request's track index and title.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                         Playlist  playlist,
                                         int       trackIndex,
                                         String    title,
                                         int       requestCode)
    {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the play intent for the audio service. It always carries TRACK_INDEX, player type 2
     * and the playlist manager prefix, adds the playlist id when there is a playlist and the title
     * when it is non-empty, and includes a nested PendingIntent that, when fired, starts the
     * manager's load of PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context,
                                   Playlist  playlist,
                                   int       trackIndex,
                                   String    title)
    {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast2842_PlaylistManager.getPackagePrefix());

        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", title);
        }

        Intent loadIntent = Podcast2842_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds the share text: the title, then album, year and date in parentheses as far as they
     * are present, then the uri, all passed through the listening_to string. Example: title Ep 5
     * with album Show and no year or date gives Ep 5 (Show), a space and the uri. With no title
     * the uri alone is used, and a null item gives an empty name inside the template.
     */
    private String describeTrack(AudioItem item)
    {
        String trackName = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String year = item.year;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasYear || hasDate)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                        if (hasDate)
                        {
                            // The date string is parsed with DateParser and formatted as an
                            // abbreviated date for the device locale.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear)
                    {
                        // Without an album, the year opens the parenthesis and the date follows
                        // after a comma.
                        title += year;
                        if (hasDate)
                        {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate)
                    {
                        Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // title is non-empty at this point, so one space separates it from the uri.
                trackName = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // user just has a local file and no metadata
                trackName = item.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    // used by the context menu to set a ringtone, notification or alarm sound
    private void handleStoragePermission(int permissionType, int positionInPlaylist)
    {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = positionInPlaylist;
        // Any value other than PackageManager.PERMISSION_GRANTED means storage access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Only OK continues to the permission request; the other buttons drop the
                        // pending request so a later result cannot act on it.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast2842.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(message, onClick, onCancel);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }

        // permission types 1, 2 and 3 map to ringtone types 1, 2 and 4
        switch (permissionType)
        {
            case 1:
                setRingtone(positionInPlaylist, 1);
                break;
            case 2:
                setRingtone(positionInPlaylist, 2);
                break;
            case 3:
                setRingtone(positionInPlaylist, 4);
                break;
            default:
                break;
        }
        // The request is finished here, whether a sound was set or the type was not one of 1 to 3,
        // so nothing stays pending.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, passing the allowed age in
     * milliseconds: onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver,
     * which expands from the resource arrays in the second case.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.action.LOAD",
                null, this, Podcast2842_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the loader listeners with the loaded info. The task and pending item are cleared
     * at once, so a late cancel of the progress dialog finds nothing to cancel and
     * onSaveInstanceState stops saving the item. The dialog swap is posted to uiHandler so it runs
     * on the main thread.
     */
    private void showTrackInfo(
        final AudioItem requestedItem,
        final Object info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(requestedItem, info);
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // dialog only when it is true; the scroll offset is reset first so new info
                    // starts at the top.
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    isNewBadHtml(requestedItem.uri);
                }
            });
        }
    }

    /**
     * The shuffle mode is set on the playlist, which is the object the service plays once it plays
     * this list. The Toast is reused as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        // Menu items pass null and get no toast; the shuffle button passes a message.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Created once with empty text and reused afterwards.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The mode setRepeatMode stored under REPEAT_MODE, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The same preference file and key that setRepeatMode writes.
        String name = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        // Enum valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service when bound and to this playlist, then stores its name under
     * REPEAT_MODE so getRepeatMode hands it to the next playlist adopted from the manager. commit
     * writes synchronously before returning. Example: the repeat button in mode OFF calls this
     * with ONE_TRACK and a toast message.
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
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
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
    }

    // fills the track info dialog fields for the item, with stream statistics or file tags if any
    private void setTrackInfo(AudioItem item, Object info)
    {
        String shoutcast;
        // The empty StreamInfo is compared by identity and handled like no stream info; the
        // statistics listener treats that same object as a failed read.
        if (info instanceof StreamInfo && info != StreamInfo.empty())
        {
            StreamInfo streamInfo = (StreamInfo) info;
            String lineSeparator = System.getProperty("line.separator");
            // With a stream title, the dialog title is the item title, a blank line and the stream
            // title. Example: item Live and stream title Song give Live, two line separators, then
            // Song.
            trackInfoTitle = streamInfo.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getTitle()
                    : item.title;
            // Five lines: online or offline by whether status is non-zero, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, joined by the system line
            // separator.
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are a file's tags. Streams and unreadable files have none, so
        // onPrepareDialog hides those sections for them.
        TrackDetails tags = info instanceof TrackDetails ? (TrackDetails) info : null;
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        // The description comes from the item in every case, including a failed asset load that
        // passes null info.
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and switches on the which argument; back or an outside tap
     * goes to the cancel listener instead, so callers handle all three ends.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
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
     * Static so the worker-thread CacheSyncTask can call it. A null cache or a null or empty name
     * gives false without touching the file system; otherwise the path comes from
     * cache.getFilePath.
     */
    static boolean isCachedFileOnDisk(AudioCacheService cache, String fileName)
    {
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri other than the one whose statistics failed last time.
     * onPrepareDialog uses it to skip a new statistics fetch for that stream and show the dialog
     * without statistics.
     */
    private boolean isNewBadHtml(String file)
    {
        return file != null && !file.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when canWriteSettings is false, which happens only on API 23
     * and later. OK opens the system write-settings page for this package under
     * REQUEST_WRITE_SETTINGS; onActivityResult then continues with handleStoragePermission using
     * the pending type and track.
     */
    private void requestWriteSettingsPermission(int permissionType, int positionInPlaylist)
    {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = positionInPlaylist;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the write settings settings page
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev22397.app218710"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }

    // hands the new playlist to the audio service, carrying over the service's current track and state
    private void updateFromServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.empty();
                // When the service already holds this very object, index and membership need no
                // work, and only the state is copied below.
                if (servicePlaylist != newPlaylist)
                {
                    // A service holding a different, non-matching list keeps it; the method
                    // returns without handing over the new one.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when that slot still holds the item the service
                    // plays; otherwise that item is looked up in the new list, first as an item
                    // and then by uri. Example: after a reload index 3 holds another item and the
                    // playing item is found at 5, so the new list gets index 5.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            newTrackIndex = newPlaylist.indexOf(current);
                            if (newTrackIndex == -1)
                            {
                                newTrackIndex = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            newTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index.
                    if (newPlaylist.isValidIndex(newTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The playback state is copied whenever the service has any playlist. This
                // includes the case where the service already holds the new playlist and no index
                // was carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist at all, in which case no state is
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for onSaveInstanceState, then looks the title view up again when onStop or
     * playTrack dropped it.
     */
    private void showStatusText(String text)
    {
        statusText_text = text;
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
     * Marks the position current on this playlist, hands the playlist to the service and asks it
     * to play that index. Without an adapter item or a connected service only the index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setSyncEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", position);
            if (audioCacheService != null)
            {
                // A saved cache progress of 0 or more becomes SEEK_TO so playback resumes there; a
                // negative value adds nothing and the track starts from the service's default.
                int trackpos = audioCacheService.getProgress(item.uri);
                if (trackpos >= 0)
                {
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", trackpos);
                }
            }
            startService(intent);
            trackTitleView = null;

            // bind to the service if it isn't bound yet
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for ringtone type 1 only, that the device has
     * telephony. The first failed check shows a long toast and returns; otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int positionInPlaylist, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(positionInPlaylist))
                {
                    item = playlist.getItem(positionInPlaylist);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names and throws IllegalArgumentException for any
     * other. Example: permission type 3 must become 4 before it gets here, which
     * handleStoragePermission and onRequestPermissionsResult both do.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != 4)
        {
            switch (ringtoneType)
            {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Yields the lowercase word podcast followed by _event.
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

	// attempt to expand the current playlist
	private void expandPlaylist()
	{
		Intent expandIntent =
            new Intent("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Podcast2842_PlaylistManager.class);
        // The template carries settings but no tracks: the name, manual expansion, the current
        // shuffle mode, repeat OFF and the detail class. It is published as the manager's current
        // playlist before the EXPAND intent goes out with the resource array ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = TRACK_CLASS_NAME;
        Podcast2842_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast2842_track_files);
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast2842_track_titles);
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast2842_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast2842_track_types);
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, and the EXPANDED handler, unlike the
        // LOADED one, does not call savePlaylist itself.
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // Shows the refresh spinner until PlaylistManagerReceiver sees EXPANDED or an
        // ERROR_EXPANDING status.
        setRefreshPending();
	}

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist and cache
     * source, then restores the saved scroll position. Each call also gets one chance to auto-play
     * once both a playlist and the service exist.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(
                this,  // context
                this,  // item click listener
                this,  // context menu listener
                playlist,
                audioCacheService,
                R.layout.podcast_list_row_podcast2842));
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

        // restore the current list position
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // An explicit track wins over autoPlayPending and is cleared even when not started, so
            // it is tried once. Since && binds tighter than ||, it plays when the service is
            // stopped, or paused on a different list. Example: a service paused on this list
            // starts nothing.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Nothing pending: return early and leave the flags as they are.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

	/**
	 * Falls back from the playlist's mode to the service's, then to SEQUENTIAL when neither
	 * exists.
	 */
	protected Playlist.ShuffleMode getShuffleMode()
	{
        Playlist.ShuffleMode mode = null;
        if (mode == null)
		{
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
		return mode;
	}

    /**
     * Scrolls to the first-visible index saved by saveListPosition, or to 0 when none is saved;
     * setupAdapter calls it after every adapter update so a reloaded list keeps its place.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences saved = getPreferences(MODE_PRIVATE);
        if (saved != null)
        {
            int index = saved.getInt(LIST_INDEX_ATTR, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTime(String text)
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
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 because no row is fully visible, such as with an empty list, plus the playlist's state
     * name and current index. onPause and the refresh action call it, and commit writes
     * synchronously.
     */
    private void saveListPosition()
    {
        // save the current list position
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences saved = getPreferences(MODE_PRIVATE);
            if (saved != null)
            {
                SharedPreferences.Editor editor = saved.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_ATTR, position);
                    if (playlist != null)
                    {
                        editor.putString(STATE_PLAYER_TYPE_ATTR, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_ATTR, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	/**
	 * True when the service is connected and its playlist matches this one. Prev and next use it
	 * to choose service actions over local index moves, and AudioServiceReceiver uses it to ignore
	 * other lists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return
			audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true; from 23
     * on, Settings.System.canWrite reports whether the user allowed it.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a fresh task on each call. AsyncTask.execute runs tasks one after another on the
     * default serial executor, so passes queue rather than overlap, and only the newest is kept
     * for onStop to cancel.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, makes this false and blocks ringtone setting.
     */
    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // show the refresh progress now, or remember to show it once the menu item exists
    private void setRefreshPending()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            // The spinner layout replaces the icon until hideRefreshAction clears the action view.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            pending = true;
        }
        refreshSpinnerPending = pending;
    }

    /**
     * Removes the spinner and clears the pending flag, so a menu created later does not show it
     * again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinnerPending = false;
    }

	/**
	 * Publishes this playlist as the manager's current one and sends SAVE for PLAYLIST_FILENAME.
	 * It is called after a LOADED broadcast, and from onStop for expandable lists when no save is
	 * running.
	 */
	protected void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.action.SAVE",
            null, this, Podcast2842_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast2842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The playlist is published
     * to the manager first, then AdManager.launch gets an IntentLauncher for the episode intent
     * with TRACK_INDEX; FLAG_ACTIVITY_CLEAR_TOP lets an existing instance of that screen come back
     * instead of stacking another.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast2842_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast2842_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Every entry added here uses the group id as the action and the item id as the playlist
     * position. onContextItemSelected decodes both, so the group numbers must stay in step with
     * its switch: 1 to 3 ringtone, notification and alarm sound, 4 share, 6 track info, 11 download
     * and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Play, download, stream, rewind and delete entries all need the cache service; without it
        // only share, track info and the sound entries are added.
        if (audioCacheService != null)
        {
            // Remote downloadable tracks not yet downloaded get the download and stream entries;
            // every other track gets the play-oriented set further down.
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri))
            {
                if (autoDownloadEnabled)
                {
                    // show the download options if the file isn't already queued,
                    // downloading, downloaded, or playing
                    CacheItem.CacheState state;
                    // Download entries appear only when the track is not queued, downloading,
                    // downloaded or playing.
                    boolean canDownload = audioCacheService != null
                            && (state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canDownload)
                    {
                        // Download and play is left out while the track streams; plain download is
                        // still offered.
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService != null
                        && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // show stream if the file isn't already streaming, downloading,
                // downloaded, or playing
                CacheItem.CacheState state;
                boolean canStream = audioCacheService != null
                        && (state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                        && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING;
                if (canStream)
                {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // Current means the service plays this list and this row is the list's current
                // index.
                boolean isCurrentTrack = audioService != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrent(position);

                if (isCurrentTrack && audioService.isPlaying())
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                // A current track that plays or is paused can be stopped, and rewound when its
                // position is past 0; in every other case a saved cache progress past 0 offers
                // rewind.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                boolean isCurrentTrack = audioService != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrent(position);

                // This branch reads the state stored on the playlist rather than asking the
                // service. Play is offered unless the row is current and Playing, pause for
                // Playing or Preparing, and stop for any state but Stopped.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
                {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack)
                {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (playbackState != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // add "delete" item if an audio file exists in the cache
                if (item != null && audioCacheService.isDownloaded(item.uri))
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // The trailing entries do not depend on the cache: share when enabled, track info in every
        // case, and each sound type when allowed.
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        menu.add(6, position, 0, R.string.track_info_dialog_title);
        if (ringtoneAllowed)
        {
            menu.add(1, position, 0, R.string.ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.alarm_sound);
        }
    }

    /**
     * Title and type strings the base class asks for when reporting this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast2842_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	/**
	 * Read from resources on every call.
	 */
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    /**
     * Only the write-settings request is handled here. The permission is checked again because the
     * user may come back without granting it; when granted and a sound request is pending, the
     * flow moves on to the storage permission, and when not granted the pending request is
     * dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service and plays its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list, prev and next go to the service. Otherwise only
            // the local index moves and the rows are rebound so the highlight follows; with no
            // playlist a toast says so.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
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
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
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
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button switches SEQUENTIAL to SHUFFLE and any other mode to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
            // from OFF when there is no playlist.
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode)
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the playlist position and the group id the action, as set by
        // onCreateItemContextMenu. An id of -1 and unknown groups go to super; handled groups
        // return true even when nothing could be done.
        int position = menuItem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int menuItemGroup = menuItem.getGroupId();

        // group 6 shows the track info
        if (menuItemGroup == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    pendingTrackItem = item;
                    // Showing the progress dialog makes onPrepareDialog start the loader for
                    // pendingTrackItem.
                    showDialog(ID_GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        Intent i = null;
        switch (menuItemGroup)
        {
            // groups 1-3 set the ringtone, notification and alarm sounds
            case 1:
                if (ringtoneAllowed)
                {
                    // Sound flow: the write-settings permission first, then the storage
                    // permission, then setRingtone; each step may wait for the user and resume
                    // from the pending fields.
                    if (canWriteSettings())
                    {
                        handleStoragePermission(1, position);
                        break;
                    }
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            String trackName = describeTrack(item);
                            // describeTrack wraps its name in listening_to; the label behind
                            // defaultArtId fills that string if the name comes back empty.
                            String text = trackName.length() == 0
                                    ? getString(R.string.listening_to,
                                            ThemeResolver.getLabel(this, defaultArtId))
                                    : trackName;
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent apart from earlier ones.
                        // The play intent for this track goes to the cache service directly when
                        // bound, or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent that starts
                        // the service otherwise.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this,
                                playlist, position, item.title, requestCode);
                        if (playIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri, false, true, playIntent);
                            }
                            else
                            {
                                i = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", item.uri);
                                i.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playIntent);
                                startService(i);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Plain download: a DOWNLOAD intent with AUTOPLAY false when the cache
                        // service is not bound, and a direct download call when it is.
                        if (audioCacheService == null)
                        {
                            i = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", item.uri);
                            i.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        else
                        {
                            audioCacheService.download(item.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Stream and play both go through playTrack, which resumes from the saved
                // progress.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track of this
                // list.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrent(position))
                {
                    audioService.playerType = 2;
                    audioService.setSyncEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrent(position))
                {
                    audioService.playerType = 2;
                    audioService.setSyncEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    // Rewind on the current track seeks the player to 0 and clears the saved
                    // progress; on another track it only clears the saved progress. Rows are
                    // rebound only when something was reset.
                    boolean rewound = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 2;
                        audioService.setSyncEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        // Delete goes through a DELETE intent when the cache service is not bound,
                        // or a direct call when it is.
                        if (audioCacheService == null)
                        {
                            i = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", item.uri);
                            startService(i);
                        }
                        else
                        {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the list, restores dialog and refresh state from the bundle, reads the auto-play
		// track, and then either asks the manager to load an expandable list or builds a fixed
		// list from resource arrays. While the manager is already loading nothing new is
		// requested, and the running load reports through PlaylistManagerReceiver.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast2842_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; any value other than -1 means it is already set.
        if (defaultArtId == -1)
        {
            defaultArtId = ThemeResolver.resolve(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Track info counts as being restored if the dialog was showing or a load was in
            // progress when the state was saved.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText_text = savedInstanceState.getString("StatusText");
            if (statusText_text != null)
            {
                showStatusText(statusText_text);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
		{
            // -1 when the extra is absent; whichever of the connection callback and setupAdapter
            // first finds both a playlist and the service clears it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Podcast2842_PlaylistManager.isLoading(this))
        {
            // Expandable lists get the refresh action and a load request; other lists are built
            // here from the resource arrays with manual expansion, the current shuffle mode,
            // repeat OFF and the detail class, and are shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast2842_track_types,
                    R.array.Podcast2842_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // reload a playlist older than one day unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander expanderWithTracks = expander.addTracks(this,
                        R.array.Podcast2842_track_files,
                        R.array.Podcast2842_track_titles,
                        R.array.Podcast2842_track_descriptions,
                        R.array.Podcast2842_track_types);
                expanderWithTracks.expandMode = Playlist.ExpandMode.MANUAL;
                expanderWithTracks.shuffleMode = getShuffleMode();
                expanderWithTracks.repeatMode = Playlist.RepeatMode.OFF;
                expanderWithTracks.detailActivityClassName = TRACK_CLASS_NAME;
                playlist = expanderWithTracks.build();

                setupAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start computes these flags; a recreated activity has already
                // restored them from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast2842_track_types,
                        R.array.Podcast2842_track_files);
            }

            // An expansion already under way shows the spinner now, or once the menu exists.
            if (Podcast2842_PlaylistManager.isExpanding(this))
            {
                setRefreshPending();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
        {
            displayRotation = disp.getRotation();
        }
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // ID_TRACK_INFO_DIALOG inflates its view once and keeps it in trackInfoView for
        // onPrepareDialog, and OK and cancel both clear showingTrackInfo.
        // ID_GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog.
        Dialog dialog;
        switch (id)
        {
            case ID_TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface d, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface d)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case ID_GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface d)
                    {
                        // Cancelling stops the loader and removes the managed dialog, so the next
                        // showDialog builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is pinned as an always-shown action when visible and removed otherwise. The
        // refresh item is kept and remembered only when needRefreshAction is set, and a spinner
        // requested before the menu existed is applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
            if (refreshSpinnerPending)
            {
                setRefreshPending();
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running loader with interruption, then drops the pending item and the service
        // reference before the base class tears down.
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true; others, and repeat or shuffle items chosen without a
        // playlist, fall through to super.
        boolean result = true;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
            {
                // Opens the episode screen for the current track only when the service plays this
                // list and the list has a current index; otherwise a toast says there is none. The
                // same test drives the item's visibility in onPrepareOptionsMenu.
                boolean shown = false;
                if (playlist != null && audioService != null)
                {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (samePlaylist && position != -1)
                    {
                        Intent intent = new Intent(this, Podcast2842_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast2842_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        shown = true;
                    }
                }
                if (!shown)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.refresh:
                // The list position is saved before expansion so the reloaded list can scroll back
                // to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.share:
            {
                // With a now-playing service, the share text is its text wrapped in listening_to,
                // unless empty or equal to the no_track string, then the playing item's uri after
                // a space; without one, describeTrack of the playlist's current item. Example:
                // text Song A and uri a.mp3 give listening_to of Song A, a space, then a.mp3. An
                // empty result falls back to the defaultArtId label.
                String trackName = "";
                if (audioService != null && audioService.hasNowPlaying())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        trackName = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        if (trackName.length() > 0)
                        {
                            trackName += " ";
                        }
                        trackName += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackName = describeTrack(playlist.getCurrentItem());
                }
                String text = trackName.length() == 0
                        ? getString(R.string.listening_to,
                                ThemeResolver.getLabel(this, defaultArtId))
                        : trackName;
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    setShuffleMode(shuffleMode, null);
                }
                else
                {
                    result = false;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    setShuffleMode(shuffleMode, null);
                }
                else
                {
                    result = false;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the list position on every pause, so restoreScrollPosition has a fresh value when
        // the list is rebuilt.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For ID_TRACK_INFO_DIALOG, copies the stored texts into the inflated view and hides the
        // header, divider and text of each empty section. For ID_GETTING_TRACK_INFO_DIALOG, starts
        // the loader that fits pendingTrackItem; the loaders report back through showTrackInfo.
        super.onPrepareDialog(id, dialog);
        if (id == ID_TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null)
                {
                    // An empty or null title shows track_has_no_title instead.
                    trackTitle.setText(
                        trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (trackArtist != null)
                    {
                        trackArtist.setText(trackInfoArtist);
                        trackArtist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (trackArtist != null) trackArtist.setVisibility(View.GONE);
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if (trackAlbum != null)
                    {
                        trackAlbum.setText(trackInfoAlbum);
                        trackAlbum.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (trackAlbum != null) trackAlbum.setVisibility(View.GONE);
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView trackYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0)
                {
                    if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if (trackYear != null)
                    {
                        trackYear.setText(trackInfoYear);
                        trackYear.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (trackYear != null) trackYear.setVisibility(View.GONE);
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastInfo != null)
                    {
                        shoutcastInfo.setText(trackInfoShoutcast);
                        shoutcastInfo.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastInfo != null) shoutcastInfo.setVisibility(View.GONE);
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    if (trackDescription != null)
                    {
                        trackDescription.setText(trackInfoDescription);
                        trackDescription.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so it runs after the
                        // new text is laid out; it is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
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
                    if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    if (trackDescription != null) trackDescription.setVisibility(View.GONE);
                }
            }
        }
        else if (id == ID_GETTING_TRACK_INFO_DIALOG)
        {
            // Read once into a final local so the listeners refer to the item this load started
            // for, even if the field changes later.
            final AudioItem pti = pendingTrackItem;
            if (pti != null)
            {
                if (pti.type.isLiveStream())
                {
                    // live streams: read the stream statistics unless they failed last time
                    if (isNewBadHtml(pti.uri))
                    {
                        pendingTrackItem = pti;
                        LoadTask.Listener listener = new LoadTask.Listener()
                        {
                            @Override
                            public void onLoaded(Object result)
                            {
                                // A null or empty result records the uri in lastBadHtml, so the
                                // next request for this stream skips the fetch.
                                StreamInfo info = (StreamInfo) result;
                                if (info == null || info == StreamInfo.empty())
                                {
                                    lastBadHtml = pti.uri;
                                }
                                showTrackInfo(pti, info);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{pti.uri});
                        return;
                    }
                    // Stream whose statistics failed last time: the dialog appears at once with
                    // empty statistics.
                    showTrackInfo(pti, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = pti;
                LoadTask.Listener listener = new LoadTask.Listener()
                {
                    @Override
                    public void onLoaded(Object result)
                    {
                        showTrackInfo(pti, result);
                    }
                };
                // Bundled asset: its descriptor is opened relative to the playlist folder.
                // Example: folder audio and uri ep1.mp3 give audio/ep1.mp3; a null or empty folder
                // uses ep1.mp3 alone.
                if (pti.isAsset())
                {
                    AssetInfoTask loader = new AssetInfoTask(listener);
                    trackInfoTask = loader;
                    try
                    {
                        String uri = pti.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the info dialog still appears with the
                        // item's own title and description and no tags.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                                    setTrackInfo(pti, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(ID_TRACK_INFO_DIALOG);
                                    isNewBadHtml(pti.uri);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is fetched by its uri with RemoteInfoTask.
                RemoteInfoTask fetcher = new RemoteInfoTask(listener);
                trackInfoTask = fetcher;
                fetcher.execute(new String[]{pti.uri});
                return;
            }
            // No pending item, for example after recreation once a load had already finished, so
            // the progress dialog is just removed.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to-current item is visible only when the service plays this list and the list has
        // a current index.
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null)
        {
            boolean gotoCurrentVisible = false;
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (samePlaylist && position != -1)
                {
                    gotoCurrentVisible = true;
                }
            }
            gotoCurrent.setVisible(gotoCurrentVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the permission types used by handleStoragePermission. A grant
        // sets the sound for pendingPermissionTrack, with type 3 becoming ringtone type 4; a
        // denial, or an empty result array as after an interrupted request, sets nothing. The
        // pending fields are cleared for every code.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        // For expandable lists, an EXPANDED status leads to another expansion and a SAVED status
        // to a load that accepts a file up to 86400000 ms (24 hours) old; other statuses request
        // nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Podcast2842_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the same keys that onCreate reads back. The dialog's scroll offset is saved only
        // while the dialog is showing; otherwise the key is absent and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText_text);
    }

    @Override
    public void onStart()
    {
        // Binds the audio service with a START action unless it is bound or binding, and starts
        // and then binds the cache service, so that service keeps running after unbinding until it
        // is stopped. With the cache already bound, the two cache files are just opened and merged
        // again. The receivers are registered with LocalBroadcastManager, so only broadcasts sent
        // inside this process reach them.
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted)
        {
            cacheServiceStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT asks the system to rank the cache service as important as this client
            // while bound.
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            audioCacheService.openCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILENAME);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        // Undoes onStart: saves an expandable list unless a save is already running, cancels the
        // sync task, unbinds both services, unregisters the receivers and drops cached views and
        // the spinner.
        super.onStop();

        if (playlistExpandable &&
                !Podcast2842_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its callback is undone too, so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Rows lose their track source before the cache service is unbound.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setTrackSource(null);
        }

        // The save request goes out while audioCacheService still holds the reference; the field
        // is cleared just below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinds when bound or when a bind is in flight, and resets both flags so the next
        // onStart starts and binds again.
        if (cacheServiceBound || cacheServiceStarted)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int selectedColor, int textColor)
    {
        // A selectedColor of -1 leaves toolbarColor unchanged.
        if (selectedColor != -1)
        {
            toolbarColor = selectedColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_main);
	}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev22397.app218710.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's shared playlist, apply the repeat mode stored
     * under REPEAT_MODE and reapply the shuffle mode. They then sync the service and rebuild the adapter. wasPlaying is
     * computed before the field is replaced: the service has no playlist, or plays the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's shared slot holds the loaded list; a null slot leaves the screen
                // unchanged.
                Playlist savedPlaylist = Podcast2842_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromServicePlaylist(playlist);
                    setupAdapter();
                    // LOADED saves the adopted list back through the manager; EXPANDED does not,
                    // since expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying)
                    {
                        // When the service had no list or the old one, it is given the new object
                        // here as well, even if updateFromServicePlaylist stopped at a mismatch.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is built by expanding from the
                // resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Podcast2842_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromServicePlaylist(playlist);
                    setupAdapter();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner is removed whether or not the manager had a list ready.
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev22397.app218710.Podcast2842.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this point; its STATUS extra with ERROR_EXPANDING removes the
                // spinner, and other statuses do nothing. valueOf throws for a status name outside
                // PlaylistStatus.
                String status = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Status changes rebind rows, a load of either cache file starts a sync, deletions of
            // this list's tracks show a toast and errors show their message; a cancellation needs
            // no action.
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // A status change can affect any row, so the whole list is rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action))
                {
                    String fname = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");

                    // only show the toast message if it's a track on the current
                    // playlist that's being removed
                    if (fname != null && fname.length() > 0 && playlist != null
                            && playlist.indexOf(fname) != -1)
                    {
                        Toast.makeText(Podcast2842.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action))
                {
                    String file = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                    // Loads of other cache files are ignored.
                    if (file != null && (file.equals("audio_cache.dat") ||
                            file.equals(CACHE_FILENAME)))
                    {
                        // cache loaded, sync it with the file system
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action))
                {
                    String msg = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0)
                    {
                        Toast.makeText(Podcast2842.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String downloaded = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            if (downloaded != null && downloaded.length() > 0 && playlist != null)
            {
                playlist.indexOf(downloaded);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only broadcasts for this playlist are acted on. STATE_CHANGED rebinds rows,
            // POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in
            // the title view; track and now-playing text changes need no action here.
            String action = intent.getAction();

            // ignore broadcasts for other playlists
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                return;
            }
            if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }
            if (!"com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    showStatusText(errorMsg);
                }
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs on a worker thread and reads the playlist, audioCacheService and audioService
         * fields once, since the UI thread may change them. Each pass brings every playlist track's
         * cache entry in line with the files on disk and, when the audio service is known, with
         * the player state. It returns a Boolean telling onPostExecute whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = playlist;
            AudioCacheService cache = audioCacheService;
            AudioService audio = audioService;
            boolean changed = false;
            if (list != null && cache != null)
            {
                // Storage availability and download permission are read once per pass, not once
                // per track.
                boolean externalStorage = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.canDownload();
                if (audio != null)
                {
                    boolean playingThisPlaylist = list.matches(audio.getPlaylist());
                    // When another list plays, the comparison item is AudioItem.empty() instead of
                    // the service's item, and every later use of isCurrent is also paired with
                    // playingThisPlaylist.
                    AudioItem current = playingThisPlaylist ? audio.getCurrentItem() : AudioItem.empty();
                    int cnt = list.size();
                    changed = false;
                    for (int i = 0; i < cnt && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cache.isTracked(filename))
                            {
                                CacheItem ci = cache.getItem(filename);
                                // A kept entry loses its keep flag when storage is unavailable or
                                // its file is gone.
                                if (ci.keep)
                                {
                                    if (!(externalStorage && isCachedFileOnDisk(cache, ci.fileName)))
                                    {
                                        cache.setKeepFlag(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (externalStorage && isCachedFileOnDisk(cache, ci.fileName))
                                    {
                                        cache.setKeepFlag(filename, true);
                                    }
                                    else
                                    {
                                        cache.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued downloads are only started when
                                // StorageUtils.canDownload() reports true, and never for
                                // live streams or tracks that cannot be downloaded.
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cache.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent))
                                {
                                    cache.setState(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, untouched otherwise. This runs
                            // whether or not the cache already tracked the track.
                            if (playingThisPlaylist && isCurrent)
                            {
                                CacheItem.CacheState tileState;
                                if (audio.isPlaying())
                                {
                                    if (audio.isStreaming())
                                    {
                                        tileState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        tileState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audio.isPaused())
                                    {
                                        continue;
                                    }
                                    tileState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(filename, tileState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the disk checks run; entries that need no
                    // change are skipped and leave changed as it was.
                    int cnt = list.size();
                    changed = false;
                    for (int i = 0; i < cnt && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            if (cache.isTracked(filename))
                            {
                                CacheItem ci = cache.getItem(filename);
                                if (ci.keep)
                                {
                                    if (externalStorage && isCachedFileOnDisk(cache, ci.fileName))
                                    {
                                        continue;
                                    }
                                    cache.setKeepFlag(filename, false);
                                }
                                else
                                {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (externalStorage && isCachedFileOnDisk(cache, ci.fileName))
                                    {
                                        cache.setKeepFlag(filename, true);
                                    }
                                    else
                                    {
                                        cache.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            // Autoboxed to a Boolean for onPostExecute.
            return changed;
        }

        /**
         * A cancelled task leaves the rows as they are, since AsyncTask does not call
         * onPostExecute for it.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread and rebinds rows only for a finished, uncancelled pass that
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
