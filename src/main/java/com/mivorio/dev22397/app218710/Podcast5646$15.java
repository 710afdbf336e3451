/*
 * Passes a loaded stream info for one audio item on to Podcast5646, and stores the raw HTML in
 * lastBadHtml when the result code is -3 or -1.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5646$15 implements StreamInfoLoader.LoadListener {
	final Podcast5646 podcast;
	final AudioItem item;

	Podcast5646$15(Podcast5646 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void onLoaded(StreamInfo result) {
		Podcast5646.access$2700(podcast, item, result);
	}

	@Override
	public final void onResult(String html, int result) {
		if (result == -3 ||
				result == -1) {
			// Store it
			podcast.lastBadHtml = html;
		}
	}
}
