/*
 * Shows the track-info dialog for one item using only its title and description. It empties the
 * artist, album, year and shoutcast fields, removes dialog 3 first and shows dialog 2 last.
 */
package com.mivorio.dev22397.app218710;

final class Podcast2842$17 implements Runnable {

    final AudioItem item;
    final Podcast2842 podcast;

    Podcast2842$17(Podcast2842 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast2842.clearTrackInfo(podcast);
        Podcast2842.resetTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast2842.refreshTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
