package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio617417Test {
    private static final byte[] AUDIO = new byte[2048];
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;
    private ActivityController<Audio617417> controller;
    private Audio617417 screen;
    private String[] titles;

    @Before
    public void setUp() throws IOException {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> reply(exchange, "text/html",
                "<html><body>5,1,12,100,4,128,Artist - Song</body></html>".getBytes("UTF-8")));
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", AUDIO));
        server.start();
        titles = host.app.getResources().getStringArray(R.array.Audio617417_track_titles);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy(); // its receivers would outlive the test in LocalBroadcastManager
        }
        host.stop();
        server.stop(0);
        DataSource.reset();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The list a manager would have saved earlier; the screen loads it while it is fresh. */
    private void saved(AudioItem... items) throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = Audio617417.class.getName();
        playlist.path = "Audio617417/playlist_1062943_841869_617417";
        playlist.items.addAll(Arrays.asList(items));
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio617417_playlist.json");
    }

    private void open() {
        controller = host.start(Audio617417.class);
        screen = controller.get();
        host.runUntil("the list", () -> rows().size() > 0);
    }

    private List<String> rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return rows;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    /** The groups the row's context menu offers. */
    private List<Integer> offered(int position) {
        RowMenu menu = new RowMenu(screen);
        screen.onCreateItemContextMenu(menu, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** A row's context menu as the framework hands it to the adapter. */
    static final class RowMenu extends RoboMenu implements ContextMenu {
        RowMenu(Context context) {
            super(context);
        }

        @Override public ContextMenu setHeaderTitle(int titleRes) { return this; }
        @Override public ContextMenu setHeaderTitle(CharSequence title) { return this; }
        @Override public ContextMenu setHeaderIcon(int iconRes) { return this; }
        @Override public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon) { return this; }
        @Override public ContextMenu setHeaderView(View view) { return this; }
        @Override public void clearHeader() { }
    }

    private String shared() {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsAndPlaysItsTracks() {
        open();
        assertEquals(Arrays.asList(titles), rows());

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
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

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        open();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());

        controller.pause().stop().destroy();
        open();
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audioService().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService().getShuffleMode());
    }

    @Test
    public void refreshReExpandsTheList() throws IOException {
        saved(new AudioItem("tone_a.wav", "Old", "", AudioItem.Source.ASSET));
        open();
        assertEquals(Arrays.asList("Old"), rows());
        menu(R.id.refresh);
        host.runUntil("the expanded list", () -> rows().size() == titles.length);
        assertEquals(Arrays.asList(titles), rows());
    }

    @Test
    public void goesToCurrentTrackAndShares() {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        context(4, 2);
        assertEquals("Listening to " + titles[2], shared());
        context(15, 0);
        menu(R.id.share);
        assertEquals("Listening to " + titles[0], shared());

        context(4, 9);
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode("android:write_settings",
                android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws IOException {
        saved(new AudioItem("tone_c.wav", "Tone C", "", AudioItem.Source.ASSET),
                new AudioItem(url("/stream"), "Radio", "", AudioItem.Source.LIVE_STREAM));
        canWriteSettings(false);
        open();
        context(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.runUntil("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        context(2, 0);
        host.runUntil("the notification sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        context(3, 0);
        host.runUntil("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        context(3, 1);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    private Dialog trackInfo(int position, String title) {
        context(6, position);
        host.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        saved(new AudioItem("tone_a.wav", "Tone A", "One second at 440 Hz", AudioItem.Source.ASSET),
                new AudioItem(url("/stream"), "Radio", "Live", AudioItem.Source.LIVE_STREAM));
        open();

        Dialog dialog = trackInfo(0, "Tone A");
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Artist A", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("One second at 440 Hz", text(dialog, R.id.description_text));
        dialog.findViewById(android.R.id.button1).performClick();
        // Robolectric's showDialog prepares a managed dialog only when it creates it, so the stream's
        // info is asked for on a new screen.
        controller.pause().stop().destroy();
        open();
        dialog = trackInfo(1, "Radio");
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 5 now, 4 unique"));
    }

    @Test
    public void cacheDownloadsPlaysAndDeletesARemoteTrack() throws IOException {
        String track = url("/track.mp3");
        saved(new AudioItem(track, "Remote", "", AudioItem.Source.REMOTE_FILE));
        open();
        AudioCacheService cache = host.cacheService();
        assertTrue(offered(0).containsAll(Arrays.asList(11, 12)));

        context(11, 0);
        host.runUntil("the download and play", () -> cache.isCached(track) && host.audioService().isPlaying());
        assertFalse("plays from the cache", host.audioService().isStreaming());
        File file = new File(cache.getPath(track));
        assertTrue(file.exists());
        assertEquals("Remote", text(R.id.track_title));
        List<Integer> offered = offered(0);
        assertFalse(offered.contains(11));
        assertTrue(offered.containsAll(Arrays.asList(16, 17, 18, 19)));

        context(19, 0);
        host.runUntil("the delete", () -> !cache.isCached(track));
        assertFalse(file.exists());
    }
}
