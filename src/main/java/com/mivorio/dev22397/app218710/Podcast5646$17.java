/*
 * Shows the track-info dialog for one item using only its title and description, clearing artist,
 * album, year and shoutcast. It calls access$4900 before filling the fields, not after as the
 * details listener does.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5646$17 implements Runnable {
	final Podcast5646 podcast;
	final AudioItem item;

	Podcast5646$17(Podcast5646 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast5646.access$4700(podcast);

		Podcast5646.access$4900(podcast);

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		Podcast5646.access$4500(podcast);

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
