package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio617415 as a user drives it, with the real services behind it (ScreenHost). */
@RunWith(RobolectricTestRunner.class)
public class Audio617415Test {
    private static final byte[] AUDIO = new byte[4096];
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;
    private String base;
    private ActivityController<Audio617415> controller;
    private Audio617415 screen;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> reply(ex, "audio/mpeg", AUDIO));
        server.createContext("/7.html", ex -> reply(ex, "text/html", "<html><body>5,1,12,100,4,128,Artist - Song</body></html>".getBytes("UTF-8")));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
        server.stop(0);
        DataSource.reset();
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Opens the screen; with items, its manager's saved list holds them (as a refresh saves it). */
    private void start(AudioItem... items) throws IOException {
        if (items.length > 0) {
            Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(Audio617415.class.getName(), "saved");
            list.items.addAll(Arrays.asList(items));
            new Playlist.PlaylistLoader(list.build()).save(host.app, "Audio617415_playlist.json");
        }
        controller = host.start(Audio617415.class);
        waitForList();
    }

    private void waitForList() {
        screen = controller.get();
        host.runUntil("the list", () -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0);
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rowTitles() {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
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

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    /** The groups of a row's context menu, as the row's long press builds it. */
    private List<Integer> menuGroups(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add((Integer) args[0]);
                        return new RoboMenuItem();
                    }
                    return null;
                });
        screen.onCreateItemContextMenu(menu, position);
        return groups;
    }

    private String toast(int id, Object... args) {
        return host.app.getString(id, args);
    }

    @Test
    public void showsItsTracksAndRefreshReexpandsThem() throws IOException {
        start(new AudioItem(base + "/track.mp3", "Saved", "", AudioItem.Source.REMOTE_FILE));
        assertEquals(Arrays.asList("Saved"), rowTitles());

        menu(R.id.refresh);
        host.runUntil("the expansion", () -> recycler().getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.Audio617415_track_titles)), rowTitles());
        assertEquals(3, host.audioService().getPlaylist().size());
    }

    @Test
    public void playsATappedTrackAndTheControlsFollowTheService() throws IOException {
        start();
        rowTitles();
        recycler().getChildAt(1).performClick();
        host.run();
        AudioService service = host.audioService();
        assertEquals("Tone C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:03", text(R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone C", service.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws IOException {
        start();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(toast(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());

        controller.recreate();
        waitForList();
        click(R.id.indicator_repeat);
        assertEquals(toast(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(toast(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackAndShare() throws IOException {
        start();
        menu(R.id.goto_current_track);
        assertEquals(toast(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        choose(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(toast(R.string.listening_to, "Tone E"), share.getStringExtra(Intent.EXTRA_TEXT));

        choose(14, 0);
        menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(toast(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws IOException {
        ContentResolver resolver = host.app.getContentResolver();
        for (int i = 1; i <= 3; i++) {
            shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i)), new ByteArrayOutputStream());
        }
        start();
        // Modifying system settings is not allowed yet: the screen sends the user to the settings page.
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(screen).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        // then the storage permission is asked
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.runUntil("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        choose(2, 1);
        host.runUntil("the notification sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        choose(3, 2);
        host.runUntil("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
        assertEquals(3, host.delivered.stream().filter(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName())).count());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("tone_c.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        start();
        choose(6, 1);
        host.runUntil("the tags", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone C", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One second at 523 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Tone Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws IOException {
        start(new AudioItem(base + "/stream", "Radio", "Live radio", AudioItem.Source.LIVE_STREAM));
        choose(6, 0);
        host.runUntil("the stream status", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nArtist - Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().replace(System.getProperty("line.separator"), "\n"));
        String shoutcast = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(shoutcast, shoutcast.startsWith(toast(R.string.metadata_status_online)));
        assertTrue(shoutcast, shoutcast.contains(toast(R.string.metadata_bitrate, 128)));
        assertEquals("Live radio", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void cacheActionsDownloadPlayAndDelete() throws IOException {
        String url = base + "/track.mp3";
        start(new AudioItem(url, "Remote", "", AudioItem.Source.REMOTE_FILE));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 11, 12), menuGroups(0));

        choose(11, 0);
        AudioCacheService cache = host.cacheService();
        host.runUntil("the download", () -> cache.isCached(url) && host.audioService().isPlaying());
        assertFalse("plays from the cache", host.audioService().isStreaming());
        File file = new File(cache.getPath(url));
        assertEquals(AUDIO.length, file.length());
        assertEquals(url, host.audioService().getCurrentItem().uri);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 16, 17, 18, 19), menuGroups(0));

        choose(16, 0);
        assertTrue(host.audioService().isPaused());
        choose(19, 0);
        host.runUntil("the delete", () -> !cache.isCached(url));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 17, 18, 11, 12), menuGroups(0));
    }

    @Test
    public void harmlessMistakesShowTheirMessage() throws IOException {
        start(new AudioItem(base + "/stream", "Radio", "", AudioItem.Source.LIVE_STREAM));
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        choose(3, 0);
        assertEquals(toast(R.string.unable_to_set_live_stream, toast(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNotNull(host.audioService());
        assertFalse(host.delivered.stream().anyMatch(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName())));
    }
}
