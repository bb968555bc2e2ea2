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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
