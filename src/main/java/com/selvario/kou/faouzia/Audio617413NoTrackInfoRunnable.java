/*
 * Posted runnable for Audio617413 that closes progress dialog 3 and shows a long toast saying the
 * track info is unavailable.
 */
package com.selvario.kou.faouzia;

import android.widget.Toast;

final class Audio617413NoTrackInfoRunnable implements Runnable {

  final Audio617413 audio;

  Audio617413NoTrackInfoRunnable(Audio617413 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
