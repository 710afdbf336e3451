package com.mivorio.dev22397.app218710;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched
final class ClearInfoRunnable implements Runnable {
    final Podcast5650 podcast;

    ClearInfoRunnable(Podcast5650 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and no track info dialog follows on this path.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
