/*
 * Download callback that ties a Downloader result to one Audio617411 and one item. Metadata is
 * handed to the activity's showTrackInfo together with that item. A failure stores the failing url
 * in the activity's lastBadUrl, but only for the two status-page error codes.
 */
package com.selvario.kou.faouzia;

final class Audio617411StreamInfoListener implements Downloader.DownloadListener
{
    final Audio617411       owner;
    final AudioItem item;

    Audio617411StreamInfoListener(Audio617411 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata)
    {
    	owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
      // The url is kept only for error codes -3 and -1; other codes leave lastBadUrl unchanged.
      if ((errorCode == Downloader.ERROR_BAD_STATUS_PAGE) || (errorCode == Downloader.ERROR_NO_STATUS_PAGE))
        owner.lastBadUrl = url;
    }
}
