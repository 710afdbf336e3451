/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev22397.app218710;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Podcast5652 activity;
	
	TrackInfoErrorTask(Podcast5652 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run(){
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
