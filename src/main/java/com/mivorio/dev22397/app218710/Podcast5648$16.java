/*
 * Fills the screen's track-info fields once details load: title and description always come from
 * the item, while artist, album and year come from the details, or are empty when the details are
 * null. It then removes dialog 3, clears the fetch task, prepares sharing and shows dialog 2.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5648$16 implements TrackInfoListener
{
	final Podcast5648 podcast;
	final AudioItem item;
	
	Podcast5648$16(Podcast5648 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackDetails trackInfo)
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfoFetchTask();
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.prepareTrackInfoSharingIntent();
		podcast.showingTrackInfo = true;
		podcast.setTrackInfoClickListeners();
		podcast.showDialog(2);
	}
}
