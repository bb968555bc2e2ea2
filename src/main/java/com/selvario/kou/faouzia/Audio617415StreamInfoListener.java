/*
 * Download callback tied to one AudioItem. Metadata is handed to the owner's showTrackInfo
 * together with that item. The url of a failure at the status page is stored in lastBadUrl, where
 * a later such failure overwrites it.
 */
package com.selvario.kou.faouzia;

final class Audio617415StreamInfoListener implements Downloader.DownloadListener {
    final Audio617415 owner;
    final AudioItem item;

    Audio617415StreamInfoListener(Audio617415 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata response) {
        // The item stored at construction tells the owner which track the response is for.
        owner.showTrackInfo(item, response);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 keep the stream url in lastBadUrl. Every other error code is
        // ignored.
        switch (code) {
            default:
                break;

            case Downloader.ERROR_NO_STATUS_PAGE:
            case Downloader.ERROR_BAD_STATUS_PAGE:
                owner.lastBadUrl = url;
                break;
        }
    }
}
