/*
 * Callback that removes dialog 3, resets the activity's track info and shows dialog 2 with the
 * item's title and description. When track details arrive, their artist, album and year fill the
 * dialog; a null result leaves those fields blank and the dialog still appears.
 */
package com.mivorio.dev22397.app218710;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Podcast5652 activity;
	final AudioItem item;
	
	TrackInfoReadyListener(Podcast5652 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackDetails) {
	    activity.removeDialog(3);
        activity.resetTrackInfo();
		// A null result shows the dialog rather than an error; no toast is raised here, unlike
		// TrackInfoErrorTask.
		if(trackDetails != null) {
        	activity.trackInfoTitle = this.item.title;
        	activity.trackInfoArtist = trackDetails.artist;
        	activity.trackInfoAlbum = trackDetails.album;
        	activity.trackInfoYear = trackDetails.year;
        	activity.trackInfoShoutcast = "";
        	activity.trackInfoDescription = this.item.description;
		    activity.refreshTrackInfoViews();
		    activity.showingTrackInfo = true;
	        // Here the dialog is prepared after the fields are set and the views refreshed, the
	        // reverse of the order in ShowTrackInfoTask.
	        activity.prepareTrackInfoDialog();
		    activity.showDialog(2);
		} else {
        	activity.trackInfoTitle = this.item.title;
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        	activity.trackInfoShoutcast = "";
        	activity.trackInfoDescription = this.item.description;
		    activity.refreshTrackInfoViews();
		    activity.showingTrackInfo = true;
	        activity.prepareTrackInfoDialog();
		    activity.showDialog(2);
		}
    }
}
