package com.mivorio.dev236075.app222733;

/**
 * The audio cache as seen by its users.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
