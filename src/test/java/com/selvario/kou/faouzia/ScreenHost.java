/*
 * Plays the device's part for the screen tests under Robolectric. start() opens a screen through
 * the launcher's list. After that, every user action goes through run(), which hands each started
 * service intent to the one shared instance of its service class and idles the main looper, round
 * after round until nothing new was started. Binds are answered up front: each intent registered
 * with bindable() gets the binder of that same shared instance, and deliver() skips these intents
 * because Robolectric also lists them as started. stop() must be called at the end of each test so
 * that the services are destroyed, the HTTP server is shut down and the data source table is
 * reset.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for a screen under Robolectric, as a device would do it: starts the screen from the launcher,
 * answers its binds with the real services, delivers the intents it starts to the services, and tells the media
 * player each data source (3 s long, prepared at once). It also does for the screen tests what a user does on a
 * screen (taps, menus, a row's context menu, the permission pages) and serves their remote tracks from 127.0.0.1.
 */
final class ScreenHost {
    /**
     * Every data source the media player opens reports this length, which is why the screens show
     * a total of "0:03" and the seek bar's maximum is 3000.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, made on first use. Binds and start commands reach the same
     * object, so state set through a command is visible through the binder.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Every intent passed to onStartCommand, in order; bind intents are left out.
     */
    final List<Intent> delivered = new ArrayList<>();
    // Robolectric lists a bindService intent among the started services; a device starts nothing for it.
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /**
     * The start id counts up across all deliveries, so the first command gets 1.
     */
    private int startId;
    private HttpServer server;

