package com.mivorio.dev22397.app218710;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's files) into a map and registers the map under the
 * file's name, where AudioCacheService finds it. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev22397.app218710.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFrom(file));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, intent, "com.mivorio.dev22397.app218710.AudioCacheLoader.broadcast." + result);
    }
}
