package com.selvario.kou.faouzia;

/**
 * Download callback for one track; it forwards metadata and some error pages to the owning
 * activity.
 */
final class Audio617417$16 implements Downloader.DownloadListener {
	final Audio617417 owner;
	final AudioItem track;

	Audio617417$16(Audio617417 audio, AudioItem item) {
		owner = audio;
		track = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html; all other codes are ignored.
		if(errorCode == -3 || errorCode == -1) {
			owner.lastBadUrl = html;				
		}
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(track, metadata);
	}
}
