/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev22397.app218710;

import android.widget.Toast;

final class Podcast5646$18 implements Runnable {
	final Podcast5646 podcast;

	Podcast5646$18(Podcast5646 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
