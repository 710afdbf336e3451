/*
 * Reports for one audio item on a podcast screen: loaded stream info is shown, and lastBadHtml is
 * stored only when bufferPercent is -3 or -1.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5648$15 implements MetadataTask.LoadListener
{
	final Podcast5648 podcast;
	final AudioItem item;

	Podcast5648$15(Podcast5648 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo info)
	{
		podcast.showAudioInfo(item, info);
	}
	
	@Override
	public final void onStatus(String lastBadHtml, int bufferPercent)
	{
		if (bufferPercent == -3 || bufferPercent == -1)
		{
			podcast.lastBadHtml = lastBadHtml;
		}
	}
}
