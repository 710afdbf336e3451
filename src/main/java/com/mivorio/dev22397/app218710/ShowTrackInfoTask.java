/*
 * Fills the activity's track-info fields from the audio item alone, keeping its title and
 * description and blanking artist, album, year and shoutcast, then refreshes the views, marks info
 * as showing and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev22397.app218710;

final class ShowTrackInfoTask implements Runnable {
	final Podcast5652 activity;
	final AudioItem item;
	
	ShowTrackInfoTask(Podcast5652 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
	    activity.removeDialog(3);
        activity.resetTrackInfo();
	    activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
	    activity.refreshTrackInfoViews();
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
    }
}
