/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev22397.app218710;

import android.widget.Toast;

final class Podcast5648$18 implements Runnable
{
	final Podcast5648 podcast;
	
	Podcast5648$18(Podcast5648 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
