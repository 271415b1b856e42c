package com.mivorio.dev236075.app222733;

/**
 * One record of the audio cache: the state of a track source and, once downloaded, the name of
 * its file in the cache folder.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /**
     * Set for a file that may be removed from storage at any time; such a record is marked not
     * cached once its file is gone.
     */
    public boolean temporary;
    /**
     * The file name inside AudioCacheMap.getDirectory(), "" when none was chosen yet.
     */
    public String fileName = "";
    /**
     * Is the file in the cache?
     */
    public boolean cached;
    /**
     * The stored playback position of the track, 0 = from the start.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.temporary = temporary;
        item.fileName = fileName;
        item.cached = cached;
        item.progress = progress;
        return item;
    }
}
