/*
 * Runs as an InfoTask. execute takes the descriptor, and doInBackground limits a
 * MediaMetadataRetriever to that descriptor's slice. It leaves tag reading and retriever release
 * to MetadataTask's static helpers, and onPostExecute forwards whatever came back. Only the first
 * descriptor passed to execute is read.
 */
package com.selvario.kou.faouzia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its descriptor, which it closes, and hands them to
 * the listener on the main thread (null when there are none or the asset cannot be read).
 */
final class AssetMetadataTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine reading to this asset's own bytes, which can lie inside a
            // larger packaged file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, including a
            // failed setDataSource.
            MetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
