/*
 * Removes dialog 3, then shows dialog 2 with the item's own title and description. Artist, album,
 * year and the shoutcast field are set to empty strings, so no stream data or file tags are
 * needed.
 */
package com.mivorio.dev22397.app218710;

// Shows the track info dialog with only the item's own title and description
final class ShowInfoErrorRunnable implements Runnable {
    final Podcast5650 podcast;
    final AudioItem item;

    ShowInfoErrorRunnable(Podcast5650 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfoState();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoFields();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
