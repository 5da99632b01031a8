/*
 * Keeps the offline cache's records in insertion order and saves them to, and loads them from, a
 * JSON file. Setters go through itemFor, which creates a missing record and evicts the eldest
 * beyond maxItems. Getters never create a record and fall back to CacheItem.empty(). A record
 * keeps only a bare file name, and every full path is rebuilt against getDirectory.
 */
package com.ixlerel.dev500880.app1287455;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's items, keyed by the source URL. Each item names its file in the cache
 * directory (getDirectory). Setting anything on an unknown key adds an item; once more than
 * maxItems are held the eldest is dropped, and its downloaded file is deleted and reported to
 * deleteListener. A status change is reported to statusListener. The maps of the loader, saver and
 * updater threads and of the service are the same objects, so every access is synchronized;
 * listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Receives the evicted key, the full path of its file and whether FileDeleteTask removed it.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With maxItems 0, every record itemFor adds is evicted at once, so setters on EMPTY keep
     * nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Insertion order is eviction order; updating an existing key does not move it, so the eldest
     * is the first added, not the least used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final int maxItems;
    /**
     * Read without the lock, so each is copied to a local before it is checked and called.
     */
    volatile CacheCallbacks.StatusListener statusListener;
    volatile DeleteResultListener deleteListener;

    public AudioCacheMap(int maxItems, DeleteResultListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes other's items. Where both hold a key, other's item wins, unless only this one's file is
     * flagged downloaded.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The other map is copied under its own lock and released before this one is taken, so
            // the two locks are never held together.
            theirs = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this item is flagged and theirs is not, this one stays; in every
                // other case theirs replaces it.
                if (mine == null || !mine.flagged || entry.getValue().flagged) {
                    // The CacheItem object is then shared by both maps, and merging never evicts
                    // beyond maxItems.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    void setProgress(String key, int progress) {
        synchronized (this) {
            itemFor(key).progress = progress;
        }
    }

    /**
     * These are two separate locked steps, so another thread may see the new progress with the old
     * status in between.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.CacheItemType status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    void setStatus(String key, CacheItem.CacheItemType status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // Only a real change is reported; setting DOWNLOADED twice notifies once.
            changed = item.status != status;
            item.status = status;
        }
        CacheCallbacks.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized CacheItem.CacheItemType getStatus(String key) {
        // An unknown key reads CacheItem.empty() and adds no record, unlike the setters.
        return getItem(key).status;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).flagged = downloaded;
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).flagged;
    }

    /**
     * The item's file in the cache directory, or "" when the item names none.
     */
    synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        // Example: fileName "abc_song.mp3" gives getDirectory() + "/abc_song.mp3"; a null or empty
        // name gives "".
        return fileName != null && fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Only the file's name is kept: every map's files live in the one cache directory.
     */
    synchronized void setPath(String key, String path) {
        // Example: "/sdcard/x/song.mp3" is stored as "song.mp3", so getPath later points into the
        // cache directory, not at the original folder.
        itemFor(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory named after the URL's last segment, prefixed with the URL's hash
     * so that two URLs ending in the same name get different files.
     */
    String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Integer.toHexString prints a negative hash as eight hex digits with no sign; every
        // character other than letters, digits, "_", "." and "-" becomes "_".
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + name.replaceAll("[^\\w.-]", "_")).getPath();
    }

    /**
     * Where HttpDownloader writes the item's file while it downloads: its path plus ".tmp".
     */
    String getTempPath(String key) {
        String path = getPath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    String getDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The item itself (not a copy), or CacheItem.empty() for an unknown key.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Changes made to the returned item alter the map's record, but outside the lock.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Writes the items as one JSON object keyed by URL, through a temporary file that is renamed
     * over file, so a reader never sees half a file.
     */
    synchronized void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("flagged", item.flagged)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write cache " + file, e);
        }
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // After a failed rename the temporary file is removed and the target file is left
        // untouched.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write cache " + file);
        }
    }

    /**
     * Adds the items written by write. A missing file throws FileNotFoundException.
     */
    void read(File file) throws IOException {
        // The whole file is read before parsing and outside the lock; only the record updates
        // below are synchronized.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            synchronized (this) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject saved = json.getJSONObject(key);
                    CacheItem item = new CacheItem();
                    item.fileName = saved.optString("fileName", null);
                    item.flagged = saved.optBoolean("flagged");
                    // A missing status reads as NONE; an unknown name throws
                    // IllegalArgumentException, which is reported below as an invalid file.
                    item.status = CacheItem.CacheItemType.valueOf(saved.optString("status", "NONE"));
                    item.progress = saved.optInt("progress");
                    // Records go straight into the map, replacing any record with the same key,
                    // without the maxItems eviction of itemFor.
                    items.put(key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid cache file " + file, e);
        }
    }

    /**
     * Callers hold this map's lock; getPath, called inside, is synchronized too and simply
     * re-enters it.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // A loop rather than one check, so a map grown past maxItems by read or mergeFrom is
            // trimmed back fully at the next new key.
            while (items.size() > maxItems) {
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                // Only records flagged downloaded lose their file; the path is read before removal
                // because getPath looks the key up in the map.
                final String path = entry.getValue().flagged ? getPath(entry.getKey()) : "";
                final String evictedKey = entry.getKey();
                eldest.remove();
                if (path.length() > 0) {
                    // The file is deleted in the background, and deleteListener is read when the
                    // delete finishes, not when the record is evicted.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            DeleteResultListener listener = deleteListener;
                            if (listener != null) {
                                listener.onDeleteResult(evictedKey, path, result);
                            }
                        }
                    }).execute(path);
                }
            }
        }
        return item;
    }
}
