/*
 * Posted runnable for Audio617411 that removes managed dialog 3 and then shows a long toast with
 * the unable_to_get_track_info message.
 */
package com.selvario.kou.faouzia;

import android.widget.Toast;

final class Audio617411NoTrackInfoRunnable implements Runnable
{
    final Audio617411       owner;

    Audio617411NoTrackInfoRunnable(Audio617411 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
