package com.mivorio.dev236075.app222733;

/**
 * A request that waits on the audio cache service; the Radio screen drops it when the service
 * disconnects.
 */
interface CacheCallback {
}
