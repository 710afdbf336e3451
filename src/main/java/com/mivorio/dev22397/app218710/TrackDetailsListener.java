/*
 * Handles arriving track details by closing dialog 3, filling the owner's track-info fields from
 * the item and the details, and then opening dialog 2. Null details leave artist, album and year
 * empty, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev22397.app218710;

final class TrackDetailsListener implements TrackInfoListener {

	final Podcast2839 owner;
	final AudioItem item;

	TrackDetailsListener(Podcast2839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails info) {
		// dialog 3: retrieving track info, dialog 2: track info
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are filled before prepareTrackInfo and the view update, so dialog 2 opens
		// with current data.
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}

}
