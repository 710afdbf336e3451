package com.mivorio.dev22397.app218710;

// Listener of the MetadataTask that reads a live stream's status page for the track info dialog
final class MetadataLoadListener implements LoadTask.Listener {
    final Podcast5650 podcast;
    final AudioItem item;

    MetadataLoadListener(Podcast5650 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(Object result) {
        if (result != null) {
            podcast.showTrackInfo(item, (StreamInfo) result);
        } else {
            // A status page that could not be read records the stream's URL in lastBadHtml, so
            // the next request shows the dialog without stream data. No track info is shown for
            // this failure.
            podcast.lastBadHtml = item.uri;
        }
    }
}
