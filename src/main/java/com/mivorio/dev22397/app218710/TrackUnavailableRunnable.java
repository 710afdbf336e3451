/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message, using the
 * owner as context.
 */
package com.mivorio.dev22397.app218710;

import android.widget.Toast;

final class TrackUnavailableRunnable implements Runnable {

	final Podcast2839 owner;

	TrackUnavailableRunnable(Podcast2839 owner) {
		this.owner = owner;
	}

	public final void run() {
		// dialog 3: retrieving track info
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
