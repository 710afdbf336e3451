/*
 * Shows the same track info dialog as Podcast5649$16 but without any TrackDetails: only the title
 * and the description come from the item, and the other fields are blanked. Unlike that path,
 * access$4900 runs before the fields are filled.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5649$17 implements java.lang.Runnable {

    final Podcast5649 activity;
    final AudioItem item;

    Podcast5649$17(Podcast5649 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Podcast5649.access$4700(activity);
        Podcast5649.access$4900(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Podcast5649.access$4500(activity);
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
