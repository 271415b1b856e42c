package com.mivorio.dev236075.app222733;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of the audio cache keyed by source URI. The map is read and written on the main
 * thread and saved from a worker thread, so the records live in a concurrent map.
 */
public class AudioCacheMap {

    /**
     * Told of the outcome of deleting a cached file.
     */
    public interface DeleteCallback {
        void onDeleteResult(String filename, String path, boolean success);
    }

    /**
     * Marks a map that holds nothing yet; AudioCacheService replaces it in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;

    public DeleteCallback deleteListener;
    /**
     * Called on every status change.
     */
    public AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the record for the source, creating it when there is none.
     */
    private CacheItem itemFor(String source) {
        CacheItem item = items.get(source);
        if (item == null) {
            item = new CacheItem();
            items.put(source, item);
        }
        return item;
    }

    /**
     * The record for the source, or an empty record when the source is not in the map.
     */
    public CacheItem getItem(String source) {
        CacheItem item = source != null ? items.get(source) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Does the map hold a record for the source?
     */
    public boolean isReady(String source) {
        return source != null && items.containsKey(source);
    }

    public CacheItem.Status getStatus(String source) {
        return getItem(source).status;
    }

    public void setStatus(String source, CacheItem.Status status) {
        if (source == null) {
            return;
        }
        CacheItem item = itemFor(source);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(source, status);
            }
        }
    }

    public void setProgress(String source, int progress) {
        if (source != null) {
            itemFor(source).progress = progress;
        }
    }

    public boolean isCached(String source) {
        return getItem(source).cached;
    }

    public void setCached(String source, boolean cached) {
        if (source != null) {
            itemFor(source).cached = cached;
        }
    }

    /**
     * The absolute path of the source's file in the cache folder, "" when it has none.
     */
    public String getPath(String source) {
        String name = getItem(source).fileName;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Records the source's file. Only the name is kept, since the file lies in the cache folder.
     */
    public void setPath(String source, String path) {
        if (source != null && path != null) {
            itemFor(source).fileName = new File(path).getName();
        }
    }

    /**
     * The name of the source's file in the cache folder: the one already recorded, or else one made
     * from the URL, prefixed with a hash of the whole source so that equal names from different
     * places do not share a file.
     */
    public String getFileName(String source) {
        String name = getItem(source).fileName;
        if (name != null && name.length() > 0) {
            return name;
        }
        return Integer.toHexString(source.hashCode()) + "_" + URLUtil.guessFileName(source, null, null);
    }

    /**
     * The cache folder in the app's own storage.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getAppContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getAbsolutePath();
    }

    /**
     * Copies every record of the other map into this one; the other map's record wins where both
     * hold the same source.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeBoolean(item.temporary);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format " + version);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0, n = in.readInt(); i < n; i++) {
            String source = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.temporary = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            map.items.put(source, item);
        }
        return map;
    }
}
