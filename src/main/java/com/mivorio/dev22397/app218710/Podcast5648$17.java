/*
 * Shows the track-info dialog with only the item's title and description, after removing dialog 3
 * and clearing the fetch task; artist, album, year and shoutcast are left empty.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5648$17 implements Runnable
{
	final Podcast5648 podcast;
	final AudioItem item;
	
	Podcast5648$17(Podcast5648 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfoFetchTask();
		podcast.setTrackInfoClickListeners();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.prepareTrackInfoSharingIntent();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
