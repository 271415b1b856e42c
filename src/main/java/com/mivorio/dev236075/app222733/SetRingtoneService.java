/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the extras
 * and calls setSound, which validates the track, picks the shared folder from the sound type,
 * opens the track through openTrack, copies it, registers it with the media store and sets it as
 * default. setSound returns false on any refusal, and onHandleIntent turns every IOException or
 * RuntimeException into false too, so each intent ends in exactly one broadcast. From Android Q on
 * the copy goes through a media store uri; before that it is written as a file into the public
 * folder and then inserted.
 */
package com.mivorio.dev236075.app222733;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification or alarm sound. The track (a bundled asset
 * under the playlist's audio folder, or its cached download) is copied to the shared folder for
 * that kind of sound, registered with the media store and set as the default through
 * RingtoneManager. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev236075.app222733.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts false, so a null intent or a thrown error reports ACTION_ERROR.
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without the extra, the track becomes the phone ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                done = setSound(item, audioFolder, type);
            } catch (IOException | RuntimeException e) {
                done = false;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    private boolean setSound(AudioItem item, String audioFolder, int type) throws IOException {
        // A track without source or type, or whose type reports isLive(), is refused before
        // anything is opened.
        if (item == null || !item.hasSource() || item.type == null || item.type.isLive()) {
            return false;
        }
        String directory = getDirectory(type);
        // Only the three RingtoneManager types have a folder; any other number, such as TYPE_ALL,
        // ends here with false.
        if (directory == null) {
            return false;
        }
        InputStream in = openTrack(item, audioFolder);
        if (in == null) {
            return false;
        }
        // The file name comes from the source's last path segment, so "songs/bell.mp3" gives
        // "bell.mp3"; File.getName is the fallback when the uri yields none.
        String name = Uri.parse(item.source).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = new File(item.source).getName();
        }
        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // The type was already limited to the three known ones, so exactly one of these three
        // flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // With scoped storage the media store creates the file in the shared folder
                // (relative path) and the app writes it through the returned uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // IS_PENDING 1 keeps the new entry hidden from other apps until the copy is
                // complete; it is cleared once the bytes are written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    return false;
                }
                copy(in, out);
                ContentValues published = new ContentValues();
                published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, published, null, null);
            } else {
                File folder = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; a folder that cannot be made surfaces as an
                // exception from FileOutputStream, which onHandleIntent reports as an error.
                folder.mkdirs();
                File file = new File(folder, name);
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // A copy set before is registered again, not twice.
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    return false;
                }
            }
        } finally {
            // The input is closed on every path out of the try, early returns included; copy
            // closes only the output.
            in.close();
        }
        // Reached only after the copy and the media store insert both succeeded.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * The bundled asset, or else the cached copy of a download; null when neither is there.
     */
    private InputStream openTrack(AudioItem item, String audioFolder) throws IOException {
        if (item.isLocalAsset()) {
            String path = item.source;
            // Asset paths are relative to the audio folder: folder "sounds" and source "bell.mp3"
            // open "sounds/bell.mp3".
            if (audioFolder != null && audioFolder.length() > 0) {
                path = audioFolder + "/" + path;
            }
            try {
                return getAssets().open(path);
            } catch (IOException e) {
                return null;
            }
        }
        // A path given by getCachedPath whose file is gone makes FileInputStream throw, which ends
        // as ACTION_ERROR.
        String cached = AudioService.getCachedPath(item.source);
        return cached != null ? new FileInputStream(cached) : null;
    }

    /**
     * Copies all of in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private static String getMimeType(String name) {
        String mimeType = null;
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        return mimeType != null ? mimeType : "audio/*";
    }
}
