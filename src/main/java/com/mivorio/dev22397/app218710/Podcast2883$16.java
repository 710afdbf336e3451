/*
 * Callback that dismisses dialog 3 and fills the podcast's track-info fields from the captured
 * item and the received details, then refreshes the display, marks track info as shown, calls
 * loadTrackInfo and opens dialog 2.
 */
package com.mivorio.dev22397.app218710;

final class Podcast2883$16 implements TrackInfoListener {
    
    final Podcast2883 podcast;
    final AudioItem item;
    
    Podcast2883$16(final Podcast2883 podcast, final AudioItem item) {
    	this.podcast = podcast;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackDetails trackDetails) {
        podcast.removeDialog(3);
        podcast.hideTrackInfo();
        podcast.trackInfoTitle = item.title;
        // Null details blank the artist, album and year, so values from an earlier track are never
        // shown; the shoutcast field is always cleared.
        if( trackDetails != null ) {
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
        podcast.updateTrackInfoDisplay();
        podcast.showingTrackInfo = true;
        podcast.loadTrackInfo();
        podcast.showDialog(2);
    }

}
