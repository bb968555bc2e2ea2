/*
 * Failure path of the track info request for Audio617415: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast in place of dialog 2.
 */
package com.selvario.kou.faouzia;

import android.widget.Toast;

final class Audio617415NoTrackInfoRunnable implements Runnable {
    final Audio617415 owner;

    Audio617415NoTrackInfoRunnable(Audio617415 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes the same dialog as the success paths.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
