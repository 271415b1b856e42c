/*
 * Robolectric tests for the audio cache against a loopback HTTP server. The server sends a
 * 5000-byte audio body, an HTML page for paths starting /page, a 404 for /missing, and for /slow a
 * body held after 2000 bytes. The system runs no service here: pump idles the main looper and
 * hands each started service intent to a service instance by hand. A local broadcast receiver
 * turns the cache and downloader broadcasts into short event strings. Tests compare these events,
 * cache item states, server hit counts and files on disk. They either send AudioCacheService
 * intents directly or choose track menu items on the radio screen, which is bound to the cache and
 * audio services.
 */
package com.mivorio.dev236075.app222733;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads into the audio cache and the cache files, with a local HTTP server: the cache service
 * driven by its intents and bound to the radio screen, whose context actions start the work.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev236075.app222733.";
    private static final String X = P + "extra.";
    private static final byte[] BODY = new byte[5000];

    static {
        // Every byte of the audio body is 7, so a readAllBytes comparison proves the whole file
        // came from the server.
        Arrays.fill(BODY, (byte) 7);
    }

    private Application app;
    private HttpServer server;
    /**
     * Request counts per path. Server threads update this map, hence the concurrent map; a missing
     * key means the path was never requested.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Received broadcasts in arrival order, as names such as "AudioCache.STATUS_CHANGE:QUEUED".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Service intents handled by run(), each recorded as the short class name plus the FILENAME
     * extra, which reads "null" when absent.
     */
    private final List<String> started = new ArrayList<>();
    /** A "/slow" body stops after its first 2000 bytes until the test lets it go on. */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * The test opens this latch to let a held /slow response send its remaining 3000 bytes; the
     * server stops waiting after 10 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private AudioService audio;
    private FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        resetShared();
        // Runs AsyncTask work inline on the calling thread, so background work finishes inside the
        // call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a duration of 1000 ms and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Port 0 takes a free port on loopback; url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            boolean html = path.startsWith("/page");
            byte[] body = html ? "<html></html>".getBytes() : BODY;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // The declared length is always the full body, so a /slow client is told 5000 bytes
            // while it waits.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            int sent = 0;
            if (path.startsWith("/slow")) {
                // Sends and flushes the first 2000 bytes so the client can read them, signals
                // slowStarted, then blocks until released.
                exchange.getResponseBody().write(body, 0, sent = 2000);
                exchange.getResponseBody().flush();
                slowStarted.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Sends whatever remains: the whole body, or the last 3000 bytes of a /slow one.
            exchange.getResponseBody().write(body, sent, body.length - sent);
            exchange.close();
        });
        server.start();
        newCache();
        IntentFilter filter = new IntentFilter();
        for (String name : ("AudioCache.STATUS_CHANGE AudioCache.DOWNLOADED AudioCache.ALREADY_IN_CACHE AudioCache.DELETED "
                + "AudioCache.ERROR AudioCache.LOADED AudioCache.SAVED FileDownloader.PROGRESS FileDownloader.DOWNLOADED "
                + "FileDownloader.ERROR FileDownloader.CANCELLED FileDownloader.DOWNLOADING").split(" ")) {
            // Each name holds one dot, so "AudioCache.DELETED" becomes the action P +
            // "AudioCache.broadcast.DELETED".
            filter.addAction(P + name.replace(".", ".broadcast."));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reverses that mapping, and for some actions appends a detail after a colon.
                String name = intent.getAction().replace(P, "").replace("broadcast.", "");
                if (name.endsWith("STATUS_CHANGE")) {
                    name += ":" + intent.getStringExtra(X + "STATUS");
                } else if (name.endsWith("PROGRESS")) {
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    // PROGRESS gets the audio download notification's progress as value/max, or no
                    // suffix when no such notification is posted.
                    name += n == null ? "" : ":" + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else if (name.endsWith("ERROR")) {
                    name += ":" + intent.getStringExtra(X + "ERROR_MESSAGE");
                } else if (name.startsWith("FileDownloader.DOWNLOADED")) {
                    name += ":" + intent.getStringExtra(X + "TO_PATH");
                }
                events.add(name);
            }
        }, filter);
    }

    /** A fresh broadcast manager (receivers left by other tests hear nothing), and no shared maps or lists. */
    private static void resetShared() {
        // Clearing the singleton field makes getInstance build a new manager, so receivers
        // registered by earlier tests hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        clearMaps();
        Radio28725_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void clearMaps() {
        for (String name : new String[]{"audio_cache.dat", "Radio28725_cache.dat", "other.dat"}) {
            // Each cache file name used here is registered with null, so no test starts with
            // another test's map.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
        resetShared();
        ShadowMediaPlayer.resetStaticState();
    }

    /** Replaces the cache service with a new instance, as after a restart. */
    private void newCache() {
        if (cacheController != null) {
            // Destroys the old service and pumps, so any intents or posted work it leaves are
            // handled before the replacement is created.
            cacheController.destroy();
            pump();
        }
        clearMaps();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs posted work and hands every intent the app started to its service, as the system would. */
    private void pump() {
        // Six rounds, because a service handled in one round can start more services, and only the
        // next round picks those up.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                run(intent);
            }
        }
    }

    private void run(Intent intent) {
        // The short class name starts with a dot, as in ".AudioCacheService"; removing the dots
        // leaves the simple name that chooses the handler.
        String name = intent.getComponent().getShortClassName().replace(".", "");
        started.add(name + ":" + intent.getStringExtra(X + "FILENAME"));
        if (name.equals("AudioCacheService")) {
            cache.onStartCommand(intent, 0, 1);
        } else if (name.equals("AudioService")) {
            // Intents for the audio service are dropped until launchScreen has created one.
            if (audio != null) {
                audio.onStartCommand(intent, 0, 1);
            }
        } else if (name.equals("FileDownloader")) {
            if (downloader == null) {
                downloader = Robolectric.buildService(FileDownloader.class).create().get();
            }
            // A cancel goes through onStartCommand so it can reach a download that is already
            // running. Other requests call onHandleIntent directly and finish synchronously on the
            // test thread.
            if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                downloader.onStartCommand(intent, 0, 1);
            } else {
                downloader.onHandleIntent(intent);
            }
        } else if (name.equals("AudioCacheLoader")) {
            // A fresh service instance is built for each intent and handles it at once.
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals("AudioCacheUpdater")) {
            Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals("AudioCacheSaver")) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals("Radio28725_PlaylistManager")) {
            Robolectric.buildService(Radio28725_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        }
    }

    private void download(String source) {
        // The intent has no component, so it goes straight to this cache instance; pump then runs
        // the downloader and anything it starts.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", source), 0, 1);
        pump();
    }

    /** Saves a list of two server tracks as the screen's playlist, then starts the screen online, bound to both services. */
    private Radio28725 launchScreen() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio28725/radio_playlist_222733_236075_28725";
        // Both tracks are REMOTE entries. The menu tests refer to them by index: track 0 is
        // /show.mp3, track 1 is /other.mp3.
        expander.expand(new String[]{url("/show.mp3"), url("/other.mp3")}, new String[]{"Show", "Other"},
                new String[]{"", ""}, new String[]{"REMOTE", "REMOTE"});
        Radio28725_PlaylistManager.setCurrentPlaylist(expander.build());
        // Runs the playlist manager's SAVE so the screen finds this playlist when it starts.
        run(new Intent(P + "Radio28725.PlaylistManager.action.SAVE", null, app, Radio28725_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Radio28725_playlist.json"));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Binding is faked: bindService for these intents returns the binders of the instances the
        // test already holds.
        bindTo(new Intent(P + "audio.action.START", null, app, AudioService.class), audio);
        bindTo(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), cache);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, P + "Radio28725");
        // The screen is started from a launcher intent, then pumped so the services it starts have
        // run.
        Radio28725 activity = Robolectric.buildActivity(Radio28725.class, launch).setup().get();
        pump();
        return activity;
    }

    private void bindTo(Intent bind, android.app.Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }

    private static boolean choose(Radio28725 activity, int track, int label) {
        return RadioPlaybackTest.chooseFromTrackMenu(activity, track, label);
    }

    @Test
    public void downloadIntentFetchesIntoCacheFolderAndSecondRequestIsAlreadyInCache() throws IOException {
        String source = url("/show.mp3");
        download(source);
        String path = cache.getPath(source);
        // A first download: the cache queues the item, and the downloader fetches all 5000 bytes
        // with its notification at full progress. The downloader then reports the file path, and
        // the cache moves through DOWNLOADING to DOWNLOADED.
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE:QUEUED", "FileDownloader.DOWNLOADING",
                "FileDownloader.PROGRESS:5000/5000", "FileDownloader.DOWNLOADED:" + path, "AudioCache.STATUS_CHANGE:DOWNLOADING",
                "AudioCache.STATUS_CHANGE:DOWNLOADED", "AudioCache.DOWNLOADED"), events);
        assertTrue(cache.isCached(source));
        // Cached audio is stored directly in the app's external music folder.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), new File(path).getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));

        events.clear();
        download(source);
        // A second request for a cached source reports READY and ALREADY_IN_CACHE without
        // fetching: the server saw one hit, and the downloader was started once.
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE:READY", "AudioCache.ALREADY_IN_CACHE"), events.subList(0, 2));
        assertEquals(1, (int) hits.get("/show.mp3"));
        assertEquals(1, Collections.frequency(started, "FileDownloader:null"));
        // With no download left, the cache service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** The downloader as the system runs it: intents through onStartCommand, handled on its own worker thread. */
    @Test
    public void cancellingRunningDownloadKeepsTheDownloadQueuedBehindIt() throws Exception {
        String slow = url("/slow.mp3");
        String next = url("/show.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        FileDownloader service = controller.get();
        // Queues two sources. Each queueDownload starts a downloader intent, which is fed below
        // with rising start ids.
        cache.queueDownload(slow);
        cache.queueDownload(next);
        int startId = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, ++startId);
        }
        // Waits until the slow response is mid-body, so the cancel reaches a running download.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // The cancel names the running source and carries the current time as TIMESTAMP.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", slow).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, ++startId);
        // The first download still runs, so a stop now is the service's own: the system destroys it
        if (shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
        }
        // Releasing the rest of the slow body lets the running transfer end, so the queued source
        // can run.
        slowRelease.countDown();
        // Polls up to 500 times 20 ms, about 10 seconds. The main looper is idled each time so
        // results posted from the worker thread reach the cache.
        for (int i = 0; i < 500 && cache.isDownloadPending(next); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(slow).status);
        // The cancelled download leaves no partial file, and the one queued behind it completes
        // with the full body.
        assertFalse(new File(cache.getPath(slow)).exists());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(next).status);
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getPath(next)).toPath()));
    }

    @Test
    public void htmlResponseOrHttpErrorEndsInErrorWithNothingCached() {
        for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
            String source = url(path);
            download(source);
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(source).status);
            assertFalse(cache.isCached(source));
            assertFalse(new File(cache.getPath(source)).exists());
            // Each path gets one hit, so neither failure is retried.
            assertEquals(1, (int) hits.get(path));
        }
        // An HTML content type and a 404 each produce their own downloader error message.
        assertTrue(events.toString(), events.contains("FileDownloader.ERROR:Unacceptable content-type."));
        assertTrue(events.toString(), events.contains("FileDownloader.ERROR:HTTP 404 Not Found"));
    }

    @Test
    public void screenDownloadsDeletesAndDownloadsThenPlaysTrack() {
        Radio28725 activity = launchScreen();
        String source = url("/show.mp3");
        // choose returns false when the track's menu lacks the item, so delete is not offered
        // before a download.
        assertFalse(choose(activity, 0, R.string.audio_context_menu_delete_download));
        assertTrue(choose(activity, 0, R.string.audio_context_menu_download));
        pump();
        assertTrue(cache.isCached(source));
        File file = new File(cache.getPath(source));
        assertTrue(file.exists());

        // Deleting removes the file and the cached flag, and broadcasts DELETED.
        assertTrue(choose(activity, 0, R.string.audio_context_menu_delete_download));
        pump();
        assertTrue(events.contains("AudioCache.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(source));

        assertTrue(choose(activity, 0, R.string.audio_context_menu_download_and_play));
        pump();
        assertTrue(file.exists());
        // Download and play fetches again, making a second hit, then plays from the cached file
        // rather than streaming.
        assertEquals(2, (int) hits.get("/show.mp3"));
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(source, audio.getCurrentItem().source);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void screenCancelsQueuedDownloadAndResetsPlaybackPosition() {
        Radio28725 activity = launchScreen();
        String source = url("/other.mp3");
        // Cancel is not offered until the track has a download queued.
        assertFalse(choose(activity, 1, R.string.audio_context_menu_cancel_download));
        assertTrue(choose(activity, 1, R.string.audio_context_menu_download));
        // Taking the downloader intent off the start queue keeps pump from running it, so the item
        // stays QUEUED while cancel is chosen.
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), fetch.getComponent().getClassName());
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(source).status);
        assertTrue(choose(activity, 1, R.string.audio_context_menu_cancel_download));
        pump();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(source).status);
        // The request that waited in the downloader's queue is dropped when its turn comes
        run(fetch);
        pump();
        // Run only after the cancel, this request never reaches the server, and the downloader
        // broadcasts nothing.
        assertNull(hits.get("/other.mp3"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(source).status);
        assertFalse(events.contains("FileDownloader.DOWNLOADING"));

        // Resetting track 0 brings its stored playback progress from 5000 back to 0.
        cache.setProgress(url("/show.mp3"), 5000);
        assertTrue(choose(activity, 0, R.string.audio_context_menu_reset));
        assertEquals(0, cache.getCacheItem(url("/show.mp3")).progress);
    }

    @Test
    public void cacheIsSavedAndLoadedByNewServiceAndOldScreenCacheMergedOnce() {
        String old = url("/old.mp3");
        // Marks one source as cached and DOWNLOADED, then saves the map with SAVE_CACHE into
        // Radio28725_cache.dat.
        cache.setCached(old, true);
        cache.setStatus(old, CacheItem.Status.DOWNLOADED);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "Radio28725_cache.dat"), 0, 1);
        pump();
        File oldFile = app.getFileStreamPath("Radio28725_cache.dat");
        assertTrue(oldFile.exists());

        // A new service bound to the screen: its file is not there yet, the old screen cache is merged in
        newCache();
        launchScreen();
        // The entry is merged into the new service's cache. The screen's file is deleted, and the
        // notfound_ preference for that file is set to true.
        assertTrue(cache.isCached(old));
        assertFalse(oldFile.exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Radio28725_cache.dat", false));
        // A download writes the shared audio_cache.dat.
        download(url("/show.mp3"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        newCache();
        started.clear();
        launchScreen();
        // A third service loads audio_cache.dat, holds both entries, and has a map equal to the
        // registered one. The screen's file is not loaded again, so the merge happens only once.
        assertTrue(events.contains("AudioCache.LOADED"));
        assertTrue(cache.isCached(url("/show.mp3")));
        assertTrue(cache.isCached(old));
        assertEquals(AudioCacheService.getCacheMap("audio_cache.dat"), cache.cacheMap);
        assertTrue(started.toString(), started.contains("AudioCacheLoader:audio_cache.dat"));
        assertFalse(started.toString(), started.contains("AudioCacheLoader:Radio28725_cache.dat"));
    }

    @Test
    public void downloadEndingAfterCacheSwitchIsRecordedInItsOwnCacheFile() {
        String source = url("/show.mp3");
        String missing = url("/missing.mp3");
        // Downloads start while audio_cache.dat is selected. Their downloader intents are taken
        // off the queue and run only after the switch to other.dat.
        cache.selectCache("audio_cache.dat", false);
        pump();
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", source), 0, 1);
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", missing), 0, 1);
        Intent fetch = shadowOf(app).getNextStartedService();
        Intent fail = shadowOf(app).getNextStartedService();
        cache.selectCache("other.dat", false);
        pump();
        run(fetch);
        run(fail);
        pump();
        // AudioCacheUpdater runs, and the finished download is recorded for audio_cache.dat, so
        // the now selected other.dat does not list it.
        assertTrue(started.contains("AudioCacheUpdater:null"));
        assertTrue(events.contains("AudioCache.DOWNLOADED"));
        assertFalse(cache.isCached(source));
        // Ended, whether fetched or failed, neither download is pending or holds the notification
        assertFalse(cache.isDownloadPending(source));
        assertFalse(cache.isDownloadPending(missing));
        assertTrue(shadowOf(cache).isForegroundStopped());

        newCache();
        cache.selectCache("audio_cache.dat", false);
        pump();
        // A new service that selects audio_cache.dat sees the source as cached, with its file
        // present.
        assertTrue(cache.isCached(source));
        assertTrue(new File(cache.getPath(source)).exists());
    }

    @Test
    public void fileDownloaderNamesFolderTargetsKeepsFilesAndRejectsMissingParameters() throws IOException {
        File dir = app.getDir("downloads", Context.MODE_PRIVATE);
        // TO_PATH is a directory, so the file is named after the last segment of the URL path.
        run(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url("/a/show.mp3")).putExtra(X + "TO_PATH", dir.getPath()));
        File file = new File(dir, "show.mp3");
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        File kept = new File(dir, "kept.mp3");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            out.write(1);
        }
        // With OVERWRITE false, an existing target is kept: it stays one byte long, and the server
        // is never asked.
        run(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url("/kept.mp3"))
                .putExtra(X + "TO_PATH", kept.getPath()).putExtra(X + "OVERWRITE", false));
        // A request missing FROM_URI or TO_PATH fails with the same parameter error.
        run(new Intent(app, FileDownloader.class).putExtra(X + "TO_PATH", kept.getPath()));
        run(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url("/show.mp3")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, kept.length());
        assertNull(hits.get("/kept.mp3"));
        // PROGRESS has no suffix because no audio download notification exists for these direct
        // requests; only the first request downloads.
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED:" + file,
                "FileDownloader.DOWNLOADED:" + kept, "FileDownloader.ERROR:Invalid download parameters",
                "FileDownloader.ERROR:Invalid download parameters"), events);
    }

    @Test
    public void httpDownloaderReportsEachChunkAndStoppingDeletesThePartialFile() throws IOException {
        File file = new File(app.getFilesDir(), "part.mp3");
        // Two passes on the same file. The first keeps every chunk; the second returns true from
        // onProgress after the first chunk.
        for (final boolean stop : new boolean[]{false, true}) {
            final List<Long> progress = new ArrayList<>();
            HttpURLConnection connection = HttpDownloader.openConnection(url("/show.mp3"), "audio/*", null, 5000, 5000);
            HttpDownloader.download(connection, file, new HttpDownloader.ProgressListener() {
                public boolean onProgress(long bytesRead) {
                    progress.add(bytesRead);
                    return stop;
                }

                public void setTotalBytes(long totalBytes) {
                    assertEquals(5000, totalBytes);
                }

                // A 2000-byte buffer splits the 5000-byte body into reads, reported as running
                // totals of 2000, 4000 and 5000.
                public int getBufferSize() {
                    return 2000;
                }
            });
            assertEquals(stop ? Arrays.asList(2000L) : Arrays.asList(2000L, 4000L, 5000L), progress);
            // The first pass leaves the file in place, so its absence after the second pass shows
            // that stopping deletes the partial download.
            assertEquals(!stop, file.exists());
        }
    }
}
