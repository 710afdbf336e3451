package com.mivorio.dev22397.app218710;

/**
 * Receives the stream info loaded for an audio item and shows it.
 */
final class TrackInfoLoadListener implements MetadataTask.LoadListener {
	final Podcast5652 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Podcast5652 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
	    activity.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onStatus(String html, int httpStatus) {
		// Only these two status codes store the html on the activity. Other codes leave lastHtml
		// unchanged.
		if(httpStatus == -3 || httpStatus == -1) {
			activity.lastHtml = html;
		}
	}
}
