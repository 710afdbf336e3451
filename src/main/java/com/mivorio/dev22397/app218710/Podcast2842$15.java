/*
 * Receives a MetadataTask result for one audio item. A successful load passes the stream info to
 * Podcast2842.showTrackInfo; an error with code -3 or -1 stores the header line in lastBadHtml,
 * and other codes are ignored.
 */
package com.mivorio.dev22397.app218710;

final class Podcast2842$15 implements MetadataTask.LoadListener {

    final AudioItem item;
    final Podcast2842 podcast;

    Podcast2842$15(Podcast2842 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo result) {
        Podcast2842.showTrackInfo(podcast, item, result);
    }

    @Override
    public final void onError(String htmlHeaderLine, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            podcast.lastBadHtml = htmlHeaderLine;
    }
}
