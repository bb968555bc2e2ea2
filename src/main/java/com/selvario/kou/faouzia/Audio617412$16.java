package com.selvario.kou.faouzia;

/**
 * Bound to one item. Metadata from a successful download is handed to the activity with that item.
 */
final class Audio617412$16 implements Downloader.DownloadListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio617412 activity;

    Audio617412$16(Audio617412 audio617412, AudioItem item) {
        this.activity = audio617412;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the html. All others are ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.activity.lastBadUrl = html;
        }
    }
}
