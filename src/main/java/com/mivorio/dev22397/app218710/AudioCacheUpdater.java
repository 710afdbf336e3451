package com.mivorio.dev22397.app218710;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, its file PATH) as downloaded in a cache file that is not the
 * current one (AUDIO_CACHE_FILENAME): in the map registered under that name, else in the file
 * itself, then saves that file. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String broadcastPrefix = "com.mivorio.dev22397.app218710.AudioCacheUpdater.broadcast.";
        String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.KEY");
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        if (map == null) {
            File file = getFileStreamPath(fileName);
            try {
                map = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            } catch (IOException e) {
                broadcast(this, intent, broadcastPrefix + "ERROR");
                return;
            }
        }
        map.setFilePath(key, intent.getStringExtra("com.mivorio.dev22397.app218710.extra.PATH"));
        map.setKeepFlag(key, true);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        save(intent, fileName, map, broadcastPrefix);
    }
}
