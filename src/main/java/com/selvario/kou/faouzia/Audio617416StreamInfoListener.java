/*
 * Download callback bound to one AudioItem of Audio617416. It hands metadata to showTrackInfo with
 * that item and keeps the url of a status page failure in lastBadUrl.
 */
package com.selvario.kou.faouzia;

/**
 * Passes a metadata lookup result for one track back to the activity.
 */
final class Audio617416StreamInfoListener implements Downloader.DownloadListener
{

    final Audio617416 audio;
    final AudioItem item;

    @Override
    public final void onError(String url, int code)
    {
        // Codes -3 and -1 keep the stream url in lastBadUrl. Code -2 and any other code are
        // ignored.
        switch (code)
        {
        case Downloader.ERROR_IO:
        default:
            // Returning here skips the assignment below, so lastBadUrl keeps whatever value it had
            // before.
            return;

        case Downloader.ERROR_BAD_STATUS_PAGE:
        case Downloader.ERROR_NO_STATUS_PAGE:
            audio.lastBadUrl = url;
            break;
        }
    }

    @Override
    public final void onTrackMetadata(TrackMetadata result)
    {
        // The stored item is passed with the result, so the owner can match the metadata to its
        // track.
        audio.showTrackInfo(item, result);
    }

    Audio617416StreamInfoListener(Audio617416 audio1, AudioItem audioItem)
    {
        audio = audio1;
        item = audioItem;
    }
}
