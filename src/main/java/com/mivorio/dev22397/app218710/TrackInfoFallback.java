/*
 * Shows track info when no details can be fetched. It closes dialog 3, fills only the item's title
 * and description, clears the other fields, and opens dialog 2, taking the same steps as
 * TrackDetailsListener does with null details.
 */
package com.mivorio.dev22397.app218710;

final class TrackInfoFallback implements Runnable {

	final Podcast2839 owner;
	final AudioItem item;

	TrackInfoFallback(Podcast2839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: retrieving track info, dialog 2: track info
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}

}
