package com.mivorio.dev22397.app218710;

/**
 * Reads the tags of a remote audio file, given by its URL, into a TrackDetails.
 */
public class RemoteInfoTask extends LoadTask<String> {
    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        return AssetInfoTask.readTags(urls[0]);
    }
}
