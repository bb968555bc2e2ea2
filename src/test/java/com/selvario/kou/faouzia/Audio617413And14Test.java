/*
 * Runs the same user tasks on Audio617413 and Audio617414 through the parameterized runner, each
 * screen paired with its own bundled title array. Each test arranges its state before open().
 * savedListWithRemoteTracks() serves 20000 bytes and saves a tone, a remote file and a live stream
 * as the list. row(), title() and contextItem() reach rows by adapter position and fire context
 * actions by group and position, running host work after each one. tearDown() destroys the screen
 * and stops the host.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen 14 is screen 13's code with its number changed, so each job is checked on both. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio617413And14Test {
    /**
     * "{1}" labels each run with the second element, the screen's name, which the constructor does
     * not store.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        // Each entry holds the screen class, its label and the string array its rows must match.
        return Arrays.asList(new Object[]{Audio617413.class, "Audio617413", R.array.Audio617413_track_titles},
                new Object[]{Audio617414.class, "Audio617414", R.array.Audio617414_track_titles});
    }

    private final Class<? extends Activity> screenClass;
    private final int titlesId;

    public Audio617413And14Test(Class<? extends Activity> screenClass, String name, int titlesId) {
        this.screenClass = screenClass;
        this.titlesId = titlesId;
    }

    private final ScreenHost host = new ScreenHost();
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    private String base;

    @After
    public void tearDown() {
        // The screen goes away with its dialogs, so no progress animation outlives the test.
        controller.pause().stop().destroy();
        host.stop();
    }

    /** The manager's saved list, as it would have written it: a bundled track, a remote file and a live stream. */
    private void savedListWithRemoteTracks() throws IOException {
        // The 20000 zero bytes let the cache test compare the file length; "Morning Show" is the
        // text the stream status reports.
        base = host.serve(new byte[20000], "Morning Show");
        // Positions 0, 1 and 2 are the tone, the remote file and the stream, and the tests rely on
        // this order.
        host.saveList(screenClass, new AudioItem("tone_a.wav", "Tone A", "", AudioItem.Source.ASSET),
                new AudioItem(base + "/track.mp3", "Remote", "", AudioItem.Source.REMOTE_FILE),
                new AudioItem(base + "/stream", "Live", "", AudioItem.Source.LIVE_STREAM));
    }

    private void open() {
        controller = host.open(screenClass);
        screen = controller.get();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
     * visible positions work here.
     */
    private View row(int position) {
        return host.rows(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.audio_row_title)).getText().toString();
    }

    /**
     * The assertion names the missing group before onContextItemSelected could fail on null, and
     * host.run() then lets the queued work of the action run.
     */
    private void contextItem(int group, int position) {
        MenuItem item = host.offered(screen, group, position);
        assertTrue("group " + group + " offered", item != null);
        screen.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void showsItsTracks() {
        open();
        String[] titles = screen.getResources().getStringArray(titlesId);
        assertEquals(titles.length, host.rows(screen).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], title(i));
        }
        // Nothing plays on opening, so the title shows the placeholder.
        assertEquals("No track", host.text(screen, R.id.track_title));
    }

    @Test
    public void playsATappedTrackAndTheControlsFollowTheService() {
        open();
        host.playAndWorkTheControls(screen, 1);
    }

    /**
     * Reads which resource the indicator's drawable was created from, so the test can tell which
     * repeat icon is showing.
     */
    private int createdFrom(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndIndicatorsAreKeptAcrossARestart() {
        open();
        host.menu(screen, R.id.shuffle_mode_on);
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // From the start state, one tap on the repeat indicator gives the repeat-one toast and
        // icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, createdFrom(R.id.indicator_repeat));

        // Reopening without clearing controller works because open() overwrites it, and tearDown
        // then destroys the new instance.
        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, createdFrom(R.id.indicator_repeat));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getPlaylist().shuffleMode);
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());
        // This tap gives the shuffle-off toast, which shows shuffle was still on after the
        // restart.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() throws IOException {
        savedListWithRemoteTracks();
        open();
        assertEquals("Remote", title(1));
        host.menu(screen, R.id.refresh);
        // Saved row 1 is Remote; refresh is done once Tone C takes that index, and the count of 3
        // shows the whole list was replaced.
        host.runUntil("the expanded list", () -> host.rowTitles(screen).indexOf("Tone C") == 1);
        assertEquals(3, host.rows(screen).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        open();
        host.menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() {
        open();
        // Tapping row 0 makes Tone A current, so the menu share names it; the context share at
        // position 2 names Tone E.
        row(0).performClick();
        host.run();
        host.menu(screen, R.id.share);
        assertEquals("Listening to Tone A", host.sharedText(screen));
        contextItem(4, 2);
        assertEquals("Listening to Tone E", host.sharedText(screen));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAskingForThePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.acceptSounds();
        open();
        contextItem(1, 0);
        // The storage request uses code 1, and grantStorage answers with the same code.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.grantStorage(screen, 1);
        host.runUntil("the ringtone", () -> "Ringtone set".equals(ShadowToast.getTextOfLatestToast()));
        // The grant carries over, so the next two sounds need no prompt.
        contextItem(2, 1);
        host.runUntil("the notification sound", () -> "Notification sound set".equals(ShadowToast.getTextOfLatestToast()));
        contextItem(3, 2);
        host.runUntil("the alarm sound", () -> "Alarm sound set".equals(ShadowToast.getTextOfLatestToast()));
        // Each of the three system defaults must now be set.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        }
    }

    /**
     * Waits for a showing support AlertDialog whose title starts with the given title; it uses
     * startsWith because a stream's title has the status text appended.
     */
    private void awaitTrackInfo(String title) {
        host.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && host.dialogText(R.id.title_text).startsWith(title));
    }

    @Test
    public void trackInfoShowsABundledTracksTitleDescriptionAndTags() throws IOException {
        // Tagged before open(), so the info dialog reads this artist from the asset.
        host.tagAsset("tone_a.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        open();
        contextItem(6, 0);
        awaitTrackInfo("Tone A");
        assertEquals("The Artist", host.dialogText(R.id.artist_text));
        assertEquals("One second at 440 Hz", host.dialogText(R.id.description_text));
    }

    // Robolectric prepares a managed dialog only when it creates it, so the stream has a screen of its own.
    @Test
    public void trackInfoShowsALiveStreamsStatus() throws IOException {
        savedListWithRemoteTracks();
        open();
        // Position 2 of the saved list is the live stream.
        contextItem(6, 2);
        awaitTrackInfo("Live");
        assertTrue(host.dialogText(R.id.title_text).endsWith("Morning Show"));
        assertTrue(host.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void cacheDownloadsARemoteTrackPlaysItAndDeletesIt() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs before open(), so the cache service sees this map state when it starts.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        savedListWithRemoteTracks();
        open();
        // The live stream at position 2 is not offered group 11.
        assertNull(host.offered(screen, 11, 2));
        contextItem(11, 1);
        String uri = base + "/track.mp3";
        // The wait needs both the cache entry and the Playing state, so the asserts below see a
        // finished download that is also playing.
        host.runUntil("the download and its play", () -> host.cacheService().isCached(uri)
                && host.audioService().getState() == AudioService.PlayerState.Playing);
        // Not streaming shows the sound comes from the cached file, and its length matches the
        // 20000 bytes served.
        assertFalse("plays from the cache", host.audioService().isStreaming());
        assertEquals("Remote", host.text(screen, R.id.track_title));
        File file = new File(host.cacheService().getPath(uri));
        assertEquals(20000, file.length());
        // Group 19 on the same row deletes the cached copy, and the file is checked only after the
        // cache drops it.
        contextItem(19, 1);
        host.runUntil("the delete", () -> !host.cacheService().isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void aLiveStreamCannotBeARingtone() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        savedListWithRemoteTracks();
        open();
        // With only storage granted, choosing the alarm for the stream at position 2 ends in the
        // refusal toast.
        contextItem(3, 2);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }
}
