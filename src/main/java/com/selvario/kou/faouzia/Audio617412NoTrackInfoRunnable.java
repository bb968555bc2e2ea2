/*
 * Posted runnable for Audio617412 that removes progress dialog 3 and tells the user, with a long
 * toast, that no track info could be obtained.
 */
package com.selvario.kou.faouzia;

import android.widget.Toast;

final class Audio617412NoTrackInfoRunnable implements Runnable {
    final Audio617412 activity;

    Audio617412NoTrackInfoRunnable(Audio617412 audio617412) {
        this.activity = audio617412;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
