/*
 * Runnable that opens the track-info dialog using only the item's title and description, with
 * artist, album, year and shoutcast left empty. It removes dialog 3, then shows dialog 2.
 */
package com.mivorio.dev22397.app218710;

final class Podcast5647$17 implements Runnable {
    final Podcast5647 outer;
    final AudioItem item;

    Podcast5647$17(Podcast5647 podcast5647, AudioItem audioItem) {
        outer = podcast5647;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast5647.access$4700(outer);
        Podcast5647.access$4900(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast5647.access$4500(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
