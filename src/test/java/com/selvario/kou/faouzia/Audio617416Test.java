/*
 * Drives the Audio617416 screen through ScreenHost the way a user would: each test opens the
 * screen, then taps rows, menus, context items and indicators, and checks toasts, dialogs, shared
 * text and the state of the audio and cache services. setUp marks external storage as mounted,
 * resets the cache map and starts serving a small file whose stream title is "Band - Song", and
 * base keeps that address for remote and live items. Tests that need remote tracks save a list
 * before opening, so the screen starts from that list instead of its default one. tearDown must
 * destroy any open controller before it stops the host.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 16 as a user drives it, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio617416Test {
    /**
     * The screen's default list in row order; showsItsTracks compares the rows with it, and the
     * refresh test uses its length as the expected row count.
     */
    private static final String[] TITLES = {"Tone A", "Tone C", "Tone E"};
    private final ScreenHost host = new ScreenHost();
    /**
     * Address of the served content, set in setUp; remote items use base + "/track.mp3" and live
     * items use base + "/stream".
     */
    private String base;
    /**
     * Stays null until a test opens the screen, which is why tearDown checks it before destroying.
     */
    private ActivityController<Audio617416> controller;
    private Audio617416 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Done before any screen opens, so a cached entry left by an earlier test in the same
        // process cannot make the remote track start out cached.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The second argument is the title the served stream reports; the live-stream test expects
        // it after the item title.
        base = host.serve("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "Band - Song");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy(); // its receivers would outlive the test in LocalBroadcastManager
        }
        host.stop();
    }

    private void open() {
        // Replaces controller and screen together, so after a restart every helper call acts on
        // the new activity.
        controller = host.open(Audio617416.class);
        screen = controller.get();
    }

    /** A saved list with a remote file and a live stream, as the screen's manager would have saved it. */
    private void openWithRemoteTracks() throws Exception {
        // One row per source: row 0 is the bundled asset, row 1 the remote file and row 2 the live
        // stream, and the tests address them by these positions.
        host.saveList(Audio617416.class, new AudioItem("tone_a.wav", "Tone A", "", AudioItem.Source.ASSET),
                new AudioItem(base + "/track.mp3", "Remote", "A file", AudioItem.Source.REMOTE_FILE),
                new AudioItem(base + "/stream", "Radio", "On air", AudioItem.Source.LIVE_STREAM));
        open();
        // Checks that the saved list, not TITLES, reached the rows before any test acts on
        // positions.
        assertEquals("[Tone A, Remote, Radio]", host.rowTitles(screen).toString());
    }

    @Test
    public void showsItsTracks() {
        open();
        assertEquals(java.util.Arrays.asList(TITLES), host.rowTitles(screen));
        // Before anything plays, the title view shows the no-track text.
        assertEquals(screen.getString(R.string.no_track), host.text(screen, R.id.track_title));
    }

    @Test
    public void playsATappedTrackAndTheControlsFollowTheService() {
        open();
        host.playAndWorkTheControls(screen, 0);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        open();
        // Shuffle is turned on from the menu, and one tap on the repeat indicator steps repeat
        // from off to one track; both modes must survive the destroy below.
        host.menu(screen, R.id.shuffle_mode_on);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());

        // A full destroy and a fresh open, so the modes checked next can only come from what was
        // kept.
        controller.pause().stop().destroy();
        open();
        // From the kept ONE_TRACK a tap steps to all tracks, and the shuffle tap turns the kept
        // shuffle off; the repeat cycle runs off, one track, all tracks.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        host.menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService().getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgainAndGoToCurrentTrackAnswers() {
        open();
        // Counts the intents delivered so far, so only those sent after the refresh are searched
        // below.
        int expands = host.delivered.size();
        host.menu(screen, R.id.refresh);
        // Waits for both the manager's SAVED status and the full row count, so the check below
        // sees the rebuilt rows.
        host.runUntil("the expanded list", () -> Audio617416_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED
                && host.rowTitles(screen).size() == TITLES.length);
        assertTrue(host.delivered.subList(expands, host.delivered.size()).stream()
                .anyMatch(i -> i.getAction().endsWith("Audio617416.PlaylistManager.action.EXPAND")));
        assertEquals(java.util.Arrays.asList(TITLES), host.rowTitles(screen));

        // Nothing has played yet, so going to the current track only shows a toast.
        host.menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        host.menu(screen, R.id.share);
        // With no track chosen, the share text names the app instead of a track.
        assertEquals(screen.getString(R.string.listening_to, AppInfo.getAppName(screen, 0)), host.sharedText(screen));

        // After item 14 on row 1, the share menu names Tone C, so that item makes the row the one
        // that share reports.
        host.context(screen, 14, 1);
        host.menu(screen, R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone C"), host.sharedText(screen));
        // Item 4 shares row 2 directly, without going through the menu.
        host.context(screen, 4, 2);
        assertEquals(screen.getString(R.string.listening_to, "Tone E"), host.sharedText(screen));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAskingForPermission() {
        open();
        // With the settings permission refused, item 1 on row 0 first shows a request dialog, and
        // confirming it opens the system screen for that permission.
        host.canWriteSettings(false);
        host.context(screen, 1, 0);
        assertEquals(screen.getString(R.string.write_settings_permission_request), host.dialogText(android.R.id.message));
        host.confirm();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        host.canWriteSettings(true);
        // With settings allowed, item 3 asks for storage next, and the grant lets the alarm sound
        // be set.
        host.context(screen, 3, 1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        host.grantStorage(screen, 3);
        host.runUntil("the alarm sound", () -> "Alarm sound set".equals(ShadowToast.getTextOfLatestToast()));
        // The last delivered intent is the set request; reading its type with default 0 fails the
        // check if the extra is missing, since 0 is none of the ringtone types.
        Intent set = host.delivered.get(host.delivered.size() - 1);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        // Storage is already granted, so items 2 and 1 go straight to setting, and the test only
        // waits for each toast.
        host.context(screen, 2, 2);
        host.runUntil("the notification sound", () -> "Notification sound set".equals(ShadowToast.getTextOfLatestToast()));
        host.context(screen, 1, 0);
        host.runUntil("the ringtone", () -> "Ringtone set".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        // Every file descriptor the retriever opens is keyed as "bundled", so the tags added below
        // are what the bundled asset reports.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        openWithRemoteTracks();
        // Item 6 on row 0 asks for track info; the tags arrive later, hence the wait on
        // showingTrackInfo.
        host.context(screen, 6, 0);
        host.runUntil("the tags", () -> screen.showingTrackInfo);
        assertEquals("Tone A", host.dialogText(R.id.title_text));
        assertEquals("Band", host.dialogText(R.id.artist_text));
        assertEquals("1999", host.dialogText(R.id.year_text));
        // No album tag was added, so the album view is hidden rather than shown empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        ShadowDialog.getLatestDialog().cancel();
        // Runs the pending work so the cancel reaches the screen before showingTrackInfo is
        // checked.
        host.run();
        assertFalse(screen.showingTrackInfo);
    }

    /**
     * A recreation while a bundled track's tags are read, before the manager hands the list back. Android
     * prepares the restored progress dialog (3) again; Robolectric's dialogs are not restored, so the test does.
     */
    @Test
    public void trackInfoRestartsWhenTheScreenIsRecreatedBeforeItsListReturns() throws Exception {
        open();
        Bundle state = new Bundle();
        // The state is saved before destroy so it can be passed into the new activity below.
        controller.pause().stop().saveInstanceState(state).destroy();
        // Putting the asset under this key makes the new screen act as if tags were still being
        // fetched for it.
        state.putParcelable(Audio617416.BUNDLE_KEY_FETCHING_TRACK_INFO, new AudioItem("tone_a.wav", "Tone A", "", AudioItem.Source.ASSET));
        // The same bundle goes to create, restoreInstanceState and postCreate, as it does in a
        // recreation.
        controller = Robolectric.buildActivity(Audio617416.class).create(state).start().restoreInstanceState(state)
                .postCreate(state).resume().visible();
        Audio617416 recreated = controller.get();
        // The rows are still empty because the list has not come back from the manager yet, which
        // is the window this test needs.
        assertTrue(host.rowTitles(recreated).isEmpty());
        recreated.onPrepareDialog(3, recreated.onCreateDialog(3));
        // The tags still arrive, and the dialog shows the pending item's title even though the
        // list is absent.
        host.runUntil("the tags", () -> recreated.showingTrackInfo);
        assertEquals("Tone A", host.dialogText(R.id.title_text));
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the stream gets a screen of its own. */
    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws Exception {
        openWithRemoteTracks();
        // Item 6 on row 2 asks for the live stream's info.
        host.context(screen, 6, 2);
        host.runUntil("the stream status", () -> screen.showingTrackInfo);
        // The title joins the item title, a blank line and the served stream title.
        assertEquals("Radio\n\nBand - Song", host.dialogText(R.id.title_text));
        assertEquals("On air", host.dialogText(R.id.description_text));
        assertTrue(host.dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void cacheActionsDownloadPlayAndDeleteARemoteTrack() throws Exception {
        openWithRemoteTracks();
        AudioCacheService cache = host.cacheService();
        // The remote row comes to offer item 11, while the asset row never offers it.
        host.runUntil("the cache file", () -> host.contextGroups(screen, 1).contains(11));
        assertFalse(host.contextGroups(screen, 0).contains(11));

        host.context(screen, 11, 1);
        // Both conditions are needed: the file is cached and playback has started.
        host.runUntil("download and play", () -> cache.isCached(base + "/track.mp3")
                && host.audioService().getState() == AudioService.PlayerState.Playing);
        // Not streaming shows the player reads the cached copy rather than the served address.
        assertFalse("plays from the cache", host.audioService().isStreaming());
        assertEquals("Remote", host.audioService().getCurrentItem().title);
        // Once the file is cached, the row offers 16 to 19; the next steps use 16 to pause, 17 to
        // stop and 19 to delete.
        assertTrue(host.contextGroups(screen, 1).containsAll(java.util.Arrays.asList(16, 17, 18, 19)));

        host.context(screen, 16, 1);
        assertEquals(AudioService.PlayerState.Paused, host.audioService().getState());
        host.context(screen, 17, 1);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService().getState());

        host.context(screen, 19, 1);
        host.runUntil("the delete", () -> !cache.isCached(base + "/track.mp3"));
        // After the delete the row offers 12 again, as it does before a download.
        assertTrue(host.contextGroups(screen, 1).contains(12));
    }

    @Test
    public void mistakesShowTheirMessage() throws Exception {
        openWithRemoteTracks();
        host.canWriteSettings(true);
        // Both permissions are granted up front, so item 3 on the live stream reaches the
        // live-stream check and toasts at once.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.context(screen, 3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The live stream row is never offered item 11.
        assertFalse(host.contextGroups(screen, 2).contains(11));

        // With storage unmounted, even the bundled row fails, and the message names the
        // notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.context(screen, 2, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
