package com.mivorio.dev22397.app218710;

/**
 * What a live stream's Shoutcast status page (7.html) tells: its listeners, status, bitrate and
 * the title playing.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo("", 0, "", "", "", "", "");

    public final String currentListeners;
    /** 1 while the stream has a source, 0 when it is off the air. */
    public final int status;
    public final String peakListeners;
    public final String maxListeners;
    public final String uniqueListeners;
    public final String bitrate;
    private final String title;

    StreamInfo(String currentListeners, int status, String peakListeners, String maxListeners,
            String uniqueListeners, String bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The one instance that stands for no status: callers compare with it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
