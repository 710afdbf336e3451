/*
 * Shows dialog 2 with track info: it removes dialog 3, calls access$4700, and takes the title and
 * description from the item and the artist, album and year from the TrackDetails, before calling
 * access$4500 and access$4900.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5649$16 implements TrackInfoListener {

    final Podcast5649 activity;
    final AudioItem item;

    Podcast5649$16(Podcast5649 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        activity.removeDialog(3);
        Podcast5649.access$4700(activity);
        activity.trackTitle = item.title;
        // When details is null, the dialog still opens, with the artist, album and year blanked so
        // values from an earlier track are not shown.
        if(details != null)
        {
            activity.trackArtist = details.artist;
            activity.trackAlbum = details.album;
            activity.trackYear = details.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Podcast5649.access$4500(activity);
        activity.trackInfoShowing = true;
        Podcast5649.access$4900(activity);
        activity.showDialog(2);
    }
}
