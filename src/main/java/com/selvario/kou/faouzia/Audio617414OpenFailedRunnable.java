/*
 * Fallback display for one item when no tag data was fetched. It closes dialog 3, resets and hides
 * the owner's track info state, fills the six fields from the AudioItem alone and opens dialog 2.
 */
package com.selvario.kou.faouzia;

/**
 * {@link Runnable} that displays track info for an {@link AudioItem}.
 */
final class Audio617414OpenFailedRunnable implements Runnable {
	final Audio617414 activity;
	final AudioItem item;

	/**
	 * Creates a new track info {@link Runnable} for the given audio item.
	 * @param act Activity that shows the track info.
	 * @param aitem {@link AudioItem} whose track info to display.
	 */
	Audio617414OpenFailedRunnable(final Audio617414 act, final AudioItem aitem) {
		this.activity = act;
		this.item = aitem;
	}    

	@Override
	public final void run() {
		// Same steps as Audio617414TrackInfoListener with no fetched info. Only the item's title and
		// description are shown, and every other field is empty.
		activity.removeDialog(3);
		Audio617414.resetTrackInfoFields(activity);
		// Unlike Audio617414TrackInfoListener, the panel is hidden here before the fields are
		// filled, not after the views are updated.
		Audio617414.hideTrackInfoPanel(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio617414.updateTrackInfoViews(activity);
		// The flag is raised before showDialog(2), so it is already true when the dialog opens.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
