package com.mivorio.dev22397.app218710;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a track, its resume position, whether its download
 * is kept, and the name of its file in the cache directory.
 */
public class CacheItem {
    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text a screen shows for this state.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    /** Resume position of the track, in milliseconds. */
    public int progress;
    /** Set while the downloaded file is kept. */
    public boolean keep;
    public String fileName = "";

    /**
     * A new entry that tracks nothing, for keys the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
