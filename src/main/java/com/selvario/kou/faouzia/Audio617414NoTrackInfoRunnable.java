/*
 * Failure path of a track info request for Audio617414: when run, it closes dialog 3 and shows a
 * long toast with the unable_to_get_track_info string instead of opening dialog 2, using the owner
 * as the toast's context.
 */
package com.selvario.kou.faouzia;

import android.widget.Toast;

/**
 * {@link Runnable} that removes the track info dialog and shows the
 * "unable to get track info" message as a {@link Toast}.
 */
final class Audio617414NoTrackInfoRunnable implements Runnable {
	final Audio617414 activity;
	
	/**
	 * Creates a new {@link Runnable} for the given activity.
	 */
	Audio617414NoTrackInfoRunnable(final Audio617414 act) {
		this.activity = act;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the message so it does not stay open after the failure.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
