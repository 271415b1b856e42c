package com.mivorio.dev236075.app222733;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download (KEY = source, PATH = file) in the cache named AUDIO_CACHE_FILENAME,
 * which is not the one AudioCacheService has open, and writes that cache to its file. The map
 * registered under the name is used when there is one, else the file is read. The answer SAVED or
 * ERROR carries the request's extras, so the receiver can still fire an autoplay intent.
 */
public class AudioCacheUpdater extends IntentService {

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev236075.app222733.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev236075.app222733.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev236075.app222733.extra.PATH";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        if (cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(cacheName);
                if (map == null) {
                    map = AudioCacheLoader.readMap(this, cacheName);
                }
                if (map == null) {
                    map = new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeMap(this, cacheName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev236075.app222733.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
