/*
 * Fallback for Audio617417 when an item has no tags. It closes dialog 3 and updates the dialog
 * buttons and the buttons panel. Then it fills the fields from the item alone, updates the text,
 * raises showingTrackInfo and opens dialog 2.
 */
package com.selvario.kou.faouzia;

/**
 * Shows the track info dialog with only the track's own title and description; every other field
 * is blank.
 */
final class Audio617417OpenFailedRunnable implements Runnable {
	final Audio617417 owner;
	final AudioItem track;

	Audio617417OpenFailedRunnable(Audio617417 audio, AudioItem item) {
		owner = audio;
		track = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);   
		// Called before any field is written, the same place the tag callback calls it.
		owner.updateTrackInfoDialogButtons();
		// Drops the pending item; it reads no flag, so running before showingTrackInfo is set is safe.
		owner.updateButtonsPanel();  
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		// Updated only after all six fields are set, so the text is built from this track's
		// values.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
