package com.mivorio.dev22397.app218710;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file bundled in the assets into a TrackDetails.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {
    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        try {
            return readTags(files[0]);
        } finally {
            try {
                files[0].close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    /** The tags of a bundled file or of a remote one given by its URL; null when unreadable. */
    static TrackDetails readTags(Object file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file instanceof AssetFileDescriptor) {
                AssetFileDescriptor asset = (AssetFileDescriptor) file;
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                retriever.setDataSource((String) file, new HashMap<String, String>());
            }
            return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // unreachable, or not a file the retriever can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
        }
    }
}
