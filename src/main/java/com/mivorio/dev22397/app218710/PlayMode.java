package com.mivorio.dev22397.app218710;

/**
 * How a remote track is played by default: streamed, or downloaded into the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
