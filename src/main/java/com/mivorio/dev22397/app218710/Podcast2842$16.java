/*
 * Fills the podcast's track-info fields for one item from a TrackDetails result, then shows dialog
 * 2 after removing dialog 3. The title and description always come from the item. A null result
 * leaves artist, album and year empty, and the shoutcast field is always cleared.
 */
package com.mivorio.dev22397.app218710;

final class Podcast2842$16 implements TrackInfoListener {

    final AudioItem item;
    final Podcast2842 podcast;

    Podcast2842$16(Podcast2842 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails track) {
        podcast.removeDialog(3);
        Podcast2842.clearTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        if (track != null) {
            podcast.trackInfoArtist = track.artist;
            podcast.trackInfoAlbum = track.album;
            podcast.trackInfoYear = track.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast2842.refreshTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        Podcast2842.resetTrackInfoState(podcast);
        podcast.showDialog(2);
    }
}
