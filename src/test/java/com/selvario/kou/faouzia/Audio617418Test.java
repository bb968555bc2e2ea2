/*
 * Drives Audio617418 through ScreenHost in the same way, covering the default rows from the
 * resource titles, the controls and elapsed time, the kept modes, refresh, go-to-current, sharing,
 * the three system sounds, track info, the cache and the error toasts. setUp also sets the
 * manager's current playlist to null, then serves 20000 zero bytes whose stream title is "Artist -
 * Song". openWithSavedList gives a three-row list with the bundled track at 0, the remote at 1 and
 * the live stream at 2, and later tests address rows by those positions.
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Audio617418 as a user drives it, with the real services behind it (ScreenHost). */
@RunWith(RobolectricTestRunner.class)
public class Audio617418Test {
    private final ScreenHost host = new ScreenHost();
    private String base;
    private ActivityController<Audio617418> controller;
    private Audio617418 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Cleared before any screen opens, so the manager holds no playlist set by an earlier
        // test.
        Audio617418_PlaylistManager.setCurrentPlaylist(null);
        // base is the served address used by the remote and live rows.
        base = host.serve(new byte[20000], "Artist - Song");
    }

    @After
    public void tearDown() {
        // Its receivers sit on the process-wide LocalBroadcastManager until the screen stops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    private void open() {
        controller = host.open(Audio617418.class);
        screen = controller.get();
    }

    /** Opens the screen on a list its manager saved before, with a bundled, a remote and a live track. */
    private void openWithSavedList() throws Exception {
        host.saveList(Audio617418.class, new AudioItem("tone_a.wav", "Tone A", "Bundled", AudioItem.Source.ASSET),
                new AudioItem(base + "/track.mp3", "Remote", "Served", AudioItem.Source.REMOTE_FILE),
                new AudioItem(base + "/live", "Live", "On air", AudioItem.Source.LIVE_STREAM));
        open();
    }

    /**
     * Casts to TextView, so the id must name a text view inside parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View controls(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void showsItsTracks() {
        open();
        assertEquals(java.util.Arrays.asList(screen.getResources().getStringArray(R.array.Audio617418_track_titles)), host.rowTitles(screen));
    }

    @Test
    public void playerControlsFollowTheService() {
        open();
        host.playAndWorkTheControls(screen, 0);

        host.click(screen, R.id.play);
        // Moving the main looper on by one second after play makes the elapsed-time label read
        // 0:01.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("0:01", text(controls(R.id.music_controls), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        open();
        host.menu(screen, R.id.shuffle_mode_on);
        // ONE_TRACK is the repeat mode to keep; after the restart, one tap steps it to ALL_TRACKS.
        host.menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());

        controller.pause().stop().destroy();
        open();
        // The indicators step on from the kept modes.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        open();
        // Emptied so that index 0 below is the first intent sent after the refresh, which must be
        // the expand request.
        host.delivered.clear();
        host.menu(screen, R.id.refresh);
        host.runUntil("the list saved and shown", () ->
                Audio617418_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED && host.rowTitles(screen).size() == 3);
        assertTrue(host.delivered.get(0).getAction().endsWith("Audio617418.PlaylistManager.action.EXPAND"));
        assertEquals(3, host.rowTitles(screen).size());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        host.menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        // Item 15 on row 0 sets what share reports; item 4 on row 1 then shares that row directly.
        host.context(screen, 15, 0);
        host.menu(screen, R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), host.sharedText(screen));

        host.context(screen, 4, 1);
        assertEquals(screen.getString(R.string.listening_to, "Tone C"), host.sharedText(screen));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() {
        open();
        host.acceptSounds();
        host.canWriteSettings(false);
        // Item 1 on row 1, with the settings permission refused, starts the permission flow.
        host.context(screen, 1, 1);
        // First the app asks for the system settings permission, then for storage.
        host.confirm();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        host.canWriteSettings(true);
        // Handing the result back with the permission granted moves on to the storage request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission()
                .requestedPermissions[0]);
        host.grantStorage(screen, 1);
        host.runUntil("the ringtone", () ->
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        // Storage is granted now, so the notification and alarm sounds go straight to being set.
        host.context(screen, 2, 1);
        host.runUntil("the notification sound", () ->
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        host.context(screen, 3, 1);
        host.runUntil("the alarm sound", () ->
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        // The artist tag is registered for the asset before the screen opens.
        host.tagAsset("tone_a.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        openWithSavedList();

        host.context(screen, 6, 0);
        host.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The info text views sit inside the dialog's scrollview.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Bundled", text(info, R.id.description_text));
        assertEquals("Tone Artist", text(info, R.id.artist_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A device prepares a dialog on every showDialog; Robolectric only when it creates it.
        screen.removeDialog(2);

        // Row 2 is the live stream; its title ends with the served stream title after a blank
        // line.
        host.context(screen, 6, 2);
        host.runUntil("the stream status", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Live\n\nArtist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void cacheDownloadsPlaysAndDeletesARemoteTrack() throws Exception {
        openWithSavedList();
        String remote = base + "/track.mp3";
        assertTrue(host.contextGroups(screen, 1).contains(11));
        host.context(screen, 11, 1);
        // The download and the autoplay are waited for separately, each as its own condition.
        host.runUntil("the download", () -> host.cacheService().getItem(remote).downloaded);
        host.runUntil("the autoplay", () -> host.audioService().isPlaying());
        // The current item keeps the remote address even though playback reads the cached file.
        assertEquals(remote, host.audioService().getCurrentItem().uri);
        assertFalse("plays from the cache", host.audioService().isStreaming());
        // The file path is built from the cache item's fileName.
        File file = new File(host.cacheService().getFilePath(host.cacheService().getItem(remote).fileName));
        assertTrue(file.exists());

        // Delete is offered once the file is downloaded; afterwards the item is no longer
        // downloaded and the file is gone.
        assertTrue(host.contextGroups(screen, 1).contains(19));
        host.context(screen, 19, 1);
        host.runUntil("the delete", () -> !host.cacheService().getItem(remote).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void mistakesAreReported() throws Exception {
        // Storage is granted first, and then item 1 on the live row is refused with a message
        // naming the ringtone.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openWithSavedList();
        host.context(screen, 1, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // Position 9 lies past the three rows, so the screen reports that it could not get the
        // item.
        host.context(screen, 4, 9);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
