/*
 * Shows a podcast's track list in a RecyclerView and drives playback, downloads, ringtone setting,
 * sharing and a track-info dialog from it. In onStart it binds to AudioService and
 * AudioCacheService and registers four LocalBroadcastManager receivers; onStop undoes all of that.
 * Those receivers hear from the audio service, the cache service, the playlist manager service and
 * SetRingtoneService. The playlist is either built straight from resource arrays in onCreate or
 * loaded or expanded by Podcast2839_PlaylistManager, whose broadcasts install it in the playlist
 * field, sync it with the audio service and refresh the adapter. CacheStatusTask reconciles cache
 * records with files on storage and with the playing item on a background thread, and permission
 * flows keep the requested action and track position in two pending fields until a result arrives.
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
 * The activity is its own click, item-click and context-menu listener; setupAdapter passes it to
 * TrackListAdapter for both adapter callbacks.
 */
public class Podcast2839 extends MivorioActivity
    implements View.OnClickListener,
    TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Holds the last colour passed to onToolbarSwatchReady; a colour of -1 leaves the earlier
     * value in place.
     */
    private int toolbarColor;

    /**
     * -1 means the theme is not resolved yet. onCreate resolves it once through ThemeResolver, and
     * the share fallbacks turn it into a label.
     */
    private int themeResId = -1;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Action of the intent that createPlayIntent builds for AudioService.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev22397.app218710.audio.action.PLAY";

    /**
     * Action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound. -1 means
     * nothing is pending. The code doubles as the runtime-permission request code.
     */
    private int pendingPermissionCode = -1;
    /**
     * Track position the pending action applies to, or -1. Each path that resolves or abandons a
     * permission request resets both fields to -1, so onActivityResult replays only a live
     * request.
     */
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Static switch that lets the context menu offer the Download and Download-and-play items.
     */
    private static boolean downloadEnabled = true;
    private static final String CACHE_INDEX = "Podcast2839_cache.dat";
    /**
     * Both index files are opened or merged by the cache service when it connects or on a later
     * onStart. A LOADED broadcast naming either file starts a new CacheStatusTask.
     */
    private static final String DOWNLOADED_INDEX = "audio_cache.dat";

    /**
     * One Toast is reused, so repeated mode changes replace its text instead of queueing another
     * toast.
     */
    private Toast toast = null;

    /**
     * Set from the binder in audioConnection and null until then; onDestroy clears it. Almost
     * every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection and cleared in onStop. Menu actions fall back to
     * start intents for AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private int unsetFlags = -536870913;
    private int unsetValue = -536870913;
    /**
     * audioBound is true once the connection callback has run. audioBinding is true from the
     * bindService call until onStop. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still in flight is also released.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * cacheStarted marks that onStart has started and bound the cache service; cacheBound marks
     * the connection. When cacheBound is set and cacheStarted is not, onStart reopens the index
     * files instead of binding again.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * These three switches gate both the menu entries and their handlers for the ringtone,
     * notification and alarm actions.
     */
    private boolean groupOneEnabled = true;
    private boolean groupTwoEnabled = true;
    private boolean groupThreeEnabled = true;
    /**
     * shareEnabled gates the context-menu share item; shareMenuEnabled keeps or removes the share
     * action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop, which keeps
     * registration from happening twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Latest reconciliation pass; onStop cancels it. Each LOADED broadcast and each service
     * connection starts a new task and overwrites this reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Flipped by blinkHelper on each run to alternate the time label between visible and
     * invisible.
     */
    private boolean statusBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it run
     * on the main thread; task callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
     * so a recreated activity restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * True while track-info dialog 2 is meant to be showing; the dialog's OK button and cancel
     * listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the dialog's description area. onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * These strings feed onPrepareDialog; each null or empty one hides its heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Holds the uri of the last live stream whose metadata load returned null, and hasNewHtml
     * compares against it. Volatile, so a write made from a task callback is visible to the main
     * thread.
     */
    volatile String lastHtml;

    /**
     * The running metadata, asset or remote info task. Cancelling the progress dialog and
     * onDestroy both cancel it.
     */
    LoadTask trackInfoTask;

    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The three playlist-manager actions: load a saved playlist, expand it from resource arrays,
     * and save it.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_FILENAME = "Podcast2839_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used as the maximum age for
     * loading the saved playlist.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. onRestart
     * and onStop act only on expandable lists.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; it is cleared by whichever of
     * setupAdapter or audioConnection handles it first.
     */
    private boolean autoPlayPending;
    /**
     * Set when a spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it. It is also saved and restored across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Views and the layout manager are looked up in onCreate; layoutManager supplies the scroll
     * position that saveListState stores.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item found in onCreateOptionsMenu, or null when the menu lacks it or has not
     * been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Current playlist. It is replaced by the playlist-manager broadcasts and may be swapped for
     * the service's own instance when the audio service connects.
     */
    private Playlist playlist;
    private TrackSource adapterSource;
    /**
     * Lazily found view caches; setStatusText and the position updates look them up again after
     * onStop or playTrack set them to null.
     */
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Display rotation recorded at the end of onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
     * setupAdapter or the audio connection.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0. The caller's requestCode
     * keeps this PendingIntent distinct from others, because the system ignores extras when
     * matching PendingIntents. DOWNLOAD_AND_PLAY passes it to the cache service as the way to
     * start playback.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String mediaTitle, int requestCode) {
        return PendingIntent.getService(context,
                requestCode,
                createPlayIntent(context, playlist, trackIndex, mediaTitle),
                0);
    }

    /**
     * Builds an explicit AudioService intent with ACTION_PLAY, the track index, player type 2 and
     * the manager key prefix. It adds the playlist id and title only when present, plus a nested
     * PendingIntent that starts the playlist manager's load of PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String mediaTitle) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
        // A null playlist just leaves out the id extra; the intent is still built.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_MANAGER_PREFIX", Podcast2839_PlaylistManager.getKeyPrefix());
        // Null or empty titles are left out rather than sent as empty extras.
        if (mediaTitle != null && !mediaTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TITLE", mediaTitle);
        }
        // The load intent gets its own request code from RequestCodes.next, so repeated calls do
        // not reuse one PendingIntent slot.
        Intent loadIntent = Podcast2839_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context,
                RequestCodes.next(),
                loadIntent,
                0));

        return intent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri" and wraps it in the listening_to
     * resource. For example, title "Ep 1", artist "Ann", album "Live" and no year give "Ep 1 (Ann,
     * Live) " followed by the uri. An item without a title gives only its uri, and a null item
     * gives an empty inner text.
     */
    private String describeTrack(AudioItem audioItem) {
        String footer = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Artist, album and year are only shown alongside a title; untitled items fall to the
            // uri-only branch.
            if (title != null && title.length() > 0) {
                footer = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty; commas separate the ones that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    footer += " (";
                    if (hasArtist) {
                        footer += artist;
                        if (hasAlbum) {
                            footer += ", " + album;
                        }
                        if (hasYear) {
                            // The year string is parsed by DateParser and shown through DateUtils
                            // as an abbreviated date in the device locale.
                            Date date = DateParser.parse(year);
                            footer += ", " + DateUtils.formatDateTime(
                                this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    } else if (hasAlbum) {
                        footer += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            footer += ", " + DateUtils.formatDateTime(
                                this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        footer += DateUtils.formatDateTime(
                            this,
                            date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL
                        );
                    }
                    footer += ")";
                }
                // A single space then separates the title block from the uri.
                if (footer.length() > 0) {
                    footer += " ";
                }
                footer += audioItem.uri;
            } else {
                // With no title, the footer is the uri, or stays empty when the uri is empty too.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    footer = audioItem.uri;
                }
            }
        }
        // The collected text is substituted into the listening_to resource, so the result carries
        // that wrapper even when the inner text is empty.
        footer = getString(R.string.listening_to, footer);
        return footer;
    }

    /**
     * Stores the action code and track position, then checks WRITE_EXTERNAL_STORAGE. When the
     * permission is granted, it runs setRingtone at once for the matching type and clears the
     * pending fields. Otherwise it asks for the permission with the code as request code, showing
     * a rationale dialog first if the system calls for one; onRequestPermissionsResult finishes
     * the job.
     */
    private void playWithPermission(int code, int positionIndex) {
        this.pendingPermissionCode = code;
        this.pendingPermissionItem = positionIndex;
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; explain first if the system asks for it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission using the stored code; Cancel, or any other
                        // button, abandons the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast2839.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
            }
        } else {
            // 1, 2 and 3 select RingtoneManager's ringtone, notification and alarm types. Any
            // other code runs nothing, but the pending fields are still cleared.
            switch (code) {
            case 1:
                setRingtone(positionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(positionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(positionIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionCode = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME with a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * playlistReceiver. onCreate passes ONE_DAY_MILLIS normally, or 0 when a track-info dialog is
     * being restored.
     */
    private void loadPlaylist(long maxTime) {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Podcast2839_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);
        startService(loadIntent);
    }

    /**
     * Clears the task references at once, then on the main thread replaces progress dialog 3 with
     * info dialog 2. With stream metadata, the title gains two line breaks and the stream's own
     * title. The stream section then lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are blanked so those sections
     * hide.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Can be called from background thread, so post to handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Build fields dynamically from metadata:
                    String shoutcast = "";
                    // Null metadata, or the very object StreamInfo.empty() returns, keeps the
                    // plain item title and an empty stream section.
                    if (metadata != null && metadata != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getTitle().length() > 0
                            ? trackItem.title + newline + newline + metadata.getTitle()
                            : trackItem.title;
                        shoutcast = (metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, not from the stream metadata.
                    trackInfoDescription = trackItem.description;

                    // A fresh dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument. Back or a
     * touch outside the dialog goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True only for a non-null string that differs from lastHtml. After a failed metadata load for
     * stream U, lastHtml is U, so opening U's info again skips the fetch and shows the dialog
     * without stream details.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult checks the grant again and replays
     * the pending action. Cancel or dismiss clears the pending fields.
     */
    private void requestWriteSettings(int code, int positionIndex) {
        pendingPermissionCode = code;
        pendingPermissionItem = positionIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev22397.app218710"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track if it is in the list.
    private void syncWithService(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.empty();
                // When the service already holds newList itself, the index stays as newList has
                // it, and only the playback state below is copied over.
                if (svcList != newList) {
                    // A service list that does not match the new one belongs to another playlist,
                    // so the service is left untouched.
                    if (!svcList.matches(newList)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. For example, if the service plays
                    // the item at position 4 while its list says 3, the search finds 4.
                    int newIndex = svcList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(
                        svcList.getItem(newIndex),
                        audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            newIndex = newList.indexOf(svcItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOf(svcItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index the new list rejects, such as -1 from a failed search, leaves the
                    // new list's own current index unchanged.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state, which the context menu
                // later reads from playlist.playbackState.
                newList.playbackState = audioService.getState();
            }
            // Reached also when the service held no list, so a first load always installs the list
            // in the service.
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE for getRepeatMode, and shows an optional toast. The preferences file name is
     * shared with getRepeatMode, so both must change together.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously before the toast is shown.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toastMsg != null && toastMsg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to the list, which the service plays in that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Without a playlist the new mode is stored nowhere, and getPlaybackOrder keeps reporting
        // the service's mode or SEQUENTIAL.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastMsg);
            toast.show();
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track_title view, looking the
     * view up only when the cache is empty.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the track current in the playlist, takes its item from the adapter, hands the playlist
     * to the service and starts playback. It does nothing without an adapter item or a connected
     * service. A stored cache progress of 0 or more is sent as SEEK_TO so playback resumes there;
     * a negative value adds no seek.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setSyncEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Drops the cached title view so the next setStatusText finds it again.
            trackTitleView = null;
            // Binding with the play intent reconnects if the service was not bound; audioBinding
            // marks the bind for onStop.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid item, a non-live stream,
     * and for the ringtone type a device with telephony. Each failed check shows a long toast.
     * When all pass, it starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean externalStorageOk = isExternalStorageMounted();
        if (externalStorageOk) {
            if (playlist != null) {
                boolean validIndex = playlist.isValidIndex(trackIndex);
                AudioItem item = validIndex ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String type = getRingtoneLabel(ringtoneType);
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                type
                            ),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // hasTelephony treats a missing TelephonyManager as telephony present, so
                        // only devices reporting PHONE_TYPE_NONE count as Wi-Fi only; notification
                        // and alarm sounds are still allowed there.
                        boolean isWiFiOnly = !hasTelephony();
                        if (isWiFiOnly && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            String type = getRingtoneLabel(ringtoneType);
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, type),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings for toasts; any other type
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneLabel(int ringtoneType) {
        String type;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            type = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            type = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            type = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    // The repeat mode that setRepeatMode stored, or OFF when none is stored.
    private Playlist.RepeatMode getRepeatMode() {
        String repeatName = getSharedPreferences("com.mivorio.dev22397.app218710.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Background pass over the playlist that brings each tracked cache record in line with the
     * files on storage and with what the audio service is playing. It returns Boolean true when
     * any record changed, and onPostExecute then redraws the list.
     */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Local copies, so the main thread can replace or clear the fields during the pass.
            final Playlist playlist = Podcast2839.this.playlist;
            final AudioCacheService cacheService = Podcast2839.this.cacheService;
            final AudioService audioService = Podcast2839.this.audioService;
            // Without both a playlist and a cache service the pass changes nothing and returns
            // false.
            if (playlist != null && cacheService != null) {
                // Storage and download permission are read once per pass, so every item is judged
                // against the same values.
                boolean isMounted = StorageUtils.isExternalStorageAvailable();
                boolean allowDownload = StorageUtils.canDownload();
                if (audioService != null) {
                    // playingItem is the service's current item only when the service plays this
                    // playlist; otherwise a placeholder from AudioItem.empty() is used for the
                    // comparison.
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    AudioItem playingItem = isSame
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // onStop cancels the task, and the loop checks for that before each item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matched = item.isSameAs(playingItem);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A kept file counts as gone when storage is not mounted, the
                                // record has no file name, or the file does not exist; the keep
                                // flag is then cleared.
                                if (cacheItem.keep) { // check if file deleted by user
                                    boolean fileExists = isMounted &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setKeepFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // check if file deleted
                                    boolean fileExists = isMounted &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setKeepFlag(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState oldState = cacheItem.state;
                                // Downloads are resumed only for QUEUED tracks, and only when
                                // StorageUtils allows downloading. Live streams and tracks that
                                // are not remote are never queued here.
                                if (!allowDownload || oldState != CacheItem.CacheState.QUEUED) {
                                    boolean wasActive = oldState == CacheItem.CacheState.PLAYING ||
                                        oldState == CacheItem.CacheState.STREAMING;
                                    if (wasActive && (!isSame || !matched)) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else {
                                    // Only remote items that are not live streams are handed back
                                    // to the cache service for download.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                            }
                            // For the service's current item the record mirrors the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This also
                            // runs for uris the cache does not track yet.
                            if (isSame && matched) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service connected only the file checks run; play states are
                    // left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.keep) { // check if file deleted by user
                                    boolean fileExists = isMounted &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setKeepFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // check if file deleted
                                    boolean fileExists = isMounted &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setKeepFlag(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        /**
         * Nothing to undo here; AsyncTask calls this instead of onPostExecute once the task is
         * cancelled.
         */
        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds. The list is redrawn only
            // when something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes a track-less playlist skeleton as the manager's current playlist: fixed name,
     * MANUAL expansion, the current shuffle order, repeat OFF and the episode activity as detail
     * screen. It then asks the manager to fill it from the four resource arrays and save the
     * result, and starts the refresh spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
     * the spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST,
            null,
            getApplicationContext(),
            Podcast2839_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast2839/podcast_playlist_35";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        // Read before the playlist is replaced, so an expansion keeps the shuffle order now in
        // use.
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast2839_Episode";
        Podcast2839_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast2839_track_files);
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast2839_track_titles);
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast2839_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast2839_track_types);
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and on later calls gives the existing one the new
     * playlist and cache source. It then restores the saved scroll. Auto-play starts only when the
     * service is stopped, or paused on a different playlist; the request is cleared either way.
     * For example, autoPlayTrack 2 with the service paused on this same playlist plays nothing and
     * resets autoPlayTrack to -1.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // cacheService may still be null here; cacheConnection sets the adapter's source once
            // the service binds.
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast2839);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    // A null cacheService leaves the adapter's existing source in place.
                    adapter.setTrackSource(cacheService);
                }
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * getPreferences uses a file private to this activity; "listIndex" defaults to 0, the top of
     * the list.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int trackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when none is fully visible, plus the
     * playlist's playback state name and current index. It runs in onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True when a service is connected and its playlist matches this one; transport buttons and
     * the service receiver use it to decide whether service events apply here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 the write-settings permission is granted at install, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a read-write mount counts; a read-only or absent card returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED redraws
     * the list, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the message as
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();
            boolean isCurrent = isPlayingThisPlaylist();
            if (!isCurrent) {
                return;
            }
            if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
                String state = inIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                int playerType = inIntent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is present; the time label is
                // looked up lazily.
                if (seekBar != null) {
                    int position = inIntent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
                String message = inIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Redraws the list on STATUS_CHANGE, toasts DELETED only for uris in this playlist, toasts
     * non-empty ERROR messages, and reruns the reconciliation pass when LOADED names either of
     * this activity's index files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();
            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = inIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = inIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
                    Toast.makeText(Podcast2839.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = inIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                if (fileName != null && (fileName.equals(DOWNLOADED_INDEX) || fileName.equals(CACHE_INDEX))) {
                    // Each LOADED broadcast starts a new pass, and only the newest is kept for
                    // onStop to cancel.
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
                String message = inIntent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast2839.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();
            if (!"com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev22397.app218710.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs a playlist when loading or expanding succeeds, expands from resources when loading
     * reports nothing saved, and stops the spinner on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            boolean attachToService;
            String action = inIntent.getAction();
            if ("com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the previous playlist; a service with no list always accepts the new
                // one.
                attachToService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Repeat comes from preferences and shuffle from the outgoing playlist, so user
                // choices survive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newList = Podcast2839_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    setupAdapter();
                    // Only the loaded path writes the list back; the expand request already asked
                    // the manager to save after expanding.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current item's visibility follows the
                    // new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                attachToService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newList = Podcast2839_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    setupAdapter();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = inIntent.getStringExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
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

    /**
     * With the menu item present, swaps in the progress view at once. Otherwise it sets
     * refreshInProgress so onCreateOptionsMenu starts the spinner when the item appears.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            // Wait for onCreateOptionsMenu.
            refreshInProgress = true;
        }
    }

    /**
     * Restores the plain menu icon and clears any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Publishes the playlist as the manager's current one before sending the save request for
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Podcast2839_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev22397.app218710.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast2839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast2839_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast2839_PlaylistManager.setCurrentPlaylist(playlist);
        IntentLauncher launcher = new IntentLauncher(this, intent);
        AdManager.launch(this, launcher);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrentTrack;
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheState state;
                        // Download is offered unless the record is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING; Download-and-play is also hidden while STREAMING.
                        boolean canStart = cacheService != null
                            && (state = cacheService.getState(uri)) != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                        if (canStart) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(ContextMenuGroups.DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ContextMenuGroups.DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    // Cancel appears only while a download is running.
                    boolean downloading = cacheService != null && cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading) {
                        menu.add(ContextMenuGroups.CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Stream is offered unless the record is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING. For example, a QUEUED record shows Stream but neither Download nor
                    // Cancel.
                    boolean canStream = cacheService != null
                        && (state = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                        && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(ContextMenuGroups.STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // A track is current only when the service plays this playlist and the
                    // playlist's current index is this position.
                    isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(ContextMenuGroups.PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind needs a played position above 0 on the current track, or a stored
                    // cache progress above 0 on any other track.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(ContextMenuGroups.STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(ContextMenuGroups.REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(ContextMenuGroups.REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
                    // This branch reads the playback state stored on the playlist, which
                    // syncWithService copies from the service, rather than asking the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this is the current track and it is already Playing;
                    // Pause also covers Preparing, and Stop appears for every state except
                    // Stopped.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(ContextMenuGroups.PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(ContextMenuGroups.PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(ContextMenuGroups.STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(ContextMenuGroups.REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(ContextMenuGroups.REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for downloaded tracks.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(ContextMenuGroups.DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(ContextMenuGroups.SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Track info and the three sounds, handled as the INFO and GROUP_ONE to GROUP_THREE
            // groups in onContextItemSelected.
            menu.add(ContextMenuGroups.INFO, trackIndex, 0, R.string.track_info_dialog_title);
            if (groupOneEnabled) {
                menu.add(ContextMenuGroups.GROUP_ONE, trackIndex, 0, R.string.ringtone);
            }
            if (groupTwoEnabled) {
                menu.add(ContextMenuGroups.GROUP_TWO, trackIndex, 0, R.string.notification_sound);
            }
            if (groupThreeEnabled) {
                menu.add(ContextMenuGroups.GROUP_THREE, trackIndex, 0, R.string.alarm_sound);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast2839_activity_title);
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
     * The parent activity class names come from the activity_000_classes string array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionItem != -1) {
                    playWithPermission(pendingPermissionCode, pendingPermissionItem);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex returns -1 when the playlist has no current track, and that
                    // value is sent as is; without a playlist, track 0 is sent.
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex()
                        : 0);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                String shuffleMsg;
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button works
                // as a two-state toggle.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMsg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMsg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, shuffleMsg);
            } else if (id == R.id.indicator_repeat) {
                // The playlist's own mode wins; the stored preference is used when there is no
                // playlist or it has no mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode
                    : getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and
                // announced by setRepeatMode.
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            handled = true;
            int id = item.getGroupId();
            switch (id) {
            // Play and Stream share playTrack; the service decides how to play the item.
            case ContextMenuGroups.PLAY:
            case ContextMenuGroups.STREAM:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Downloads only remote tracks that are not live streams, through the bound cache
            // service, or with a DOWNLOAD start intent without autoplay when it is not bound.
            case ContextMenuGroups.DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(trackItem.uri, false);
                        }
                    }
                }
                break;
            case ContextMenuGroups.DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // Request intent to play song when item downloads or is ready to play.
                        int requestCode = RequestCodes.next();
                        PendingIntent fallbackIntent = createPlayPendingIntent(
                            this,
                            playlist,
                            position,
                            trackItem.title,
                            requestCode
                        );
                        // Without a PendingIntent no download starts and an error toast is shown.
                        // When the cache service is not bound, the start intent carries the same
                        // PendingIntent with AUTOPLAY set.
                        if (fallbackIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, fallbackIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", fallbackIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ContextMenuGroups.CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Pause and Stop act only on the current track of the playlist the service is playing;
            // other positions are ignored.
            case ContextMenuGroups.PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setSyncEnabled(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ContextMenuGroups.STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setSyncEnabled(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track it seeks the player to 0 and also resets the stored cache
            // progress. For any other track only the stored progress is reset, which needs the
            // cache service. The list is redrawn when either happened.
            case ContextMenuGroups.REWIND:
                if (audioService != null && playlist != null) {
                    boolean dirty = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setSyncEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        dirty = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        dirty = true;
                    }
                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a DELETE start intent
            // when the service is not bound.
            case ContextMenuGroups.DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(trackItem.uri);
                        }
                    }
                }
                break;
            // Only records the item and shows progress dialog 3; onPrepareDialog starts the actual
            // fetch.
            case ContextMenuGroups.INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Codes 1, 2 and 3 become ringtone, notification and alarm in playWithPermission. The
            // write-settings permission is settled first, and storage permission after that.
            case ContextMenuGroups.GROUP_ONE:
                if (groupOneEnabled) {
                    if (canWriteSettings()) {
                        playWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case ContextMenuGroups.GROUP_TWO:
                if (groupTwoEnabled) {
                    if (canWriteSettings()) {
                        playWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case ContextMenuGroups.GROUP_THREE:
                if (groupThreeEnabled) {
                    if (canWriteSettings()) {
                        playWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Shares describeTrack's text as text/plain, falling back to the theme label when that
            // text is empty. A missing playlist or item shows the matching error toast instead.
            case ContextMenuGroups.SHARE:
                if (shareEnabled) {
                    int errorResId = 0;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String footer = describeTrack(trackItem);
                            if (footer.length() == 0) {
                                footer = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", footer);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast2839_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; the share fallbacks use this value.
        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress also counts as a dialog to restore, which makes the load
            // below use 0 instead of one day.
            showTrackInfo = showTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the list is built at once from the four resource arrays and shown.
        if (!Podcast2839_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Podcast2839_track_types,
                R.array.Podcast2839_track_files
            );
            // Load the data.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes ONE_DAY_MILLIS, while a recreation that restores the info
                // dialog passes 0.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast2839/podcast_playlist_35";
                expander = expander.addTracks(
                    this,
                    R.array.Podcast2839_track_files,
                    R.array.Podcast2839_track_titles,
                    R.array.Podcast2839_track_descriptions,
                    R.array.Podcast2839_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast2839_Episode";
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // While the manager is busy, the expandable flags are recomputed only on a fresh
            // start, because a restore already read them from the bundle; the spinner restarts if
            // an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast2839_track_types,
                    R.array.Podcast2839_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast2839_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        View adViewGroup = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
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
                });
            dialog = builder.create();
        }
            break;
        case 3: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View adViewGroup = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
        case R.id.goto_current_track: {
            boolean opened = false;
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // The episode screen opens only when the service plays this list and it has a
                // current track; otherwise a no_current_track toast is shown.
                if (isSame && index != -1) {
                    Intent intent = new Intent(this, Podcast2839_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast2839_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    opened = true;
                }
            }
            if (!opened) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }
        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt by expansion.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share: {
            String footer = "";
            // Uses the service's now-playing text unless it is empty or equals the no_track
            // string, then appends the current item's uri. Without a service track, the playlist's
            // current item is described instead.
            if (audioService != null && audioService.hasNowPlaying()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    footer = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (footer.length() > 0) {
                        footer += " ";
                    }
                    footer += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                footer = describeTrack(playlist.getCurrentItem());
            }
            // With no track at all, the share text names the label for the resolved theme.
            if (footer.length() == 0) {
                footer = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeResId));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", footer);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.preferences:
            Intent prefIntent = new Intent(this, PodcastPreferences.class);
            startActivity(prefIntent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = true;
            break;
        }
        // Repeat items need a playlist; without one they report unhandled and fall through to
        // super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        default:
            handled = false;
            break;
        }
        // Short-circuit evaluation means super sees only items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headerView = null;
                View lineView = null;
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only when its string is
                // non-empty; otherwise all three are GONE so no empty gaps remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits for the dialog's layout pass, so the scroll to the
                            // saved offset lands on measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                // A live stream uri that previously failed equals lastHtml, so no new fetch runs
                // and the dialog opens with StreamInfo.empty(), which leaves out the stream
                // section.
                boolean isStream = trackItem.type.isLiveStream();
                if (isStream) {
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        LoadTask.Listener listener = new LoadTask.Listener() {
                            @Override
                            public void onLoaded(Object result) {
                                // A task that could not load its item hands on null, and its uri
                                // becomes lastHtml.
                                if (result == null) {
                                    lastHtml = trackItem.uri;
                                    handleError(null);
                                    return;
                                }
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                showTrackInfo(trackItem, (StreamInfo) result);
                            }

                            public void handleError(String message) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Podcast2839.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        // The task is stored before execute so the progress dialog's cancel
                        // listener can reach it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }
                // Files and remote tracks get their artist, album and year from a tag-reading task
                // sharing this listener.
                pendingTrackInfoItem = trackItem;
                LoadTask.Listener listener = new LoadTask.Listener() {
                    @Override
                    public void onLoaded(Object result) {
                        // A task that could not load its item hands on null.
                        if (result == null) {
                            handleError(null);
                            return;
                        }
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // The file's tags fill the dialog, with the item's own title and description.
                        TrackDetails details = (TrackDetails) result;
                        removeDialog(3);
                        trackInfoTitle = trackItem.title;
                        // The file's tags supply artist, album and year, while the stream section
                        // stays empty.
                        trackInfoArtist = details.artist;
                        trackInfoAlbum = details.album;
                        trackInfoYear = details.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    public void handleError(String message) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Podcast2839.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // Assets open from the playlist folder when it has one. For example, folder
                // "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; without a folder, just
                // "ep1.mp3".
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        // playlist is still null when the dialog is restored before the playlist
                        // has loaded; the uri is then used alone.
                        String folder = playlist != null ? playlist.folder : null;
                        boolean hasFolder = folder != null && !"".equals(folder);
                        String fileName = hasFolder
                            ? folder + "/" + uri
                            : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Podcast2839.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item is read from its uri by RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }
            // Reached when dialog 3 is prepared without a pending item, for example after a
            // restore that saved none; the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        pendingTrackInfoItem = null;
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isSame && index != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast2839_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind twice.
            audioBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            bindService(
                serviceIntent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(serviceIntent);
            bindService(
                serviceIntent,
                cacheConnection,
                Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.openCacheFile(DOWNLOADED_INDEX);
            cacheService.mergeCacheFile(CACHE_INDEX);
        }
        // All four receivers listen through LocalBroadcastManager, so only broadcasts sent inside
        // this app reach them.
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
                broadcastManager.registerReceiver(
                    cacheReceiver,
                    filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver,
                    filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev22397.app218710.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver,
                    filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev22397.app218710.Podcast2839.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistReceiver,
                    filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast2839_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setTrackSource(null);
        }
        // Called before cacheService is cleared below, so the request receives the live service,
        // or null if it never bound.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * On connection, takes the service from the binder. If the service already holds a matching
     * non-empty playlist, that instance replaces this activity's list, so both work on one object.
     * If the service has no list or an empty one, this activity's list is handed over.
     * Reconciliation and any pending auto-play follow once a playlist exists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // A non-matching service list belongs to other content, and this activity
                    // keeps its own list.
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 2;
                        audioService.setSyncEnabled(true);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setSyncEnabled(true);
                }
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute(new Void[0]);
                }
                // Auto-play starts with the same stopped-or-paused check that setupAdapter
                // applies. Whichever path runs first with both playlist and service clears the
                // request.
                if (autoPlayTrack >= 0) {
                    // The pending track-0 request here plays without the stopped-or-paused check.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the go-to-current item reflects the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connection, opens the downloaded index, merges the cache index into it, turns on sync
     * when the service plays this list, gives the adapter its source and starts a reconciliation
     * pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            cacheService.openCacheFile(DOWNLOADED_INDEX);
            cacheService.mergeCacheFile(CACHE_INDEX);
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setSyncEnabled(true);
            }
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setTrackSource(cacheService);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute(new Void[0]);
            }
        }

        // Clears the bound flag and detaches the adapter's source; cacheService keeps its
        // reference until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            adapterSource = null;
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setTrackSource(null);
            }
        }
    };

    /**
     * Each run alternates the time label between visible and invisible, toggling the flag only
     * while the label exists.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Copies the service's play position into the seek bar and time label; a position of -1 shows
     * "0:00". It re-posts itself every 1000 ms while the service is playing and stops once
     * playback stops or there is no seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Group ids of the track context menu items.
    private static final class ContextMenuGroups {
        /**
         * GROUP_ONE to GROUP_THREE have the values 1 to 3, the same numbers the handlers pass as
         * permission codes for ringtone, notification and alarm.
         */
        static final int GROUP_ONE = 1;
        static final int GROUP_TWO = 2;
        static final int GROUP_THREE = 3;
        static final int SHARE = 4;
        static final int INFO = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int STREAM = 14;
        static final int PLAY = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int REWIND = 18;
        static final int DELETE = 19;
    }

}
