package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio617418 as a user drives it, with the real services behind it (ScreenHost). */
@RunWith(RobolectricTestRunner.class)
public class Audio617418Test {
    private static final String LIST_FILE = "Audio617418_playlist.json";
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;
    private ActivityController<Audio617418> controller;
    private Audio617418 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio617418_PlaylistManager.setCurrentPlaylist(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                "<html><body>5,1,12,100,4,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/track.mp3", exchange -> send(exchange, "audio/mpeg", new byte[20000]));
        server.start();
    }

    @After
    public void tearDown() {
        // Its receivers sit on the process-wide LocalBroadcastManager until the screen stops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        DataSource.reset();
        host.stop();
        server.stop(0);
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void open() {
        controller = host.start(Audio617418.class);
        screen = controller.get();
        host.runUntil("the track list", () -> rows().size() > 0);
    }

    /** Opens the screen on a list its manager saved before, with a bundled, a remote and a live track. */
    private void openWithSavedList() throws Exception {
        Playlist list = new Playlist.PlaylistExpander(Audio617418.class.getName(), null).addTracks(
                new String[]{"tone_a.wav", url("/track.mp3"), url("/live")},
                new String[]{"Tone A", "Remote", "Live"}, new String[]{"Bundled", "Served", "On air"},
                new String[]{"ASSET", "REMOTE_FILE", "LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(list).save(host.app, LIST_FILE);
        open();
    }

    private List<String> rows() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(text(recycler.getChildAt(i), R.id.audio_row_title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void context(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    /** The groups of the row's context menu, as a long press would build it. */
    private List<Integer> contextGroups(int index) {
        rows();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    private View controls(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void showsItsTracks() {
        open();
        assertEquals(java.util.Arrays.asList(screen.getResources().getStringArray(R.array.Audio617418_track_titles)), rows());
    }

    @Test
    public void playerControlsFollowTheService() {
        open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.getChildAt(0).performClick();
        host.run();
        AudioService service = host.audioService();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone A", text(controls(R.id.music_controls), R.id.track_title));
        assertEquals("0:03", text(controls(R.id.music_controls), R.id.time_total));
        assertEquals(View.VISIBLE, controls(R.id.pause).getVisibility());
        assertEquals(View.GONE, controls(R.id.play).getVisibility());

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("0:01", text(controls(R.id.music_controls), R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(controls(R.id.music_controls), R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, controls(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        click(R.id.next);
        assertEquals("Tone C", text(controls(R.id.music_controls), R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, controls(R.id.play).getVisibility());
        assertEquals("0:00", text(controls(R.id.music_controls), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        open();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());

        controller.pause().stop().destroy();
        open();
        // The indicators step on from the kept modes.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        open();
        host.delivered.clear();
        menu(R.id.refresh);
        host.runUntil("the list saved", () ->
                Audio617418_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(host.delivered.get(0).getAction().endsWith("Audio617418.PlaylistManager.action.EXPAND"));
        assertEquals(3, rows().size());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        context(15, 0);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), sent.getStringExtra(Intent.EXTRA_TEXT));

        context(4, 1);
        assertEquals(screen.getString(R.string.listening_to, "Tone C"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() {
        open();
        for (int i = 1; i <= 3; i++) {
            shadowOf(screen.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i)),
                    new ByteArrayOutputStream());
        }
        writeSettings(AppOpsManager.MODE_ERRORED);
        context(1, 1);
        // First the app asks for the system settings permission, then for storage.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission()
                .requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runUntil("the ringtone", () ->
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        context(2, 1);
        host.runUntil("the notification sound", () ->
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        context(3, 1);
        host.runUntil("the alarm sound", () ->
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = host.app.getAssets().openFd("tone_a.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(null, offset, 0),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        openWithSavedList();

        context(6, 0);
        host.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Bundled", text(info, R.id.description_text));
        assertEquals("Tone Artist", text(info, R.id.artist_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A device prepares a dialog on every showDialog; Robolectric only when it creates it.
        screen.removeDialog(2);

        context(6, 2);
        host.runUntil("the stream status", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Live\n\nArtist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void cacheDownloadsPlaysAndDeletesARemoteTrack() throws Exception {
        openWithSavedList();
        String remote = url("/track.mp3");
        assertTrue(contextGroups(1).contains(11));
        context(11, 1);
        host.runUntil("the download", () -> host.cacheService().getItem(remote).downloaded);
        host.runUntil("the autoplay", () -> host.audioService().isPlaying());
        assertEquals(remote, host.audioService().getCurrentItem().uri);
        assertFalse("plays from the cache", host.audioService().isStreaming());
        File file = new File(host.cacheService().getFilePath(host.cacheService().getItem(remote).fileName));
        assertTrue(file.exists());

        assertTrue(contextGroups(1).contains(19));
        context(19, 1);
        host.runUntil("the delete", () -> !host.cacheService().getItem(remote).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void mistakesAreReported() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openWithSavedList();
        context(1, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        context(4, 9);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
