/*
 * Listener that holds the outer screen and one audio item. It passes loaded stream info to the
 * outer class, and for error codes -3 and -1 keeps the error string in lastBadHtml.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5647$15 implements MetadataTask.LoadListener {
    final Podcast5647 outer;
    final AudioItem item;

    Podcast5647$15(Podcast5647 podcast5647, AudioItem audioItem) {
        outer = podcast5647;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Podcast5647.access$2700(outer, item, streamInfo);
    }

    @Override
    public final void onError(String str, int code) {
        // Any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
