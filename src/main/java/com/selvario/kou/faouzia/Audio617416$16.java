package com.selvario.kou.faouzia;

/**
 * Passes a metadata lookup result for one track back to the activity.
 */
final class Audio617416$16 implements Downloader.DownloadListener
{

    final Audio617416 audio;
    final AudioItem item;

    @Override
    public final void onError(String html, int i)
    {
        // Codes -3 and -1 keep the URL in lastBadUrl. Code -2 and any other code are
        // ignored.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadUrl = html;
            break;
        }
    }

    @Override
    public final void onTrackMetadata(TrackMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    Audio617416$16(Audio617416 audio1, AudioItem audioItem)
    {
        audio = audio1;
        item = audioItem;
    }
}
