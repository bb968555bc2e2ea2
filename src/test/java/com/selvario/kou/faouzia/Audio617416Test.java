package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 16 as a user drives it, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio617416Test {
    private static final String[] TITLES = {"Tone A", "Tone C", "Tone E"};
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;
    private ActivityController<Audio617416> controller;
    private Audio617416 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> reply(exchange, "<html><body>5,1,12,100,4,128,Band - Song</body></html>"));
        server.createContext("/track.mp3", exchange -> reply(exchange, "0123456789abcdef"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.stop();
        DataSource.reset();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void open() {
        controller = host.start(Audio617416.class);
        screen = controller.get();
        host.runUntil("the list", () -> rows().size() > 0);
    }

    /** A saved list with a remote file and a live stream, as the screen's manager would have saved it. */
    private void openWithRemoteTracks() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander(Audio617416.class.getName(), null)
                .addTracks(new String[]{"tone_a.wav", url("/track.mp3"), url("/stream")},
                        new String[]{"Tone A", "Remote", "Radio"}, new String[]{"", "A file", "On air"},
                        new String[]{"ASSET", "REMOTE_FILE", "LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio617416_playlist.json");
        open();
        assertEquals("[Tone A, Remote, Radio]", rows().toString());
    }

    private List<String> rows() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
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

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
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
    private List<Integer> contextGroups(int position) {
        rows();
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void writeSettings(int mode) {
        ((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsTracks() {
        open();
        assertEquals(java.util.Arrays.asList(TITLES), rows());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playsATappedTrackAndTheControlsFollowTheService() {
        open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.getChildAt(0).performClick();
        host.run();
        AudioService service = host.audioService();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHost.TRACK_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        open();
        menu(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());

        controller.pause().stop().destroy();
        open();
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService().getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgainAndGoToCurrentTrackAnswers() {
        open();
        int expands = host.delivered.size();
        menu(R.id.refresh);
        host.runUntil("the expansion", () -> Audio617416_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(host.delivered.subList(expands, host.delivered.size()).stream()
                .anyMatch(i -> i.getAction().endsWith("Audio617416.PlaylistManager.action.EXPAND")));
        assertEquals(java.util.Arrays.asList(TITLES), rows());

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, AppInfo.getAppName(screen, 0)),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        context(14, 1);
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone C"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        context(4, 2);
        assertEquals(screen.getString(R.string.listening_to, "Tone E"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAskingForPermission() {
        open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        context(1, 0);
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        context(3, 1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.runUntil("the alarm sound", () -> "Alarm sound set".equals(ShadowToast.getTextOfLatestToast()));
        Intent set = host.delivered.get(host.delivered.size() - 1);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        context(2, 2);
        host.runUntil("the notification sound", () -> "Notification sound set".equals(ShadowToast.getTextOfLatestToast()));
        context(1, 0);
        host.runUntil("the ringtone", () -> "Ringtone set".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        openWithRemoteTracks();
        context(6, 0);
        host.runUntil("the tags", () -> screen.showingTrackInfo);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        assertFalse(screen.showingTrackInfo);
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the stream gets a screen of its own. */
    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws Exception {
        openWithRemoteTracks();
        context(6, 2);
        host.runUntil("the stream status", () -> screen.showingTrackInfo);
        assertEquals("Radio\n\nBand - Song", dialogText(R.id.title_text));
        assertEquals("On air", dialogText(R.id.description_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void cacheActionsDownloadPlayAndDeleteARemoteTrack() throws Exception {
        openWithRemoteTracks();
        AudioCacheService cache = host.cacheService();
        host.runUntil("the cache file", () -> contextGroups(1).contains(11));
        assertFalse(contextGroups(0).contains(11));

        context(11, 1);
        host.runUntil("download and play", () -> cache.isCached(url("/track.mp3"))
                && host.audioService().getState() == AudioService.PlayerState.Playing);
        assertFalse("plays from the cache", host.audioService().isStreaming());
        assertEquals("Remote", host.audioService().getCurrentItem().title);
        assertTrue(contextGroups(1).containsAll(java.util.Arrays.asList(16, 17, 18, 19)));

        context(16, 1);
        assertEquals(AudioService.PlayerState.Paused, host.audioService().getState());
        context(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService().getState());

        context(19, 1);
        host.runUntil("the delete", () -> !cache.isCached(url("/track.mp3")));
        assertTrue(contextGroups(1).contains(12));
    }

    @Test
    public void mistakesShowTheirMessage() throws Exception {
        openWithRemoteTracks();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        context(3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(contextGroups(2).contains(11));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        context(2, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
