package com.mivorio.dev236075.app222733;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name and
 * reports SAVED, CANCELLED (no map registered under that name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev236075.app222733.extra.FILENAME";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification of a cache service started in the foreground. It uses the channel that
     * AudioCacheService creates before it starts one.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                writeMap(this, filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev236075.app222733.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
