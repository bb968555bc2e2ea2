package com.selvario.kou.faouzia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Skeleton: the playback area fills this in. */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /** Called by a playlist manager with a freshly loaded playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager with the playlist as it was before expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
