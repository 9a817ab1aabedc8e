package com.mirono.AlfarizkiDev;

/**
 * Stands in for the player service, which is not part of this code: the playlist managers hand
 * it each playlist they load or expand, and it keeps them for the player.
 */
public class AudioService {
    // Volatile because the managers call the hooks on their worker threads.
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    /**
     * Each call replaces the kept playlist, so only the last one loaded stays.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
