/*
 * Listener that passes downloaded stream info to podcast.showTrackInfo together with the captured
 * item; on error, it keeps the contents in podcast.lastBadHtml only for status -3 or -1 and
 * ignores all others.
 */
package com.mivorio.dev22397.app218710;

final class Podcast2883$15 implements StreamInfoLoader.LoadListener {
	
	final Podcast2883 podcast;
	final AudioItem item;
	
	Podcast2883$15(final Podcast2883 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(final StreamInfo playlistStreamInfo) {
		podcast.showTrackInfo(item,playlistStreamInfo);
	}

	@Override
	public final void onError(final String contents, final int status) {
		if( status == -3
				|| status == -1 ) {
			podcast.lastBadHtml = contents;
		}
	}
	
}
