package com.mivorio.dev22397.app218710;

/** Callback for deleting a merged cache file; the result is ignored. */
final class PathDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    PathDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * The delete runs for its side effect only; a failed delete reports nothing.
     */
    @Override
    public final void onResult(boolean success) {
        // The result is not used
    }
}
