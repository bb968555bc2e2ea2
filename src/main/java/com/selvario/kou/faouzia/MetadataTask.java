/*
 * Reads the artist, album and year tags with MediaMetadataRetriever on a background thread and
 * hands the result, or null, to the listener on the main thread. readTags and release are static,
 * so other code can use them with its own retriever.
 */
package com.selvario.kou.faouzia;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, given by its url or local path, and hands them to the listener on the
 * main thread (null when there are none or the file cannot be read).
 */
final class MetadataTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote urls go through the header-map overload with an empty map; anything else is
            // treated as a local path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws runtime exceptions for sources it cannot open, so an unreadable
            // file gives null just like an untagged one.
            return null;
        } finally {
            // Frees the retriever on every path, including the failing one.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /** The artist, album and year of the retriever's source, or null when it has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The result is null only when all three tags are missing. A file with just a year still
        // gives a TrackInfo whose artist and album are null.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }
}
