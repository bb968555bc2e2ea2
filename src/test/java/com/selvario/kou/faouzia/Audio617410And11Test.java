package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio617410 as a user drives it, with the real services bound by ScreenHost. Screen 11 is screen 10's code with its
 * number changed (and its own manager's prefix), so each job is checked on both.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio617410And11Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{Audio617410.class, "Audio617410", R.array.Audio617410_track_titles,
                        "com.example.audioapp.Audio617410.PlaylistManager.action.EXPAND"},
                new Object[]{Audio617411.class, "Audio617411", R.array.Audio617411_track_titles,
                        "com.selvario.kou.faouzia.Audio617411.PlaylistManager.action.EXPAND"});
    }

    private final Class<? extends Activity> screenClass;
    private final String name;
    private final int titlesId;
    private final String expand;

    public Audio617410And11Test(Class<? extends Activity> screenClass, String name, int titlesId, String expand) {
        this.screenClass = screenClass;
        this.name = name;
        this.titlesId = titlesId;
        this.expand = expand;
    }

    private ScreenHost host;
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws IOException {
        host = new ScreenHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> reply(exchange, "<html><body>5,1,12,100,4,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/track.mp3", exchange -> reply(exchange, new byte[20000]));
        server.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        // The screen leaves as a user leaves it, so none of its receivers outlives the test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
        host.stop();
        DataSource.reset();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A list saved as the screen's manager saves it, which the screen loads instead of its bundled tracks. */
    private void saveList(AudioItem... items) throws IOException {
        Playlist list = new Playlist();
        list.id = screenClass.getName();
        list.path = name + "/playlist_1062943_841869_" + name.substring(5);
        list.items.addAll(Arrays.asList(items));
        new Playlist.PlaylistLoader(list).save(host.app, name + "_playlist.json");
    }

    private void open() {
        controller = host.start(screenClass);
        screen = controller.get();
        host.runUntil("the list", () -> !titles().isEmpty());
    }

    private RecyclerView recycler() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 100000);
        return recycler;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = recycler();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void context(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    /** The context menu a long press on the row opens, by group. */
    private MenuItem rowMenu(int track, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().getChildAt(track).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private String infoText(int id) {
        return ((TextView) infoDialog().findViewById(id)).getText().toString();
    }

    private String sentText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsItsTracks() {
        open();
        assertEquals(Arrays.asList(screen.getResources().getStringArray(titlesId)), titles());
    }

    @Test
    public void playsATappedTrackAndTheControlsFollowTheService() {
        open();
        recycler().getChildAt(1).performClick();
        host.run();
        AudioService service = host.audioService();
        assertTrue(service.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHost.TRACK_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());

        controller.recreate();
        screen = controller.get();
        host.runUntil("the list again", () -> !titles().isEmpty());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), toast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgain() throws IOException {
        saveList(new AudioItem("tone_a.wav", "Saved", "", AudioItem.Source.ASSET));
        open();
        assertEquals(Arrays.asList("Saved"), titles());
        menu(R.id.refresh);
        host.runUntil("the expanded list", () -> titles().size() == 3);
        assertEquals("Tone A", titles().get(0));
        assertTrue(host.delivered.stream().anyMatch(intent -> expand.equals(intent.getAction())));
    }

    @Test
    public void goToCurrentTrackAnswersWithItsToast() {
        open();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), toast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        recycler().getChildAt(0).performClick();
        host.run();
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), sentText());
        context(4, 2);
        assertEquals(screen.getString(R.string.listening_to, "Tone E"), sentText());
    }

    @Test
    public void setsTheThreeSoundsAskingForPermissionsFirst() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        for (int i = 1; i <= 3; i++) {
            shadowOf(host.app.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i)), new ByteArrayOutputStream());
        }
        open();
        context(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                context(i + 1, i);
            }
            int type = types[i];
            host.runUntil("sound " + type, () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        }
        assertEquals("Alarm sound set", toast());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws IOException {
        // The descriptor of a bundled track is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource asset = DataSource.toDataSource("asset at " + host.app.getAssets().openFd("tone_a.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        context(6, 0);
        host.runUntil("the info of the bundled track", () -> infoDialog() != null);
        assertEquals("Tone A", infoText(R.id.title_text));
        assertEquals("Artist", infoText(R.id.artist_text));
        assertEquals("1999", infoText(R.id.year_text));
        assertEquals("One second at 440 Hz", infoText(R.id.description_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStreamWhichCannotBeARingtone() throws IOException {
        saveList(new AudioItem(url("/stream"), "Radio", "Live", AudioItem.Source.LIVE_STREAM));
        open();
        context(6, 0);
        host.runUntil("the status of the stream", () -> infoDialog() != null);
        assertEquals("Radio\n\nArtist - Song", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("Live", infoText(R.id.description_text));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        context(1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), toast());
    }

    @Test
    public void cacheActionsDownloadPlayAndDeleteARemoteTrack() throws IOException {
        String uri = url("/track.mp3");
        saveList(new AudioItem(uri, "Remote", "", AudioItem.Source.REMOTE_FILE));
        open();
        host.runUntil("the cache service", () -> rowMenu(0, 11) != null);
        screen.onContextItemSelected(rowMenu(0, 11));
        host.runUntil("the download, then playback", () -> host.cacheService().isCached(uri) && host.audioService().isPlaying());
        assertFalse("plays from the cache", host.audioService().isStreaming());
        File file = new File(host.cacheService().getPath(uri));
        assertEquals(20000, file.length());
        assertEquals("Remote", host.audioService().getCurrentItem().title);
        assertTrue(rowMenu(0, 16) != null);

        screen.onContextItemSelected(rowMenu(0, 19));
        host.runUntil("the delete", () -> !host.cacheService().isCached(uri));
        assertFalse(file.exists());
    }
}
