/*
 * Success callback of a track info lookup for Audio617418. It closes dialog 3 and clears the
 * pending task. It fills the fields from the item and the result, resets the scroll and raises
 * trackInfoShowing. Last, it clears the pending item and opens dialog 2.
 */
package com.selvario.kou.faouzia;

/**
 * Fills the owner's track info fields for this item, then swaps dialog 3 for dialog 2.
 */
final class Audio617418TrackInfoListener implements TrackInfoListener {
	final Audio617418 owner;
	final AudioItem audioItem;


	Audio617418TrackInfoListener(Audio617418 audio617418, AudioItem audioitem) {
		this.owner = audio617418;
		this.audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = audioItem.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for a plain item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShowing = true;
		// The pending item is cleared only after the flag is set, the reverse of
		// Audio617418OpenFailedRunnable.
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}

}
