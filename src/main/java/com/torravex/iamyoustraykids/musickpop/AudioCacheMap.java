package com.torravex.iamyoustraykids.musickpop;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by source address. The screen's CacheSyncTask uses
 * the map in the background, so every access to the entries is synchronized; the listener and the
 * callback are called outside the lock.
 */
public class AudioCacheMap {

    public interface CacheCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheCallback cacheCallback;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheCallback cacheCallback) {
        this.cacheCallback = cacheCallback;
    }

    public synchronized boolean containsCache(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry's file is kept: a finished download pins it, a delete unpins it.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * "" when the key has no entry or no path.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.path != null) ? item.path : "";
    }

    /**
     * A file left at the entry's former path is deleted in the background, and cacheCallback
     * reports the result.
     */
    public void setPath(final String key, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = entry(key);
            oldPath = item.path;
            item.path = path;
        }
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path)
                && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    CacheCallback callback = cacheCallback;
                    if (callback != null) {
                        callback.onFileDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.state != status;
            item.state = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.statusChanged(key, status);
        }
    }

    /**
     * A pin that changes counts as a change of the entry, so statusListener hears of it.
     */
    public void setPinned(String key, boolean pinned) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.pinned == pinned) {
                return;
            }
            item.pinned = pinned;
            status = item.state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.statusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * A copy of the entry, or the shared empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * A path in getDirectory() that no file and no entry uses yet, named after the address's last
     * segment and keeping its extension; for example "song.mp3", then "song-1.mp3".
     */
    public synchronized String allocatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        String base = "audio";
        String extension = "";
        if (name != null && name.length() > 0) {
            int dot = name.lastIndexOf('.');
            if (dot < 0) {
                base = name;
            } else {
                if (dot > 0) {
                    base = name.substring(0, dot);
                }
                extension = name.substring(dot);
            }
        }
        // Keep the name safe on any storage
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        extension = extension.replaceAll("[^A-Za-z0-9.]", "");
        File directory = new File(getDirectory());
        File file = new File(directory, base + extension);
        for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++) {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * The download folder: a subfolder of the public Music folder.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getPath();
    }

    /**
     * Takes the other map's entries that this map lacks, and the other's entry wherever only the
     * other's is cached.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> others = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.pinned && entry.getValue().pinned)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /*
     * The cache file: one JSON object, each key an address, each value its entry
     * {"path": ..., "pinned": ..., "state": ..., "progress": ...}.
     */

    /**
     * Adds the entries of a cache file. A missing file throws FileNotFoundException, a bad one
     * IOException.
     */
    void readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Map<String, CacheItem> read = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.path = entry.optString("path", null);
                item.pinned = entry.optBoolean("pinned");
                item.state = CacheItem.CacheStatus.valueOf(
                        entry.optString("state", CacheItem.CacheStatus.NONE.name()));
                item.progress = entry.optInt("progress");
                read.put(key, item);
            }
            synchronized (this) {
                items.putAll(read);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    void writeTo(File file) throws IOException {
        String text;
        try {
            JSONObject json = new JSONObject();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    value.put("path", item.path);
                    value.put("pinned", item.pinned);
                    value.put("state", item.state.name());
                    value.put("progress", item.progress);
                    json.put(entry.getKey(), value);
                }
            }
            text = json.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    // The entry for the key, created if needed; called with the lock held
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // Called with the lock held
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.path = item.path;
        copy.pinned = item.pinned;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
