/*
 * Keeps an in-memory AudioCacheMap of audio items for the open cache file, persists it through
 * separate saver, loader and updater services, and starts and tracks downloads through
 * FileDownloader. Callers either start it with action intents handled in onStartCommand or bind
 * and call the public methods directly. Every outside result comes back as a local broadcast to
 * one of four inner receivers. Those receivers update cacheMap, clear the pending-file fields and
 * rebroadcast AudioCache events. The statusListener timestamps each state change, so
 * hasPendingChanges tells saveIfChanged whether to persist. The static cacheMaps registry hands
 * maps to the other services by file name, and activeDownloads decides when the service leaves the
 * foreground. onCreate must run before any broadcast helper, because all of them use
 * localBroadcastManager.
 */
package com.mivorio.dev22397.app218710;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackSource {
    /**
     * Registry shared by every instance and keyed by cache file name. It is created lazily by
     * registerCacheMap, so findCacheMap returns null until the first registration. As a
     * ConcurrentHashMap it cannot hold null keys or values, which is why registerCacheMap removes
     * the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Together with lastChangeTime, this feeds hasPendingChanges. It is stamped only when the
     * saver reports SAVED for the pending file; lastChangeTime is stamped on every status change
     * and after loads and merges. Example: a change at 5000 ms and a save at 4000 ms means a save
     * is pending.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name of the file whose save is in flight, or "" when none is. It starts as null and onCreate
     * sets it to "". startSaver uses it to drop repeat requests, and the saver receiver uses it to
     * ignore broadcasts for other files.
     */
    private String pendingSaveFile;
    /**
     * Name of the file whose load is in flight, or "" when none is. loadFile uses it to skip a
     * repeated request, and the loader receiver clears it when a load ends.
     */
    private String pendingLoadFile;
    /**
     * A load waiting for the current save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it once started.
     */
    private String queuedLoadFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Given to every AudioCacheMap made or adopted here. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast carrying the formatted message and the
     * key.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Name of the cache file that cacheMap belongs to; "" means no file has been opened. It is the
     * fallback name for SAVE_CACHE and LOAD_CACHE, and the tag put on download intents so their
     * broadcasts can be matched back to this map.
     */
    private String currentFile = "";

    /**
     * With a live instance, it saves directly, and only if something changed. Without one, it
     * starts the service with SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME. The receiving
     * instance then needs pending changes and a non-empty currentFile, or nothing is written.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.action.SAVE_CACHE");
            intent.setClass(context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Mark a file as not found so future merges of it are skipped.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        // The key is "notfound_" plus the file name, in the "AudioCacheService" preferences.
        // mergeCacheFile reads the same prefix and preferences name, so the two must stay in step.
        // apply writes asynchronously.
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Register a cache map under a file name. Pass null to unregister.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so nothing is ever registered under the "" that
        // currentFile holds before a file is opened.
        if (fileName == null || fileName.length() == 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        // A null map removes the entry instead of storing it, since ConcurrentHashMap rejects null
        // values.
        if (map != null) cacheMaps.put(fileName, map);
        else cacheMaps.remove(fileName);
    }

    /**
     * Capacity argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private NotificationManager notificationManager;
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads this instance is following. It is created on first add and set back to
     * null whenever it empties, so every reader checks for null first. startDownload also consults
     * it to avoid starting the same URI twice.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads holding the foreground notification. showForegroundNotification adds one
     * per started download; each finished caller download subtracts one. At zero the service saves
     * and calls stopForeground, and the count is clamped so it never goes below zero.
     */
    private int activeDownloads;

    /**
     * Field initializers run in declaration order, so deleteListener is already set here.
     * statusListener is declared below and is still null at this point, which is why onCreate
     * attaches it afterwards.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Optional outside listener. It is called after the STATUS_CHANGE broadcast and only when
     * non-null.
     */
    private StatusListener listener;
    /**
     * Assigned in onCreate. Every broadcast helper and receiver dereferences it, so any of them
     * called before onCreate would throw a NullPointerException.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Installed on cacheMap each time the map is replaced. Each change stamps lastChangeTime,
     * which makes hasPendingChanges true until the next successful save. It also rebroadcasts the
     * key and the state's enum name as STATUS_CHANGE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStateChanged(String key, CacheItem.CacheState state) {
            // Track any state change for persistence
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev22397.app218710.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // Forward to external listener
            if (listener != null) listener.onStateChanged(key, state);
        }
    };

    /**
     * Counts the download before going foreground. PROGRESS updates post under the same
     * notification id, so they replace this notification rather than adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clients get a ServiceBinder wrapping this instance and call the public methods on it
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, for later clients after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first, because the receivers registered below and statusListener both send
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A channel is required from API 26. Its id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Use the existing cache map or create a new one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver gets a filter listing exactly the actions its onReceive compares against.
        // Without a registration, that service's results would go unseen and the matching pending
        // field would never clear.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Set to "" so the equals checks in startSaver and the saver receiver compare
                // against a real string from the start.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Set to "" for the same reason as pendingSaveFile, so loadFile and the loader
                // receiver compare against a string.
                pendingLoadFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app218710.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev22397.app218710.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry an action. Actions not listed below fall through
        // to the return without doing anything.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev22397.app218710.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.mivorio.dev22397.app218710.AudioCache.action.SAVE_CACHE")) {
            // The FILENAME extra falls back to currentFile. If both are empty, startSaver returns
            // without doing anything.
            String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev22397.app218710.extra.ONLY_IF_CHANGED", false);
            // requestSave sets ONLY_IF_CHANGED. With lastChangeTime 5000 and lastSaveTime 4000 the
            // save runs; with equal times it is skipped.
            if (!onlyIfChanged || hasPendingChanges()) startSave(fileName);
        } else if (action.equals("com.mivorio.dev22397.app218710.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;

            // An empty or null name, or one already loading, is ignored inside loadFile.
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev22397.app218710.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.mivorio.dev22397.app218710.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev22397.app218710.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT");

            // The boolean result of startDownload is dropped here; failures surface only through
            // the broadcasts and states it sets.
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev22397.app218710.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // Android will not recreate the service after killing it, so interrupted intents are not
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unregistering comes first, so saver and loader results arriving after this point are not
        // handled here. Because pendingSaveFile is reset to "", the saveIfChanged below is never
        // blocked by an earlier in-flight save.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save pending changes
        saveIfChanged();

        // Detach the listeners from the map
        if (cacheMap != null) {
            // Detaching stops a map kept in the registry from calling back into a destroyed
            // service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Saves only under currentFile; if no file was opened, startSaver returns early.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            startSave(currentFile);
        }
    }

    /**
     * The comparison is strict, so equal timestamps count as already saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void startSave(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Skips an empty name, a null map, and a file whose save is already in flight.
     */
    private void startSaver(String fileName, AudioCacheMap sourceCache) {
        if (fileName == null || fileName.length() == 0) return;
        if (sourceCache == null) return;
        if (fileName.equals(pendingSaveFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The saver intent carries only the file name, so the map is first placed in the registry
        // under that name, where findCacheMap can reach it.
        registerCacheMap(fileName, sourceCache);

        intent.putExtra("com.mivorio.dev22397.app218710.extra.FILENAME", fileName);
        pendingSaveFile = fileName;
        // From API 26 the platform requires a service started this way to call startForeground
        // soon after starting.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Skips an empty name and the name already loading. pendingLoadFile is cleared by the loader
     * receiver on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(pendingLoadFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.FILENAME", fileName);
        pendingLoadFile = fileName;
        startService(intent);

        if (fileName.equals(queuedLoadFile)) {
            queuedLoadFile = "";
        }
    }

    /**
     * With no registered map for the name, it makes a fresh empty map, registers it and starts an
     * asynchronous load; until LOADED arrives, the map holds only what is added meanwhile.
     * Otherwise it adopts the registered map and reattaches both listeners. When LOADED arrives
     * for the current file, this runs again with loadSameState true. If the registry then holds a
     * different map for that name, the entries gathered in the interim map are merged into it.
     * currentFile is set last.
     */
    private void switchToFile(String fileName, boolean loadSameState) {
        AudioCacheMap existingCache = findCacheMap(fileName);
        if (existingCache == null) {
            // Create a fresh in-memory map for the new file
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            // Load persisted data from disk
            loadFile(fileName);
        } else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;

            // Merge the current map into the existing one only when requested
            if (loadSameState && cacheMap != null && existingCache != cacheMap)
                existingCache.mergeFrom(cacheMap);

            cacheMap = existingCache;
        }
        currentFile = fileName;
    }

    /**
     * The set is created on first use; adding a URI already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe on both the set and the URI, so callers need no guards.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Sent by startDownload instead of starting a download when the recorded file already exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR with an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage is the variant that
     * carries both.
     */
    final void broadcastError() {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives the broadcasts of AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The updater writes download results into cache files other than the open one; the
            // forwarded requests come from FileDownloaderReceiver. SAVED, CANCELLED and ERROR are
            // matched the same way, by the KEY extra.
            String intentAction = intent.getAction();

            if ("com.mivorio.dev22397.app218710.AudioCacheUpdater.broadcast.SAVED"
                    .equals(intentAction)) {
                String uri = intent.getStringExtra(
                        "com.mivorio.dev22397.app218710.extra.KEY");
                // Without a key there is nothing to match or report, so the broadcast is dropped.
                if (uri == null || uri.length() == 0)
                    return;

                String toPath = intent.getStringExtra(
                        "com.mivorio.dev22397.app218710.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra(
                        "com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);

                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            // If the autoplay target was cancelled, the exception is swallowed and
                            // the download is still reported below.
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // Clear any pending download flag and broadcast
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, toPath);
                    // Pre-decrement, then clamp. With 2 active it drops to 1 and stays foreground;
                    // from 1 it reaches 0, saves any changes and removes the notification with
                    // stopForeground(true).
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, toPath);
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(intentAction)) {
                String uri = intent.getStringExtra(
                        "com.mivorio.dev22397.app218710.extra.KEY");
                if (uri == null || uri.length() == 0)
                    return;

                // A cancel for a URI not followed here changes nothing and sends no broadcast.
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCacheUpdater.broadcast.ERROR"
                    .equals(intentAction)) {
                String uri = intent.getStringExtra(
                        "com.mivorio.dev22397.app218710.extra.KEY");
                if (uri == null || uri.length() == 0)
                    return;

                // Same release as a cancel. No AudioCache ERROR is broadcast for updater errors.
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the outcomes of startSaver, and only for the file named in pendingSaveFile. Every
     * outcome clears pendingSaveFile and then starts any queued load, so a queued load never
     * begins while a save is still in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev22397.app218710.AudioCacheSaver.broadcast.SAVED"
                    .equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                // Results for any file other than the pending one are ignored, including late ones
                // after a newer save replaced pendingSaveFile.
                if (fileName == null || !fileName.equals(pendingSaveFile))
                    return;

                // Stamped when the save completes, not when it started. From here on,
                // hasPendingChanges stays false until the next status change.
                lastSaveTime = System.currentTimeMillis();

                // Broadcast that the cache was saved
                Intent broadcastIntent = new Intent("com.mivorio.dev22397.app218710.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev22397.app218710.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                pendingSaveFile = "";

                if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                    loadFile(queuedLoadFile);
                    queuedLoadFile = "";
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveFile))
                    return;

                broadcastCancelled(fileName);
                pendingSaveFile = "";

                if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                    loadFile(queuedLoadFile);
                    queuedLoadFile = "";
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCacheSaver.broadcast.ERROR"
                    .equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveFile))
                    return;

                // Sends the generic ERROR broadcast, which carries no file name or message.
                broadcastError();
                pendingSaveFile = "";

                if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                    loadFile(queuedLoadFile);
                    queuedLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of loader results. Loads marked MERGE_AND_DELETE come from mergeCacheFile
     * and fold another file's map into the current one. Plain loads come from loadFile for the
     * open file. Errors and not-found results are reported only for plain loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev22397.app218710.AudioCacheLoader.broadcast.LOADED"
                    .equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                if (fileName == null || fileName.length() == 0)
                    return;

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev22397.app218710.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    boolean success = false;
                    // The merge runs only for a file other than the open one whose map is in the
                    // registry. Example: with "a" open and "b" merged, a's entries go into b's
                    // map, which becomes cacheMap under "a". File "b" is then deleted, marked not
                    // found and removed from the registry.
                    if (fileName != null && !fileName.isEmpty() && !fileName.equals(currentFile)) {
                        AudioCacheMap sourceCache = findCacheMap(fileName);
                        if (sourceCache != null) {
                            if (sourceCache != null) {
                                sourceCache.deleteListener = deleteListener;
                                sourceCache.statusListener = statusListener;
                                if (sourceCache != cacheMap && cacheMap != null)
                                    sourceCache.mergeFrom(cacheMap);
                                cacheMap = sourceCache;
                                // Re-registering under currentFile makes the adopted map the one
                                // the next save of that file writes. If no file is open,
                                // registerCacheMap ignores the empty name.
                                registerCacheMap(currentFile, cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the cache files live.
                            File cacheFile = getFileStreamPath(fileName);
                            String cacheFilePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists())
                                new FileDeleteTask(new PathDeleteCallback(AudioCacheService.this, cacheFilePath)).execute(cacheFilePath);
                            // Marking the name makes mergeCacheFile skip it from now on, even if
                            // the file still exists on disk.
                            markFileNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(fileName);
                            success = true;
                        }
                    }
                    if (success) {
                        // Stamping lastChangeTime makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it under the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFile)) {
                    switchToFile(fileName, true);

                    if (fileName.equals(queuedLoadFile)) {
                        queuedLoadFile = "";
                    }

                    // Stamped so that entries merged from the interim map get persisted.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    pendingLoadFile = "";
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                // Only the load named in pendingLoadFile is reported and cleared.
                if (fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastCancelled(fileName);
                    pendingLoadFile = "";
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev22397.app218710.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is just marked so it is not requested again;
                // nothing is broadcast.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            } else if ("com.mivorio.dev22397.app218710.AudioCacheLoader.broadcast.ERROR"
                    .equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev22397.app218710.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped silently; only the pending plain load is
                // reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // callerFile is the currentFile stamped on the request by startDownload or
            // cancelDownload. Events from a file that is no longer open are still applied when the
            // URI is tracked in the current map; otherwise they are skipped.
            String intentAction = intent.getAction();

            // Get the audio cache filename from the intent
            String callerFile = intent.getStringExtra(
                    "com.mivorio.dev22397.app218710.extra.AUDIO_CACHE_FILENAME");

            // Whether the download was started for the current cache file
            boolean isCurrentFile = (callerFile != null && callerFile.equals(currentFile));

            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADING"
                    .equals(intentAction)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // Skip if not current file AND not tracked in current cacheMap
                if (!isCurrentFile && !cacheMap.isTracked(fromUri)) return;

                String toPath = intent.getStringExtra(
                        "com.mivorio.dev22397.app218710.extra.TO_PATH");

                cacheMap.setState(fromUri,
                        CacheItem.CacheState.DOWNLOADING);
                // Adding the URI lets later DOWNLOADED, CANCELLED or ERROR events treat it as a
                // caller download.
                addPendingDownload(fromUri);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev22397.app218710.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.DOWNLOADED"
                    .equals(intentAction)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // Update only if current file or tracked in current cacheMap
                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra(
                            "com.mivorio.dev22397.app218710.extra.TO_PATH");
                    // The keep flag is set true on completion; deleteCache sets it back to false
                    // when it removes the file.
                    cacheMap.setKeepFlag(fromUri, true);
                    cacheMap.setState(fromUri,
                            CacheItem.CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra(
                            "com.mivorio.dev22397.app218710.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only release the foreground slot if this was a caller download
                    boolean wasCallerDownload = isCurrentFile || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);

                    if (wasCallerDownload) {
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Forward to AudioCacheUpdater if this download belongs to another cache file
                if (!isCurrentFile) {
                    String targetPath = intent != null ?
                            intent.getStringExtra("com.mivorio.dev22397.app218710.extra.TO_PATH") : null;
                    if (callerFile != null && callerFile.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            targetPath != null && targetPath.length() > 0) {
                        Intent updaterIntent = new Intent("com.mivorio.dev22397.app218710.AudioCacheUpdater.action.SET_DOWNLOADED");
                        updaterIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies the downloader's extras first, then sets the KEY and PATH
                            // that AudioCacheUpdaterReceiver reads back.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev22397.app218710.extra.AUDIO_CACHE_FILENAME", callerFile);
                        updaterIntent.putExtra("com.mivorio.dev22397.app218710.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev22397.app218710.extra.PATH", targetPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.PROGRESS"
                    .equals(intentAction)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // Skip if not current file AND not tracked in current cacheMap
                if (!isCurrentFile && !cacheMap.isTracked(fromUri)) return;

                // Both values default to 0 when missing. The int casts below keep only the low 32
                // bits, so sizes above Integer.MAX_VALUE bytes wrap.
                long progress = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev22397.app218710.extra.TOTAL_BYTES", 0);

                String tmpPath = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.TO_PATH");
                if (tmpPath == null) tmpPath = "";
                else {
                    // Keeps only the last path segment: "/a/cache/track.mp3" becomes "track.mp3".
                    // If there is no '/', a backslash is tried. With neither, the whole string is
                    // kept.
                    int slash = tmpPath.lastIndexOf('/');
                    if (slash < 0) slash = tmpPath.lastIndexOf('\\');
                    if (slash >= 0) tmpPath = tmpPath.substring(slash + 1);
                }
                String fileName = tmpPath;

                // The builder is shared, so this content text lingers into later builds until
                // startDownload resets it to "".
                Notification notification = getNotificationBuilder().setContentText(fileName)
                        .setProgress((int) total, (int) progress, false).build();
                // Reusing the foreground id replaces the startForeground notification in place
                // rather than posting a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.CANCELLED"
                    .equals(intentAction)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // Skip if not current file AND not tracked in current cacheMap
                if (!isCurrentFile && !cacheMap.isTracked(fromUri)) return;

                // The state is set for a tracked URI even when this instance was not following the
                // download; only followed downloads release the foreground slot.
                cacheMap.setState(fromUri,
                        CacheItem.CacheState.CANCELLED);

                // Release the download only if it was a caller download
                if (isCurrentFile || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev22397.app218710.FileDownloader.broadcast.ERROR"
                    .equals(intentAction)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev22397.app218710.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // Skip if not current file AND not tracked in current cacheMap
                if (!isCurrentFile && !cacheMap.isTracked(fromUri)) return;

                cacheMap.setState(fromUri,
                        CacheItem.CacheState.ERROR);

                String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE");
                // A non-empty message is forwarded with the URI as FILE; otherwise the generic
                // ERROR with an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE", errorMessage);
                    broadcastIntent.putExtra("com.mivorio.dev22397.app218710.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastError();
                }

                // Release the download only if it was a caller download
                if (isCurrentFile || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public final int getProgress(String key) {
        // Returns -1 when no map is attached, as after onDestroy. The accessors below all work on
        // whichever file's map is open and return neutral defaults without one.
        return cacheMap != null ? cacheMap.getProgress(key) : -1;
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setProgressAndState(String key, int progress,
                                          CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setProgressAndState(key, progress, state);
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) cacheMap.setState(key, state);
    }

    @Override
    public final CacheItem.CacheState getState(String key) {
        // Returns NONE rather than null when there is no map, so callers can compare states
        // directly.
        return cacheMap != null ? cacheMap.getState(key) : CacheItem.CacheState.NONE;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * Look up a registered cache map by file name; null if there is none.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        // Null or empty names, and a registry not yet created, all give null.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return cacheMap != null && cacheMap.isTracked(key);
    }

    public final boolean isDownloaded(String uri) {
        return cacheMap != null && cacheMap.isDownloaded(uri);
    }

    public final void setKeepFlag(String key, boolean keep) {
        if (cacheMap != null) cacheMap.setKeepFlag(key, keep);
    }

    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev22397.app218710.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final boolean download(String fromUri, boolean autoPlay) {
        // A plain download: no overwrite and no autoplay PendingIntent.
        return startDownload(fromUri, false, autoPlay, null);
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay,
                                       PendingIntent autoPlayIntent) {
        // This check comes before the null checks, so a URI already being followed returns true
        // without starting a second download.
        if (isPendingDownload(fromUri)) return true;

        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return false;

        // An item recorded as downloaded whose file still exists is only reset to READY and
        // announced as already in cache. If the file is gone, the code falls through and downloads
        // it again.
        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            String filePath = cacheMap.getFilePath(fromUri);
            File file = new File(filePath);
            if (file.exists()) {
                cacheMap.setState(fromUri,
                        CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }

        // Returns false without touching the map when external storage is unavailable, so no
        // QUEUED state is left behind.
        if (!StorageUtils.isExternalStorageAvailable())
            return false;

        cacheMap.setState(fromUri,
                CacheItem.CacheState.QUEUED);

        File cacheDir = new File(cacheMap.getCacheDirectory());
        // The mkdirs result is ignored; it also returns false when the directory already exists.
        cacheDir.mkdirs();

        String targetPath = cacheMap.createFilePath(fromUri);
        // The target path is stored in the map before the intent is built, so the TO_PATH extra
        // below and later getFilePath calls agree.
        cacheMap.setFilePath(fromUri, targetPath);

        Intent intent = new Intent(this,
                FileDownloader.class);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        intent.putExtra("com.mivorio.dev22397.app218710.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY", autoPlay);
        // The download is tagged with the file open now, so its broadcasts can be told apart after
        // the user switches files.
        intent.putExtra("com.mivorio.dev22397.app218710.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mivorio.dev22397.app218710.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.mivorio.dev22397.app218710.extra.OVERWRITE", overwrite);

        // Reject HTML responses
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev22397.app218710.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Resets the content text that an earlier PROGRESS may have left on the shared builder.
        Notification notification = getNotificationBuilder().setContentText("")
                .build();
        // Each download goes foreground and is counted before the downloader starts; one of the
        // finish paths in the receivers must later subtract it.
        showForegroundNotification(notification);

        startService(intent);
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Acts only on items recorded as downloaded, and returns true for them as soon as the work is
     * handed off, before any file is actually removed. When the file is already missing, the keep
     * flag and state are reset at once and no DELETED broadcast is sent.
     */
    public final boolean deleteCache(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return false;
        if (!StorageUtils.isExternalStorageAvailable()) return false;

        if (cacheMap.isDownloaded(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // Deletion is handed to FileDeleteTask. Success clears the keep flag, resets
                    // the state to READY and broadcasts DELETED; failure reports the path in an
                    // error message.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cacheMap.setKeepFlag(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                } else {
                    cacheMap.setKeepFlag(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Ask the loader to merge another cache file into the current map and delete it,
     * unless that file was already marked as not found.
     */
    public final void mergeCacheFile(String fileName) {
        // The name must be non-null, because length() is called on it first; an empty name is
        // ignored.
        if (fileName.length() == 0) return;

        boolean notFound = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
            notFound = prefs.getBoolean("notfound_" + fileName, false);

        // The current file and any name already marked not found are skipped. The LOADED broadcast
        // carrying MERGE_AND_DELETE then drives the merge in AudioCacheLoaderReceiver.
        if (!notFound && !fileName.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Make the given file the current cache file, saving the previous one first.
     */
    public final void openCacheFile(String fileName) {
        // The name must be non-null; an empty name is ignored.
        if (fileName.length() == 0) return;

        if (cacheMap != null) {
            if (fileName.equals(currentFile)) return;

            // On the first open, with no current file, the current map's entries are merged into
            // the new file's map, so items added before any file was opened carry over.
            if (currentFile == null || currentFile.length() <= 0) {
                switchToFile(fileName, true);
                return;
            }

            // Otherwise the open map is registered under its own name and saved first.
            // switchToFile then runs without merging, so the new file starts from its own
            // contents. With no map at all, it goes straight to the switch.
            registerCacheMap(currentFile, cacheMap);
            startSave(currentFile);
        }
        switchToFile(fileName, false);
    }

    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return;

        CacheItem.CacheState state = cacheMap.getState(fromUri);
        // Only QUEUED or DOWNLOADING items can be cancelled. The state changes later, when
        // FileDownloader broadcasts CANCELLED.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev22397.app218710.FileDownloader.action.CANCEL");
            intent.setClass(getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev22397.app218710.extra.TIMESTAMP", System.currentTimeMillis());
            // Tagged with the open file, like the download request, so the CANCELLED broadcast is
            // matched to the same map.
            intent.putExtra("com.mivorio.dev22397.app218710.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Built once and reused for the first foreground notification and every progress update. The
     * "audio_cache" id matches the channel made in onCreate. Ongoing and alert-once keep frequent
     * progress posts from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
}
