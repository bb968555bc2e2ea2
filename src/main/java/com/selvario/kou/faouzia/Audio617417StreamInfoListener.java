/*
 * Download listener for one AudioItem of Audio617417. Each callback uses the track stored at
 * construction or writes the owner's lastBadUrl.
 */
package com.selvario.kou.faouzia;

/**
 * Download callback for one track; it forwards metadata and the url of a failed status page to the
 * owning activity.
 */
final class Audio617417StreamInfoListener implements Downloader.DownloadListener {
	final Audio617417 owner;
	final AudioItem track;

	Audio617417StreamInfoListener(Audio617417 audio, AudioItem item) {
		owner = audio;
		track = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the url; all other codes are ignored.
		if(errorCode == Downloader.ERROR_BAD_STATUS_PAGE || errorCode == Downloader.ERROR_NO_STATUS_PAGE) {
			owner.lastBadUrl = url;				
		}
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		// The stored track goes with the metadata, so the owner can tell which item it describes.
		owner.showTrackInfo(track, metadata);
	}
}
