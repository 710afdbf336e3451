/*
 * Passes loaded stream info and the item to owner.showTrackInfo. onStatus stores the HTML in
 * owner.lastHtml only for status -3 or -1 and ignores every other status.
 */
package com.mivorio.dev22397.app218710;

final class TrackLoadListener implements MetadataTask.LoadListener {

	final Podcast2839 owner;
	final AudioItem item;

	TrackLoadListener(Podcast2839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String html, int status) {
		if (status == -3 || status == -1) {
			owner.lastHtml = html;
		}
	}

}
