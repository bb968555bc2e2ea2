/*
 * Immutable holder passed from a tag-reading task to its TrackInfoListener; each field is set
 * once, in the constructor.
 */
package com.selvario.kou.faouzia;

/** The tags read from a file; a field is null when the file does not have that tag. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
