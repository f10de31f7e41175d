package com.mivorio.dev137436.app231334;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory index of one cache file: download URI (the key) to {@link CacheItem}. The cache
 * service, the saver, the loader and the updater share instances through
 * AudioCacheService.putCacheMap/getCacheMap, so the entries live in a concurrent map.
 */
public class AudioCacheMap {
    /**
     * Told when the map deletes a file itself, which happens when a key is given a new file.
     */
    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** The shared empty map; the cache service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Version of the index file format written by writeTo. */
    private static final int FILE_VERSION = 1;

    /** Downloaded files are kept in this directory under the app's files. */
    private static final String DIRECTORY_NAME = "audio";

    StatusCallback statusCallback;
    FileDeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Copies the other map's entries into this one; an entry of the other map replaces one with
     * the same key here.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Returns the path of the file that the key's item names. A string that is no key is taken as
     * a file name in the cache directory, which is how the screens check an item's fileName.
     * Empty when the item has no file yet.
     */
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() <= 0) return "";
        return new File(getDirectory(), name).getPath();
    }

    /** True when the key's item has a file that is kept (saved). */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved && item.fileName.length() > 0;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The key's item, or the shared empty item when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public void setSaved(String key, boolean saved) {
        obtainItem(key).saved = saved;
    }

    /**
     * Creates the item if needed and reports the status to statusCallback.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        obtainItem(key).state = state;
        StatusCallback callback = statusCallback;
        if (callback != null) callback.onStatusChanged(key, state);
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** The directory that holds the downloaded files. */
    public String getDirectory() {
        return new File(ConnectivityChecker.getContext().getFilesDir(), DIRECTORY_NAME).getPath();
    }

    /**
     * Returns a new path in the cache directory for the key: the file name guessed from the URI,
     * numbered when a file of that name exists or another item uses it. The file is not created,
     * so the downloader (which does not overwrite) writes it.
     */
    public synchronized String createFilePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        for (int i = 1; file.exists() || isUsedByOther(key, file.getName()); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isUsedByOther(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) return true;
        }
        return false;
    }

    /**
     * Gives the key's item the file at path (kept by name, in the cache directory). A different
     * file the item had before is deleted, and deleteCallback is told.
     */
    public void setFilePath(String key, String path) {
        CacheItem item = obtainItem(key);
        String fileName = new File(path).getName();
        if (item.fileName.length() > 0 && !item.fileName.equals(fileName)) {
            File old = new File(getDirectory(), item.fileName);
            if (old.exists()) {
                boolean deleted = old.delete();
                FileDeleteCallback callback = deleteCallback;
                if (callback != null) callback.onFileDeleted(key, old.getPath(), deleted);
            }
        }
        item.fileName = fileName;
    }

    /**
     * Writes every entry to the index file.
     */
    void writeTo(File file) throws IOException {
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.saved);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Adds the entries of an index file written by writeTo.
     */
    void readFrom(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int version = in.readInt();
            if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                item.progress = in.readInt();
                items.put(key, item);
            }
        }
    }
}
