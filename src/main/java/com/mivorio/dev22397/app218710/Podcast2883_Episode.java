/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, delete or share it. onStart picks the playlist and track, binds AudioService for
 * playback and AudioCacheService for downloads and saved positions, and registers three local
 * broadcast receivers. onStop undoes each of these and clears the service references. User actions
 * go through the bound service objects or, when a service is not bound, through start intents with
 * action strings. Receivers and service callbacks feed state back into showTrack, updateSeekBar,
 * setStatusText and updateMenuItems, which all read the shared playlist and trackIndex fields.
 */
package com.mivorio.dev22397.app218710;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. Its state is shared by the lifecycle callbacks, the two
 * service connections and the three receivers, and all of them run on the main thread.
 */
public class Podcast2883_Episode extends MivorioActivity {

    private SeekBar seekBar;
    /**
     * Looks the view up lazily. onStop sets seekBar to null, so the view is found again after a
     * restart. Callers that check getSeekBar() != null then read the seekBar field directly, and
     * that works because this method has just assigned it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        return seekBar;
    }

    /**
     * These four are assigned in onCreateOptionsMenu and stay null until the menu exists, so every
     * use checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    /**
     * Bound becomes true only in onServiceConnected. BindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time while a connection is pending. onStop
     * clears both flags.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBindRequested;

    private AudioCacheService audioCacheService;
    /**
     * Same pattern as the audio flags. Bound is set in onServiceConnected even when the binder
     * yields no service.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;

    /**
     * Comes from Podcast2883_PlaylistManager.getCurrentPlaylist(). onServiceConnected replaces it
     * with the service's own playlist object when the two match, so index and state are shared
     * with the player.
     */
    private Playlist playlist;
    /**
     * Visibility flag for the next blink tick. It is flipped after each use.
     */
    private boolean statusVisible;

    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private TextView totalTimeText;
    private TextView currentTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * -1 until onCreate resolves it through ThemeResolver, so the lookup runs once per instance.
     */
    int sourceId = -1;
    /**
     * -1 means no track is shown. Only showTrack sets it for a valid item; onCreate also restores
     * it from the saved "Track" value.
     */
    private int trackIndex = -1;

    private boolean shareEnabled = true;
    /**
     * Static, so it is shared by every instance. It gates the download entries in both the context
     * menu and onPrepareOptionsMenu.
     */
    private static boolean downloadsAllowed = true;

    /**
     * Replaced in onStart with the value from PodcastPreferences. The play button and context
     * entry 15 use it.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;

    /**
     * Static, so one checker serves all instances of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Created on the main thread, so runnables posted here run there. It is used for the delayed
     * status reset after a delete.
     */
    private final Handler handler = new Handler();

