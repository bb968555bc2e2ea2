/*
 * Checks how Playlist moves between tracks under each repeat mode, and what shuffling and its
 * comparisons promise. Each test builds fresh playlists from the bundled Audio617410 resource
 * arrays through list(), so changes made to one playlist never reach another.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a new playlist on every call from four parallel string arrays, with files, titles,
     * descriptions and types matched by index. The id is set so that two calls give lists that
     * isSameAs treats as the same.
     */
    private static Playlist list(Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .withResources(RuntimeEnvironment.getApplication(), R.array.Audio617410_track_files,
                        R.array.Audio617410_track_titles, R.array.Audio617410_track_descriptions,
                        R.array.Audio617410_track_types);
        expander.id = "Audio617410";
        expander.repeatMode = repeat;
        return expander.build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist off = list(Playlist.RepeatMode.OFF);
        // Index 2 is the last track of the three, as the wrap from 2 to 0 under ALL_TRACKS below
        // shows.
        off.setCurrentIndex(2);
        // With OFF, a track that ends on the last row stops the list: advance returns false and
        // the index becomes -1.
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // A manual skip from the last track still wraps to 0 under OFF; only completion stops.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        // previous on the first track stays at 0 under OFF rather than wrapping.
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist one = list(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK replays the same index when the track completes, but a manual skip still moves
        // on, from 1 to 2.
        one.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        // Under ALL_TRACKS previous wraps the other way, from 0 back to the last index, 2.
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndOnlySameListsMatch() {
        Playlist playlist = list(Playlist.RepeatMode.OFF);
        Playlist other = list(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        boolean reordered = false;
        // A random shuffle may give back the same order, so the loop tries up to 20 times until
        // the order differs from the untouched list.
        for (int i = 0; i < 20 && !reordered; i++) {
            playlist.shuffle();
            // The current track must be the same object after every shuffle, so playback is not
            // interrupted.
            assertSame(current, playlist.getCurrentItem());
            reordered = !playlist.hasSameOrder(other);
        }
        assertTrue(reordered);
        assertTrue(playlist.hasSameOrder(playlist));
        assertTrue(playlist.isSameAs(other));
        // The two lists share an id, so isSameAs holds, but their orders now differ, so isEqualTo
        // does not.
        assertFalse(playlist.isEqualTo(other));
        other.id = "Audio617412";
        assertFalse(playlist.isSameAs(other));
        assertFalse(playlist.isSameAs(null));
        // An item taken from the other list is not found by indexOf, even though a track with its
        // URI is in this list, as indexOfUri shows.
        assertEquals(-1, playlist.indexOf(other.getItem(0)));
        assertTrue(playlist.indexOfUri(other.urlAt(0)) >= 0);
    }
}
