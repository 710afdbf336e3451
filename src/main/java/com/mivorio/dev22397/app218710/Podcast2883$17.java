/*
 * Runnable that shows track info built only from the captured item. Artist, album, year and
 * shoutcast are blanked, and loadTrackInfo is called before the fields are set. It then refreshes
 * the display, marks track info as shown and opens dialog 2.
 */
package com.mivorio.dev22397.app218710;

final class Podcast2883$17 implements Runnable {
	
    final Podcast2883 podcast;
    final AudioItem item;

    Podcast2883$17(final Podcast2883 podcast, final AudioItem item) {
    	this.podcast = podcast;
    	this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.hideTrackInfo();
        podcast.loadTrackInfo();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoDisplay();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
