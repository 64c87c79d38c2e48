package com.zendero.faredsong;

/**
 * A stand-in for the app's audio player, which is not part of this code. The playlist manager
 * tells it of each playlist that it loads or expands, and it keeps the latest one as the playlist
 * that the player is to play.
 */
public class AudioService {
    /** The playlist that the player is to play, null until the manager has given one */
    static volatile Playlist playlist;

    /**
     * Takes a playlist that the manager has loaded from a file.
     *
     * @param loaded the loaded playlist
     */
    static void notifyPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Takes a playlist that the manager has expanded from resources.
     *
     * @param expanded the expanded playlist
     */
    static void notifyPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