    // toggles the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // The null check is needed because the view is looked up only by showTrackTime, and a
            // tick can come before that.
            if (currentTimeText != null) {
                // The current flag is applied and then inverted, so consecutive ticks alternate
                // between VISIBLE and INVISIBLE.
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Blinking does not start until showTrackTime has found the time view. The text is made
     * visible at once so each blink cycle starts from a shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is always left VISIBLE, so a stop that lands between ticks cannot leave the time
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Kept as the tint when applyColors(-1) cannot resolve a toolbar theme attribute.
     */
    private int accentColorValue = -536870913;

    /**
     * An argument of -1 means "take the color from the toolbar theme"; any other value is used as
     * is. onCreate calls applyColors(-1) first, and onToolbarSwatchReady later passes the swatch
     * accent, which replaces that color. If the swatch accent is also -1, the theme is read again.
     * When the attribute resolves to 0, the previous accentColorValue stays.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int toolbarThemeColor = ThemeUtils.getColor(ThemeUtils.resolveReference(this, toolbarThemeResId));
                accentColor = toolbarThemeColor;
                accentColorValue = toolbarThemeColor;
            }
        } else {
            accentColorValue = accentColor;
        }

        // SRC_IN keeps the icon's shape and replaces its opaque pixels with the accent color. Each
        // view is looked up and checked for null, so layouts that lack some of them still work.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColorValue);
        }

        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColorValue);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColorValue);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColorValue);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColorValue);
        }
    }

    /**
     * The last vibrant swatch color, applied to the control and header backgrounds.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast2883_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The control stub is inflated before the play, pause and buttons
        // views are looked up, because those views exist only after inflation.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast2883_activity_title);

        // The stub is replaced by episode_controls. If inflation yields no view, the stub is
        // hidden so no empty space remains.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID, so the inflated root keeps the id from episode_controls instead of
            // taking the stub's id.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }


        // registerForContextMenu makes a long press on play, pause or the container open
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (this.sourceId == -1) {
            this.sourceId = ThemeResolver.resolveId(this, "com.mivorio.dev22397.app218710.Podcast2883");
        }

        // Restores the index saved by onSaveInstanceState. showTrack runs here only if a playlist
        // is already set; otherwise onStart shows the restored trackIndex after it fetches the
        // playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // The intent's TRACK_INDEX is used only when no index was restored. The playlist is
        // fetched again from the manager before the track is shown.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int position = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast2883_PlaylistManager.getCurrentPlaylist();
                showTrack(position);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Uses the theme color until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * A vibrant value of -1 leaves the backgrounds unchanged. The accent is always forwarded, and
     * applyColors treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor,
                                        int accentColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            // Both lookups are checked for null, so a layout without these ids only loses the
            // background tint.
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }

            ll = (LinearLayout)findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onBackPressed() {
        // The activity is finished explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it does not keep toggling a view after the screen is gone.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Stored under "Track", the key onCreate reads back. -1 is stored when no track was shown.
        saveInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu. Entries appear only when the cache service is bound and a
        // playlist exists, and the ids 11 to 19 are handled in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Covers downloadable items that are not yet in the cache. This branch offers
            // streaming but no Play entry (15).
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
                // Download entries need the cache state to be none of QUEUED, DOWNLOADING,
                // DOWNLOADED or PLAYING. Cancel needs QUEUED or DOWNLOADING.
                if (downloadsAllowed && isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if (isStreamable(getCurrentFileUrl())) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying() is true only with a bound service, so the audioService
                // calls after && never run on null.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Reads the field directly, so Rewind is missing when the seek bar has not been looked
            // up yet or sits at 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered in every branch once the file is in the cache.
            if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry only if its id is not in the menu yet, so each id appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        // item ids are the ones added in onCreateContextMenu
        switch (menuItem.getItemId()) {
            // Download and play. A pending intent with a new request code from RequestCodes.next()
            // is what starts playback once the download finishes. With a bound cache service,
            // startDownload receives it directly; otherwise a DOWNLOAD start intent carries
            // FROM_URI, AUTOPLAY true and the pending intent.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        int requestId = RequestCodes.next();
                        PendingIntent playIntent = Podcast2883.buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestId);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // The pause intent is sent only when the service is on this playlist and on the shown
            // track.
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 14:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            // Plain download without autoplay. It goes to the bound service or, when unbound,
            // through a DOWNLOAD start intent.
            case 12:
                if (audioCacheService == null) {
                    intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    audioCacheService.download(getCurrentFileUrl(), false);
                }
                return true;

            // Deletes the cached copy. It goes to the bound service or, when unbound, through a
            // DELETE start intent.
            case 19:
                if (audioCacheService == null) {
                    intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                } else {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                }
                return true;

            // Cancel works only through a bound cache service; when it is unbound, nothing
            // happens.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case 15:
                playTrack(defaultPlayMode);
                getActivityTitleForAnalytics();
                return true;

            // Stop is sent only when the service is playing this playlist, whatever track it is
            // on.
            case 17:
                if (isPlaylistPlayingHere()) {
                    intent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // isPlaylistPlayingHere() ensures audioService is bound before seekTo. The saved
            // progress is cleared for the playlist's current item, which can differ from the shown
            // track. The seek bar and time reset only when the shown track is the one playing.
            case 18:
                if (isPlaylistPlayingHere()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setProgress(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        showTrackTime("0:00");
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items whose visibility onPrepareOptionsMenu and updateMenuItems
        // change later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled, Share is pinned to the toolbar with its own icon; otherwise the
        // entry is removed.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The local trackIndex is the playlist's current index, and this.trackIndex is the shown
        // one. For example, showing index 2 while the service plays this playlist at index 5 makes
        // "go to current track" visible. Tapping it then shows index 5.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                boolean gotoVisible = samePlaylist && trackIndex != -1 && trackIndex != this.trackIndex;

                gotoTrackItem.setVisible(gotoVisible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download and cancel need a downloadable item that is not cached. Cancel covers both
        // QUEUED and DOWNLOADING. Without downloads allowed, a bound cache service or a playlist,
        // all three items are hidden.
        if (downloadsAllowed && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fileUri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int messageRes;

        switch (item.getItemId()) {
            // The text starts as the activity title, but becomes the episode text once a playlist
            // exists, and stays "" if the index has no item. With title T, artist A, album B and a
            // parseable date D, the result is "T (A, B, D) uri". With only a date, it is "T (D)
            // uri". An unparseable date is left out, but the parentheses remain.
            case R.id.share:
                String itemText = "";
                String shareText = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        itemText = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            itemText = itemText + " (";
                            if (hasArtist) {
                                itemText = itemText + artist;
                                if (hasAlbum) {
                                    itemText = itemText + ", " + album;
                                }
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        itemText = itemText + ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemText = itemText + album;
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        itemText = itemText + ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    itemText = itemText + DateUtils.formatDateTime(this, dateValue.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemText = itemText + ")";
                        }

                        itemText = itemText + " ";
                        itemText = itemText + audioItem.uri;
                    }
                    shareText = itemText;
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The composed text is inserted into the listening_to string and sent as plain
                // text to any app that handles ACTION_SEND.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sharingIntent);
                return true;

            // Jumps to the playlist's current index. A toast explains when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        messageRes = R.string.no_current_track;
                    }
                } else {
                    messageRes = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                return true;

            // Same two routes as context entry 12: the bound service, or a DOWNLOAD start intent
            // with AUTOPLAY false.
            case R.id.download:
                if (audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    audioCacheService.download(getCurrentFileUrl(), false);
                }
                return true;

            // Like context entry 13, this needs the bound cache service.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            // Same two routes as context entry 19.
            case R.id.delete:
                if (audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                } else {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                }
                return true;

            // Same steps as context entry 18: seek the service to 0, clear the saved progress of
            // the playlist's current item, and reset the bar only for the shown track.
            case R.id.rewind:
                if (isPlaylistPlayingHere()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        showTrackTime("0:00");
                    }
                }
                return true;

            // Same as context entry 17.
            case R.id.stop:
                if (isPlaylistPlayingHere()) {
                    Intent stopIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.preferences:
                // Opens the preferences screen. The play mode chosen there is read again in the
                // next onStart.
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns 0 when no seek bar exists. The value is in the seek bar's units: item.duration ×
     * 1000 from showTrack, or the service duration from updateSeekBar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * True when the service holds this playlist, whatever its track or play state.
     */
    private boolean isPlaylistPlayingHere() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        // Adds the check that the service's current index is the shown track. The player may still
        // be paused or stopped.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Only items whose visibility actually changes are touched, and the menu is invalidated once,
     * only if something changed. Unlike onPrepareOptionsMenu, this does not check
     * downloadsAllowed, and cancel shows only for DOWNLOADING, not QUEUED.
     */
    private void updateMenuItems() {
        boolean itemChange = false;

        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fileUri);

            if (downloadItem != null) {
                boolean newValue = downloadable && isDownloadable(fileUri);
                if (downloadItem.isVisible() != newValue) {
                    itemChange = true;
                    downloadItem.setVisible(newValue);
                }
            }

            if (cancelDownloadItem != null) {
                boolean newValue = downloadable && isDownloading(fileUri);
                if (cancelDownloadItem.isVisible() != newValue) {
                    itemChange = true;
                    cancelDownloadItem.setVisible(newValue);
                }
            }

            if (deleteItem != null) {
                boolean newValue = audioCacheService.isDownloaded(getCurrentFileUrl());
                if (deleteItem.isVisible() != newValue) {
                    itemChange = true;
                    deleteItem.setVisible(newValue);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemChange = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemChange = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemChange = true;
            }
        }
        if (itemChange) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Starts playback in the preferred mode from preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(defaultPlayMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the shown track is the one in the service.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single instances that setPlayPauseVisible swaps onto the buttons container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private void playTrack(PlayMode playMode) {
        // Nothing happens when the playlist has no track at the index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // With the service bound, this playlist is pushed to it and marked as player type 2
            // before any PLAY intent, so the TRACK_INDEX extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local, bundled and live stream items skip the cache checks and go straight to the
                // PLAY intent below.
                if (!audioItem.isLocalFile() && !audioItem.isAsset() && !audioItem.isLiveStream()) {
                    // A remote item that is not downloadable falls through every branch and gets
                    // no playback.
                    if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isDownloaded(audioItem.uri)) {
                                // play the downloaded copy
                                Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                                // The start position comes from the seek bar and is also stored as
                                // cache progress, so the same position is restored on a later
                                // visit.
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(audioItem.uri, seekTo);
                                // The label is STREAMING when the service is already on this uri
                                // and streaming; otherwise it is PLAYING.
                                setStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAndBindAudio(intent);
                                return;
                            }

                            // Stream mode plays from the network without a cached copy. The label
                            // is PLAYING only when the service is already on this uri and playing
                            // a local file.
                            if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(audioItem.uri, seekTo);
                                setStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAndBindAudio(intent);
                                return;
                            }

                            // download first, playback is started by the cache service
                            if (isDownloadable(audioItem.uri)) {
                                // The download starts only with a non-empty uri and available
                                // external storage. download(uri, true) returning false shows an
                                // error toast. Each case returns without sending a PLAY intent.
                                String uri = audioItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        if (!audioCacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Without the cache service, the cache cannot be checked, so playback
                            // of a downloadable remote item is refused.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Direct play for local, asset and live items. Progress is recorded only when
                    // the cache service is bound, and the status is always PLAYING.
                    Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev22397.app218710.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(intent);
                }
            }
        }
    }

