package com.mivorio.dev22397.app218710;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, by key (a track's URI). It holds at most its size in entries:
 * one more drops the entry used longest ago and deletes that entry's file, which is reported to
 * deleteListener. Each change of an entry's state is reported to statusListener.
 */
public class AudioCacheMap {
    /**
     * Stands for "no map"; AudioCacheService replaces it on create.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    DeleteListener deleteListener;
    TrackSource.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = pathOf(key, item);
        if (!new File(path).isFile()) return;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (deleteListener != null) deleteListener.onDeleteResult(key, path, success);
            }
        }).execute(path);
    }

    /**
     * The entry of key, added when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        item(key).progress = progress;
        setState(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.state == state) return;
        item.state = state;
        if (statusListener != null) statusListener.onStateChanged(key, state);
    }

    /**
     * The entry of key, or an empty one when key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).keep;
    }

    public synchronized void setKeepFlag(String key, boolean keep) {
        item(key).keep = keep;
    }

    /**
     * Where the file of key lies in the cache directory. Also takes an entry's file name as key:
     * file names are kept as they are.
     */
    public synchronized String getFilePath(String key) {
        return pathOf(key, getItem(key));
    }

    private String pathOf(String key, CacheItem item) {
        return new File(getCacheDirectory(), item.fileName.length() > 0 ? item.fileName : toFileName(key)).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * A path in the cache directory named after key.
     */
    public String createFilePath(String key) {
        return new File(getCacheDirectory(), toFileName(key)).getPath();
    }

    /**
     * Example: "http://host/a/b.mp3" gives "http___host_a_b.mp3", which gives itself again.
     */
    private static String toFileName(String key) {
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * Adds the entries of other; where both hold a key, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    synchronized void writeTo(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.keep);
                out.writeUTF(item.fileName);
            }
        }
    }

    /**
     * Reads a map that writeTo wrote.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.keep = in.readBoolean();
                item.fileName = in.readUTF();
            }
        }
        return map;
    }
}
