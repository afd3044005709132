/*
 * Keeps one record per key (path, file name, downloaded flag, state, progress and position) in a
 * concurrent map and persists the records to a private file. Every setter creates the record on
 * first use of a key. Most setters notify the status listener only when a value actually changes;
 * setPath always notifies, and setProgress never does. load and save share a version number and a
 * fixed field order, so the two must change together. absorb merges in another map without
 * overwriting records this map already has.
 */
package com.evtatra.pestrepellentsound;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The cached items by key. Each change reaches the status listener, so the service can save the
 * map and tell the screen. A map is kept in a private file, in a DataOutputStream format.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    // Stands for no map; AudioCacheService never writes into it.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * save writes this number first and load checks it first, so a file that starts with any other
     * number is rejected as not a cache map.
     */
    private static final int FORMAT_VERSION = 1;

    // The folder downloads go to, which AudioCacheService.onCreate gives once.
    private static String directory = "";

    CacheMapListener cacheListener;
    /**
     * The constructor and load leave this null; while it is null, changes are made without any
     * notice.
     */
    AudioCacheApi.StatusListener statusListener;

    /**
     * Concurrent, so save can copy the values while other threads change records. Because
     * ConcurrentHashMap takes no null keys, hasItem and getItem check the key for null first.
     */
    private final Map<String, CacheItem> items = new java.util.concurrent.ConcurrentHashMap<>();

    AudioCacheMap(CacheMapListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    static void setDirectory(File folder) {
        directory = (folder != null) ? folder.getPath() : "";
    }

    String getDirectory() {
        return directory;
    }

    // The cache folder and the name the track is cached under.
    String generatePath(String key) {
        return new File(directory, AudioItem.getCacheName(key)).getPath();
    }

    boolean hasItem(String key) {
        return (key != null) && items.containsKey(key);
    }

    boolean isAvailable(String key) {
        return hasItem(key);
    }

    // Never null: an unknown key gives CacheItem.empty().
    CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    CacheItem.CacheState getStatus(String key) {
        return getItem(key).status;
    }

    void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        // The record changes only on a real change, so setting the same state again sends no
        // notice.
        if (item.status != state) {
            item.status = state;
            changed(item);
        }
    }

    void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(item);
        }
    }

    void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        // The file name is the path's last component: "/data/x/b.mp3" gives "b.mp3".
        item.fileName = new File(path).getName();
        changed(item);
    }

    void setProgress(String key, int progress) {
        // Progress is stored without notifying, so frequent progress updates cause no listener
        // calls.
        item(key).progress = progress;
    }

    void setPosition(String key, int position) {
        CacheItem item = item(key);
        if (item.position != position) {
            item.position = position;
            changed(item);
        }
    }

    // Takes over the other map's entries that this one lacks.
    void absorb(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Records already here win. The other map's record objects are put in as they are, so
            // both maps then hold the same objects.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Creates and stores a fresh record the first time a key is used. The key must not be null.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(item.key, item.status);
        }
    }

    static AudioCacheMap load(android.content.Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(context.openFileInput(filename)));
        try {
            // A file cut short fails in readInt or readUTF with an IOException, which reaches the
            // caller as is.
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException(filename + " is not an audio cache map");
            }
            AudioCacheMap map = new AudioCacheMap(null);
            // The count comes from the file; zero or a negative number gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.fileName = in.readUTF();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for a name the enum lacks; the catch
                // below turns it into an IOException.
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.position = in.readInt();
                map.items.put(item.key, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException(filename + " holds an unknown state", e);
        } finally {
            // Closed in every case, on success and on every exception.
            in.close();
        }
    }

    void save(android.content.Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(
                context.openFileOutput(filename, android.content.Context.MODE_PRIVATE)));
        try {
            // The values are copied first, so the count written always matches the number of
            // records written, even if another thread changes the map in the meantime.
            java.util.List<CacheItem> snapshot = new java.util.ArrayList<>(items.values());
            out.writeInt(FORMAT_VERSION);
            out.writeInt(snapshot.size());
            for (CacheItem item : snapshot) {
                out.writeUTF(item.key);
                // writeUTF rejects null, so every saved record needs its key, file name and path
                // set.
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        } finally {
            out.close();
        }
    }
}
