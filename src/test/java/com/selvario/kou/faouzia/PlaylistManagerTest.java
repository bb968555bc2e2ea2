/*
 * Calls Audio617418_PlaylistManager's onHandleIntent directly on the test thread with the expand,
 * load and cancel intents its screen sends, then checks the manager's status, the static current
 * playlist and the local broadcasts. setUp records each broadcast as its action suffix plus STATUS
 * extra, such as "broadcast.PLAYLIST_NOT_LOADED STALE". Broadcasts are delivered only when the
 * main looper idles, so tests idle it before reading them. expandAndSave puts a skeleton list in
 * place, expands it from the resource arrays and saves it to FILE, which load later reads against
 * a maximum age.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives Audio617418_PlaylistManager with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String NS = "com.selvario.kou.faouzia.";
    /**
     * Action and broadcast prefix; the receiver strips it, leaving strings like
     * "broadcast.PLAYLIST_SAVED".
     */
    private static final String ACTIONS = NS + "Audio617418.PlaylistManager.";
    /**
     * Extras use their own prefix, without Audio617418 in it.
     */
    private static final String EXTRA = NS + "PlaylistManager.extra.";
    private static final String FILE = "Audio617418_playlist.json";

    private Context context;
    private Audio617418_PlaylistManager manager;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Audio617418_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(ACTIONS + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without a STATUS extra is recorded with "null", as in
                // "broadcast.PLAYLIST_LOADED null".
                broadcasts.add(intent.getAction().substring(ACTIONS.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    /**
     * A saved file older than maxAge milliseconds loads as STALE; the tests pass a day (86400000)
     * for a file that must be FRESH and 10 for one that must be STALE.
     */
    private Intent load(long maxAge) {
        Intent intent = new Intent(ACTIONS + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** The screen's list before its tracks are added: its id and nothing else. */
    private Playlist skeleton() {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
        skeleton.id = NS + "Audio617418";
        return skeleton.build();
    }

    private Playlist expandAndSave() {
        // EXPAND works on the current playlist, so the skeleton has to be set first.
        Audio617418_PlaylistManager.setCurrentPlaylist(skeleton());
        Intent intent = new Intent(ACTIONS + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio617418_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio617418_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio617418_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio617418_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Runs synchronously here, so the status and the current playlist are final when it
        // returns.
        manager.onHandleIntent(intent);
        return Audio617418_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandSavesAndLoadReadsTheSameItemsBack() throws Exception {
        Playlist expanded = expandAndSave();
        assertEquals(PlaylistStatus.SAVED, Audio617418_PlaylistManager.getStatus(manager));
        assertTrue(Playlist.isExpandable(context, R.array.Audio617418_track_types, R.array.Audio617418_track_files));
        assertEquals(3, expanded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(expanded.getItem(i).isAsset());
            // Each expanded URL has to open as a bundled asset.
            context.getAssets().open(expanded.urlAt(i)).close();
        }

        Audio617418_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load(86400000L));
        Playlist loaded = Audio617418_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio617418_PlaylistManager.getStatus(manager));
        // The loaded list is a new object with the same items in the same order.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals(expanded.getItem(1).title, loaded.getItem(1).title);
        assertEquals(expanded.getItem(1).description, loaded.getItem(1).description);

        shadowOf(Looper.getMainLooper()).idle();
        // Expand, save and load each broadcast once, in that order, and none of them carries a
        // status.
        assertEquals("[broadcast.PLAYLIST_EXPANDED null, broadcast.PLAYLIST_SAVED null, broadcast.PLAYLIST_LOADED null]",
                broadcasts.toString());
    }

    @Test
    public void theServiceHoldingTheListTakesTheExpandedOne() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service holds a list with the same id; after the looper idles it must hold the very
        // object the manager expanded.
        service.setPlaylist(skeleton());
        Playlist expanded = expandAndSave();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(expanded, service.getPlaylist());
    }

    @Test
    public void aCancelBeforeTheExpandEndsItCancelledWithOneBroadcast() {
        // A cancel that arrives before the expand makes the expand end as CANCELLED_EXPANDING,
        // with a single ERROR broadcast and neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED.
        manager.onStartCommand(new Intent(ACTIONS + "action.CANCEL"), 0, 1);
        expandAndSave();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio617418_PlaylistManager.getStatus(manager));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[broadcast.ERROR CANCELLED_EXPANDING]", broadcasts.toString());
    }

    @Test
    public void missingFileIsNotFoundAndOldFileIsStale() throws Exception {
        // No file has been saved yet, so the load ends NOT_FOUND.
        manager.onHandleIntent(load(86400000L));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio617418_PlaylistManager.getStatus(manager));

        expandAndSave();
        Audio617418_PlaylistManager.setCurrentPlaylist(null);
        // The 20 ms sleep makes the saved file older than the 10 ms maximum age, so the load is
        // STALE and leaves the current playlist null.
        Thread.sleep(20);
        manager.onHandleIntent(load(10L));
        assertEquals(PlaylistStatus.STALE, Audio617418_PlaylistManager.getStatus(manager));
        assertNull(Audio617418_PlaylistManager.getCurrentPlaylist());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", broadcasts.get(0));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", broadcasts.get(broadcasts.size() - 1));
    }
}
