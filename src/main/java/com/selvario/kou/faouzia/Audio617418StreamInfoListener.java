/*
 * Download listener for one AudioItem of Audio617418. Each callback forwards to its owner, either
 * as metadata for the stored item or as a failed url.
 */
package com.selvario.kou.faouzia;

/**
 * Download callback for one audio item. Its results go to the owner together with that item.
 */
final class Audio617418StreamInfoListener implements Downloader.DownloadListener {
	
	final Audio617418 owner;
	final AudioItem audioItem;

	Audio617418StreamInfoListener(Audio617418 audio617418, AudioItem audioitem) {
		this.owner = audio617418;
		this.audioItem = audioitem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackmetadata) {
		// The stored item goes with the metadata, so the owner can match the two.
		owner.showTrackInfo(audioItem, trackmetadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL. Every other code is ignored.
		if (code != Downloader.ERROR_BAD_STATUS_PAGE && code != Downloader.ERROR_NO_STATUS_PAGE)
			return;
		// Reached only for those two codes; each such failure overwrites the url kept from an
		// earlier one.
		owner.lastBadUrl = url;
	}
}