    ScreenHost() {
        // MediaInfo takes a duration and a preparation delay; a delay of 0 makes prepareAsync
        // complete at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The audio bind must carry ACTION_START to match the screens' bind intents; matching
        // compares action, data, type, component and categories, but not extras.
        bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** A bind with this intent connects to the real service. */
    void bindable(Intent intent) {
        binds.add(new Intent.FilterComparison(intent));
        Class<?> type = classOf(intent);
        // onBind runs once, here, and that binder is returned for every later bind with an equal
        // intent. Registering a bind therefore creates its service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
    }

    AudioService audioService() {
        return (AudioService) service(AudioService.class);
    }

    AudioCacheService cacheService() {
        return (AudioCacheService) service(AudioCacheService.class);
    }

    /** Opens the screen from the launcher's list, as a tap would. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        // The order of the launcher's screens list is taken to be the order of its rows, so the
        // index serves as both position and id of the click.
        int position = launcher.screens.indexOf(screen);
        assertTrue(screen + " is not in the launcher", position >= 0);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is built from the very intent the launcher started, so its extras arrive.
        // setup() carries the screen through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // This delivers the services the screen started while being set up.
        run();
        return controller;
    }

    /** Opens the screen from the launcher and waits for the rows of its track list. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = start(screen);
        awaitRows(controller.get());
        return controller;
    }

    /** Runs until the screen's list shows rows; the list comes from the playlist manager's worker thread. */
    void awaitRows(Activity screen) {
        runUntil("the list", () -> !rowTitles(screen).isEmpty());
    }

    /** The screen's track list, laid out so that its rows are there. */
    RecyclerView rows(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // A spec of 0 is UNSPECIFIED. Without measure and layout the recycler has no children, and
        // rowTitles would return nothing.
        recycler.measure(0, 0);
        // The tall frame lets many rows be laid out at once; a row lying below 10000 px gets no
        // child view and is missing from rowTitles.
        recycler.layout(0, 0, 1080, 10000);
        return recycler;
    }

    /** The titles the list's rows show, top to bottom. */
    List<String> rowTitles(Activity screen) {
        RecyclerView recycler = rows(screen);
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so the titles match the rows in view and not the whole
        // adapter.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return titles;
    }

    String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A tap on the view. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /**
     * Taps a row, then works the player's controls as a user would and checks after each step that
     * the service and the controls agree: pause, play, seek, next, previous, stop.
     */
    void playAndWorkTheControls(Activity screen, int row) {
        List<String> titles = rowTitles(screen);
        // The row's tap starts playback; run() delivers that intent to AudioService before the
        // checks.
        rows(screen).getChildAt(row).performClick();
        run();
        AudioService service = audioService();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(titles.get(row), service.getCurrentItem().title);
        assertEquals(titles.get(row), text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // The bar's maximum must match TRACK_MILLIS, and the service position must follow the 2000
        // ms drag, which shows as "0:02".
        assertEquals(TRACK_MILLIS, seek(screen, 2000).getMax());
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(screen, R.id.play));
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // next and prev are checked with row + 1, so the row given must not be the last one.
        click(screen, R.id.next);
        assertEquals(row + 1, service.getPlaylist().getCurrentIndex());
        assertEquals(titles.get(row + 1), text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(row, service.getPlaylist().getCurrentIndex());
        assertEquals(titles.get(row), text(screen, R.id.track_title));

        // Stop is reached through the options menu rather than a button; afterwards the current
        // time goes back to "0:00".
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    /** Drags the screen's seek bar to progress, as a user would; returns the bar. */
    SeekBar seek(Activity screen, int progress) {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as it would be for a finger drag, so the screen's listener does not
        // treat the change as its own progress update and ignore it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
        run();
        return seekBar;
    }

    /** An options menu entry chosen. */
    void menu(Activity screen, int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    /** A row's context menu entry chosen: the group selects the action, the item id is the row's position. */
    void context(Activity screen, int group, int position) {
        // The context handler reads the row from the item id and the action from the group, so
        // both are set as the screen's menu sets them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    /** The row's context menu as a long press builds it. */
    ContextMenuBuilder contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu runs the row's context menu listener, which fills the builder as a
        // long press would.
        rows(screen).getChildAt(position).createContextMenu(menu);
        return menu;
    }

    /** The groups the row's context menu offers, in its order. */
    List<Integer> contextGroups(Activity screen, int position) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The row's context menu entry of this group, or null when the menu does not offer it. */
    MenuItem offered(Activity screen, int group, int position) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The text of a view in the dialog shown last. */
    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The positive button of the alert shown last, tapped. */
    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    /** The text the screen sent out to share. */
    String sharedText(Activity screen) {
        // This takes the next started activity off the queue, so each share can be read once.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Serves a remote track at /track.mp3 and a SHOUTcast status page at /7.html (its song: nowPlaying) from
     * 127.0.0.1 until stop(); returns the server's address.
     */
    String serve(byte[] track, String nowPlaying) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        reply("/track.mp3", "audio/mpeg", track);
        // The page is six comma-separated numbers followed by the song text, the same layout
        // TrackInfoTasksTest parses.
        reply("/7.html", "text/html",
                ("<html><body>5,1,12,100,4,128," + nowPlaying + "</body></html>").getBytes(StandardCharsets.UTF_8));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void reply(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact body length is sent, so the client reads the whole body and nothing more.
            // Closing the stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Saves a list as the screen's manager saves it; the screen loads it instead of its bundled tracks. */
    void saveList(Class<? extends Activity> screen, AudioItem... items) throws IOException {
        Playlist list = new Playlist();
        // The saved list's id is the screen's full class name, and the file is named after its
        // simple name, as the screen's manager looks it up.
        list.id = screen.getName();
        list.items.addAll(Arrays.asList(items));
        new Playlist.PlaylistLoader(list).save(app, screen.getSimpleName() + "_playlist.json");
    }

    /** Whether the app may modify the system settings (the user's switch on the settings page). */
    void canWriteSettings(boolean allowed) {
        // Refusing the switch sets MODE_ERRORED rather than a default mode, so the check reads as
        // a clear no.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user allows storage when the screen asks with this request code. */
    void grantStorage(Activity screen, int requestCode) {
        // The permission is granted before the callback, so a check made inside
        // onRequestPermissionsResult already sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The media store takes the sound files a screen writes (rows 1 to 3: ringtone, notification, alarm). */
    void acceptSounds() {
        // Inserted rows 1 to 3 get a stream to write to; without one, opening a row's output
        // stream fails in the shadow resolver.
        for (int i = 1; i <= 3; i++) {
            shadowOf(app.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i)),
                    new ByteArrayOutputStream());
        }
    }

    /** Delivers what was started and runs the main looper until nothing is left to do. */
    void run() {
        // deliver() returns true whenever a round found an intent, so one more round runs after
        // every round that started something.
        while (deliver()) {
            // another round: a service may have started another
        }
    }

    /** Like run(), and waits for background work (downloads, tasks, intent services) until done is true. */
    void runUntil(String what, BooleanSupplier done) {
        // Allows 10 s overall; when that is used up, the assertion fails and names what was
        // awaited.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            try {
                // The short sleep gives worker threads time to post their results; run() then
                // delivers them on the main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    private boolean deliver() {
        boolean any = false;
        Intent intent;
        // getNextStartedService removes each intent it returns, so every start is handled once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            // Bind intents still count as work found, which costs one extra round but never skips
            // one.
            if (binds.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            delivered.add(intent);
            // Flags are 0, as for a first delivery, and the start id increases with each call.
            service(classOf(intent)).onStartCommand(intent, 0, ++startId);
        }
        // The main looper is idled after the queue is empty, so posted work runs; anything it
        // starts is picked up by the next round.
        shadowOf(Looper.getMainLooper()).idle();
        return any;
    }

    private Service service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs only onCreate; the service counts as started only once onStartCommand
            // reaches it.
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return service;
    }

    private static Class<?> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            // Only explicit intents work here: the component names the class to load, and a
            // missing class fails the test.
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives a bundled track a tag, as the retriever would read it through the asset's descriptor. */
    void tagAsset(String asset, int key, String value) throws IOException {
        // Every descriptor is turned into "asset@" plus its offset. Assets share the package file
        // and differ by start offset, so the key added below matches the one the retriever builds
        // when the screen opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()), key, value);
        }
    }

    /** Stops the services and the server, so that no receiver outlives the test, and forgets the data sources. */
    void stop() {
        // onDestroy runs on every service built, so their receivers are unregistered before the
        // next test.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        if (server != null) {
            server.stop(0);
        }
        // reset() also drops the descriptor transform that tagAsset installs.
        DataSource.reset();
    }
}
