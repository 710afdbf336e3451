package com.mivorio.dev22397.app218710;

// Anonymous listener class for MetadataLoadTask
final class Podcast5650$15 implements MetadataLoadTask.LoadListener {
    final Podcast5650 podcast;
    final AudioItem item;

    Podcast5650$15(Podcast5650 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onLoadError(String url, int code) {
        // Only codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored, and no
        // track info is shown for any error.
        switch (code) {
            case -3:
            case -1:
                podcast.lastBadHtml = url;
        }
    }
}
