package com.selvario.kou.faouzia;

final class Audio617411$16 implements Downloader.DownloadListener
{
    final Audio617411       owner;
    final AudioItem item;

    Audio617411$16(Audio617411 audio, AudioItem audioItem)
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
    public final void onError(String html, int errorCode)
    {
      // The URL is kept only for error codes -3 and -1; other codes leave lastBadUrl unchanged.
      if ((errorCode == -3) || (errorCode == -1))
        owner.lastBadUrl = html;
    }
}
