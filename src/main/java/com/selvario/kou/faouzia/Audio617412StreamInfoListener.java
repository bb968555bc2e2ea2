/*
 * Connects a Downloader to Audio617412 for one item. A stream status result goes to the activity's
 * showTrackInfo together with the bound item. An error stores the url in the activity's lastBadUrl
 * only for ERROR_BAD_STATUS_PAGE and ERROR_NO_STATUS_PAGE.
 */
package com.selvario.kou.faouzia;

/**
 * Bound to one item. Metadata from a successful download is handed to the activity with that item.
 */
final class Audio617412StreamInfoListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Audio617412 activity;

    Audio617412StreamInfoListener(Audio617412 audio617412, AudioItem item) {
        this.activity = audio617412;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        // The item is fixed at construction, so the result is always shown for the row that was
        // asked about, whatever the metadata contains.
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only response codes -3 and -1 keep the url. All others are ignored.
        if (responseCode == Downloader.ERROR_BAD_STATUS_PAGE
                || responseCode == Downloader.ERROR_NO_STATUS_PAGE) {
            this.activity.lastBadUrl = url;
        }
    }
}
