package com.mivorio.dev22397.app218710;

/**
 * The tags read from an audio file; a tag the file lacks is null.
 */
public class TrackDetails {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackDetails(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
