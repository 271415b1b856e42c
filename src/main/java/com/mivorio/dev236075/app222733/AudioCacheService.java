/*
 * Runs as an Android service that owns the active audio cache map, starts and tracks downloads,
 * deletes cached files, and loads or saves the map through separate loader, saver and updater
 * services. Requests arrive as start-command intents or through the binder. Results come back as
 * local broadcasts to four inner receivers registered in onCreate, which update the map, the
 * pending-download set and an active-download count that keeps the service in the foreground with
 * a progress notification. A static registry keyed by cache filename lets any instance look up a
 * map by name. Map status changes stamp lastChangeTime and completed saves stamp lastSaveTime, so
 * a save is started only when the change time is later.
 */
package com.mivorio.dev236075.app222733;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one current map at a time, named by currentFile. Most public accessors simply delegate to
 * that map and return a neutral value once onDestroy has cleared it.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The registry is shared by every instance in the process. It stays null until
     * registerCacheMap first creates it, so every reader checks it for null before using it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Holds the key of the selected cache, and is empty until selectCache runs. download tags each
     * downloader request with it, and FileDownloaderReceiver compares the tag against it to decide
     * whether a result belongs to the current map.
     */
    String currentFile = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the name of the save in flight, and is empty when idle. startSaver skips a request for
     * the same name, and the saver receiver ignores results whose filename does not match it.
     */
    private String savingFile;
    /**
     * Wall-clock milliseconds when the saver last reported SAVED. It starts at 0, so a fresh
     * instance reports no unsaved changes.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last map status change or completed load. hasChanged compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Counts downloads that hold the service in the foreground. download raises it, and
     * decrementActive lowers it and never lets it go below zero.
     */
    private int activeDownloads;
    /**
     * Holds the source URIs queued or seen downloading here. It is null rather than empty when
     * nothing is pending, because removePending drops the set once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Built lazily so that the start notification and later progress updates all reuse one
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Given to every map this service adopts, so that delete results from any of them become a
     * DELETED broadcast on success or an ERROR broadcast carrying the unable-to-delete message on
     * failure.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * This map is created with the delete callback when the instance is constructed. onCreate
     * attaches the status listener, and replaces the map only if it is null or the EMPTY sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * An optional local listener that statusListener calls after broadcasting. Null means there is
     * no local listener.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Names a load to start once the current save finishes, and is empty when there is none.
     * loadFile and the saver receiver clear it after starting that load.
     */
    private String pendingLoad = "";
    /**
     * Holds the name of the load in flight, and is empty when idle. loadFile skips a second start
     * for the same name until the loader receiver clears it.
     */
    private String loadingFile;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to the current map. Every status change stamps lastChangeTime, which makes
     * hasChanged true, so the next saveCurrent writes the map out.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            // Save the last change time
            lastChangeTime = System.currentTimeMillis();
            // Broadcast changed status
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so a receiver can turn it back into
            // the enum with valueOf.
            intent.putExtra("com.mivorio.dev236075.app222733.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev236075.app222733.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            // Tell local listener
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Merge the cache registered for the specified file into the primary cache, then delete the
     * cache file and mark it as not found.
     *
     * @param filename The cache file to merge
     * @return Did the cache of the main object change?
     */
    private boolean mergeCache(String filename) {
        // The current file is excluded, and so are empty names. If no map is registered under
        // filename, nothing happens and false is returned. Example: with currentFile "main" and
        // filename "old", the registered "old" map absorbs the in-memory map and becomes cacheMap
        // under "main". Its file is then deleted in the background, flagged as not found, and
        // removed from the registry under "old".
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            // Check if there is a file cache already
            AudioCacheMap existingCache = getCacheMap(filename);
            // Merge it into the current cache
            if (existingCache != null) {
                // Use the listeners from the current cache
                if (existingCache != null) {
                    // The adopted map gets this service's callbacks, so its later status changes
                    // stamp change times and its delete results reach this service's broadcasts.
                    existingCache.deleteListener = mapListener;
                    existingCache.statusListener = statusListener;
                    // The merge runs only for two distinct maps. The adopted map is the one that
                    // receives entries, via mergeFrom.
                    if (existingCache != cacheMap && cacheMap != null) {
                        // Merge in this map and use it as the primary one
                        existingCache.mergeFrom(cacheMap);
                    }
                    // From here until the removal below, the same map object is registered under
                    // both the old name and currentFile.
                    cacheMap = existingCache;
                    // Register it
                    registerCacheMap(currentFile, cacheMap);
                }
                // Delete the existing cache file and mark the file as not found
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs as a background task whose callback ignores the outcome, so the
                // not-found flag below is written whether or not the file goes.
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                        }
                    }).execute(path);
                }
                // Mark the cache file as not found
                markNotFound(this, filename);
                // Unregister the file cache map since we will discard it
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    // The old name is removed only after the merged map has been registered under
                    // currentFile, so it stays reachable by the current name.
                    cacheMaps.remove(filename);
                }
                // A true result makes the loader receiver stamp lastChangeTime and broadcast
                // LOADED for the merged file.
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last path segment, falling back to a backslash only when the path has no forward
     * slash. Example: "a/b/song.mp3" gives "song.mp3", a name with no separator is returned
     * unchanged, and null gives "". It supplies the notification text.
     */
    private static String fileName(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Hands a finished download that belongs to another cache over to AudioCacheUpdater. Nothing
     * is sent if cacheName, file or path is null or empty. The null checks on file and path also
     * end the method silently, because the intent is only built inside them.
     */
    private void sendSetDownloaded(String cacheName, String file, String path, Intent extras) {
        if (cacheName == null || cacheName.isEmpty()) {
            return;
        }
        if (file != null) {
            if (file.isEmpty()) {
                return;
            }
            if (path != null) {
                if (path.isEmpty()) {
                    return;
                }
                Intent updaterIntent = new Intent("com.mivorio.dev236075.app222733.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null, getApplicationContext(), AudioCacheUpdater.class);
                if (extras != null) {
                    // Every extra from the downloader broadcast is copied first. The three puts
                    // that follow then override KEY, PATH and the cache name with the explicit
                    // arguments.
                    updaterIntent.putExtras(extras.getExtras());
                }
                updaterIntent.putExtra("com.mivorio.dev236075.app222733.extra.AUDIO_CACHE_FILENAME", cacheName);
                updaterIntent.putExtra("com.mivorio.dev236075.app222733.extra.KEY", file);
                updaterIntent.putExtra("com.mivorio.dev236075.app222733.extra.PATH", path);
                // It is started as a foreground-capable service. On Android O and later, the
                // platform requires such a service to call startForeground soon after starting.
                ContextCompat.startForegroundService(this, updaterIntent);
            }
        }
    }

    /**
     * Register the cache map with the specified file so it can be used by other instances of the
     * service
     *
     * @param filename The cache filename
     * @param map      The cache map
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // A null map removes the entry, and a null or empty filename is ignored entirely. The map
        // is stored by reference, so later changes made through any holder are visible to all.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Writes the current map under currentFile only if there are unsaved changes. startSaver
     * ignores the call while currentFile is still empty.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone. Null or
     * empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The flag is stored as "notfound_" followed by the filename, and apply writes it
            // asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Start the saving process. The end result of the save will be broadcast by the saver to the
     * handler registered by the object making the request.
     *
     * @param filename The cache filename
     * @param map      The cache map
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // A request for the name already being saved is dropped rather than queued. A different
        // name replaces savingFile, after which results for the earlier save no longer match in
        // the saver receiver. The map is registered under the name before the saver starts, and
        // only the name goes into the intent.
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Register the map
                registerCacheMap(filename, map);
                // Send the filename along to the saver service
                intent.putExtra("com.mivorio.dev236075.app222733.extra.FILENAME", filename);
                // Save the file we are saving
                savingFile = filename;
                // Save the cache to disk
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Get the audio cache map with the specified filename.
     *
     * @param filename The cache map key
     * @return The audio cache map or null if the file does not exist and has not been created yet
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null when the name is empty, when nothing is registered under it, or when the
        // registry has never been created.
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Check if the current cache has changed since it was last saved.
     *
     * @return Has the cache changed?
     */
    private boolean hasChanged() {
        // Both times start at 0, so this is false until the first status change. Example: a change
        // at 1000 and a save completing at 1500 give false; a further change at 1600 gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel made in onCreate. The ongoing flag and
     * alert-once setting mean repeated progress notify calls update the same entry without
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Create the notification builder
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Removing an absent URI is harmless. Once the last URI is removed, the set is dropped so
     * isDownloadPending short-circuits on null.
     */
    private void removePending(String from) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(from);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with two queued downloads the count is 2. The first result brings it to 1 with no
     * other effect. The second brings it to 0, which saves the map if it changed and leaves the
     * foreground, removing the notification. The clamp keeps decrements for downloads that were
     * never counted from driving it negative.
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Save changes to the cache
            saveCurrent();
            // Hide the notification
            stopForeground(true);
        }
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing,
     * because ArraySet holds each element once.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no message. broadcastErrorMessage below
     * is the variant that carries both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev236075.app222733.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The map is saved under the given name, which may differ from currentFile. startSaver also
     * registers the current map under that name.
     */
    final void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Does nothing once onDestroy has cleared the map.
     */
    public final void setProgress(String file, int progress) {
        if (cacheMap != null) {
            // Update the progress
            cacheMap.setProgress(file, progress);
        }
    }

    public final void setStatus(String file, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(file, status);
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH extra keys as the downloader, so listeners can read both
     * kinds of broadcast alike.
     */
    final void broadcastDownloaded(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev236075.app222733.extra.FROM_URI", file);
        intent.putExtra("com.mivorio.dev236075.app222733.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered under filename, a new one is created, registered and loaded from
     * disk, and the previous map is left without merging. If one is found, it adopts this
     * service's callbacks and becomes current. currentFile is set in both cases, before the loader
     * can report back, because the loader receiver acts only on results for currentFile.
     */
    final void selectCache(String filename, boolean allowOverwrite) {
        // Look for the cache map with the specified filename (may be null)
        AudioCacheMap found = AudioCacheService.getCacheMap(filename);
        if (found == null) {
            // Not found, create a new one and try to load
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            found.deleteListener = mapListener;
            found.statusListener = statusListener;
            // Entries from the in-memory map go into the found map only when the caller allows
            // overwriting and the two maps are distinct objects. The loader receiver always passes
            // true.
            if (allowOverwrite && cacheMap != null && found != cacheMap) {
                // Merge in the current cache
                found.mergeFrom(cacheMap);
            }
            cacheMap = found;
        }
        currentFile = filename;
    }

    /**
     * Returns true when the URI is already pending, when a download was queued, or when the file
     * is already cached. It returns false when there is no map, the URI is empty, or the device is
     * offline. The service enters the foreground before any check, and every path except a queued
     * download gives the count back at the end. Example: offline, the count goes 0 to 1, then
     * decrementActive brings it back to 0 and stops the foreground.
     */
    public final boolean download(final String from, boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        boolean result = false;
        boolean queued = false;
        // An already pending URI returns before the count is raised, so duplicate requests do not
        // hold the foreground twice.
        if (isDownloadPending(from)) {
            return true;
        }
        // Create the notification
        Notification status = getNotificationBuilder()
                .setContentText("")
                .build();
        // Make this service a foreground service
        activeDownloads++;
        startForeground(R.id.audio_download_notification, status);
        // A download starts if overwrite is requested, if the entry is not marked cached, or if no
        // file exists at its recorded path. A cached entry whose file has vanished is therefore
        // fetched again.
        if (cacheMap != null && from != null && from.length() > 0) {
            // Download unless the file is already in the cache
            if ((overwrite || !cacheMap.isCached(from)) || !(new File(cacheMap.getPath(from)).exists())) {
                // Make sure the network is available
                if (NetworkUtils.isOnline()) {
                    // Queue the item as waiting
                    cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                    // Make sure the download directory exists
                    File path = new File(cacheMap.getDirectory());
                    // Creates any missing parent directories. The return value is not checked.
                    path.mkdirs();
                    // Make sure the item has a filename
                    String toPath = cacheMap.getFileName(from);
                    // The assigned name is stored first, so the TO_PATH extra below reads the path
                    // just recorded in the map.
                    cacheMap.setPath(from, toPath);
                    // Start the file downloader
                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.mivorio.dev236075.app222733.extra.FROM_URI", from);
                    downloader.putExtra("com.mivorio.dev236075.app222733.extra.TO_PATH", cacheMap.getPath(from));
                    downloader.putExtra("com.mivorio.dev236075.app222733.extra.ACCEPT_HEADER",
                            "audio/*");
                    downloader.putExtra("com.mivorio.dev236075.app222733.extra.AUTOPLAY", autoPlay);
                    // The cache name goes with the request and comes back on the downloader's
                    // broadcasts, where it decides whether a result is for the current map.
                    downloader.putExtra("com.mivorio.dev236075.app222733.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloader.putExtra("com.mivorio.dev236075.app222733.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloader.putExtra("com.mivorio.dev236075.app222733.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides above whether a download is started at all.
                    downloader.putExtra("com.mivorio.dev236075.app222733.extra.OVERWRITE", false);
                    final ArrayList<String> bad = new ArrayList<>();
                    // Together with the audio accept header, this tells the downloader to treat an
                    // HTML response as unacceptable rather than saving it as audio.
                    bad.add("text/html");
                    downloader.putStringArrayListExtra("com.mivorio.dev236075.app222733.extra.UNACCEPTABLE_MIME_TYPES",
                            bad);
                    // Start the file download
                    startService(downloader);
                    // Add this item to the list of pending downloads
                    addPendingDownload(from);
                    // Download queued
                    result = true;
                    // This is the only path that leaves the increment in place. The count is
                    // released later by the matching downloader or updater result.
                    queued = true;
                }
            } else {
                // Mark the item as ready
                cacheMap.setStatus(from, CacheItem.Status.READY);
                // Tell listeners the file is already in the cache
                Intent intent = new Intent();
                // Listeners get the existing path, so they can use the cached file at once.
                intent.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev236075.app222733.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev236075.app222733.extra.TO_PATH", cacheMap.getPath(from));
                localBroadcastManager.sendBroadcast(intent);
                // File already in cache
                result = true;
            }
        }
        // Only a queued download holds the foreground count; its result lowers it again later.
        if (!queued) {
            // Undoing the increment here may also trigger saveCurrent when the count reaches zero.
            // For example, the READY status set above is saved right away.
            decrementActive();
        }
        return result;
    }

    /**
     * A load already in flight for the same name is not started twice. loadingFile is cleared by
     * the loader receiver when LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR
     * arrives.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                // Send the filename along to the loader service
                intent.putExtra("com.mivorio.dev236075.app222733.extra.FILENAME", filename);
                // Save the file we are loading
                loadingFile = filename;
                // Start loading the cache
                startService(intent);
                // The pending load has been started
                if (filename.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
        }
    }

    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev236075.app222733.extra.FROM_URI", file);
        intent.putExtra("com.mivorio.dev236075.app222733.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setCached(String file, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(file, cached);
        }
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev236075.app222733.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev236075.app222733.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isDownloadPending(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Queues a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Needs a map, a non-empty URI, an online check that passes and a cached entry. When those
     * hold, the result is true even though the file delete runs in the background and may still
     * fail, which is then reported by an ERROR broadcast. Offline or uncached requests return
     * false.
     */
    public final boolean delete(final String from) {
        // Default result is failure. Each action will return success or failure status
        boolean result = false;
        if (cacheMap != null && from != null && from.length() > 0) {
            // Make sure the network is available
            if (NetworkUtils.isOnline()) {
                // The file must be in the cache to be deleted
                if (cacheMap.isCached(from)) {
                    // Get the file to delete
                    final String path = cacheMap.getPath(from);
                    if (path != null && path.length() > 0) {
                        // Make sure the file exist
                        File file = new File(path);
                        if (file.exists()) {
                            // Delete the file
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean result) {
                                    // Runs when the background delete finishes. The entry is
                                    // marked as not cached and READY before DELETED is broadcast,
                                    // so listeners see the updated map.
                                    if (result) {
                                        // Mark the item as not there
                                        cacheMap.setCached(from, false);
                                        // Mark the item as ready
                                        cacheMap.setStatus(from, CacheItem.Status.READY);
                                        // Now that it is no longer there, mark as not downloaded
                                        broadcastDeleted(from, path);
                                    } else {
                                        // Unable to delete the file
                                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            // Return success since we have started the delete
                            result = true;
                        } else {
                            // The file is already gone, so we don't need to do anything else
                            // Mark the item as not there
                            cacheMap.setCached(from, false);
                            // Mark the item as ready
                            cacheMap.setStatus(from, CacheItem.Status.READY);
                            // A missing file is treated as already deleted. The map is updated the
                            // same way, but no DELETED broadcast is sent.
                            result = true;
                        }
                    }
                    // A cached item counts as handled even without a path
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Once onDestroy has cleared the map, this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String file) {
        if (cacheMap != null) {
            return cacheMap.getItem(file);
        }
        return CacheItem.empty();
    }

    public final boolean isReady(String file) {
        if (cacheMap != null) {
            return cacheMap.isReady(file);
        }
        return false;
    }

    public final boolean isCached(String file) {
        if (cacheMap != null) {
            return cacheMap.isCached(file);
        }
        return false;
    }

    /**
     * Returns "" rather than null when there is no map.
     */
    public final String getPath(String file) {
        if (cacheMap != null) {
            return cacheMap.getPath(file);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev236075.app222733.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same CANCELLED broadcast reports both cancelled loads and cancelled saves.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev236075.app222733.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Get the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel on the notification manager
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Keep it off the lock screen and silent
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // The channel id matches the builder's "audio_cache". Below Android O no channel is
            // created, and NotificationCompat ignores the id.
            notificationManager.createNotificationChannel(channel);
        }
        // Create the default map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only if its field is null. onDestroy unregisters and nulls
        // them, so a later onCreate registers fresh ones.
        if (downloaderReceiver == null) {
            // Register a local receiver for the file downloader broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev236075.app222733.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev236075.app222733.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev236075.app222733.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev236075.app222733.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev236075.app222733.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Create the save status receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev236075.app222733.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev236075.app222733.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev236075.app222733.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver for any name proceeds.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Create the load status receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev236075.app222733.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev236075.app222733.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev236075.app222733.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev236075.app222733.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first loadFile for any name proceeds.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Create the update status receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev236075.app222733.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev236075.app222733.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev236075.app222733.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the current cache
        saveCurrent();
        // The map may remain in the static registry for another instance to adopt, so its
        // callbacks into this destroyed service are detached.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev236075.app222733.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev236075.app222733.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FILENAME");
            // With no FILENAME extra, the current file is used. If that is empty too, startSaver
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped when there are no unsaved changes.
            // Without it, the save starts whenever the name is usable.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev236075.app222733.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                save(filename);
            }
        } else if (action.equals("com.mivorio.dev236075.app222733.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FILENAME");
            // Falls back to currentFile the same way. loadFile ignores the request if the name is
            // still empty.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev236075.app222733.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev236075.app222733.AudioCache.action.DOWNLOAD")) {
            String file = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev236075.app222733.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev236075.app222733.extra.AUTOPLAY", false);
            // The autoplay intent is optional. It reaches the downloader only when it is non-null.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev236075.app222733.extra.AUTOPLAY_INTENT");
            download(file, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev236075.app222733.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FROM_URI");
            delete(file);
        }
        return result;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which sendSetDownloaded starts for downloads that
     * belong to another cache. SAVED fires the autoplay intent if one was requested, broadcasts
     * DOWNLOADED, and releases the foreground count if the key is pending here. CANCELLED and
     * ERROR only release a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev236075.app222733.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.KEY");
                if (file != null && file.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev236075.app222733.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev236075.app222733.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A pending intent that its creator has cancelled throws
                                // CanceledException. It is caught and ignored, so the download is
                                // still reported.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isDownloadPending(file)) {
                        removePending(file);
                        broadcastDownloaded(file, path);
                        decrementActive();
                    } else {
                        broadcastDownloaded(file, path);
                    }
                }
            } else if ("com.mivorio.dev236075.app222733.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        removePending(key);
                        decrementActive();
                    }
                }
            } else if ("com.mivorio.dev236075.app222733.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        removePending(key);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Downloader results for another cache are acted on locally only when the current map reports
     * the item as ready; otherwise a download still pending here only gives up its share of the
     * active count. cacheMap is non-null here because onDestroy unregisters this receiver before
     * clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A null or missing cache name never counts as the current map. Such results are acted on
         * only if the map reports the item as ready or the URI is pending here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isMain = false;
            String cacheName = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.AUDIO_CACHE_FILENAME");
            if (cacheName != null && cacheName.equals(currentFile)) {
                isMain = true;
            }
            if ("com.mivorio.dev236075.app222733.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    // The URI is added to the pending set without raising activeDownloads, so its
                    // later result can release it. Listeners get a DOWNLOADING broadcast with the
                    // target path.
                    if (isMain || cacheMap.isReady(file)) {
                        String path = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.TO_PATH");
                        cacheMap.setStatus(file, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(file);
                        Intent downloading = new Intent();
                        downloading.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.mivorio.dev236075.app222733.extra.FROM_URI", file);
                        downloading.putExtra("com.mivorio.dev236075.app222733.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.mivorio.dev236075.app222733.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    // The entry is marked cached before its status is set to DOWNLOADED, so any
                    // listener reacting to that status already sees it as cached.
                    if (isMain || cacheMap.isReady(file)) {
                        String path = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.TO_PATH");
                        // Since we have verified the file download, mark as downloaded
                        cacheMap.setCached(file, true);
                        // Mark the item as downloaded
                        cacheMap.setStatus(file, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev236075.app222733.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev236075.app222733.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // wasPending must be captured before removePending, because removing the
                        // URI would make isDownloadPending false. Example: for a main-cache result
                        // isMain alone makes it true, so the count is released even for a URI that
                        // never entered the set.
                        boolean wasPending = false;
                        if (isMain || isDownloadPending(file)) {
                            wasPending = true;
                        }
                        removePending(file);
                        broadcastDownloaded(file, path);
                        if (wasPending) {
                            decrementActive();
                        }
                    } else if (isDownloadPending(file)) {
                        removePending(file);
                        decrementActive();
                    }
                    // Every result for another cache is forwarded to AudioCacheUpdater, whether or
                    // not it was also applied locally above. A null cache name stops inside
                    // sendSetDownloaded.
                    if (!isMain) {
                        String path = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.TO_PATH");
                        sendSetDownloaded(cacheName, file, path, intent);
                    }
                }
            }
            // Example: TO_PATH ".../track.mp3" with 512000 of 1024000 bytes gives the text
            // "track.mp3" and a half-filled bar. Both byte counts default to 0 when absent, and
            // they are cast to int for setProgress.
            if ("com.mivorio.dev236075.app222733.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (isMain || cacheMap.isReady(file)) {
                        // Get the download progress
                        long progress = intent.getLongExtra("com.mivorio.dev236075.app222733.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.mivorio.dev236075.app222733.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.TO_PATH");
                        String path = "";
                        if (toPath != null) {
                            path = fileName(toPath);
                        }
                        // Update the notification text
                        Notification status = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        // Reusing the startForeground notification id updates the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, status);
                    }
                }
            }
            // The status is changed only for entries this map owns or reports as ready. The count
            // is released for main-cache results or URIs pending here, the same rule used for
            // ERROR.
            if ("com.mivorio.dev236075.app222733.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (isMain || cacheMap.isReady(file)) {
                        // Mark the item as cancelled
                        cacheMap.setStatus(file, CacheItem.Status.CANCELLED);
                    }
                    if (isMain || isDownloadPending(file)) {
                        removePending(file);
                        decrementActive();
                    }
                }
            }
            if ("com.mivorio.dev236075.app222733.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (isMain || cacheMap.isReady(file)) {
                        // Mark the item as failed
                        cacheMap.setStatus(file, CacheItem.Status.ERROR);
                        // The downloader's message is forwarded when present. Unlike
                        // broadcastErrorMessage, this ERROR carries no FILE extra, and without a
                        // message the generic broadcastError is used.
                        String message = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.mivorio.dev236075.app222733.extra.ERROR_MESSAGE", message);
                            localBroadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                    }
                    if (isMain || isDownloadPending(file)) {
                        removePending(file);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE separates a loaded secondary cache file, which is folded into the current
     * map and then deleted, from a load of the current file. Only non-merge outcomes for the
     * current load clear loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev236075.app222733.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean isMerge = intent.getBooleanExtra("com.mivorio.dev236075.app222733.extra.MERGE_AND_DELETE", false);
                    if (isMerge) {
                        // The load is counted as a change only when mergeCache actually adopted a
                        // map. Otherwise nothing is broadcast.
                        if (mergeCache(filename)) {
                            // Since we made a change to the cache, save the last change time. This will
                            // pick up the load as a cache change
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Check this is the same file as the one loaded
                        if (filename.equals(currentFile)) {
                            // Select the loaded file and merge the current cache into it
                            selectCache(filename, true);
                            // The pending load is done
                            if (filename.equals(pendingLoad)) {
                                pendingLoad = "";
                            }
                            // Since we made a change to the cache, save the last change time. This will
                            // pick up the load as a cache change
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev236075.app222733.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FILENAME");
                // Only the load in flight is reported as cancelled and cleared.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev236075.app222733.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FILENAME");
                boolean isMerge = intent.getBooleanExtra("com.mivorio.dev236075.app222733.extra.MERGE_AND_DELETE", false);
                // A missing secondary file is only flagged in preferences. A missing current file
                // is reported as a generic error.
                if (isMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        // The file to load was not found
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev236075.app222733.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FILENAME");
                boolean isMerge = intent.getBooleanExtra("com.mivorio.dev236075.app222733.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. Only a failure of the load in flight is
                // broadcast and cleared.
                if (!isMerge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        // The file could not be loaded
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome is matched against savingFile, so results for a superseded save are ignored.
     * SAVED, CANCELLED and ERROR all clear savingFile and start any load that was waiting for the
     * save, so a failed save never blocks that load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev236075.app222733.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FILENAME");
                // lastSaveTime is stamped when the save completes rather than when it started.
                // Changes made after this moment make hasChanged true again.
                if (filename != null && filename.equals(savingFile)) {
                    // Save completed, store last save time
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast that changes to the cache have been saved to disk
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev236075.app222733.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev236075.app222733.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);
                    // Saving complete
                    savingFile = "";
                    // If a file load is pending, start loading it
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        // loadFile clears pendingLoad only when it actually starts that load. This
                        // assignment also clears it when that file was already loading and
                        // loadFile skipped it.
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev236075.app222733.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so hasChanged stays true and the
                // next saveCurrent retries the save.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    // If a file load is pending, start loading it
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev236075.app222733.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged, so the map is still treated as
                // unsaved.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // If a file load is pending, start loading it
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }
}
