/*
 * Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG, saying track info could
 * not be fetched.
 */
package com.mivorio.dev22397.app218710;

import android.widget.Toast;

final class Podcast5647$18 implements Runnable {
    final Podcast5647 outer;

    Podcast5647$18(Podcast5647 podcast5647) {
        outer = podcast5647;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
