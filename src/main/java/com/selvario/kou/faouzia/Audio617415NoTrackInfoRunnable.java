package com.selvario.kou.faouzia;

import android.widget.Toast;

final class Audio617415NoTrackInfoRunnable implements Runnable {
    final Audio617415 this$0;

    Audio617415NoTrackInfoRunnable(Audio617415 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Closes the same dialog as the success paths; the duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
