/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev22397.app218710;

import android.widget.Toast;

final class Podcast2842$18 implements Runnable {

    final Podcast2842 podcast;

    Podcast2842$18(Podcast2842 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
