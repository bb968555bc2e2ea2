/*
 * Gives the player type the playback code should use, returning STREAM for any context.
 */
package com.selvario.kou.faouzia;

import android.content.Context;

/**
 * Playback preferences. The app offers no setting for the player type, so it is always STREAM.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
