package com.mivorio.dev22397.app218710;

import android.media.MediaPlayer;

/**
 * The commands that the track in AudioService's player takes: a live stream has no position to
 * seek to.
 */
public class MediaPlayerController {

    public enum CommandType {
        SEEK_TO
    }

    final MediaPlayer player;
    private final boolean seekable;

    MediaPlayerController(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean supportsCommand(CommandType command) {
        return command == CommandType.SEEK_TO && seekable;
    }

    public void seekTo(int milliseconds) {
        player.seekTo(milliseconds);
    }
}
