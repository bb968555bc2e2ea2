/*
 * Drives the Audio617417 screen through ScreenHost, checking the rows against the track titles in
 * the resources, the playback controls, the kept shuffle and repeat modes, refresh, sharing, the
 * system sounds, track info and the cache. setUp resets the cache map, marks storage as mounted
 * and serves 2048 zero bytes whose stream title is "Artist - Song", and base keeps their address.
 * Tests that need other rows save a list with host.saveList before open, so the screen starts from
 * that list. The trackInfo and text helpers open and read the info dialog, treating hidden views
 * as empty.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio617417Test {
    /**
     * Only zero bytes; the cache test checks that the file exists, not what it contains.
     */
    private static final byte[] AUDIO = new byte[2048];
    private final ScreenHost host = new ScreenHost();
    private String base;
    private ActivityController<Audio617417> controller;
    private Audio617417 screen;
    /**
     * The resource titles, read in setUp, are the expected default rows and their count.
     */
    private String[] titles;

    @Before
    public void setUp() throws IOException {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        base = host.serve(AUDIO, "Artist - Song");
        titles = host.app.getResources().getStringArray(R.array.Audio617417_track_titles);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy(); // its receivers would outlive the test in LocalBroadcastManager
        }
        host.stop();
    }

    private void open() {
        // Each call replaces controller, so tearDown destroys only the latest screen.
        controller = host.open(Audio617417.class);
        screen = controller.get();
    }

    @Test
    public void showsAndPlaysItsTracks() {
        open();
        assertEquals(Arrays.asList(titles), host.rowTitles(screen));
        host.playAndWorkTheControls(screen, 1);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        open();
        host.menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        // The first indicator tap from off gives one track, and the menu then sets all tracks.
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());

        // Destroy and reopen, so the modes can only come from what was kept.
        controller.pause().stop().destroy();
        open();
        // From the kept ALL_TRACKS a tap wraps around to off, and the shuffle tap turns SHUFFLE
        // into SEQUENTIAL.
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audioService().getRepeatMode());
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService().getShuffleMode());
    }

    @Test
    public void refreshReExpandsTheList() throws IOException {
        // A saved one-row list shows before the refresh, so the resource rows can only come from
        // the new expansion.
        host.saveList(Audio617417.class, new AudioItem("tone_a.wav", "Old", "", AudioItem.Source.ASSET));
        open();
        assertEquals(Arrays.asList("Old"), host.rowTitles(screen));
        host.menu(screen, R.id.refresh);
        // Waits until the row count matches the resource list.
        host.runUntil("the expanded list", () -> host.rowTitles(screen).size() == titles.length);
        assertEquals(Arrays.asList(titles), host.rowTitles(screen));
    }

    @Test
    public void goesToCurrentTrackAndShares() {
        open();
        host.menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        // Item 4 shares row 2 at once; item 15 on row 0 makes the share menu name that row.
        host.context(screen, 4, 2);
        assertEquals("Listening to " + titles[2], host.sharedText(screen));
        host.context(screen, 15, 0);
        host.menu(screen, R.id.share);
        assertEquals("Listening to " + titles[0], host.sharedText(screen));

        // Position 9 is past the three rows, so the screen shows a toast instead of sharing.
        host.context(screen, 4, 9);
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws IOException {
        // Row 0 is a bundled tone and row 1 a live stream.
        host.saveList(Audio617417.class, new AudioItem("tone_c.wav", "Tone C", "", AudioItem.Source.ASSET),
                new AudioItem(base + "/stream", "Radio", "", AudioItem.Source.LIVE_STREAM));
        host.canWriteSettings(false);
        open();
        host.context(screen, 1, 0);
        host.confirm();
        // The settings screen was started for a result, so handing that result back below resumes
        // the flow.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        host.canWriteSettings(true);
        // Returning RESULT_OK with the permission now granted goes straight on to the storage
        // request, with no second tap.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        host.grantStorage(screen, 1);
        // Waits until the system's default ringtone URI has been set.
        host.runUntil("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        host.context(screen, 2, 0);
        host.runUntil("the notification sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        host.context(screen, 3, 0);
        // Waits for both the URI and the toast, since the toast comes after the set.
        host.runUntil("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null
                && "Alarm sound set".equals(ShadowToast.getTextOfLatestToast()));

        // Row 1 is the live stream, which is refused at once with a toast.
        host.context(screen, 3, 1);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens track info for a row with item 6 and waits until the latest dialog is a showing
     * AlertDialog whose title starts with the expected text; startsWith also matches a stream
     * title that carries more lines.
     */
    private Dialog trackInfo(int position, String title) {
        host.context(screen, 6, position);
        host.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Hidden views count as empty text, so a missing tag compares equal to "".
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws IOException {
        // All descriptors are keyed as "asset", so the artist and year added below are the bundled
        // track's tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        host.saveList(Audio617417.class, new AudioItem("tone_a.wav", "Tone A", "One second at 440 Hz", AudioItem.Source.ASSET),
                new AudioItem(base + "/stream", "Radio", "Live", AudioItem.Source.LIVE_STREAM));
        open();

        Dialog dialog = trackInfo(0, "Tone A");
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Artist A", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("One second at 440 Hz", text(dialog, R.id.description_text));
        // button1 is the positive button, and clicking it closes the dialog before the restart.
        dialog.findViewById(android.R.id.button1).performClick();
        // Robolectric's showDialog prepares a managed dialog only when it creates it, so the stream's
        // info is asked for on a new screen.
        controller.pause().stop().destroy();
        open();
        dialog = trackInfo(1, "Radio");
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        // The listener counts come from the status of the served stream.
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 5 now, 4 unique"));
    }

    @Test
    public void cacheDownloadsPlaysAndDeletesARemoteTrack() throws IOException {
        String track = base + "/track.mp3";
        // A single remote row at position 0.
        host.saveList(Audio617417.class, new AudioItem(track, "Remote", "", AudioItem.Source.REMOTE_FILE));
        open();
        AudioCacheService cache = host.cacheService();
        // Before the download, the row offers both 11 and 12.
        assertTrue(host.contextGroups(screen, 0).containsAll(Arrays.asList(11, 12)));

        host.context(screen, 11, 0);
        // Waits for the file to be cached and for playback to start.
        host.runUntil("the download and play", () -> cache.isCached(track) && host.audioService().isPlaying());
        assertFalse("plays from the cache", host.audioService().isStreaming());
        // The cache service gives the cached file's path; the file must exist now and be gone
        // after the delete.
        File file = new File(cache.getPath(track));
        assertTrue(file.exists());
        assertEquals("Remote", host.text(screen, R.id.track_title));
        List<Integer> offered = host.contextGroups(screen, 0);
        // Once the file is cached, 11 is no longer offered, and 16 to 19 are.
        assertFalse(offered.contains(11));
        assertTrue(offered.containsAll(Arrays.asList(16, 17, 18, 19)));

        host.context(screen, 19, 0);
        host.runUntil("the delete", () -> !cache.isCached(track));
        assertFalse(file.exists());
    }
}
