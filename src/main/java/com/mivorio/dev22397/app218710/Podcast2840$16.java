/*
 * Handles a finished track-info lookup for one item. It removes dialog 3 and fills the track-info
 * fields from the item and the returned details, blanking artist, album and year when the result
 * is null, then shows dialog 2.
 */
package com.mivorio.dev22397.app218710;

final class Podcast2840$16 implements TrackInfoListener {
	final Podcast2840 podcast;
	final AudioItem item;

	Podcast2840$16(Podcast2840 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails track) {
		podcast.removeDialog(3);
		podcast.finishTrackInfoLookup();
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
		podcast.reconfigureTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
