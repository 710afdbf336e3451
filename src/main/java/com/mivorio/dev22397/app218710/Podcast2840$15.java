/*
 * Load listener bound to one Podcast2840 and AudioItem: it forwards stream info to
 * sendShoutcastInfo for that item and keeps received HTML in lastBadHtml only when regexToUse is
 * -3 or -1.
 */
package com.mivorio.dev22397.app218710;

final class Podcast2840$15 implements MetadataTask.LoadListener {
	final Podcast2840 podcast;
	final AudioItem item;

	Podcast2840$15(Podcast2840 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		podcast.sendShoutcastInfo(item, streamInfo);
	}

	@Override
	public final void onHtmlReceived(String html,
						 int regexToUse) {
		if (regexToUse == -3 || regexToUse == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
