package com.mivorio.dev22397.app218710;

import android.os.Environment;

/**
 * State of the external storage that holds the downloaded tracks.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when the storage is mounted, even read-only, so cached files can be read.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when the storage can be written, so tracks can be downloaded.
     */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
