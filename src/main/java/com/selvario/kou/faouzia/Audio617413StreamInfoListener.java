/*
 * Downloader callback for Audio617413 and one captured item. Metadata is passed on together with
 * the item. Only the two status-page error codes store the failing url in the activity's
 * lastBadUrl.
 */
package com.selvario.kou.faouzia;

/**
 * Forwards the metadata result for the captured item to Audio617413.
 */
final class Audio617413StreamInfoListener implements Downloader.DownloadListener {

  final Audio617413 audio;
  final AudioItem item;

  Audio617413StreamInfoListener(Audio617413 audio, AudioItem audioItem) {
    this.audio = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int responseStatusCode) {
    // Only codes -3 and -1 keep the url; other codes are ignored.
    if (responseStatusCode == Downloader.ERROR_BAD_STATUS_PAGE
        || responseStatusCode == Downloader.ERROR_NO_STATUS_PAGE) {
      audio.lastBadUrl = url;
    }
  }

}
