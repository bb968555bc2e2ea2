/*
 * Models a screen's track list and its position. It holds items plus a current index that is
 * either -1 or valid, and previous, advance and shuffle move that index according to the repeat
 * mode. PlaylistExpander builds a Playlist by copying its own settings and appending tracks from
 * four parallel string arrays, and another thread can cancel it between tracks. PlaylistLoader
 * saves a Playlist's modes, player state, current index and items as JSON in the app's private
 * files and reads them back. Its volatile state may be set to CANCELLED by another thread.
 */
package com.selvario.kou.faouzia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The ordered tracks a screen shows and the AudioService plays, with a current index (-1 = none),
 * the shuffle and repeat modes and the player state last seen for it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** OFF -> ONE_TRACK (repeat the current track) -> ALL_TRACKS (repeat the list) -> OFF. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: MANUAL is the user's "next"; COMPLETED is the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** AUTOMATIC: the expander builds the items from the track arrays. */
    public enum ExpandMode { AUTOMATIC }

    /** The owner screen's class name; lists with the same id come from the same screen. */
    public String id;
    /** The screen's literal playlist key, e.g. "Audio617410/playlist_...". */
    public String path;
    public String name;
    /** Asset sub-folder of the bundled tracks; the asset path is folder + "/" + uri, or uri alone. */
    public String folder;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public List<AudioItem> items = new ArrayList<>();

    // Data a manager carries from the old playlist to the expanded one; the screens set none of it.
    public String title;
    public String subtitle;
    public String artist;
    public String thumbnail;
    public String author;
    public String description;
    public String genre;
    public String year;
    public String imageUrl;
    public String link;
    public String artworkUrl;
    public String category;
    public int count;
    public int trackCount;
    public int currentTrack;
    public long currentPosition;
    public long maxAgeMillisecs;
    public int[] trackOrder;
    public String[] sourceFiles;
    public String[] sourceTitles;
    public String[] sourceDescriptions;
    public String[] sourceTrackTypes;

    /**
     * Changed only by setCurrentIndex, previous, advance and shuffle, each of which leaves it at
     * -1 or at an index valid for the items at that time.
     */
    private int currentIndex = -1;

    /**
     * One generator is shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    Playlist() {
    }

    /**
     * True when the screen's track arrays are there and non-empty, so the list goes through the
     * playlist manager (saved file, expansion) instead of being built on the spot.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        // Both the types and files arrays must exist and have at least one entry. A missing
        // resource id gives false instead of an exception.
        try {
            Resources res = context.getResources();
            return res.getStringArray(typesId).length > 0 && res.getStringArray(filesId).length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** Called before a screen compares and re-indexes its list against the service's. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        // -1 also counts as out of range, so getCurrentItem gives null when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null. */
    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Any index outside the list is stored as -1: with three items, 5 and -2 both mean no
        // current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal but separate item object is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1; when uris repeat, the first match wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps back one track. Before the first track it wraps to the last with ALL_TRACKS and
     * stays on the first otherwise. Returns false for an empty list.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track (-1), this falls to the else branch and lands on the first track,
        // or on the last with ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            // With three items at index 0, ALL_TRACKS moves to 2 while OFF and ONE_TRACK stay at
            // 0; previous still returns true.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        return true;
    }

    /**
     * Moves to the next track. A COMPLETED track with ONE_TRACK stays current. After the last
     * track the list wraps to the first with ALL_TRACKS (or on a MANUAL step); a completed last
     * track with any other repeat mode ends the list: the index becomes -1 and this returns false.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list also resets the index, so no stale value survives.
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // ONE_TRACK holds only for a completed track. A MANUAL next still moves on, and with
        // nothing current the list starts at the first track below.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // From -1 this picks index 0, so advancing with nothing current starts the list.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // With three items at index 2, MANUAL or ALL_TRACKS wraps to 0. COMPLETED with OFF falls
        // through and gives -1 and false.
        if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = 0;
            return true;
        }
        currentIndex = -1;
        return false;
    }

    /** Puts the items in a random order; the current item stays current at its new index. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Shuffles in place. The current item is remembered by identity beforehand and looked up
        // afterwards, so currentIndex follows it.
        Collections.shuffle(items, random);
        // With nothing current, the index stays -1.
        if (current != null) {
            currentIndex = indexOf(current);
        }
    }

    /** Whether the other list holds the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // A null other or a different size differs at once; otherwise the items are compared
        // pairwise with AudioItem.areSameTrack.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the other list is the same screen's list (same id); false for null. */
    public boolean isSameAs(Playlist other) {
        // A list with a null id matches only itself. Equal non-null ids match even when the
        // contents differ.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** Whether other is this very object. */
    public boolean isEqualTo(Object other) {
        // Checks identity only, unlike isSameAs and hasSameOrder.
        return other == this;
    }

    /**
     * Builds a Playlist: screens set key, modes and owner (and read the track arrays with
     * withResources); managers start from an old playlist's id and name and add the tracks.
     * Cancel may be called from another thread while build runs.
     */
    public static class PlaylistExpander {
        public String id;
        public String path;
        public String name;
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items = new ArrayList<>();

        public String title;
        public String subtitle;
        public String artist;
        public String thumbnail;
        public String author;
        public String description;
        public String genre;
        public String year;
        public String imageUrl;
        public String link;
        public String artworkUrl;
        public String category;
        public int count;
        public int trackCount;
        public int currentTrack;
        public long currentPosition;
        public long maxAgeMillisecs;
        public int[] trackOrder;
        public String[] sourceFiles;
        public String[] sourceTitles;
        public String[] sourceDescriptions;
        public String[] sourceTrackTypes;

        /**
         * Parallel arrays queued by addTracks. They start empty, so build appends nothing until
         * tracks are given.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * Volatile because cancel and the status checks may run on a different thread from build.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the four parallel track arrays of a screen, synchronously. */
        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** Queues tracks from parallel arrays (index i = track i); they come after the existing items. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A later call replaces the arrays queued by an earlier one rather than appending to
            // them; only the items list stays ahead of them.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            running = true;
            try {
                // Copies the expander's items into a new list for the playlist; the queued tracks
                // follow them.
                List<AudioItem> newItems = new ArrayList<>(items);
                // The files array sets the track count; shorter title, description or type arrays
                // are padded by at.
                for (int i = 0; i < files.length; i++) {
                    // Checked before each track, so a cancel from another thread stops the build
                    // within one track and makes it return null.
                    if (cancelled) {
                        return null;
                    }
                    newItems.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            AudioItem.Source.fromName(at(types, i))));
                }
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.path = path;
                playlist.name = name;
                playlist.folder = folder;
                playlist.expandMode = expandMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // This and the array fields below are handed over by reference, so the Playlist
                // and the expander share them.
                playlist.items = newItems;
                playlist.title = title;
                playlist.subtitle = subtitle;
                playlist.artist = artist;
                playlist.thumbnail = thumbnail;
                playlist.author = author;
                playlist.description = description;
                playlist.genre = genre;
                playlist.year = year;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.artworkUrl = artworkUrl;
                playlist.category = category;
                playlist.count = count;
                playlist.trackCount = trackCount;
                playlist.currentTrack = currentTrack;
                playlist.currentPosition = currentPosition;
                playlist.maxAgeMillisecs = maxAgeMillisecs;
                playlist.trackOrder = trackOrder;
                playlist.sourceFiles = sourceFiles;
                playlist.sourceTitles = sourceTitles;
                playlist.sourceDescriptions = sourceDescriptions;
                playlist.sourceTrackTypes = sourceTrackTypes;
                return playlist;
            } finally {
                // Also runs on the null return, so a cancelled build ends with finished set and
                // isPending false.
                running = false;
                finished = true;
            }
        }

        private static String at(String[] array, int i) {
            // Missing entries become "": with two titles and three files, the third track gets an
            // empty title.
            return array != null && i < array.length ? array[i] : "";
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not yet built. */
        public boolean isPending() {
            // True only before build has started and before any cancel.
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. load reads the file and its
     * save time (lastModified); build then makes the Playlist. Another thread may set state to
     * CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by load, save and the
         * status checks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long lastModified;

        private final Playlist playlist;
        /**
         * Set by load and read by build; it stays null until load has parsed the file's text.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // getFileStreamPath resolves the name inside the app's private files folder, which
                // is where save writes it.
                InputStream in = new FileInputStream(context.getFileStreamPath(filename));
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    // The whole file is read before parsing. savedAt is required, and a file
                    // without it fails the load.
                    json = new JSONObject(out.toString("UTF-8"));
                    lastModified = json.getLong("savedAt");
                } finally {
                    in.close();
                }
            } catch (JSONException e) {
                // Parse errors are wrapped in IOException so callers handle a single exception
                // type. Either way the state becomes FAILED unless the load was cancelled.
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            // Reached only after a full read and parse.
            finish(LoaderState.FINISHED);
        }

        /** The playlist of the file read by load. */
        public Playlist build(Context context) throws IOException {
            // build needs an earlier successful load by the same loader.
            if (json == null) {
                throw new IOException("nothing loaded");
            }
            try {
                Playlist p = new Playlist();
                // Optional fields come back null when missing. Save leaves out null fields,
                // because JSONObject.put with a null value removes the key, so null round-trips as
                // null.
                p.id = json.optString("id", null);
                p.path = json.optString("path", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                // The modes, player state, items, each item's source and currentIndex are
                // required. A missing key throws JSONException and an unknown enum name throws
                // IllegalArgumentException, and both become IOException.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    p.items.add(item);
                }
                // An index that no longer fits the items is stored as -1 by setCurrentIndex.
                p.setCurrentIndex(json.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // This stamp is what load later reports as lastModified.
                o.put("savedAt", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("path", playlist.path);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("playerState", playlist.playerState.name());
                // Read straight from the private field, so the saved value is -1 or an index that
                // was valid when saved.
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("source", item.source.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.FINISHED);
        }

        private void finish(LoaderState newState) {
            // A cancel is never overwritten: a load or save that ends after a cancel leaves the
            // state CANCELLED.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
