/*
 * Keeps the per-URI state of downloaded audio (path, status, progress, on-disk flag) in a
 * LinkedHashMap capped at maxItems by dropping the oldest entries. Every mutator follows one
 * pattern. Under the map's monitor it obtains or updates the item and collects evicted items into
 * a local map. Once the lock is released, it deletes their files and calls the listeners. Callers
 * only ever receive copies of items. The map is serialized with DataOutputStream in a fixed field
 * order that read expects back.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by the URI they are downloaded from, oldest first. It holds
 * at most maxItems items: adding one more drops the eldest, deletes its file and tells the
 * deleteListener. Savers, loaders and the updater use it from worker threads, so every access is
 * synchronized; listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With a capacity of 0, every item that is added is trimmed at once, so this map stays empty.
     * For example, setStatus on it adds the key, the size becomes 1 > 0, and trim removes it
     * again.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so another thread can swap the listeners; each use copies the field into a local
     * before the null check.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;

    private final int maxItems;
    /**
     * Default LinkedHashMap, so iteration follows insertion order. Lookups and updates of an
     * existing key do not move it; only the remove-then-put in mergeFrom and read makes a key the
     * newest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item for the key, adding a new READY one (and making room for it) if needed.
     * Must be called holding the lock; the items dropped for room are added to evicted.
     */
    private CacheItem obtain(String key, Map<String, CacheItem> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // Trim runs after the put so the new item counts. With maxItems 2 and A, B held,
            // obtaining C gives size 3 and evicts A. With maxItems of at least 1, the newest item
            // is never the one removed.
            trim(evicted);
        }
        return item;
    }

    private void trim(Map<String, CacheItem> evicted) {
        Iterator<CacheItem> it = items.values().iterator();
        // Removes from the eldest end; the hasNext test also stops the loop if the map empties
        // before reaching the cap.
        while (items.size() > maxItems && it.hasNext()) {
            CacheItem eldest = it.next();
            it.remove();
            evicted.put(eldest.key, eldest);
        }
    }

    /**
     * Deletes the files of the dropped items and tells the deleteListener of each file that was
     * on disk.
     */
    private void dropFiles(Map<String, CacheItem> evicted) {
        for (CacheItem item : evicted.values()) {
            // Items without a path (stored as "") are skipped. The flag is not consulted, only
            // whether the file really exists.
            if (item.path != null && item.path.length() > 0) {
                File file = new File(item.path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    // deleted is false when File.delete fails, so the listener learns of files
                    // that stayed on disk.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(item.key, item.path, deleted);
                    }
                }
            }
        }
    }

    /**
     * Copies every item of the other map into this one; the other map's items replace the ones
     * held under the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. This method therefore never holds two monitors at once, even when two maps merge
        // into each other.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.put(item.key, item.copy());
            }
        }
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        synchronized (this) {
            for (CacheItem item : copies.values()) {
                // Removing before putting moves an existing key to the newest position, which a
                // plain put would not do. Trimming after each item makes eviction follow the merge
                // order.
                items.remove(item.key);
                items.put(item.key, item);
                trim(evicted);
            }
        }
        dropFiles(evicted);
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return a copy of the item, or an empty item when the key is not tracked
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Returns a copy, so a caller cannot change shared state outside the lock, and never null:
        // an unknown key gives CacheItem.empty().
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * @return the status of the item, or null when the key is not tracked
     */
    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : null;
    }

    /**
     * Sets the status, adding the item if needed, and tells the statusListener when the item is
     * new or its status changed.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        // A progress of -1 tells setProgressStatus to leave the stored progress as it is.
        setProgressStatus(key, -1, status);
    }

    /**
     * Sets the status and, unless progress is negative, the progress of the item.
     */
    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (key == null || status == null) {
            return;
        }
        boolean changed;
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        synchronized (this) {
            // Computed before obtain, because obtain adds the missing key.
            boolean isNew = !items.containsKey(key);
            CacheItem item = obtain(key, evicted);
            // A new item always counts as changed, even if its default status equals the one set
            // now, so listeners hear of every new key.
            changed = isNew || item.status != status;
            item.status = status;
            if (progress >= 0) {
                item.progress = progress;
            }
        }
        // File deletion and the listener call run after the monitor is released, so disk I/O and
        // listener code never block other threads using the map.
        dropFiles(evicted);
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets whether the file of the item is on disk.
     */
    public void setFlag(String key, boolean flag) {
        if (key == null) {
            return;
        }
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        synchronized (this) {
            // Like every setter, this adds the key if it is not tracked yet, which can evict the
            // eldest item.
            obtain(key, evicted).flag = flag;
        }
        dropFiles(evicted);
    }

    public void setProgress(String key, int progress) {
        if (key == null) {
            return;
        }
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        synchronized (this) {
            obtain(key, evicted).progress = progress;
        }
        dropFiles(evicted);
    }

    public void setPath(String key, String path) {
        if (key == null) {
            return;
        }
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        synchronized (this) {
            // A null path is stored as "", so getPath and write never meet a null path.
            obtain(key, evicted).path = path != null ? path : "";
        }
        dropFiles(evicted);
    }

    /**
     * True when the item's file is on disk and no download of it is queued, running, cancelled
     * or failed: DOWNLOADED, or READY again after a download found it already in the cache.
     */
    public synchronized boolean isComplete(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.flag &&
                (item.status == CacheItem.CacheStatus.DOWNLOADED || item.status == CacheItem.CacheStatus.READY);
    }

    /**
     * @return the path of the item's file, or "" when the key is not tracked
     */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * @return the name of the item's file, without its folder, or "" when there is none
     */
    public String getFileName(String key) {
        String path = getPath(key);
        // With no slash, lastIndexOf gives -1 and substring(0) returns the whole string; an
        // untracked key gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The app-specific external folder the downloaded files are kept in.
     */
    public String getDirectory() {
        // Built from the external storage root plus a fixed subfolder; this only builds the string
        // and does not create the folder.
        return Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/data/com.dratatec.funcbrazeilieromusicas/files/audio_cache";
    }

    /**
     * A file path in getDirectory() for the URI: the hash of the whole URI, so that equal names
     * from different places don't clash, then the URI's last segment.
     * For example "http://host/a/song.mp3" gives ".../audio_cache/1f2e3d4c_song.mp3".
     */
    public String buildPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Every character outside letters, digits, dot, underscore and dash becomes "_": "my
        // song!.mp3" gives "my_song_.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints an int in hex, a negative hash in its two's-complement form, so the prefix
        // is always exactly 8 hex digits.
        return getDirectory() + "/" + String.format("%08x", uri.hashCode()) + "_" + name;
    }

    /**
     * Writes every item (key, path, status, progress, flag) to the stream.
     */
    public void write(OutputStream out) throws IOException {
        // The stream is only flushed, not closed, so the caller still owns it.
        DataOutputStream data = new DataOutputStream(out);
        // Writing under the lock keeps the count equal to the number of records that follow it.
        synchronized (this) {
            data.writeInt(items.size());
            for (CacheItem item : items.values()) {
                // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes, so
                // an extremely long key or path fails the whole write.
                data.writeUTF(item.key);
                data.writeUTF(item.path != null ? item.path : "");
                // Status is stored by enum name. Renaming a constant makes read reject files that
                // hold the old name.
                data.writeUTF(item.status.name());
                data.writeInt(item.progress);
                data.writeBoolean(item.flag);
            }
        }
        data.flush();
    }

    /**
     * Reads the items written by write into a new map of at most maxItems items.
     */
    public static AudioCacheMap read(InputStream in, int maxItems, DeleteListener deleteListener) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(maxItems, deleteListener);
        // The count comes from the file. A negative count is rejected; a count larger than the
        // records present ends in EOFException from the next read.
        int count = data.readInt();
        if (count < 0) {
            throw new IOException("Bad item count: " + count);
        }
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(data.readUTF());
            item.path = data.readUTF();
            try {
                item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, which AudioCacheLoader reports as
                // ERROR.
                throw new IOException(e);
            }
            item.progress = data.readInt();
            item.flag = data.readBoolean();
            synchronized (map) {
                // For a key that appears twice in the file, the last record wins and takes the
                // newest position.
                map.items.remove(item.key);
                map.items.put(item.key, item);
                map.trim(evicted);
            }
        }
        // Files of records dropped for room are deleted once all records are read. With maxItems 2
        // and a file holding A, B, C, A is evicted and its file removed.
        map.dropFiles(evicted);
        return map;
    }
}
