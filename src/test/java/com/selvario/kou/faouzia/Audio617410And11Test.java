/*
 * Parameterised Robolectric tests that open each screen through ScreenHost and drive it with taps,
 * menu items and context-menu items. They then check rows, toasts, dialogs, started activities and
 * the state of the bound services. Each test instance gets its own host: setUp has it serve a
 * 20000-byte body whose stream reports the song "Artist - Song", and tearDown stops it once the
 * screen has gone through its lifecycle. Background work is awaited with runUntil and a named
 * condition.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio617410 as a user drives it, with the real services bound by ScreenHost. Screen 11 is screen 10's code with its
 * number changed (and its own manager's prefix), so each job is checked on both.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio617410And11Test {
    /**
     * Each row gives the screen class, a name used only in the test's display name, the titles
     * array its list must show, and the EXPAND action its manager must deliver on refresh.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{Audio617410.class, "Audio617410", R.array.Audio617410_track_titles,
                        "com.example.audioapp.Audio617410.PlaylistManager.action.EXPAND"},
                new Object[]{Audio617411.class, "Audio617411", R.array.Audio617411_track_titles,
                        "com.selvario.kou.faouzia.Audio617411.PlaylistManager.action.EXPAND"});
    }

    private final Class<? extends Activity> screenClass;
    private final int titlesId;
    private final String expand;

    public Audio617410And11Test(Class<? extends Activity> screenClass, String name, int titlesId, String expand) {
        this.screenClass = screenClass;
        this.titlesId = titlesId;
        this.expand = expand;
    }

    /**
     * A new host for each test, since JUnit creates one instance per test method.
     */
    private final ScreenHost host = new ScreenHost();
    private String base;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws IOException {
        // External storage reads as mounted for every test, including those that write sounds or
        // cached files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // base is the served address on which the remote and stream items are built.
        base = host.serve(new byte[20000], "Artist - Song");
    }

    @After
    public void tearDown() {
        // The screen leaves as a user leaves it, so none of its receivers outlives the test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    private void open() {
        controller = host.open(screenClass);
        screen = controller.get();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has title_text counts, so other dialogs, such as a
        // confirmation, and a dismissed info dialog are skipped.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    @Test
    public void showsItsTracks() {
        open();
        // The rows must match the screen's titles array in full and in order.
        assertEquals(Arrays.asList(screen.getResources().getStringArray(titlesId)), host.rowTitles(screen));
    }

    @Test
    public void playsATappedTrackAndTheControlsFollowTheService() {
        open();
        host.playAndWorkTheControls(screen, 1);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        open();
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());

        // recreate tears the activity down and builds a new one; that one must still have the
        // modes set before, so each toggle below turns its mode off.
        controller.recreate();
        screen = controller.get();
        host.awaitRows(screen);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), toast());
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
        host.menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgain() throws IOException {
        // The saved one-item list is shown as it is on open; only refresh replaces it with the
        // expanded list of three tracks.
        host.saveList(screenClass, new AudioItem("tone_a.wav", "Saved", "", AudioItem.Source.ASSET));
        open();
        assertEquals(Arrays.asList("Saved"), host.rowTitles(screen));
        host.menu(screen, R.id.refresh);
        host.runUntil("the expanded list", () -> host.rowTitles(screen).size() == 3);
        assertEquals("Tone A", host.rowTitles(screen).get(0));
        // delivered records the intents the host saw; the screen's EXPAND action must be among
        // them.
        assertTrue(host.delivered.stream().anyMatch(intent -> expand.equals(intent.getAction())));
    }

    @Test
    public void goToCurrentTrackAnswersWithItsToast() {
        open();
        host.menu(screen, R.id.goto_current_track);
        // Nothing has been played yet, so there is no current track to go to.
        assertEquals(screen.getString(R.string.no_current_track), toast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        // Tapping the first row plays it, and host.run lets the service start before the share.
        host.rows(screen).getChildAt(0).performClick();
        host.run();
        host.menu(screen, R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), host.sharedText(screen));
        // A context-menu share uses the pressed row rather than the playing track.
        host.context(screen, 4, 2);
        assertEquals(screen.getString(R.string.listening_to, "Tone E"), host.sharedText(screen));
    }

    @Test
    public void setsTheThreeSoundsAskingForPermissionsFirst() {
        // WRITE_SETTINGS starts refused, so the first request must go through the system settings
        // screen.
        host.canWriteSettings(false);
        host.acceptSounds();
        open();
        host.context(screen, 1, 0);
        host.confirm();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        host.canWriteSettings(true);
        // Returning from settings with the permission now granted moves on to the storage request.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Once storage is granted, the first request goes ahead; the loop waits for each type's
        // default in turn, asking for the next two sounds from the context menu.
        host.grantStorage(screen, 1);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                host.context(screen, i + 1, i);
            }
            int type = types[i];
            // type is copied into an effectively final local for the lambda; each wait ends when
            // that type's default is set.
            host.runUntil("sound " + type, () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        }
        // The service sets a sound on its worker thread and then posts its toast to the main thread.
        host.runUntil("the alarm sound's toast", () -> "Alarm sound set".equals(toast()));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws IOException {
        // Tags are attached to the bundled asset so that the info dialog reads them from the file;
        // the album is left untagged, so its row must be hidden.
        host.tagAsset("tone_a.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        host.tagAsset("tone_a.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        host.context(screen, 6, 0);
        host.runUntil("the info of the bundled track", () -> infoDialog() != null);
        assertEquals("Tone A", host.dialogText(R.id.title_text));
        assertEquals("Artist", host.dialogText(R.id.artist_text));
        assertEquals("1999", host.dialogText(R.id.year_text));
        assertEquals("One second at 440 Hz", host.dialogText(R.id.description_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStreamWhichCannotBeARingtone() throws IOException {
        // A live-stream item on the host's /stream, whose status reports the song "Artist - Song".
        host.saveList(screenClass, new AudioItem(base + "/stream", "Radio", "Live", AudioItem.Source.LIVE_STREAM));
        open();
        host.context(screen, 6, 0);
        host.runUntil("the status of the stream", () -> infoDialog() != null);
        // The title line joins the item title and the stream's current song, separated by a blank
        // line.
        assertEquals("Radio\n\nArtist - Song", host.dialogText(R.id.title_text));
        assertTrue(host.dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("Live", host.dialogText(R.id.description_text));

        // Storage is granted first, so the refusal below comes from the item being a live stream
        // and not from a missing permission.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.context(screen, 1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), toast());
    }

    @Test
    public void cacheActionsDownloadPlayAndDeleteARemoteTrack() throws IOException {
        String uri = base + "/track.mp3";
        host.saveList(screenClass, new AudioItem(uri, "Remote", "", AudioItem.Source.REMOTE_FILE));
        open();
        // Waits until the context menu offers that item for the first row, which needs the cache
        // service bound.
        host.runUntil("the cache service", () -> host.offered(screen, 11, 0) != null);
        screen.onContextItemSelected(host.offered(screen, 11, 0));
        // Selecting the item must lead to both the track being cached and playback starting.
        host.runUntil("the download, then playback", () -> host.cacheService().isCached(uri) && host.audioService().isPlaying());
        // isStreaming being false shows that playback reads the cached file rather than the
        // network.
        assertFalse("plays from the cache", host.audioService().isStreaming());
        File file = new File(host.cacheService().getPath(uri));
        // The cached file holds all 20000 bytes that the host served.
        assertEquals(20000, file.length());
        assertEquals("Remote", host.audioService().getCurrentItem().title);
        assertTrue(host.offered(screen, 16, 0) != null);

        screen.onContextItemSelected(host.offered(screen, 19, 0));
        host.runUntil("the delete", () -> !host.cacheService().isCached(uri));
        // The delete removes the file on disk as well as the cache entry.
        assertFalse(file.exists());
    }
}
