package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import java.util.Arrays;
import java.util.List;
import org.junit.After;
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

/** Screen 14 is screen 13's code with its number changed, so each job is checked on both. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio617413And14Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{Audio617413.class, "Audio617413", R.array.Audio617413_track_titles},
                new Object[]{Audio617414.class, "Audio617414", R.array.Audio617414_track_titles});
    }

    private final Class<? extends Activity> screenClass;
    private final String name;
    private final int titlesId;

    public Audio617413And14Test(Class<? extends Activity> screenClass, String name, int titlesId) {
        this.screenClass = screenClass;
        this.name = name;
        this.titlesId = titlesId;
    }

    private final ScreenHost host = new ScreenHost();
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    private HttpServer server;
    private String base;

    @After
    public void tearDown() {
        // The screen goes away with its dialogs, so no progress animation outlives the test.
        controller.pause().stop().destroy();
        host.stop();
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /** The manager's saved list, as it would have written it: a bundled track, a remote file and a live stream. */
    private void savedListWithRemoteTracks() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.mp3", "audio/mpeg", new byte[20000]);
        serve("/7.html", "text/html", "<html><body>5,1,12,100,4,128,Morning Show</body></html>".getBytes(StandardCharsets.UTF_8));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = name + "/playlist_1062943_841869_" + name.substring(5);
        expander.id = screenClass.getName();
        Playlist list = expander.addTracks(new String[]{"tone_a.wav", base + "/track.mp3", base + "/stream"},
                new String[]{"Tone A", "Remote", "Live"}, new String[]{"", "", ""},
                new String[]{"ASSET", "REMOTE_FILE", "LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(list).save(host.app, name + "_playlist.json");
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private void open() {
        controller = host.start(screenClass);
        screen = controller.get();
        // The list comes from the playlist manager's worker thread.
        host.runUntil("the list", () -> {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            return adapter != null && adapter.getItemCount() > 0;
        });
    }

    private RecyclerView rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private View row(int position) {
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.audio_row_title)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** The row's context menu as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The row's context item of this group, or null when the menu does not offer it. */
    private MenuItem offered(int group, int position) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void contextItem(int group, int position) {
        MenuItem item = offered(group, position);
        assertTrue("group " + group + " offered", item != null);
        screen.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void showsItsTracks() {
        open();
        String[] titles = screen.getResources().getStringArray(titlesId);
        assertEquals(titles.length, rows().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], title(i));
        }
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void playsATappedTrackAndTheControlsFollowTheService() {
        open();
        row(1).performClick();
        host.run();
        AudioService service = host.audioService();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHost.TRACK_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    private int createdFrom(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndIndicatorsAreKeptAcrossARestart() {
        open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, createdFrom(R.id.indicator_repeat));

        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, createdFrom(R.id.indicator_repeat));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getPlaylist().shuffleMode);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() throws IOException {
        savedListWithRemoteTracks();
        open();
        assertEquals("Remote", title(1));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.runUntil("the expanded list", () -> "Tone C".equals(title(1)));
        assertEquals(3, rows().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() {
        open();
        row(0).performClick();
        host.run();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 2);
        assertEquals("Listening to Tone E", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAskingForThePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int row = 1; row <= 3; row++) {
            shadowOf(host.app.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(row)), new ByteArrayOutputStream());
        }
        open();
        contextItem(1, 0);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runUntil("the ringtone", () -> "Ringtone set".equals(ShadowToast.getTextOfLatestToast()));
        contextItem(2, 1);
        host.runUntil("the notification sound", () -> "Notification sound set".equals(ShadowToast.getTextOfLatestToast()));
        contextItem(3, 2);
        host.runUntil("the alarm sound", () -> "Alarm sound set".equals(ShadowToast.getTextOfLatestToast()));
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        }
    }

    private TextView infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    private void awaitTrackInfo(String title) {
        host.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && infoText(R.id.title_text).getText().toString().startsWith(title));
    }

    @Test
    public void trackInfoShowsABundledTracksTitleDescriptionAndTags() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        open();
        contextItem(6, 0);
        awaitTrackInfo("Tone A");
        assertEquals("The Artist", infoText(R.id.artist_text).getText().toString());
        assertEquals("One second at 440 Hz", infoText(R.id.description_text).getText().toString());
    }

    // Robolectric prepares a managed dialog only when it creates it, so the stream has a screen of its own.
    @Test
    public void trackInfoShowsALiveStreamsStatus() throws IOException {
        savedListWithRemoteTracks();
        open();
        contextItem(6, 2);
        awaitTrackInfo("Live");
        assertTrue(infoText(R.id.title_text).getText().toString().endsWith("Morning Show"));
        assertTrue(infoText(R.id.shoutcast_text).getText().toString().startsWith("Stream is online"));
    }

    @Test
    public void cacheDownloadsARemoteTrackPlaysItAndDeletesIt() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        savedListWithRemoteTracks();
        open();
        assertNull(offered(11, 2));
        contextItem(11, 1);
        String uri = base + "/track.mp3";
        host.runUntil("the download and its play", () -> host.cacheService().isCached(uri)
                && host.audioService().getState() == AudioService.PlayerState.Playing);
        assertFalse("plays from the cache", host.audioService().isStreaming());
        assertEquals("Remote", text(R.id.track_title));
        File file = new File(host.cacheService().getPath(uri));
        assertEquals(20000, file.length());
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
        contextItem(3, 2);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }
}
