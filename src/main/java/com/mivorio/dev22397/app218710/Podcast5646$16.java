/*
 * Fills Podcast5646's track-info fields for one item from the loaded details, then shows dialog 2
 * after removing dialog 3 and setting showingTrackInfo. Title and description always come from the
 * item, and the shoutcast field is cleared.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5646$16 implements TrackInfoListener {
	final Podcast5646 podcast;
	final AudioItem item;

	Podcast5646$16(Podcast5646 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackDetails details) {
		podcast.removeDialog(3);
		Podcast5646.access$4700(podcast);

		podcast.trackInfoTitle = item.title;

        // With null details, artist, album and year become empty strings, so the dialog shows no
        // values left over from an earlier track.
        if (details != null) {
		        podcast.trackInfoArtist = details.artist;
		        podcast.trackInfoAlbum = details.album;
		        podcast.trackInfoYear = details.year;
        } else {
        	podcast.trackInfoArtist = "";
		    podcast.trackInfoAlbum = "";
		    podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		Podcast5646.access$4500(podcast);

		podcast.showingTrackInfo = true;
		Podcast5646.access$4900(podcast);
		podcast.showDialog(2);
	}
}
