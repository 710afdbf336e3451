/*
 * The failure path for track info: it removes dialog 3 and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev22397.app218710;

import android.widget.Toast;

final class Podcast5649$18 implements java.lang.Runnable {

    final Podcast5649 activity;

    Podcast5649$18(Podcast5649 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
