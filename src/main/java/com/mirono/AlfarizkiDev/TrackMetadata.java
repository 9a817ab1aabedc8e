package com.mirono.AlfarizkiDev;

/**
 * The tags of a track that the info dialog shows.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String genre;

    /**
     * Final fields: any thread that receives the instance sees all three as set here.
     */
    TrackMetadata(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