    private void startAndBindAudio(Intent intent) {
        // startService makes the service run independently of the binding, so playback continues
        // after onStop unbinds.
        startService(intent);

        // When already bound, the seek bar is refreshed at once. Otherwise onServiceConnected
        // calls updateSeekBar once the binding completes.
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Uses the same test as isCurrentTrackPlaying(). The cache entry is marked PAUSED before the
     * PAUSE intent is sent, so the stored state matches the player.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev22397.app218710.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Keeps a playlist set earlier, for example by onNewIntent or by adopting the service's
        // playlist. It asks the manager only when none is set.
        if (playlist == null) {
            playlist = Podcast2883_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int position;
            // A restored or previously shown index wins over the intent's TRACK_INDEX. An intent
            // value of -1 leaves the screen without a track.
            if (trackIndex != -1) {
                position = trackIndex;
                showTrack(position);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    position = intent.getIntExtra("TRACK_INDEX", -1);
                    if (position != -1) {
                        showTrack(position);
                    }
                }
            }
        }

        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the audio service if needed, but without
        // startService. The flag stops onStart from binding again while the connection is pending.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev22397.app218710.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 2);
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound. When it is already bound from an earlier start,
        // both cache files are opened and merged again, as onServiceConnected does on a fresh
        // bind.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, this.cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.openCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast2883_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters them and
        // sets the fields to null, so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app218710.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Does nothing until the audio service is bound, because updateSeekBar needs audioService.
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before the cache reference is cleared below, so the save request still gets the
        // bound service.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding also happens when a bind was only requested, which matches each bindService
        // from onStart or startAndBindAudio.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(this.audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These two views are looked up again on the next use. The other cached views are kept.
        statusText = null;
        seekBar = null;
    }

    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            // Visible when the service plays this playlist and the playlist's current index is not
            // the shown track. The menu is invalidated only when visibility changes.
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistPlayingHere() && !isCurrentTrack();
            if (wasVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack() {
        // Compares with the playlist's own current index, not the service's index.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when no seek bar is found.
        showTrackTime("0:00");
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The broadcast handlers and
     * isCurrentItem reject empty uris, so they never match in that case.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isCurrentItem(String fileUri) {
        // Null and empty uris never match, even when getCurrentFileUrl() also returns "".
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl());
    }

    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        // Only DOWNLOADING counts; a QUEUED file returns false.
        return audioCacheService.getState(fileUri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * NONE, which is also returned when the cache service is unbound, is replaced by the default.
     * For example, while playing an uncached file, the label is PLAYING.
     */
    private CacheItem.CacheState getCacheStatusOr(String fileUri, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = getCacheStatus(fileUri);
        return status != CacheItem.CacheState.NONE ? status : defaultStatus;
    }

    private CacheItem.CacheState getCacheStatus(String fileUri) {
        return audioCacheService != null ? audioCacheService.getState(fileUri) : CacheItem.CacheState.NONE;
    }

    /**
     * False when the cache service is unbound. Any state other than QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING allows a download, including STREAMING and PAUSED.
     */
    private boolean isDownloadable(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getState(fileUri);

        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Excludes STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED, so a QUEUED file can still
     * be streamed.
     */
    private boolean isStreamable(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getState(fileUri);

        return status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING &&
                status != CacheItem.CacheState.PAUSED;
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getState(fileUri);

        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    // refreshes the seek bar once a second while playing
    private Runnable positionUpdater = new Runnable() {
        // The seek bar is updated only while the service is on this playlist and track. The
        // runnable posts itself again only while playing, so a pause gets one last update and the
        // chain ends. A null seek bar after onStop also ends it.
        @Override
        public final void run() {
            boolean samePlaylist;
            boolean sameTrack;

            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                    sameTrack = samePlaylist && audioService.currentIndex == trackIndex;

                    if (sameTrack) {
                        int currentPosition = audioService.getPosition();
                        // A position of 0 or below shows the bar at 0 and the text "0:00".
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            showTrackTime(TimeFormatter.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            showTrackTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * The seek bar is always looked up again here, and nothing happens until the audio service is
     * bound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
            boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
            String timeText;

            // For a prepared player on the shown track, the maximum and position come from the
            // service, the total time is shown, and the position updater is scheduled while
            // playing.
            if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();

                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.formatTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                showTrackTime(timeText);

                int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    timeText = TimeFormatter.formatTime(totalDuration);
                } else {
                    timeText = "0:00";
                }

                setTotalTime(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {

                // Otherwise the position saved in the cache is shown. If the cache is unbound or
                // there is no item, the bar is set to 0 and the time text is left unchanged.
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    showTrackTime(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call. A user drag seeks the service only on the
            // shown track, but the time text and saved progress always change, so the next play
            // starts from the dragged position through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;

                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }
                        showTrackTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause is shown only when the service is playing this exact track.
            setPlayPauseVisible(audioService.isPlaying() && sameTrack);
        }
    }

    /**
     * Shows free text, such as download progress or errors, in the status view. setStatusText
     * shows cache state labels there.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = ((TextView)findViewById(R.id.time_total));
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void showTrackTime(String currentTimeString) {
        if (currentTimeText == null) {
            currentTimeText = ((TextView)findViewById(R.id.time_current));
        }

        if (currentTimeText != null) {
            currentTimeText.setText(currentTimeString);
        }
    }

    /**
     * Exactly one of the two buttons is visible. A tap on the container runs the matching action:
     * pause while playing, play otherwise.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only a saved position above 0 moves the bar. With no saved position, the bar keeps its
     * current value.
     */
    private void restoreProgress(String fileUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                showTrackTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    private void refreshStatus(String fileUri) {
        if (audioCacheService != null) {
            // Skipped while the cache service is unbound, so the old status text stays.
            setStatusText(getCacheStatus(fileUri));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The bar hides once progress reaches the maximum. For example, 50 of 100 is shown, while 100
     * of 100 is hidden.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text; every other state shows its label.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void saveCacheState(String fileUri, CacheItem.CacheState state) {
        // Nothing is stored when the uri is null, the cache service is unbound or there is no
        // playlist.
        if (fileUri != null && audioCacheService != null && playlist != null) {
            int position;
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            // position is -1 when the service is not playing or pausing the shown track, and then
            // only the state is stored. Otherwise the position is the service's current position
            // on that track.
            if (position != -1) {
                audioCacheService.setProgressAndState(fileUri, position, state);
                return;
            }
            audioCacheService.setState(fileUri, state);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showTrack(int trackIndex) {
        String trackText;
        // The parameter shadows the field. The field changes only when the playlist has an item at
        // that index, so an invalid index leaves the screen as it was.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String date = "";
                String artist = "";

                // A parseable date becomes a relative span at minute resolution; otherwise the raw
                // string is shown. A missing date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date dateValue = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (dateValue != null) {
                        date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackView = (TextView)findViewById(R.id.track_text);
                // Shown one-based. For example, index 0 in a 12-track playlist is passed as 1 and
                // 12 to the x_of_y string.
                if (this.trackIndex != -1 && this.playlist != null) {
                    trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description text instead.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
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

                refreshStatus(item.uri);

                CacheItem.CacheState status = getCacheStatus(item.uri);

                // The download bar is left alone only while this file is downloading, so progress
                // broadcasts can keep updating it.
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The maximum is set only for a positive duration, as item.duration × 1000. For
                // example, 90 becomes 90000. Otherwise the previous maximum stays.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // After the maximum, so the saved position is not clamped to the default one.
                restoreProgress(item.uri);

                // These run after the trackIndex field is updated, because all three read it.
                updateGotoTrackVisibility();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ThemeResolver.resolveName(this, this.sourceId)).append(")");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent becomes the one getIntent returns. The playlist is replaced only when the
        // manager has one, and a missing TRACK_INDEX keeps the current track.
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast2883_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int position = intent.getIntExtra("TRACK_INDEX", -1);
            if (position != -1) {
                showTrack(position);
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder holds the service in a reference whose get() may return null. In that
            // case the bound flag stays false.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.service.get();
            if (audioService == null) return;

            audioServiceBound = true;
            // Refreshes the seek bar first, so the position shows even when the playlist logic
            // below returns early.
            updateSeekBar();
            Playlist audioPlaylist = null;
            if (playlist != null) {
                audioPlaylist = audioService.getPlaylist();
                // Matching playlists: this screen uses the service's object. Service idle on
                // another playlist, or empty: this playlist is pushed to the service. A service
                // that is preparing, playing or paused on another playlist is left alone.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                    } else if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing && audioPlaylist.playbackState != AudioService.PlaybackState.Playing && audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The options menu is rebuilt so "go to current track" is recomputed against the
                // now-bound service.
                supportInvalidateOptionsMenu();

                // A paused service on the shown track stops the time blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, this screen adopts the service's playlist only
                // for player type 2, and only when the playlist names this class exactly or its
                // activityNameFragment occurs in the class name. An empty activityNameFragment
                // matches any name, since contains("") is always true.
                audioPlaylist = audioService.getPlaylist();
                // The adopted playlist's current index becomes the shown track.
                if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast2883_Episode.this.getClass().getName();
                    if (className.equals(audioPlaylist.activityName) || className.contains(audioPlaylist.activityNameFragment)) {
                        playlist = audioPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioServiceBindRequested stays true, so onStart does not bind again until onStop
            // clears both flags.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The bound flag is set even when the reference yields no service, but cache work runs
            // only with a service.
            audioCacheService = (AudioCacheService)binder.service.get();

            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Loads the shared audio_cache.dat and merges Podcast2883_cache.dat into it.
                audioCacheService.openCacheFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast2883_cache.dat");

                if (playlist == null) {
                    return;
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    refreshStatus(item.uri);

                    boolean samePlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
                    boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
                    // The saved position is restored only when the service is not on this track,
                    // so a live position from the player is not overwritten by an older stored
                    // one.
                    if (!sameTrack) {
                        restoreProgress(item.uri);
                    }
                }
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    private void syncWithService() {
        // Same mapping as onPlaybackStateChanged, but it reads the service directly. The play or
        // pause button follows isPlaying() and the branch follows getState(). It runs from
        // showTrack when the service is bound.
        if (audioService != null) {

            boolean isPlaying = audioService.isPlaying();
            setPlayPauseVisible(isPlaying);

            AudioService.PlaybackState state = audioService.getState();

            // While playing, the label is the cache state or PLAYING when there is none. When
            // stopped, it is the cache state or STOPPED, which shows as empty text.
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                setStatusText(getCacheStatusOr(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                setStatusText(getCacheStatusOr(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // "Buffering" appears only for a downloadable item with no cached copy. An
                        // unbound cache service counts as no cached copy.
                        boolean downloadable = item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri));
                        if (downloadable) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the STATE_CHANGED broadcast once it has checked that the state is for the shown
     * track.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            setStatusText(getCacheStatusOr(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            setStatusText(getCacheStatusOr(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null) {
                    boolean downloadable = playlistItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(playlistItem.uri));
                    if (downloadable) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts. Each action is applied only when it concerns the shown track or
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app218710.broadcast.POSITION_CHANGED".equals(action)) {
                // A position for the shown file moves the bar and the text and is saved to the
                // cache, so leaving and returning restores it.
                String uri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");

                if (isCurrentItem(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        showTrackTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update on this screen
            } else if ("com.mivorio.dev22397.app218710.broadcast.STATE_CHANGED".equals(action)) {
                // The broadcast applies only for player type 2, when the playlist's current index
                // is the shown track and the broadcast item is the same as that item. stateName
                // must be the name of a PlaybackState constant for valueOf.
                String stateName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATE");
                int broadcastPlayerType = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.CURRENT_ITEM");

                boolean hasItem = broadcastPlayerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem());

                if (hasItem) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));

                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackVisibility();
                    }
                    return;
                }
                // Any other state broadcast puts the screen in the not-playing look: bar at 0,
                // play button, blinking time.
                resetSeekBar();
                setPlayPauseVisible(false);
                startBlinking();

            } else if ("com.mivorio.dev22397.app218710.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while it plays this playlist.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev22397.app218710.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlayingHere()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev22397.app218710.broadcast.ERROR".equals(action)) {
                // The error status is shown only when the service is on the shown track.
                if (isCurrentTrackPlaying()) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. Each action is applied only when FROM_URI equals the shown
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {

                    long bytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);

                    // With a known total, both the text and the progress bar are updated. With an
                    // unknown total (0), only the byte count is shown and the bar keeps its last
                    // state.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                bytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        showDownloadProgress(TimeFormatter.toProgress(bytes), TimeFormatter.toProgress(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                bytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown in the error_message text; otherwise the
                // generic ERROR label is used.
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Apart from LOADED, each action is applied only when its
     * uri equals the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED".equals(action)) {
                // Menus are refreshed when either of the two cache files this screen opens has
                // loaded, because download and delete visibility depends on their contents.
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast2883_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished downloads and files already in the cache are handled alike: hide the
                // bar, update the menus and mark the file DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // Stores the state, together with the service's position when it is on this track.
                    saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED".equals(action)) {
                // "Deleted" stays for 4500 ms, then gives way to PLAYING, PAUSED or the cache
                // state. If playback is paused when the timer fires, PAUSED is shown even though
                // the file is gone.
                final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // show the regular status again after a while
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast2883_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancel from the cache service sets the CANCELLED label. Unlike the
                // downloader's cancel, it does not hide the progress bar.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR".equals(action)) {
                // Same message choice as the downloader error, without hiding the progress bar.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String detailMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                    if (detailMessage != null && detailMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, detailMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS must be the name of a CacheState constant for valueOf. A missing STATUS
                // extra leaves the screen unchanged.
                String file = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.STATUS");
                    if (status != null) {
                        setStatusText(CacheItem.CacheState.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
