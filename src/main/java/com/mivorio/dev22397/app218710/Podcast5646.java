/*
 * Shows a podcast episode list in a RecyclerView and drives playback by sending action intents to
 * a bound audio service, while a bound cache service handles downloads, saved positions and
 * deletion. The playlist comes from one of two places. It is either built at once from resource
 * arrays or, when expandable, loaded or expanded by a playlist manager service, whose broadcasts
 * replace the playlist field and sync it with the audio service. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them, so the
 * service fields are usable only between those two calls. Context menu entries carry an action in
 * their group id and the track index in their item id, and onContextItemSelected dispatches on
 * that pair. Track info is fetched by a background task behind a progress dialog and then shown in
 * a second dialog whose text fields survive recreation through the saved state bundle.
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener of TrackListAdapter; refreshList passes this instance for all three roles when it
 * creates the adapter.
 */
public class Podcast5646 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the "getting" dialog
     * is a progress spinner shown while infoTask runs, and the info dialog shows the fetched
     * result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Values 1 to 3 are stored in pendingRequest and also used as runtime permission request
     * codes, and they map to the ringtone, notification and alarm sound types in
     * setWithPermissionCheck and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Activity result code for the system write-settings screen opened by
     * showWriteSettingsRationale; onActivityResult resumes the pending sound request when it comes
     * back with the permission granted.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Sent as the player-type extra in every play intent and written to audioService.playerType
     * whenever this screen hands the service a playlist.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 2;

    /**
     * Static gate for the download entries in the context menu; nothing in this class changes it
     * after initialisation.
     */
    private static boolean downloadsEnabled = true;

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * PendingIntents that differ only in extras are treated as the same intent by the platform, so
     * callers pass a fresh RequestCodes.next() value to keep each track's index and title attached
     * to its own PendingIntent.
     */
    static PendingIntent createPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent that the cache service fires after a download-and-play finishes; the
     * playlist id is added only for a non-null playlist and the title only when it is non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
        }
        // The manager prefix and the nested load PendingIntent let the audio service find or
        // reload this screen's playlist from its JSON file when the activity is not running.
        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast5646_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", title);
        }

        Intent loadIntent = Podcast5646_PlaylistManager.createLoadIntent(context, "Podcast5646_playlist.json");
        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Comes back from the system write-settings screen. If the permission is now granted, the
     * stored sound request is retried; otherwise the pending pair is cleared so a later permission
     * result cannot act on it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // -1 in either field means no request is waiting, so nothing is retried after an
                // unrelated trip to the settings screen.
                if (pendingRequest != -1 && pendingPosition != -1) {
                    setWithPermissionCheck(pendingRequest, pendingPosition);
                }
            } else {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast5646_activity_title);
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
     * Class names of possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static checker under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop need a bound audio service and do
     * nothing without one; next and prev fall back to moving the local playlist cursor when the
     * service is not playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
        switch (view.getId()) {
            case R.id.play:
                // Play hands the service this playlist first, so the index in the intent refers to
                // this list; the index is the playlist's current index, or 0 when there is no
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    intent = new Intent(audioService.getPlayAction(), null, Podcast5646.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // When the service plays this playlist, the service advances and reports back by
            // broadcast. Otherwise only the local cursor moves, in MANUAL advance mode, and the
            // adapter is redrawn so the highlighted row follows.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Podcast5646.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Podcast5646.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast5646.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Mirrors next: the service steps back when it owns this playlist, otherwise
            // playlist.previous() moves the local cursor and the list is redrawn.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, Podcast5646.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Shuffle has two states here: SEQUENTIAL switches to SHUFFLE and any other mode
            // switches back to SEQUENTIAL, with a toast saying which.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. The playlist's mode
                // wins, and the stored preference is used only when there is no playlist or its
                // mode is null; for example, no playlist and a stored ONE_TRACK leads to
                // ALL_TRACKS.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode()) {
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
                break;
        }
        }
    }

    /**
     * The item id is the track index and the group id selects the action, matching the groups
     * added in onCreateItemContextMenu. An item id of -1 and unknown groups go to super; every
     * listed group returns true even when its checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int requestCode;
        Intent intent;
        int action;
        int menuIndex = menuItem.getItemId();
        if (menuIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        // Groups 1 to 3 set a system sound. On Android 6 and later the app also needs
        // write-settings access: without it a rationale dialog leads to the settings screen, and
        // onActivityResult later resumes through pendingRequest and pendingPosition.
        case 1:
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    setWithPermissionCheck(REQUEST_CODE_SET_RINGTONE, menuIndex);
                } else {
                    showWriteSettingsRationale(REQUEST_CODE_SET_RINGTONE, menuIndex);
                }
            }
            break;

        case 2:
            if (canSetNotification) {
                if (canWriteSettings()) {
                    setWithPermissionCheck(REQUEST_CODE_SET_NOTIFICATION_SOUND, menuIndex);
                } else {
                    showWriteSettingsRationale(REQUEST_CODE_SET_NOTIFICATION_SOUND, menuIndex);
                }
            }
            break;

        case 3:
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    setWithPermissionCheck(REQUEST_CODE_SET_ALARM_SOUND, menuIndex);
                } else {
                    showWriteSettingsRationale(REQUEST_CODE_SET_ALARM_SOUND, menuIndex);
                }
            }
            break;

        // Share builds a plain-text ACTION_SEND from the item's now-playing text; with no playlist
        // or no item at that index a toast is shown and intent stays null, so no chooser starts.
        case 4:
            if (showShare) {
                String shareText;
                intent = null;
                String message;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuIndex);
                    if (item != null) {
                        message = getNowPlayingText(item);
                        // getNowPlayingText wraps its result in the listening_to string, and the
                        // app-label fallback is used only when that whole result is empty.
                        shareText = message.length() == 0 ? getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor)) : message;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        message = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // pendingItem must be set before showDialog, because onPrepareDialog for the progress
        // dialog reads it to choose and start the fetch task.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            break;

        // Download and play applies only to remote items that are not live streams. The autoplay
        // PendingIntent is built with a fresh request code and given to the bound cache service
        // directly, or, when unbound, to a started cache service in a DOWNLOAD intent with
        // autoplay set.
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(menuIndex);
                if (item != null) {
                    if (item.isRemote() && !item.type.isLiveStream()) {
                        requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPendingIntent(this, playlist, menuIndex, item.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

        // Plain download: the same remote, non-live check and the same bound-or-started choice,
        // but with autoplay false and no PendingIntent.
        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(menuIndex);
                if (item != null) {
                    if (item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; unlike download and delete there is no
        // started-service fallback here.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(menuIndex);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;

        // Stream (14) and play (15) both go through playTrackAt, which resumes from the stored
        // progress when the cache service knows one.
        case 14:
        case 15:
            playTrackAt(menuIndex);

            eventName();
            getActivityTitleForAnalytics();
            break;

        // requestCode is reused as a 0/1 flag: pause is sent only when the service plays this
        // playlist and the chosen row is its current track, and the service is first marked as
        // this screen's player with sync on.
        case 16:
            if (audioService != null && playlist != null) {
                requestCode = 0;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(menuIndex)) {
                    requestCode = 1;
                }
                if (requestCode != 0) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setSyncEnabled(true);
                    intent = new Intent(audioService.getPauseAction(), null, Podcast5646.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        // Stop uses the same current-track test as pause and sends the service's stop action.
        case 17:
            if (audioService != null && playlist != null) {
                requestCode = 0;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(menuIndex)) {
                    requestCode = 1;
                }
                if (requestCode != 0) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setSyncEnabled(true);
                    intent = new Intent(audioService.getStopAction(), null, Podcast5646.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        // Rewind on the current track seeks the service to 0 and clears the stored progress. On
        // any other track only the stored progress is cleared, which needs the cache service.
        // action records whether anything changed, so the list is redrawn only then.
        case 18:
            if (audioService != null && playlist != null) {
                requestCode = 0;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(menuIndex)) {
                    requestCode = 1;
                }
                if (requestCode != 0) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setSyncEnabled(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuIndex), 0);
                    }
                    action = 1;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(menuIndex), 0);
                    action = 1;
                } else {
                    action = 0;
                }
                if (action != 0) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file through the bound cache service, or through a started service
        // with a DELETE intent when unbound.
        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(menuIndex);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(item.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Order matters here: the broadcast manager is fetched before onStart registers receivers, and
     * the RecyclerView and layout manager are set up before refreshList or restoreScroll can run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast5646_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the colour has not been resolved yet, so a value already set on this instance
        // is kept.
        if (themeColor == -1) {
            themeColor = ThemeResolver.resolve(this);
        }

        // gettingTrackInfo is true when a fetch was in progress at save time, which later forces a
        // fresh playlist load.
        boolean gettingTrackInfo = false;
        // Restores the dialog text, refresh-spinner and status state written by
        // onSaveInstanceState; the keys must stay identical in both methods.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The status text is put back on screen at once, not only kept in the field.
                setStatusText(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack of -1 means no track was requested; the value is used up later by
        // refreshList or by the audio service connection, which reset it to -1.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading, an expandable playlist is requested from its
        // JSON file and the refresh action is kept. The max age is 86400000 ms, one day, or 0 when
        // a track info dialog was showing or being fetched.
        if (!Podcast5646_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5646_track_types, R.array.Podcast5646_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built right away from the four resource arrays.
                // Shuffle comes from getShuffleMode, which on a new instance finds no playlist and
                // no bound service and so returns SEQUENTIAL.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast5646/podcast_playlist_38";
                Playlist.PlaylistExpander withResources = playlistExpander.addTracks(this,
                        R.array.Podcast5646_track_files, R.array.Podcast5646_track_titles,
                        R.array.Podcast5646_track_descriptions,
                        R.array.Podcast5646_track_types);
                withResources.expandMode = Playlist.ExpandMode.MANUAL;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5646_Episode";
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // The manager is already loading, for example after a rotation. The expandable flag is
            // only recomputed on a fresh launch, because a restored bundle already holds it, and
            // the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5646_track_types, R.array.Podcast5646_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast5646_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Allows the up/down keys to control the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad layout is looked up before the ad manager loads a content ad;
        // onDelayedAdLoad repeats the same two calls.
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The current display rotation is kept in the rotation field, which starts at -1.
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id until removeDialog is called. infoView is kept so
     * onPrepareDialog can fill it each time the info dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog pd;

        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                // Inflate the track info layout
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create the track info dialog
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState stops recording the dialog as open.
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

            // The progress dialog is indeterminate because the fetch tasks report only completion,
            // not progress.
            case GETTING_TRACK_INFO_DIALOG_ID:
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog so the next showDialog
                        // creates a new one; clearing infoTask also makes a late listener callback
                        // skip showTrackInfo. Nothing happens if no task is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is pinned to the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed (refreshProgress) is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancelling and clearing infoTask first means a task that finishes after destruction fails
     * the listeners' infoTask check and shows nothing.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for the items handled here and otherwise defers to super; the repeat items
     * report false without a playlist so super still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The episode screen opens only when the service plays this playlist and it has a
            // current index. The playlist is put into the manager's shared slot first, since the
            // intent carries only the index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                Intent intent = null;
                if (playlist != null && audioService != null) {
                    boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isPlayingThis && currentIndex != -1) {
                        intent = new Intent(Podcast5646.this, Podcast5646_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast5646_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(Podcast5646.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            // Scroll position and playback state are saved before the expansion replaces the
            // playlist, so restoreScroll can return to the same row.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                handled = true;

                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;

            // Share prefers the service's now-playing text plus the current item's URI, for
            // example "listening to X" followed by a space and the URI. Without a now-playing
            // track it uses the local current item, and an empty result falls back to the app
            // label.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast5646.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll index and playback state are saved on every pause; retaining is reset here after
     * onRetainCustomNonConfigurationInstance set it.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
        retaining = false;
    }

    /**
     * Runs on every showDialog. For the info dialog each of the five optional sections (artist,
     * album, year, stream status, description) has its heading, rule line and text shown only when
     * its string is non-empty, and every view lookup is null-checked.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && infoView != null) {
                // Title
                TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the "has no title" string instead of a blank
                    // row.
                    textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Artist
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                textView = (TextView)infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast info
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling before layout would have no height to scroll into,
                            // and infoScrollY restores the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Chooses the fetch for pendingItem. Live streams use MetadataTask unless the URI
            // equals lastBadHtml, in which case the empty info is shown at once. Other items use
            // AssetInfoTask on an opened asset descriptor for bundled files, or RemoteInfoTask on
            // the URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        LoadTask.Listener streamInfoListener = new LoadTask.Listener() {
                            @Override
                            public void onLoaded(Object info) {
                                // A status page that could not be read is not fetched again.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                // infoTask is null once the user cancels or the activity is
                                // destroyed, so a late result is dropped instead of opening the
                                // info dialog.
                                if (infoTask != null) {
                                    showTrackInfo(item, (StreamInfo) info, null);
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(streamInfoListener);
                        infoTask = metadataTask;

                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty(), null);
                    }
                } else {
                    pendingItem = item;
                    LoadTask.Listener trackDetailsListener = new LoadTask.Listener() {
                        @Override
                        public void onLoaded(Object info) {
                            if (infoTask != null) {
                                showTrackInfo(item, StreamInfo.empty(), (TrackDetails) info);
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackDetailsListener);
                        infoTask = assetInfoTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder plus "/" plus URI: folder "audio" and URI
                            // "ep1.mp3" give "audio/ep1.mp3", and a null or empty folder uses the
                            // URI alone.
                            String path = folder == null || "".equals(folder) ? uri : folder + "/" + uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        fillTrackInfo(item, StreamInfo.empty(), null);
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackDetailsListener);
                        infoTask = remoteInfoTask;

                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * The "go to current track" item is visible only when the service plays this playlist and it
     * has a current index, the same test onOptionsItemSelected uses; supportInvalidateOptionsMenu
     * calls elsewhere re-run this after connections and playlist changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                enabled = isPlayingThis && currentIndex != -1;
            }

            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setWithPermissionCheck; a grant applies the stored position
     * with the matching sound type. The pending pair is cleared afterwards on every branch,
     * including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists the manager's status decides the step after a restart: EXPANDED
     * expands again, SAVED reloads with a max age of 24 * 3600 * 1000 = 86400000 ms, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast5646_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000L);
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
     * Marks a configuration-change retain; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads. The dialog's scroll offset is taken from the live
     * ScrollView only while the info dialog is showing; otherwise no offset is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * playMode is re-read from the podcast preferences on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag is set before bindService and the bound flag in onServiceConnected, so
        // a start during a bind in progress does not bind a second time.
        if (!audioBoundFlag && !audioBindingFlag) {
            audioBindingFlag = true;
            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, Podcast5646.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the download service
        if (!cacheBoundFlag && !cacheBindingFlag) {
            cacheBindingFlag = true;
            Intent startIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBoundFlag && audioCacheService != null) {
            audioCacheService.openCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast5646_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all four, so every start registers each one exactly once.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in a set order: the playlist is saved unless the manager is already saving, the
     * sync task is cancelled, and the audio service is unbound. The adapter's track source is
     * cleared before the cache service reference is dropped, and the cache save is requested
     * before unbinding.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast5646_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (audioBoundFlag || audioBindingFlag) {
            unbindService(audioConnection);
            audioBoundFlag = false;
            audioBindingFlag = false;
        }
        // Clearing the track source first stops the adapter from querying a cache service this
        // screen is about to unbind.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setTrackSource(null);
        }
        AudioCacheService.requestSave(Podcast5646.this, audioCacheService);
        if (cacheBoundFlag || cacheBindingFlag) {
            unbindService(cacheConnection);
            cacheBoundFlag = false;
            cacheBindingFlag = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so setStatusText and the position receiver look them up again
        // after the next start.
        trackTitle = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor){
        // -1 means no swatch colour, and the previous toolbar colour is kept.
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored. The playlist is put into the manager's shared slot because
     * the episode screen receives only the index, and the launch goes through the ad manager's
     * launcher.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(Podcast5646.this, Podcast5646_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast5646_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Every entry uses the track index as item id and the action as group id, matching
     * onContextItemSelected. The cache-dependent entries appear only with a bound cache service,
     * and share, info and the three sound entries are added either way.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        if (playlist != null && playlist.isValidIndex(menuIndex)) {
            AudioItem item = playlist.getItem(menuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isPlayingThis, isCurrent;
                // First case: a remote, non-local item not yet downloaded. Its entries depend on
                // the cache state of its URI and on whether the service is playing it.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    // Download menu items
                    if (downloadsEnabled) {
                        CacheItem.CacheState cacheState;
                        String uri = item.uri;
                        // Download entries need a state other than QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING, and download-and-play is also hidden while STREAMING; for
                        // example NONE offers both entries, while STREAMING offers only the plain
                        // download.
                        boolean canDownloadNow = audioCacheService != null
                                && (cacheState = audioCacheService.getState(uri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (canDownloadNow) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, menuIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, menuIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, menuIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the URI is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStreamNow = audioCacheService != null
                            && (streamState = audioCacheService.getState(uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStreamNow) {
                        menu.add(14, menuIndex, 0, R.string.audio_context_menu_stream);
                    }

                    isPlayingThis = audioService != null && playlist.matches(audioService.getPlaylist());
                    isCurrent = isPlayingThis && playlist.isCurrent(menuIndex);
                    // For the current track, pause needs the service to be playing, while stop and
                    // rewind need playing or paused, with rewind only past position 0. Any other
                    // track gets rewind only when the cache service holds progress above 0.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, menuIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, menuIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Second case: a local or downloaded item. This branch reads the playlist's
                    // own playbackState, which syncPlaylistWithService copies from the service.
                    isPlayingThis = audioService != null && playlist.matches(audioService.getPlaylist());
                    isCurrent = isPlayingThis && playlist.isCurrent(menuIndex);

                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered for every track except the current one while it is Playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, menuIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, menuIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, menuIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for items whose file the cache service reports as
                    // downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, menuIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (showShare) {
                // Share menu item
                menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
            }
            // Track info and the three sounds, handled as groups 6 and 1 to 3 in
            // onContextItemSelected.
            menu.add(6, menuIndex, 0, R.string.track_info_dialog_title);
            if (canSetRingtone) {
                menu.add(1, menuIndex, 0, R.string.ringtone);
            }
            if (canSetNotification) {
                menu.add(2, menuIndex, 0, R.string.notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, menuIndex, 0, R.string.alarm_sound);
            }
        }
    }


    /**
     * Reacts to cache service broadcasts: status changes redraw the list, a deletion toasts only
     * when the URI belongs to this playlist, and errors toast only when the message is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast5646.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
                // A finished load of either cache file restarts the sync task, cancelling one
                // already running so the two never reconcile at the same time, and redraws the
                // list.
                String filename = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast5646_cache.dat")) {
                        if (syncTask != null) {
                            syncTask.cancel(true);
                        }
                        syncTask = new CacheSyncTask();
                        if (syncTask != null) {
                            syncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast5646.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every audio broadcast unless the service is playing this playlist, so another
     * screen's playback never changes this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while seekBar is set; the elapsed-time label is
                // looked up lazily and formatted by TimeFormatter.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (timeCurrent == null) {
                        timeCurrent = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrent != null) {
                        timeCurrent.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                // An error message replaces the status text, which is also kept for saving in
                // onSaveInstanceState.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A finished load or expansion replaces the playlist field,
     * a failed load triggers an expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // isPlaying is computed before the field is replaced: true when the service has no
                // playlist or its playlist matches the old one, which tells whether the service
                // should get the new one.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Repeat mode comes from the stored preference and shuffle mode from the old
                // playlist; both are read before the swap and then applied to the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast5646_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // After a load the playlist is written back to its file; after an expansion
                    // below it is not, since the expand intent already asked the manager to save.
                    savePlaylistToFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast5646_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the name of a PlaylistStatus constant, because
                    // valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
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
     * Reconciles the cache service's records for this playlist's URIs with the files on storage
     * and with the audio service's state, off the main thread. It returns a Boolean telling
     * onPostExecute whether to redraw, and checks isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // The playlist and cache service are copied into finals so the loop keeps working with
            // the same objects even if the fields change while it runs.
            final Playlist playlist = Podcast5646.this.playlist;
            final AudioCacheService cacheService = audioCacheService;
            if (playlist != null && cacheService != null) {
                boolean isOnSd = StorageUtils.isExternalStorageAvailable();
                boolean isAutoDownload = StorageUtils.canDownload();
                int i;
                int n;
                AudioItem item, currentItem;

                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                    // When the service plays another playlist, an empty placeholder item stands in
                    // for its current item in the isSameAs comparison below.
                    currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    for (i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A kept record whose file is missing, or whose storage is
                                // unavailable, loses its keep flag. A DOWNLOADED record that is
                                // not kept gains the flag when its file exists and drops to NONE
                                // otherwise.
                                if (cacheItem.keep) {
                                    if (!(isOnSd && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        // File doesn't exist, so clear the keep flag.
                                        cacheService.setKeepFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnSd && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFlag(uri, true);
                                    } else {
                                        // Change state to NONE if it's gone.
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // When auto-download is allowed, QUEUED remote non-live items are
                                // started. Records still marked PLAYING or STREAMING become
                                // STOPPED unless they are the service's current track in this
                                // playlist.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrent) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED when paused. When it is neither, continue
                            // leaves the record unchanged; for example, paused on track 3 gives
                            // track 3 PAUSED and stops any other record left PLAYING.
                            if (isPlayingThisPlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; continue skips items that
                    // need no change, so changed stays false for them.
                    for (i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (isOnSd && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    // File doesn't exist, so clear the keep flag.
                                    cacheService.setKeepFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnSd && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFlag(uri, true);
                                    } else {
                                        // Change state to NONE if it's gone.
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task never
            // redraws.
            Boolean result = (Boolean)o;

            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Connection to the audio service. The service is taken from the binder and this playlist is
     * reconciled with the service's playlist, then the cache sync restarts and any requested
     * auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioBoundFlag = true;

            if (playlist != null && audioService != null) {
                // First sync with the service
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A non-empty matching playlist in the service is adopted, so this screen and the
                // service share one instance and its current index; a null or empty one is
                // replaced by this playlist, and a different non-empty one is left alone.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setSyncEnabled(true);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setSyncEnabled(true);
                }
                if (syncTask != null) {
                    syncTask.cancel(true);
                }
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }
                if (autoPlayTrack >= 0) {
                    // A recreated screen reads the launch track again, so it is played only while
                    // the service is stopped or paused on another playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu so the current-track item can appear once the service is
            // known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBoundFlag = false;
        }
    };

    /**
     * Connection to the cache service: opens the shared cache file, then merges this screen's
     * cache file into it, gives the adapter the service as its track source and restarts the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBoundFlag = true;
            audioCacheService.openCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast5646_cache.dat");

            // Mark the service as active if it is playing this playlist
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setSyncEnabled(true);
            }

            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setTrackSource(audioCacheService);
            }

            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBoundFlag = false;
            // On disconnect the adapter loses its track source, so rows stop showing cache state
            // until the service reconnects.
            currentSource = null;
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setTrackSource(null);
            }
        }
    };
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TrackSource currentSource;
    private TextView timeCurrent;
    private TextView trackTitle;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * -1 in pendingRequest and pendingPosition means no sound request is waiting for a permission
     * or settings result.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Podcast5646.CacheSyncTask syncTask;
    /**
     * -1 until ThemeResolver resolves it in onCreate; it is also passed to ThemeResolver.getLabel
     * for the share fallback text.
     */
    int themeColor = -1;
    private String statusText;
    /**
     * Set when a spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean refreshProgress;
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Whether the menu keeps the refresh item at all; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Bound flags are set in onServiceConnected and binding flags just before bindService; onStop
     * clears both pairs after unbinding.
     */
    private boolean cacheBoundFlag;
    private boolean cacheBindingFlag;
    private PlayMode playMode = PlayMode.STREAM;
    private boolean audioBoundFlag = false;
    private boolean audioBindingFlag = false;
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private Toast toast = null;
    private View infoView;
    /**
     * Text and state of the info dialog, all saved and restored across recreation; pendingItem is
     * the item being fetched.
     */
    boolean showingTrackInfo;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    AudioItem pendingItem;
    /**
     * Non-null only while a fetch runs; task listeners check it so a result that arrives after
     * cancellation is dropped.
     */
    LoadTask infoTask;
    /**
     * URI of the last live stream whose status page gave no info, checked by isNewHtml.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    private int flagsOne = -536870913;
    private int flagsTwo = -536870913;
    private boolean showShare = true;
    private boolean showShareAction = true;
    private boolean flashVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so its posted dialog work runs
     * on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the elapsed-time label between visible and invisible, alternating through
     * flashVisible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(flashVisible ? View.VISIBLE : View.INVISIBLE);
                flashVisible = !flashVisible;
            }
        }
    });
    private int rotation = -1;
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    /**
     * Builds "Title (artist, album, date) uri" with only the parts present, for example a title T
     * with an artist A and a date gives "T (A, formatted date) uri". Without a title only the URI
     * is used, and a null item gives an empty text; the result is always wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasDate) {
                            // DateParser turns the stored date string into a Date, and DateUtils
                            // formats it as a date with an abbreviated month.
                            Date dt = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasDate) {
                            Date dt = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date dt = DateParser.parse(date);
                        title = title + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title = title + ")";
                }
                // At this point the title is non-empty, so a space always separates it from the
                // URI.
                text = title.length() > 0 ? title + " " : title;
                text = text + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The pending pair is stored first because the rationale dialog's buttons and
     * onRequestPermissionsResult read it later. Without storage permission a rationale dialog or a
     * direct request is shown; with it the sound is set at once and the pair cleared.
     */
    private void setWithPermissionCheck(int requestCode, int position) {
        pendingRequest = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequest when the
                                        // button is pressed, so the permission result is routed to
                                        // the matching sound type.
                                        ActivityCompat.requestPermissions(
                                                Podcast5646.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        break;

                                    default:
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingPosition = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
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
        return shuffleMode;
    }

    /**
     * The manager answers by broadcast: PLAYLIST_LOADED replaces the playlist, and
     * PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.action.LOAD", null, this,
                Podcast5646_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5646_playlist.json");
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Moves the local cursor, then takes the item from the adapter rather than the playlist;
     * without an adapter, an item or a bound service nothing is sent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;

        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                item = adapter.getItem(position);
            }
        }

        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist before the play intent so the index in the intent
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setSyncEnabled(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast5646.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    // Stored progress of 0 or more is sent as the seek position, so a track
                    // rewound to 0 starts from the beginning.
                    if (progress >= 0) {
                        intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);
                trackTitle = null;
                // If the service is not bound yet, the same play intent is used to bind it, and
                // onServiceConnected then syncs the playlist.
                if (!audioBoundFlag) {
                    audioBindingFlag = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Scrolls to the index savePreferences stored under listIndex, or to row 0 when nothing is
     * stored.
     */
    private void restoreScroll() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, then a ringtone only on a device with a phone radio. A passing item is handed
     * with its folder and sound type to SetRingtoneService, and each failure shows its own toast.
     */
    private void setSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(Podcast5646.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", soundType);
                            Podcast5646.this.startService(intent);
                        } else {
                            Toast.makeText(Podcast5646.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shuffle is changed only on the local playlist; it is neither stored in preferences nor sent
     * to the service here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Repeat mode goes to the service, to the playlist and to the preference that getRepeatMode
     * reads, with commit writing it synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast instance is reused, so repeated taps replace its text instead of
                // queueing new toasts.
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
     * The text is also stored so onSaveInstanceState can bring it back; the title view is looked
     * up only when the cached one is null.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * infoTask and pendingItem are cleared first, so the progress dialog's cancel listener finds
     * no task and the saved state no longer asks for a fetch; the dialog swap is posted to the
     * main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackDetails tags) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, info, tags);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog fields from the item, the stream info and a file's tags. Without tags,
     * artist, album and year are set empty, so onPrepareDialog hides those rows. The stream section
     * is filled only for info other than the StreamInfo.empty() instance, which is compared by
     * identity.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info, TrackDetails tags) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a stream title the dialog title becomes the item title, two line breaks, then
            // the stream title; for example "Show" and "Song" give "Show", a blank line and
            // "Song".
            infoTitle = info.getTitle().length() > 0 ? item.title + newLine + newLine + info.getTitle() : item.title;
            // A non-zero status reads as online and zero as offline, followed by current and
            // unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = tags != null ? tags.artist : "";
        infoAlbum = tags != null ? tags.album : "";
        infoYear = tags != null ? tags.year : "";
        infoDescription = item.description;
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml; true for any other URI.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False for a null service or a null or empty name; otherwise the name is resolved to a full
     * path by the cache service and checked on disk.
     */
    private static boolean cachedFileExists(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the pending pair, then explains the need for write-settings access; the positive
     * button opens the system screen for this package with REQUEST_CODE_WRITE_SETTINGS, and the
     * other paths clear the pair.
     */
    private void showWriteSettingsRationale(int requestCode, int position) {
        pendingRequest = requestCode;
        pendingPosition = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev22397.app218710"));
                                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequest = -1;
                                    pendingPosition = -1;
                                    break;

                                default:
                                    pendingRequest = -1;
                                    pendingPosition = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequest = -1;
                            pendingPosition = -1;
                        }
                    }
        );
    }

    /**
     * Updates the seek bar and elapsed-time label from the service position and reschedules itself
     * every 1000 ms only while the service is playing. A position of -1 shows "0:00", and without
     * a seek bar it stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrent == null) {
                            timeCurrent = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrent != null) {
                            timeCurrent.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrent == null) {
                            timeCurrent = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrent != null) {
                            timeCurrent.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when both the service and the playlist exist and the playlist matches the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The mode stored under REPEAT_MODE by setRepeatMode, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String name = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
        // The stored name is written only by setRepeatMode through name(), so valueOf gets a valid
        // constant; any other stored string would make it throw.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Hands newPlaylist to the service, carrying the service's current track over when the service
     * holds a different but matching playlist object. A non-matching playlist in the service makes
     * this return without changing the service at all.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.empty();
                if (audioServicePlaylist != newPlaylist) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the context menu's second case reads
                // an up-to-date state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Android 6 and later need the user-granted write-settings permission; older versions always
     * report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing telephony service counts as a phone, and only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        int phoneType = telephonyManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "podcast_event": the lowercased category joined with "_event".
     */
    private static String eventName() {
        String categoryName = "Podcast";
        return categoryName.toLowerCase() + "_" + "event";
    }

    /**
     * Puts a configured expander's playlist, with no tracks added, into the manager's shared slot,
     * and passes the four resource array ids plus the file name. The manager expands and saves,
     * and the spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast5646_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Podcast5646/podcast_playlist_38";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast5646_Episode";

        Podcast5646_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5646_track_files);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5646_track_titles);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast5646_track_descriptions);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5646_track_types);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5646_playlist.json");
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * The adapter is created once, with this screen as its three listeners; later calls only swap
     * the playlist and, when bound, the track source.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast5646));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setTrackSource(audioCacheService);
                }
            }
        }
        restoreScroll();

        if (playlist != null && audioService != null) {
            // Here a requested track plays only while the service is preparing, or paused on
            // another playlist; either way the request is used up, so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Without the menu item yet, the request is remembered in refreshProgress and applied by
     * onCreateOptionsMenu; with it, the spinner layout becomes the item's action view.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshProgress = false;
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible and the layout
     * manager returns -1, plus the playlist's playback state and current index.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist is put into the manager's shared slot
     * before the SAVE action starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.Podcast5646.PlaylistManager.action.SAVE", null, this,
                Podcast5646_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", "Podcast5646_playlist.json");
        Podcast5646_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
