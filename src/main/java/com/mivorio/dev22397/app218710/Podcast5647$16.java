/*
 * Callback that fills the outer screen's track-info fields from one audio item and the optional
 * details, then shows dialog 2 after removing dialog 3. Title and description always come from the
 * item. Artist, album and year come from the details.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5647$16 implements TrackInfoListener {
    final Podcast5647 outer;
    final AudioItem item;

    Podcast5647$16(Podcast5647 podcast5647, AudioItem audioItem) {
        outer = podcast5647;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        outer.removeDialog(3);
        Podcast5647.access$4700(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the artist, album and year fields set to
        // empty strings.
        if (trackDetails != null) {
            outer.trackInfoArtist = trackDetails.artist;
            outer.trackInfoAlbum = trackDetails.album;
            outer.trackInfoYear = trackDetails.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast5647.access$4500(outer);
        outer.showingTrackInfo = true;
        Podcast5647.access$4900(outer);
        outer.showDialog(2);
    }
}
