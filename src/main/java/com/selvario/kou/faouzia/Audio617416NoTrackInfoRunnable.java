/*
 * Failure path of the track info request for Audio617416: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast instead of dialog 2.
 */
package com.selvario.kou.faouzia;

import android.widget.Toast;

final class Audio617416NoTrackInfoRunnable
    implements Runnable
{

    final Audio617416 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio617416NoTrackInfoRunnable(Audio617416 audio1)
    {
        audio = audio1;
    }
}
