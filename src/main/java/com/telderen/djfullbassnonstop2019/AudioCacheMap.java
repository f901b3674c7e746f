package com.telderen.djfullbassnonstop2019;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one index file, keyed by their source url. The setters create a missing
 * item, and a change of an item's state is told to statusListener. The map is written to its
 * index file in the app's files folder by save and read back by load. It is used from the main
 * thread, the cache sync task and the cache services' workers.
 */
public class AudioCacheMap {
    public interface OnDeleteListener {
        void onDeleted(String filename, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    OnDeleteListener deleteListener;
    CacheTask.ItemStatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes over the other map's items. Where both hold a key, the other's item wins, except that
     * an item downloaded here keeps its file and only takes the state of the other's item when
     * that one is not downloaded.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item != null && item.keep && !entry.getValue().keep)
                item.state = entry.getValue().state;
            else
                items.put(entry.getKey(), entry.getValue());
        }
    }

    boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The item itself, or an empty one when there is none under the key.
     */
    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            CacheTask.ItemStatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    }

    boolean isDownloaded(String key) {
        return getItem(key).keep;
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).keep = downloaded;
    }

    /**
     * The item's file in the cache folder, or "" when the item has no filename.
     */
    String getPath(String key) {
        String path = getItem(key).path;
        return (path != null && path.length() > 0) ? new File(getFolder(), path).getPath() : "";
    }

    String getFolder() {
        return CacheSettings.getFolder().getPath();
    }

    /**
     * The item's filename, or for an item without one a new name: the hash of its url before the
     * url's last path segment, so two urls ending in the same name get two files.
     */
    String getFilename(String key) {
        String path = getItem(key).path;
        if (path != null && path.length() > 0)
            return path;
        String name = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + "_" + ((name != null) ? name : "audio");
    }

    void setFilename(String key, String filename) {
        item(key).path = filename;
    }

    void setItemValue(String key, int value) {
        item(key).value = value;
    }

    void save(Context context, String filename) throws IOException {
        Map<String, CacheItem> saved = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(saved.size());
            for (Map.Entry<String, CacheItem> entry : saved.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.keep);
                out.writeUTF((item.path != null) ? item.path : "");
                out.writeUTF(item.state.name());
                out.writeInt(item.value);
            }
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IOException when it can't be
     * read as an index.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; --count) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.keep = in.readBoolean();
                item.path = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.value = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
        return map;
    }
}
