/*
 * Success callback of a track info lookup for Audio617417. It closes dialog 3 and updates the
 * dialog buttons. It takes title and description from the track and artist, album and year from
 * the result, then updates the text. Last, it raises showingTrackInfo, updates the buttons panel
 * and opens dialog 2.
 */
package com.selvario.kou.faouzia;

/**
 * Fills the track info fields for one track and replaces dialog 3 with dialog 2.
 */
final class Audio617417TrackInfoListener implements TrackInfoListener {
	final Audio617417 owner;
	final AudioItem track;

	Audio617417TrackInfoListener(Audio617417 audio, AudioItem item) {
		owner = audio;
		track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.updateTrackInfoDialogButtons();
		owner.trackInfoTitle = track.title;
		// With no TrackInfo, artist, album and year are blanked so that values from an earlier
		// track are not shown.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		// Here updateButtonsPanel runs after the flag is raised, while
		// Audio617417OpenFailedRunnable calls it before filling the fields.
		owner.updateButtonsPanel();
		// The text and the showingTrackInfo flag are set before the dialog is shown.
		owner.showDialog(2);
	}
}
