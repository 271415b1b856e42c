package com.mivorio.dev236075.app222733;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file named FILENAME, registers the map under that name and reports
 * LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is passed back so the receiver knows the map
 * is to be merged into its current one.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev236075.app222733.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev236075.app222733.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * Reads the cache file, or returns null when it does not exist.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in);
        } catch (IllegalArgumentException e) {
            // An unknown status name
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = readMap(this, filename);
                if (map == null) {
                    result = "FILE_NOT_FOUND";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev236075.app222733.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
