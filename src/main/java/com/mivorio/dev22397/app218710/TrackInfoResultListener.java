/*
 * Receives a task result, removes dialog 3 and shows dialog 2 with the item's title and
 * description plus any artist, album and year taken from the result.
 */
package com.mivorio.dev22397.app218710;

// Listener of the AssetInfoTask or RemoteInfoTask that reads the tags of a file for the track
// info dialog
final class TrackInfoResultListener implements LoadTask.Listener {
    final Podcast5650 podcast;
    final AudioItem item;

    TrackInfoResultListener(Podcast5650 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(Object result) {
        TrackDetails trackDetails = (TrackDetails) result;
        podcast.removeDialog(3);
        podcast.clearTrackInfoState();
        podcast.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; the
        // shoutcast field is always blank on this path.
        if (trackDetails != null) {
            podcast.trackInfoArtist = trackDetails.artist;
            podcast.trackInfoAlbum = trackDetails.album;
            podcast.trackInfoYear = trackDetails.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoFields();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
