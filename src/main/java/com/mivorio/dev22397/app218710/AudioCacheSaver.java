package com.mivorio.dev22397.app218710;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files. Broadcasts SAVED,
 * CANCELLED when no map is registered, or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * AudioCacheService starts this service with startForegroundService, so each start puts it in
     * the foreground, on the channel that AudioCacheService creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                        .setContentTitle(getString(R.string.status_saving))
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
        save(intent, fileName, AudioCacheService.findCacheMap(fileName),
                "com.mivorio.dev22397.app218710.AudioCacheSaver.broadcast.");
    }

    final void save(Intent request, String fileName, AudioCacheMap map, String broadcastPrefix) {
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.writeTo(getFileStreamPath(fileName));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        broadcast(this, request, broadcastPrefix + result);
    }

    /**
     * Sends action as a local broadcast that carries the extras of request.
     */
    static void broadcast(Context context, Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
