/*
 * Drives Audio617412 under Robolectric with a ScreenHost behind it, one user task per test:
 * listing and playing tracks, keeping shuffle and repeat over a restart, refresh, go-to and share,
 * setting system sounds, track info, and the download cache. Each test arranges its state before
 * open(). saveRemoteList() saves a served song, a live stream and a bundled tone as the list, and
 * storage or settings grants are set first where a test needs them. open() sets controller and
 * screen, and tearDown() destroys the screen and stops the host.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio617412Test {
    private final ScreenHost host = new ScreenHost();
    private ActivityController<Audio617412> controller;
    private Audio617412 screen;

    /**
     * Set only by saveRemoteList() from what host.serve returns; it prefixes both the song and the
     * stream address.
     */
    private String base;

    @After
    public void tearDown() {
        // Its receivers sit on the process-wide LocalBroadcastManager until the screen stops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /** A local server with a song and a live stream's status page; the screen's saved list holds both and a bundled track. */
    private void saveRemoteList() throws Exception {
        // The 2048 zero bytes are the song's content; "Artist - Song" is the status text the
        // track-info test later finds at the end of the stream's title.
        base = host.serve(new byte[2048], "Artist - Song");
        // Order matters: rows 0, 1 and 2 are the song, the stream and the tone, and the tests pick
        // context actions by these positions.
        host.saveList(Audio617412.class,
                new AudioItem(base + "/track.mp3", "Song", "A remote song", AudioItem.Source.REMOTE_FILE),
                new AudioItem(base + "/stream", "Radio", "A live stream", AudioItem.Source.LIVE_STREAM),
                new AudioItem("tone_a.wav", "Tone A", "One second at 440 Hz", AudioItem.Source.ASSET));
    }

    private void open() {
        controller = host.open(Audio617412.class);
        screen = controller.get();
    }

    @Test
    public void showsAndPlaysItsTracks() {
        open();
        String[] titles = screen.getResources().getStringArray(R.array.Audio617412_track_titles);
        // With no saved list the rows match the bundled title array exactly and in order.
        assertEquals(Arrays.asList(titles), host.rowTitles(screen));
        host.playAndWorkTheControls(screen, 1);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestart() {
        open();
        // From the start state, one tap on the repeat indicator gives ONE_TRACK, as both the toast
        // and the service confirm.
        host.menu(screen, R.id.shuffle_mode_on);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getPlaylist().shuffleMode);

        // Nulling controller keeps tearDown from destroying this instance a second time.
        controller.pause().stop().destroy();
        controller = null;
        // Lets work queued by the first instance run before the second one opens.
        host.run();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The shadow menu is only read here, so the screen must prepare it before the checked
        // states show the restored modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // This tap gives the shuffle-off toast only if shuffle came back on.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());
    }

    @Test
    public void refreshGotoAndShare() throws Exception {
        saveRemoteList();
        open();
        assertEquals(Arrays.asList("Song", "Radio", "Tone A"), host.rowTitles(screen));
        host.menu(screen, R.id.refresh);
        // The saved list has Tone A at index 2; refresh has landed once it sits at index 0, and
        // the rows then equal the bundled titles.
        host.runUntil("the expanded list", () -> host.rowTitles(screen).indexOf("Tone A") == 0);
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio617412_track_titles)), host.rowTitles(screen));

        host.menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Tapping row 0, now Tone A, makes it current, so the menu share names it.
        host.rows(screen).getChildAt(0).performClick();
        host.run();
        host.menu(screen, R.id.share);
        assertEquals("Listening to Tone A", host.sharedText(screen));
        // The context share at position 2 names that row, Tone E, rather than the current track.
        host.context(screen, 4, 2);
        assertEquals("Listening to Tone E", host.sharedText(screen));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.acceptSounds();
        open();
        host.context(screen, 1, 0);
        // Both paths are accepted: if settings cannot be written, the dialog's positive button
        // opens this package's settings page, and the test grants WRITE_SETTINGS and returns
        // RESULT_OK.
        if (!Settings.System.canWrite(screen)) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent settings = shadowOf(screen).getNextStartedActivity();
            assertEquals("package:com.selvario.kou.faouzia", settings.getDataString());
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        }
        // Either way storage is asked for next, and granting it with request code 1 lets the
        // ringtone job finish.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        host.grantStorage(screen, 1);
        host.runUntil("the ringtone", () -> "Ringtone set".equals(ShadowToast.getTextOfLatestToast()));
        // The grant carries over, so the notification and the alarm need no further prompt.
        host.context(screen, 2, 1);
        host.runUntil("the notification sound", () -> "Notification sound set".equals(ShadowToast.getTextOfLatestToast()));
        host.context(screen, 3, 2);
        host.runUntil("the alarm sound", () -> "Alarm sound set".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsTrackInfoAndRefusesALiveStreamAsSound() throws Exception {
        saveRemoteList();
        host.tagAsset("tone_a.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        open();
        // Group 6 opens the track info; position 2 is the bundled Tone A here.
        host.context(screen, 6, 2);
        host.runUntil("the tags", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tone A", host.dialogText(R.id.title_text));
        assertEquals("Artist", host.dialogText(R.id.artist_text));
        assertEquals("One second at 440 Hz", host.dialogText(R.id.description_text));
        host.confirm();
        // Robolectric's showDialog prepares a managed dialog only when it creates it; a device prepares it on every show.
        screen.removeDialog(2);

        // Position 1 is the live stream; its title ends with "Artist - Song" once the status has
        // been fetched.
        host.context(screen, 6, 1);
        host.runUntil("the stream status", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && host.dialogText(R.id.title_text).endsWith("Artist - Song"));
        assertTrue(host.dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With both grants in place no prompt comes first, so the toast comes from refusing the
        // stream.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.context(screen, 3, 1);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsPlaysAndDeletesACachedTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        saveRemoteList();
        open();
        String song = base + "/track.mp3";
        // Groups are read per row: the song at position 0 offers 11 and 12, and the stream at
        // position 1 does not offer 11.
        assertTrue(host.contextGroups(screen, 0).containsAll(Arrays.asList(11, 12)));
        assertFalse(host.contextGroups(screen, 1).contains(11));
        host.context(screen, 11, 0);
        AudioCacheService cache = host.cacheService();
        // The wait needs the cache entry marked downloaded and the service playing.
        host.runUntil("the download", () -> cache.getItem(song).downloaded && host.audioService().isPlaying());
        // getFilePath turns the entry's file name into the path that is checked here and again
        // after deletion.
        File file = new File(cache.getFilePath(cache.getItem(song).fileName));
        assertTrue(file.exists());
        assertEquals("Song", host.audioService().getCurrentItem().title);
        // Once downloaded, the row offers 19 instead of 11; the test then uses 19 to delete.
        assertTrue(host.contextGroups(screen, 0).contains(19));
        assertFalse(host.contextGroups(screen, 0).contains(11));

        host.context(screen, 19, 0);
        // Deletion also finishes later, so the file is checked only after the entry clears.
        host.runUntil("the deletion", () -> !cache.getItem(song).downloaded);
        assertFalse(file.exists());
    }
}
