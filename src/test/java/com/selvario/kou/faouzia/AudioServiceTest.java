/*
 * Drives AudioService through its bound instance and through start intents, recording its local
 * broadcasts, with Robolectric's ShadowMediaPlayer doing the playback. setUp makes every data
 * source report a 1000 ms duration and records each source that is asked for, so tests can check
 * which address or file was opened. send() delivers one action through the ServiceController and
 * idles the main looper so the resulting broadcasts arrive before the assertions, and states()
 * reduces those broadcasts to their STATE extras in order. Time moves only when a test idles the
 * main looper for a given span, which is how positions and track completion are reached.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven as a screen drives it: the screen binds, hands over its list and sends play,
 * pause, next and previous intents; it reads the service's local broadcasts. The tracks are the
 * bundled tones, each 1 s long to Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by all action, broadcast and extra names used here.
     */
    private static final String P = "com.selvario.kou.faouzia.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
        // preparing finishes within the same looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // Binding with the START action returns the instance through serviceRef; controller stays
        // in use to send start commands to that same service.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
        playlist = playlistOf("tone_a.wav", "tone_c.wav", "tone_e.wav");
        service.setPlaylist(playlist);
    }

    private static Playlist playlistOf(String... files) {
        String[] types = new String[files.length];
        // Every track gets the type of the first file: an http address makes all of them
        // LIVE_STREAM, anything else makes them ASSET.
        Arrays.fill(types, files[0].startsWith("http") ? "LIVE_STREAM" : "ASSET");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio617410", "list");
        // Titles are always A, C, E by position, so a one-track list is titled "A", which the
        // error test expects in its message.
        return expander.addTracks(files, new String[] {"A", "C", "E"}, new String[0], types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // Every send uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsBundledTrackAndPositionMoves() {
        // Index 1 is tone_c.wav, titled "C"; after 400 ms of looper time the position reads 400.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("C", broadcasts.get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1000, service.getDuration());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(400, service.getPosition());
    }

    @Test
    public void pauseHoldsPositionAndPlayResumes() {
        send(service.getPlayAction(), 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Pause comes after 300 ms of play; the next 300 ms idle must not move the position, and
        // play resumes at 300 rather than at 0.
        send(service.getPauseAction(), -1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(service.isPaused());
        assertEquals(300, service.getPosition());
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(300, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        send(service.getPlayAction(), 0);
        // With the default repeat mode, previous on the first track stays at 0; with ALL_TRACKS it
        // wraps to 2, and next from 2 wraps to 0.
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // 1100 ms passes the 1000 ms end, so ONE_TRACK replays index 1.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // From index 2, ALL_TRACKS wraps to 0; after the switch to OFF, the next completion moves
        // on to 1.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPlayAction(), 2);
        // With OFF, the end of the last track, index 2, stops the service and the playlist records
        // Stopped.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void liveStreamPlaysFromItsAddress() {
        service.setPlaylist(playlistOf("http://localhost:8000/live"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // A live stream is opened from its own address, and only that source is requested.
        assertEquals(Arrays.asList(DataSource.toDataSource("http://localhost:8000/live")), sources);
    }

    @Test
    public void cachedRemoteFilePlaysFromTheCache() {
        String url = "http://localhost:8000/a.mp3";
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilePath(url, "/cache/a.mp3");
        cache.setDownloaded(url, true);
        // The cache map lists the URL as downloaded at /cache/a.mp3; the finally block resets the
        // static map so other tests don't see it.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            service.setPlaylist(new Playlist.PlaylistExpander("Audio617410", "list").addTracks(new String[] {url},
                    new String[] {"A"}, new String[0], new String[] {"REMOTE_FILE"}).build());
            send(service.getPlayAction(), 0);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            // A REMOTE_FILE track found in the cache is opened from its cached path and does not
            // count as streaming.
            assertEquals(Arrays.asList(DataSource.toDataSource("/cache/a.mp3")), sources);
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void trackThatCannotBeOpenedGivesError() {
        service.setPlaylist(playlistOf("missing.wav"));
        send(service.getPlayAction(), 0);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        // The message uses the track title, and Stopped is the only state broadcast, with no
        // Preparing first.
        assertEquals("Unable to play A", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(!service.isPrepared());
    }

    @Test
    public void playWithoutItsPlaylistLoadsItThenPlays() {
        service.setPlaylist(null);
        Intent load = new Intent(context, Audio617410_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio617410");
        // The play intent carries the playlist id and a PendingIntent that starts
        // Audio617410_PlaylistManager when the service has no playlist.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The service starts the load and holds the play request until a playlist arrives.
        assertEquals(load.getComponent(), shadowOf(context).getNextStartedService().getComponent());
        assertNull(service.getPlaylist());
        // The static onPlaylistLoaded hands over the list; idling the looper lets the held play
        // run with track 2.
        AudioService.onPlaylistLoaded(playlist);
        ShadowLooper.idleMainLooper();
        assertEquals(playlist, service.getPlaylist());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }
}
