package com.selvario.kou.faouzia;

/**
 * Forwards the metadata result for the captured item to Audio617413.
 */
final class Audio617413$16 implements Downloader.DownloadListener {

  final Audio617413 audio;
  final AudioItem val$item;

  Audio617413$16(Audio617413 audio, AudioItem audioItem) {
    this.audio = audio;
    val$item = audioItem;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata result) {
    audio.showTrackInfo(val$item, result);
  }

  @Override
  public final void onError(String html, int responseStatusCode) {
    // Only codes -3 and -1 keep the html; other codes are ignored.
    if (responseStatusCode == -3 || responseStatusCode == -1) {
      audio.lastBadUrl = html;
    }
  }

}
