package com.selvario.kou.faouzia;

/** Receives the result of a tag task on the main thread. */
interface TrackInfoListener {
    /** @param info the tags, or null when none could be read */
    void onTrackInfo(TrackInfo info);
}
