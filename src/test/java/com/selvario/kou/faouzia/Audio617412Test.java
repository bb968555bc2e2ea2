package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio617412Test {
    private final ScreenHost host = new ScreenHost();
    private ActivityController<Audio617412> controller;
    private Audio617412 screen;

    private HttpServer server;
    private String base;

    @After
    public void tearDown() {
        // Its receivers sit on the process-wide LocalBroadcastManager until the screen stops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    /** A local server with a song and a live stream's status page; the screen's saved list holds both and a bundled track. */
    private void saveRemoteList() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>5,1,12,100,4,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8)
                    : new byte[2048];
            exchange.getResponseHeaders().set("Content-Type", body.length == 2048 ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist list = new Playlist();
        list.id = Audio617412.class.getName();
        list.items.add(new AudioItem(base + "/song.mp3", "Song", "A remote song", AudioItem.Source.REMOTE_FILE));
        list.items.add(new AudioItem(base + "/stream", "Radio", "A live stream", AudioItem.Source.LIVE_STREAM));
        list.items.add(new AudioItem("tone_a.wav", "Tone A", "One second at 440 Hz", AudioItem.Source.ASSET));
        new Playlist.PlaylistLoader(list).save(host.app, "Audio617412_playlist.json");
    }

    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private List<Integer> contextGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void open() {
        controller = host.start(Audio617412.class);
        screen = controller.get();
        host.runUntil("the list", () -> rows().size() > 0);
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        RecyclerView recycler = recycler();
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 10000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void showsAndPlaysItsTracks() {
        open();
        String[] titles = screen.getResources().getStringArray(R.array.Audio617412_track_titles);
        assertEquals(Arrays.asList(titles), rows());

        recycler().getChildAt(1).performClick();
        host.run();
        AudioService service = host.audioService();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestart() {
        open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getPlaylist().shuffleMode);

        controller.pause().stop().destroy();
        controller = null;
        host.run();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());
    }

    @Test
    public void refreshGotoAndShare() throws Exception {
        saveRemoteList();
        open();
        assertEquals(Arrays.asList("Song", "Radio", "Tone A"), rows());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.runUntil("the expanded list", () -> rows().get(0).equals("Tone A"));
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio617412_track_titles)), rows());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        recycler().getChildAt(0).performClick();
        host.run();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
        context(4, 2);
        assertEquals("Listening to Tone E", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 1; i <= 3; i++) {
            shadowOf(host.app.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i)), new ByteArrayOutputStream());
        }
        open();
        context(1, 0);
        if (!Settings.System.canWrite(screen)) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent settings = shadowOf(screen).getNextStartedActivity();
            assertEquals("package:com.selvario.kou.faouzia", settings.getDataString());
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        }
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil("the ringtone", () -> "Ringtone set".equals(ShadowToast.getTextOfLatestToast()));
        context(2, 1);
        host.runUntil("the notification sound", () -> "Notification sound set".equals(ShadowToast.getTextOfLatestToast()));
        context(3, 2);
        host.runUntil("the alarm sound", () -> "Alarm sound set".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsTrackInfoAndRefusesALiveStreamAsSound() throws Exception {
        saveRemoteList();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = host.app.getAssets().openFd("tone_a.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        open();
        context(6, 2);
        host.runUntil("the tags", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("One second at 440 Hz", dialogText(R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // Robolectric's showDialog prepares a managed dialog only when it creates it; a device prepares it on every show.
        screen.removeDialog(2);

        context(6, 1);
        host.runUntil("the stream status", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && dialogText(R.id.title_text).endsWith("Artist - Song"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        context(3, 1);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsPlaysAndDeletesACachedTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        saveRemoteList();
        open();
        String song = base + "/song.mp3";
        assertTrue(contextGroups(0).containsAll(Arrays.asList(11, 12)));
        assertFalse(contextGroups(1).contains(11));
        context(11, 0);
        AudioCacheService cache = host.cacheService();
        host.runUntil("the download", () -> cache.getItem(song).downloaded && host.audioService().isPlaying());
        File file = new File(cache.getFilePath(cache.getItem(song).fileName));
        assertTrue(file.exists());
        assertEquals("Song", host.audioService().getCurrentItem().title);
        assertTrue(contextGroups(0).contains(19));
        assertFalse(contextGroups(0).contains(11));

        context(19, 0);
        host.runUntil("the deletion", () -> !cache.getItem(song).downloaded);
        assertFalse(file.exists());
    }
}
