/*
 * A table of cache entries with a binary file form. Readers return CacheItem.empty() or the result
 * of copy() rather than the stored entry. Writers change fields through obtain under the map's
 * monitor and call changed after releasing it. A file name is stored relative to the cache folder
 * when the file lies directly in it, and resolve makes it absolute again. writeTo and readFrom
 * share one layout: a header int, a version, an entry count, then per entry key, state name,
 * downloaded flag, file name and progress.
 */
package com.selvario.kou.faouzia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries, keyed by track url. An entry is created on first write. Every change is told
 * to statusListener, outside the map's lock; files the map drops itself (a replaced file) are
 * deleted and told to deleteListener. All methods are safe across threads.
 */
public class AudioCacheMap {

    /**
     * deleted carries File.delete's result, so a listener also hears about files that could not be
     * removed.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** Head of the cache file format, followed by a version number. */
    private static final int MAGIC = 0x41434d46;
    /**
     * readFrom rejects any other value, so a layout change needs a new number, and files with the
     * old one then throw IOException.
     */
    private static final int VERSION = 1;

    /**
     * One shared instance with no DeleteListener that starts with no entries.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Read once into a local before each use, so another thread can set or clear it at any time.
     */
    volatile DeleteListener deleteListener;
    /**
     * Told the key and its current state after each change; when null, no one is told.
     */
    volatile StatusListener statusListener;
    /**
     * Guarded by this. The LinkedHashMap keeps first-insertion order, and a put on an existing key
     * keeps its place, so writeTo walks keys in the order they were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() instead of null; a present one is returned
        // through copy() rather than directly.
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // NONE stands for a key with no entry at all.
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Only the downloaded flag counts; state and file name are not checked, and an unknown key
        // gives false.
        return item != null && item.downloaded;
    }

    /** The absolute path of the key's file, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Example: with cache folder /c, a stored name track.mp3 gives /c/track.mp3, and a stored
        // absolute path is returned unchanged.
        return item == null || item.fileName.length() == 0 ? "" : resolve(item.fileName);
    }

    public String getDirectory() {
        // Nothing is kept here: every call asks AudioCacheSettings again.
        return AudioCacheSettings.getDirectory();
    }

    /** A path in the cache folder that no file uses yet, named after the key's last segment. */
    public String createFilePath(String key) {
        // Takes the text after the last slash; with no slash lastIndexOf gives -1 and the whole
        // key is used. Example: a/b/song v2.mp3?t=1 gives song v2.mp3?t=1.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Anything but letters, digits, dot, underscore and dash becomes an underscore, so song
        // v2.mp3 becomes song_v2.mp3.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file;
        do {
            // The name joins the current time in milliseconds, the absolute key hash and the
            // cleaned name. The loop retries with a fresh time while such a file exists. The path
            // is only checked, not created.
            file = new File(getDirectory(), System.currentTimeMillis() + "_" + Math.abs(key.hashCode()) + "_" + name);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // changed reads the state again under the lock, so a listener may see a value written by
        // another thread in between.
        changed(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            obtain(key).downloaded = downloaded;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            // The value is stored as given; no range is enforced here.
            obtain(key).progress = progress;
        }
        changed(key);
    }

    /** Records the key's file; a different file the entry had before is deleted. */
    public void setFilePath(String key, String path) {
        String old;
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.fileName;
            // A path directly in the cache folder shrinks to its name, and null becomes the empty
            // name.
            item.fileName = relative(path);
        }
        // Deletion and the listener call happen after the lock is released. Nothing is deleted
        // when the old name was empty or resolves to the same file as path.
        deleteReplaced(key, old, path);
        changed(key);
    }

    /**
     * Takes in every entry of other; where both hold a key, other's entry wins, and a different
     * file the losing entry had is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        // other's lock is taken and released before this map's lock, so two maps merging into each
        // other at once never hold both monitors.
        synchronized (other) {
            incoming = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), entry.getValue().copy());
            }
        }
        List<String[]> replaced = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                // put replaces the old entry whole, so fields such as progress and downloaded come
                // only from other.
                CacheItem old = items.put(entry.getKey(), entry.getValue());
                // Only a file the winning entry replaces by another file is dropped.
                if (old != null && old.fileName.length() > 0 && entry.getValue().fileName.length() > 0) {
                    // Key, old name and new name are queued so the deletes run after this map's
                    // lock is released.
                    replaced.add(new String[]{entry.getKey(), old.fileName, entry.getValue().fileName});
                }
            }
        }
        for (String[] r : replaced) {
            deleteReplaced(r[0], r[1], r[2]);
        }
        for (String key : incoming.keySet()) {
            // Every incoming key is reported, even when its entry did not change.
            changed(key);
        }
    }

    /** Writes the entries in the cache file format (the one readFrom reads). */
    public void writeTo(OutputStream stream) throws IOException {
        // The stream is flushed but not closed; the caller owns it.
        DataOutputStream out = new DataOutputStream(stream);
        List<Map.Entry<String, CacheItem>> snapshot = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // Entries pass through copy() under the lock and are written after it, so slow I/O
                // does not hold the map's monitor.
                snapshot.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot) {
            CacheItem item = entry.getValue();
            // writeUTF limits each string to 65535 encoded bytes; a longer key or file name throws
            // UTFDataFormatException.
            out.writeUTF(entry.getKey());
            // States are stored by enum name, so renaming a CacheState constant makes readFrom
            // reject files written before.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Reads a cache file; a file not in the format throws IOException. */
    public static AudioCacheMap readFrom(InputStream stream, DeleteListener deleteListener) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The || short-circuits, so a wrong header skips reading the version. A stream that ends
        // early throws EOFException, which is an IOException.
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IOException("not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        // Used as written; a negative count leaves the loop unentered and gives an empty map.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // Wrapped so callers need to catch only IOException.
                throw new IOException("unknown cache state", e);
            }
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            // Filled without the lock or listeners, since the new map is still local to this
            // method.
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Callers must already hold this map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        StatusListener listener = statusListener;
        if (listener != null) {
            // getStatus takes the lock itself, which is why callers invoke changed only after
            // leaving their synchronized block.
            listener.onStatusChanged(key, getStatus(key));
        }
    }

    private void deleteReplaced(String key, String oldName, String newPath) {
        if (oldName.length() == 0) {
            return;
        }
        File old = new File(resolve(oldName));
        // The old file is deleted only if it still exists and its resolved File differs from the
        // new one.
        if (old.exists() && !old.equals(new File(resolve(newPath)))) {
            // The delete result goes to the listener; a failed delete is neither retried nor
            // thrown.
            boolean deleted = old.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, old.getAbsolutePath(), deleted);
            }
        }
    }

    /** A file in the cache folder is kept by name; any other path is kept whole. */
    private String relative(String path) {
        if (path == null) {
            return "";
        }
        File file = new File(path);
        // Example: with cache folder /c, /c/a.mp3 becomes a.mp3, while /c/sub/a.mp3 and /x/a.mp3
        // are kept whole.
        return new File(getDirectory()).equals(file.getParentFile()) ? file.getName() : path;
    }

    /** A file name resolved against the cache folder; an absolute path is returned as it is. */
    static String resolve(String name) {
        // The inverse of relative: with cache folder /c, a.mp3 becomes /c/a.mp3. It is static so
        // loaders can resolve names without a map instance.
        return new File(name).isAbsolute() ? name : new File(AudioCacheSettings.getDirectory(), name).getAbsolutePath();
    }
}
