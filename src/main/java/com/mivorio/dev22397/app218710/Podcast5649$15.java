/*
 * Passes a loaded StreamInfo with its AudioItem to Podcast5649 through access$2700; on an error
 * only codes -3 and -1 keep the response in lastBadHtml, and any other code is dropped.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5649$15 implements MetadataTask.LoadListener {

    final Podcast5649 activity;
    final AudioItem item;

    Podcast5649$15(Podcast5649 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo)
    {
        Podcast5649.access$2700(activity, item, streamInfo);
    }

    @Override
    public final void onError(String response, int code)
    {
        if(code == -3 || code == -1)
            activity.lastBadHtml = response;
    }
}
