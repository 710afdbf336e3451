package com.mivorio.dev22397.app218710;

/**
 * What a track list reads from the audio cache for each track; the key is the track's URI.
 */
public interface TrackSource {
    int getProgress(String key);

    CacheItem.CacheState getState(String key);

    /**
     * Told of every change of an entry's state.
     */
    interface StatusListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
