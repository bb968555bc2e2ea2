/*
 * Failure path of the track info request for Audio617417: run closes dialog 3 and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.selvario.kou.faouzia;

import android.widget.Toast;

/**
 * Used when no track info can be had: it closes dialog 3 and shows a toast instead of dialog 2.
 */
final class Audio617417NoTrackInfoRunnable implements Runnable {
	final Audio617417 owner;

	Audio617417NoTrackInfoRunnable(Audio617417 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
