/*
 * Success callback of a track info lookup for Audio617414. It closes dialog 3 and resets the
 * owner's fields. It takes title and description from the item and artist, album and year from the
 * result, then updates the views, raises showingTrackInfo, hides the panel and opens dialog 2.
 */
package com.selvario.kou.faouzia;

/**
 * Callback invoked with the {@link TrackInfo} of an {@link AudioItem}. The
 * item's title and description, together with the artist, album and year when
 * available, are set on the activity and shown in a dialog.
 */
final class Audio617414TrackInfoListener implements TrackInfoListener {
	final Audio617414 activity;
	final AudioItem item;
	
	Audio617414TrackInfoListener(final Audio617414 act, final AudioItem aitem) {
		this.activity = act;
		this.item = aitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {						
		// Dialog 3 is removed first so it does not stay open under dialog 2.
		activity.removeDialog(3);
		Audio617414.resetTrackInfoFields(activity);
		activity.trackInfoTitle = item.title;
		// A null result is accepted and gives empty strings, so an earlier track's artist, album
		// or year never stays on the owner.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;				
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio617414.updateTrackInfoViews(activity);
		// The flag is raised before showDialog(2) so it is true by the time the dialog opens; the
		// panel is hidden only after that.
		activity.showingTrackInfo = true;
		Audio617414.hideTrackInfoPanel(activity);
		activity.showDialog(2);
	}
}
