/*
 * Runnable that dismisses dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev22397.app218710;

import android.widget.Toast;

final class Podcast2883$18 implements Runnable {
	
	final Podcast2883 podcast;
	
	Podcast2883$18(final Podcast2883 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
	    podcast.removeDialog(3);
	    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
