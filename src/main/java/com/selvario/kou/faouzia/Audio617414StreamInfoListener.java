/*
 * Download callback bound to one AudioItem. Metadata goes to the owner's showTrackInfo together
 * with the item stored at construction. A failure at the status page records its url in the
 * owner's lastBadUrl.
 */
package com.selvario.kou.faouzia;

/**
 * Listener for the retrieval of {@link TrackMetadata} for a given
 * {@link AudioItem}; on success it shows the track info for that item.
 */
final class Audio617414StreamInfoListener implements Downloader.DownloadListener {
	final Audio617414 activity;
	final AudioItem item;

	Audio617414StreamInfoListener(final Audio617414 act, final AudioItem aitem) {
		this.activity = act;
		this.item = aitem;
	}

	@Override
	public final void onTrackMetadata(final TrackMetadata metadata) {
		// The stored item is passed along, so the owner knows which item the metadata belongs to.
		activity.showTrackInfo(item, metadata);
	}
	
	/** Keeps the stream url when the status is -3 or -1. */
	@Override
	public final void onError(final String url, final int status) {
		// Only statuses -3 and -1 store the url on the activity. Other errors are ignored and
		// lastBadUrl keeps its previous value.
		if (status == Downloader.ERROR_BAD_STATUS_PAGE || status == Downloader.ERROR_NO_STATUS_PAGE) {
		    activity.lastBadUrl = url;
		}
	}
}
