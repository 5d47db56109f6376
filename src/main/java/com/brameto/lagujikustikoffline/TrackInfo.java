/*
 * Holds the artist, album and genre tags a TrackLookup reads from one file, fixed at construction.
 */
package com.brameto.lagujikustikoffline;

/**
 * Tags of one track; each is empty when the file does not have it.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
