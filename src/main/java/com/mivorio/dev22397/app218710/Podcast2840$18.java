/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the bound
 * Podcast2840.
 */
package com.mivorio.dev22397.app218710;

import android.widget.Toast;

final class Podcast2840$18 implements Runnable {
	final Podcast2840 podcast;

	Podcast2840$18(Podcast2840 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast toast = Toast.makeText(podcast,
									 R.string.unable_to_get_track_info,
									 Toast.LENGTH_LONG);
		toast.show();
	}
}
