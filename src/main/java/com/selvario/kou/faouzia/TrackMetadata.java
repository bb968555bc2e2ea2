/*
 * An immutable snapshot of one stream status reading. The listener counts and the bitrate are
 * plain ints, and the song title is always non-null. empty() returns one shared all-zero instance,
 * so callers can test for "no data" with ==.
 */
package com.selvario.kou.faouzia;

/**
 * The status of a live stream as its server's /7.html page gives it. {@link #empty()} is the
 * shared "nothing known" result; callers compare it by identity.
 */
final class TrackMetadata {
    /**
     * Every count is 0, so streamStatus reads as offline, and the title is empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the server has a source (the stream is online). */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // The title is normalised once here, which is what lets getSongTitle promise a non-null
        // result.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song title; never null, empty when unknown. */
    String getSongTitle() {
        return songTitle;
    }
}
