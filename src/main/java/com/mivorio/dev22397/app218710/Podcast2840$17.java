/*
 * Shows dialog 2 for one item with only its title and description, clearing the other track-info
 * fields. Unlike the listener path, prepareTrackInfoDialog runs here before the fields are filled.
 */
package com.mivorio.dev22397.app218710;

final class Podcast2840$17 implements Runnable {
	final Podcast2840 podcast;
	final AudioItem item;

	Podcast2840$17(Podcast2840 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.finishTrackInfoLookup();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.reconfigureTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
