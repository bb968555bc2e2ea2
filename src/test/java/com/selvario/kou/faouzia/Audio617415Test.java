/*
 * Drives Audio617415 under Robolectric with real services behind a ScreenHost, one user task per
 * test. setUp() marks storage as mounted, puts null under the cache map key and serves 4096 bytes
 * with a stream status, so every test has base set. start() saves any items it is given as the
 * list before opening the screen. toast() formats string resources so they compare with the
 * screen's messages. tearDown() destroys the screen if one was opened and stops the host.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio617415 as a user drives it, with the real services behind it (ScreenHost). */
@RunWith(RobolectricTestRunner.class)
public class Audio617415Test {
    /**
     * Zero bytes served as the remote track; the cache test compares the downloaded length with
     * AUDIO.length.
     */
    private static final byte[] AUDIO = new byte[4096];
    private final ScreenHost host = new ScreenHost();
    private String base;
    private ActivityController<Audio617415> controller;
    private Audio617415 screen;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        base = host.serve(AUDIO, "Artist - Song");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /** Opens the screen; with items, its manager's saved list holds them (as a refresh saves it). */
    private void start(AudioItem... items) throws IOException {
        // With no items the saved list is left as it is, and the screen shows its bundled tracks.
        if (items.length > 0) {
            host.saveList(Audio617415.class, items);
        }
        controller = host.open(Audio617415.class);
        screen = controller.get();
    }

    private String toast(int id, Object... args) {
        return host.app.getString(id, args);
    }

    @Test
    public void showsItsTracksAndRefreshReexpandsThem() throws IOException {
        start(new AudioItem(base + "/track.mp3", "Saved", "", AudioItem.Source.REMOTE_FILE));
        // The one saved item is the only row until refresh.
        assertEquals(Arrays.asList("Saved"), host.rowTitles(screen));

        host.menu(screen, R.id.refresh);
        // Refresh is done once the adapter holds the 3 bundled tracks, and the service's playlist
        // has the same size.
        host.runUntil("the expansion", () -> host.rows(screen).getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.Audio617415_track_titles)), host.rowTitles(screen));
        assertEquals(3, host.audioService().getPlaylist().size());
    }

    @Test
    public void playsATappedTrackAndTheControlsFollowTheService() throws IOException {
        start();
        host.playAndWorkTheControls(screen, 1);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws IOException {
        start();
        host.menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getPlaylist().shuffleMode);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(toast(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());

        // recreate() keeps the same controller, so no reopen or null reset is needed; awaitRows
        // waits for the new instance's rows.
        controller.recreate();
        screen = controller.get();
        host.awaitRows(screen);
        // From the restored ONE_TRACK a tap gives the all-songs toast, and the shuffle tap turning
        // shuffle off shows SHUFFLE was restored too.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(toast(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(toast(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        host.menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackAndShare() throws IOException {
        start();
        host.menu(screen, R.id.goto_current_track);
        assertEquals(toast(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The context share at position 2 needs no current track and names that row, Tone E.
        host.context(screen, 4, 2);
        assertEquals(toast(R.string.listening_to, "Tone E"), host.sharedText(screen));

        // Group 14 at position 0 makes Tone A current, so the menu share then names it.
        host.context(screen, 14, 0);
        host.menu(screen, R.id.share);
        assertEquals(toast(R.string.listening_to, "Tone A"), host.sharedText(screen));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws IOException {
        host.acceptSounds();
        start();
        // Modifying system settings is not allowed yet: the screen sends the user to the settings page.
        host.canWriteSettings(false);
        shadowOf(screen).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.context(screen, 1, 0);
        host.confirm();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        host.canWriteSettings(true);
        // The result code is 0, yet the screen goes on because settings are now writable, and it
        // asks for storage next with code 1.
        shadowOf(screen).receiveResult(settings, 0, null);
        // then the storage permission is asked
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.grantStorage(screen, 1);
        host.runUntil("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        host.context(screen, 2, 1);
        host.runUntil("the notification sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        host.context(screen, 3, 2);
        host.runUntil("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
        // Each of the three sounds went through SetRingtoneService, counted among the intents the
        // host recorded.
        assertEquals(3, host.delivered.stream().filter(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName())).count());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws IOException {
        host.tagAsset("tone_c.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        start();
        // Tone C is at position 1 among the bundled tracks.
        host.context(screen, 6, 1);
        host.runUntil("the tags", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Tone C", host.dialogText(R.id.title_text));
        assertEquals("One second at 523 Hz", host.dialogText(R.id.description_text));
        assertEquals("Tone Artist", host.dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws IOException {
        start(new AudioItem(base + "/stream", "Radio", "Live radio", AudioItem.Source.LIVE_STREAM));
        host.context(screen, 6, 0);
        host.runUntil("the stream status", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // The title is the item title, a blank line, then the status text; the line separator is
        // normalized so the comparison holds on any platform.
        assertEquals("Radio\n\nArtist - Song", host.dialogText(R.id.title_text).replace(System.getProperty("line.separator"), "\n"));
        String shoutcast = host.dialogText(R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.startsWith(toast(R.string.metadata_status_online)));
        // The status text also holds the bitrate line formatted with 128.
        assertTrue(shoutcast, shoutcast.contains(toast(R.string.metadata_bitrate, 128)));
        assertEquals("Live radio", host.dialogText(R.id.description_text));
    }

    @Test
    public void cacheActionsDownloadPlayAndDelete() throws IOException {
        String url = base + "/track.mp3";
        start(new AudioItem(url, "Remote", "", AudioItem.Source.REMOTE_FILE));
        // The lists are compared in order: before any download the remote row offers 14, 11 and 12
        // besides the common groups.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 11, 12), host.contextGroups(screen, 0));

        host.context(screen, 11, 0);
        AudioCacheService cache = host.cacheService();
        host.runUntil("the download", () -> cache.isCached(url) && host.audioService().isPlaying());
        assertFalse("plays from the cache", host.audioService().isStreaming());
        File file = new File(cache.getPath(url));
        assertEquals(AUDIO.length, file.length());
        assertEquals(url, host.audioService().getCurrentItem().uri);
        // Downloaded and playing, the row drops 14, 11 and 12 and offers 16 to 19.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 16, 17, 18, 19), host.contextGroups(screen, 0));

        // Group 16 pauses the service, so the delete that follows runs while paused.
        host.context(screen, 16, 0);
        assertTrue(host.audioService().isPaused());
        host.context(screen, 19, 0);
        host.runUntil("the delete", () -> !cache.isCached(url));
        assertFalse(file.exists());
        // After a delete while paused, 14, 11 and 12 come back and 17 and 18 stay, in this order.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 17, 18, 11, 12), host.contextGroups(screen, 0));
    }

    @Test
    public void harmlessMistakesShowTheirMessage() throws IOException {
        start(new AudioItem(base + "/stream", "Radio", "", AudioItem.Source.LIVE_STREAM));
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        host.canWriteSettings(true);
        // Storage is granted and settings can be written, so only the stream itself can stop the
        // alarm request.
        host.context(screen, 3, 0);
        assertEquals(toast(R.string.unable_to_set_live_stream, toast(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNotNull(host.audioService());
        // No intent reached SetRingtoneService, so the refusal comes before any sound job is sent.
        assertFalse(host.delivered.stream().anyMatch(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName())));
    }
}
