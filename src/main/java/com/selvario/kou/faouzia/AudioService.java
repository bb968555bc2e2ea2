/*
 * Plays one Playlist at a time with a single MediaPlayer. It is driven by start intents that
 * onStartCommand dispatches to play, pause, stop and skip, and by bound screens calling its
 * getters and setters. playTrack releases any old player, moves the list's cursor, announces the
 * track and prepares asynchronously. onPrepared, onCompletion and onError then move the state
 * through Stopped, Preparing, Playing and Paused. Each change is written into the held Playlist
 * and sent as a local broadcast. Static hooks hand in loaded or expanded lists on the main thread.
 */
package com.selvario.kou.faouzia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over with setPlaylist. The service is bound by the screens and
 * started by their play, pause, stop, next and previous intents, so playback outlives the screen.
 * It keeps the current index and playerState of the very Playlist object it holds up to date,
 * since the screens adopt that object, and reports its state with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * onStartCommand matches these actions; none of its branches matches ACTION_START, so such an
     * intent only keeps the service started.
     */
    public static final String ACTION_START = "com.selvario.kou.faouzia.audio.action.START";
    public static final String ACTION_PLAY = "com.selvario.kou.faouzia.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.selvario.kou.faouzia.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.selvario.kou.faouzia.audio.action.STOP";
    public static final String ACTION_NEXT = "com.selvario.kou.faouzia.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.selvario.kou.faouzia.audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = "com.selvario.kou.faouzia.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.selvario.kou.faouzia.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.selvario.kou.faouzia.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.selvario.kou.faouzia.extra.PLAYLIST_LOAD_INTENT";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.selvario.kou.faouzia.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.selvario.kou.faouzia.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.selvario.kou.faouzia.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.selvario.kou.faouzia.broadcast.ERROR";
    public static final String EXTRA_STATE = "com.selvario.kou.faouzia.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.selvario.kou.faouzia.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.selvario.kou.faouzia.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.selvario.kou.faouzia.extra.ERROR_MESSAGE";

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    // The running service, for the playlist managers' hooks. Set and cleared on the main thread.
    private static volatile AudioService instance;

    // Written by the screens with 0 on every hand-over (and autoResume with false); playback does not read them.
    public int resumePosition;

    /**
     * This is the very object screens handed in; playTrack, setState and setRepeatMode write its
     * current index, playerState and repeatMode.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private PlayerState state = PlayerState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; position, duration and seek calls check it
     * before touching the player.
     */
    private boolean prepared;
    private boolean streaming;
    // A play request waiting for its playlist to be loaded (PLAY fired after a download).
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the audio_player channel must exist before playTrack posts
            // its notification; low importance keeps it silent.
            NotificationChannel channel = new NotificationChannel("audio_player", this.getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_NEXT.equals(action)) {
            this.skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            this.skip(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        this.releasePlayer();
        // Assigned directly, not through setState, so destruction sends no broadcast and leaves
        // the playlist's playerState as it was.
        this.state = PlayerState.Stopped;
        super.onDestroy();
    }

    /**
     * Called by the playlist managers on their worker thread when a saved list was loaded fresh. A
     * play request that is waiting for this list plays it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper keeps pendingPlaylistId, playlist and the player on the
        // thread that handles start intents and player callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A list loaded for any other reason, or one whose request was replaced by a newer
                // pending id, is ignored.
                if (service != null && playlist != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    // Unlike play, -1 is not raised to 0 here; an index the list rejects leaves
                    // the list adopted with nothing started.
                    if (playlist.isValidIndex(service.pendingIndex)) {
                        service.playTrack(service.pendingIndex);
                    }
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded list. The service
     * holding that screen's list takes the expanded one, so the added tracks reach playback.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // isSameAs decides whether the expanded list replaces the held one. The playing
                // track continues, and later index and state writes go to the new object.
                if (service != null && playlist != null && playlist.isSameAs(service.playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return this.state;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public int getPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    /**
     * A seek before preparation is dropped with no broadcast; otherwise POSITION_CHANGED carries
     * the requested position, not where the player landed.
     */
    public void seekTo(int position) {
        if (this.prepared) {
            this.player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            this.sendLocal(intent);
        }
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A mode stored on the playlist wins; the service field only covers a missing playlist or
        // a null mode.
        return this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : this.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist or a shuffle mode the answer is SEQUENTIAL; unlike repeat, there is
        // no service-side fallback.
        return this.playlist != null && this.playlist.shuffleMode != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
    }

    /**
     * TRACK_INDEX picks the track (the list's current one when absent). A paused current track
     * resumes. A request for a list the service does not hold, carrying the list's load intent,
     * loads that list first; onPlaylistLoaded then plays it.
     */
    private void play(Intent intent) {
        // Without the extra, the held list's current index is used, or 0 when no list is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loading happens only when both the id and the load intent are given and the id differs
        // from the held list's; with a matching id the held list plays directly.
        if (loadIntent != null && playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            this.pendingIndex = index;
            try {
                // The result comes back through onPlaylistLoaded, which plays pendingIndex once
                // the list with this id arrives.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent clears the wait, so a later load of that list does not start
                // playback.
                this.pendingPlaylistId = null;
            }
            return;
        }
        // A list with no current track (-1) starts from its first.
        index = Math.max(index, 0);
        // No list or an out-of-range index is ignored with no broadcast.
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        // Resuming needs Paused plus the same source and non-empty uri, and the paused player is
        // still prepared. Paused on index 2, a PLAY for index 3 goes to playTrack and starts index
        // 3 from the beginning.
        if (this.state == PlayerState.Paused && AudioItem.areSameTrack(this.currentItem, this.playlist.getItem(index))) {
            this.player.start();
            this.setState(PlayerState.Playing);
            return;
        }
        this.playTrack(index);
    }

    private void pause() {
        // Only Playing pauses; a pause during Preparing is ignored, so the track still starts once
        // prepared.
        if (this.state == PlayerState.Playing) {
            this.player.pause();
            this.setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Screens still bound keep the service alive after stopSelf; it is destroyed once they
        // unbind.
        this.releasePlayer();
        this.setState(PlayerState.Stopped);
        this.stopForeground(true);
        this.stopSelf();
    }

    /**
     * Next and previous move the list's own cursor: next wraps after the last track, previous
     * wraps before the first only when repeating all tracks (Playlist.advance and previous).
     */
    private void skip(boolean forward) {
        // advance and previous return false when the cursor does not move, and then nothing
        // changes. A move starts the new track even from Paused or Stopped.
        if (this.playlist != null && (forward ? this.playlist.advance(Playlist.AdvanceReason.MANUAL) : this.playlist.previous())) {
            this.playTrack(this.playlist.getCurrentIndex());
        }
    }

    private void playTrack(int index) {
        AudioItem item = this.playlist.getItem(index);
        // Releasing first keeps one MediaPlayer alive; callbacks from an older player are ignored
        // by the identity checks in onPrepared, onCompletion and onError.
        this.releasePlayer();
        // The cursor is written into the shared Playlist, so screens holding that object see the
        // new track.
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        // The text is set before Preparing goes out: the screens read it on that broadcast.
        this.nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // A track with no title shows its uri as the text. TRACK_CHANGED carries no extras, so
        // receivers read getCurrentItem.
        this.sendLocal(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
        this.sendLocal(textIntent);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            this.setDataSource(item);
        } catch (IOException | RuntimeException e) {
            this.fail();
            return;
        }
        // Preparing and the notification come before prepareAsync, which returns at once;
        // onPrepared or onError follows on this thread.
        this.setState(PlayerState.Preparing);
        this.startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this.getApplicationContext(), "audio_player")
                .setContentTitle(this.nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
        this.player.prepareAsync();
    }

    /**
     * Bundled assets are opened at their asset path; a path is a local file;
     * a remote file the offline cache holds plays from the cache; anything else is a remote file or a live stream.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            // MediaPlayer keeps its own duplicate of the descriptor.
            AssetFileDescriptor afd = this.getAssets().openFd(item.getAssetPath(this.playlist.folder));
            try {
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            // A remote file that the offline cache holds plays from its cached copy.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            String source = item.isCacheable() && cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : item.uri;
            // A cached copy at an absolute path leaves streaming false, while an http source sets
            // it; assets never set it, since releasePlayer cleared it.
            this.streaming = !source.startsWith("/") && !source.startsWith("file:");
            this.player.setDataSource(source);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A player already replaced by a newer track is ignored.
        if (mediaPlayer == this.player) {
            this.prepared = true;
            mediaPlayer.start();
            this.setState(PlayerState.Playing);
        }
    }

    /**
     * The next track as the modes say (Playlist.advance): repeat one plays the track again, repeat
     * all wraps at the end, otherwise the end of the list stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != this.player) {
            return;
        }
        // advance with COMPLETED follows the playlist's modes; when it does not move, stop ends
        // the foreground and stops the service.
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            this.playTrack(this.playlist.getCurrentIndex());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == this.player) {
            this.fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    /** Stopped goes out before ERROR, because the screens blank the title line on Stopped. */
    private void fail() {
        // Unlike stop, fail leaves the service started; only the player, state and foreground are
        // cleared.
        this.releasePlayer();
        this.setState(PlayerState.Stopped);
        this.stopForeground(true);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.unable_to_play_track, this.nowPlayingText));
        this.sendLocal(intent);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
        this.streaming = false;
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (this.playlist != null) {
            // Mirroring into the playlist lets screens that hold the same object read the state
            // without a broadcast.
            this.playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        this.sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
