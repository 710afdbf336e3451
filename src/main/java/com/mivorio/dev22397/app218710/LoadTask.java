package com.mivorio.dev22397.app218710;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: loads one result in the background and hands it to the listener
 * on the main thread; null when it could not be loaded. A cancelled task hands on nothing.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, Object> {
    public interface Listener {
        void onLoaded(Object result);
    }

    private final Listener listener;

    protected LoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onLoaded(result);
    }
}
