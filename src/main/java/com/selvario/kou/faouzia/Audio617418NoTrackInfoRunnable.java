/*
 * Failure path of the track info request for Audio617418: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast instead of opening dialog 2.
 */
package com.selvario.kou.faouzia;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure instead.
 */
final class Audio617418NoTrackInfoRunnable implements Runnable {
    final Audio617418 owner;


    Audio617418NoTrackInfoRunnable(Audio617418 audio617418) {
        this.owner = audio617418;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
