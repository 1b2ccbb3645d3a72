/*
 * Holds a track's artist, album and year as strings that are set once, when it is built.
 */
package com.valratro.hati;

/** The tags read from a track's file. */
final class TrackInfo {

    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(String artist, String album, String year) {
        // A null tag becomes the empty string, so the getters never return null.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
