/*
 * Checks the radio screen's track info dialog and the ringtone service against a loopback HTTP
 * server and Robolectric's media shadows. setUp resets the local broadcast singleton, queues all
 * AsyncTask work instead of running it, starts a server that returns statusPage and records
 * request paths, listens for the service's two broadcasts and launches the screen online so that
 * it loads a three-track list that launch saved first. Tests open a dialog through a context item;
 * finishWork then runs the queued work and the main looper so that the result dialog replaces the
 * progress dialog.
 */
package com.mivorio.dev236075.app222733;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The radio screen's track info dialog (live stream status page, file metadata) and setting a
 * track as a sound through SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String P = "com.mivorio.dev236075.app222733.";
    private static final String S = P + "SetRingtoneService.";
    /**
     * Positions in the order launch expands the tracks: live stream, bundled asset, remote file.
     */
    private static final int LIVE = 0, ASSET = 1, REMOTE = 2;

    private Application app;
    private HttpServer server;
    /**
     * Written by the test thread and read by the server thread, hence volatile; the live test
     * expects fields one, three, four and six as current, peak and max listeners and bitrate, and
     * all text after the sixth comma as the song.
     */
    private volatile String statusPage = "<html><body>12,1,40,100,30,128,Band - Song, Part 2</body></html>";
    /**
     * Filled on the server's thread while the test reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Action names with the service prefix stripped, such as RINGTONE_SET.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ActivityController<Radio28725> controller;
    private Radio28725 activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Background work is queued and run when the test says so.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Port 0 lets the system pick a free port; launch reads the real one back for the track
        // URLs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = statusPage.getBytes("UTF-8");
            // An empty page gives a 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(statusPage.isEmpty() ? 404 : 200, statusPage.isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace(S, ""));
            }
        }, filter);
        // Launching here means that every test starts with the screen showing the loaded list.
        activity = launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Saves the screen's playlist through the manager, starts the screen online and lets it load that list. */
    private Radio28725 launch() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio28725/radio_playlist_222733_236075_28725";
        // Every path returns the status page, so the remote file's URL can be reached but serves
        // no audio.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        expander.expand(new String[]{base + "/live", "station_tone.wav", base + "/gone.mp3"},
                new String[]{"Night Air", "Station Tone", "Gone"},
                new String[]{"All night long", "A short tone", ""}, new String[]{"LIVE", "ASSET", "REMOTE"});
        Radio28725_PlaylistManager.setCurrentPlaylist(expander.build());
        // SAVE writes the list under the file name the screen loads when it starts.
        runManager(new Intent(P + "Radio28725.PlaylistManager.action.SAVE", null, app, Radio28725_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Radio28725_playlist.json"));
        // Cleared so that the current playlist afterwards is the one the manager loaded, which
        // item reads.
        Radio28725_PlaylistManager.setCurrentPlaylist(null);
        bind(P + "audio.action.START", AudioService.class);
        bind(P + "AudioCache.action.START", AudioCacheService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, P + "Radio28725");
        controller = Robolectric.buildActivity(Radio28725.class, launch).setup();
        Radio28725 screen = controller.get();
        Intent started;
        // Idling after each intent delivers broadcasts, and the screen's reactions to them start
        // further services, which this loop then picks up.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().endsWith("PlaylistManager")) {
                runManager(started);
            }
            idle();
        }
        return screen;
    }

    /** As on a device, a service the screen binds hands back its binder. */
    private void bind(String action, Class<? extends Service> type) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(type).create().get().onBind(intent));
    }

    private void runManager(Intent intent) {
        // Runs synchronously with no idle; launch idles after each intent itself.
        Robolectric.buildService(Radio28725_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses "Track info" for a track and returns the progress dialog it opens. */
    private ProgressDialog askTrackInfo(int track) {
        // The item id is the track position and group 6 is the track info action.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the queued background work, then the results on the main thread; returns the dialog now showing. */
    private Dialog finishWork() {
        // Iterates over a copy and removes each runnable before running it, because running work
        // may queue more.
        for (Runnable r : new ArrayList<>(background)) {
            background.remove(r);
            r.run();
        }
        // Delivers the tasks' results on the main thread, which replaces the progress dialog with
        // the info dialog.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The screen's track, as the manager loaded it. */
    private static AudioItem item(int track) {
        return Radio28725_PlaylistManager.getCurrentPlaylist().itemAt(track);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as null, so assertNull checks that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamInfoComesFromTheServersStatusPage() {
        ProgressDialog progress = askTrackInfo(LIVE);
        assertTrue(progress.isShowing());
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        Dialog info = finishWork();
        assertTrue(info.isShowing());
        // Dialog 3, the progress dialog, is gone once the info dialog shows.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("[/7.html]", requests.toString());
        // The title line joins the track's title and the song taken from the status page.
        assertEquals("Night Air\n\nBand - Song, Part 2", text(info, R.id.title_text));
        assertEquals("Status: online\nCurrent listeners: 12 of 100\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("All night long", text(info, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_text, R.id.year_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void bundledFileInfoComesFromItsMetadata() {
        // Maps every file descriptor to the key "tone", so the asset, read through a descriptor,
        // finds the metadata registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Signals");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        askTrackInfo(ASSET);
        Dialog info = finishWork();
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
        assertEquals("Signals", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A short tone", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void bundledFileInfoAskedForAgainWhileTheRecreatedScreenLoadsItsList() {
        askTrackInfo(ASSET);
        // Recreates the screen while the info task is still queued.
        controller.recreate();
        activity = controller.get();
        // The framework shows the saved progress dialog again; Robolectric's recreate does not
        activity.showDialog(3);
        Dialog info = finishWork();
        // No metadata is registered in this test, so the dialog falls back to the playlist's title
        // and description.
        assertEquals("Station Tone", text(info, R.id.title_text));
        assertEquals("A short tone", text(info, R.id.description_text));
    }

    @Test
    public void withoutInfoTheTitleStillShowsAndCancellingStopsTheTask() {
        // A missing status page gives no station details; the page is then not asked for again.
        statusPage = "";
        askTrackInfo(LIVE);
        Dialog info = finishWork();
        assertEquals("Night Air", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // Robolectric prepares a managed dialog only when it creates it, so each check starts from a new one.
        activity.removeDialog(2);
        int asked = requests.size();
        askTrackInfo(LIVE);
        assertEquals("Night Air", text(finishWork(), R.id.title_text));
        // The request count is unchanged: the second live lookup does not fetch the page again.
        assertEquals(asked, requests.size());
        activity.removeDialog(2);
        // A remote file whose metadata cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(REMOTE).source), new IllegalArgumentException());
        askTrackInfo(REMOTE);
        assertEquals("(no title)", text(finishWork(), R.id.title_text));

        activity.removeDialog(2);
        ProgressDialog progress = askTrackInfo(ASSET);
        // Taken before cancelling, because cancelling clears pendingTask.
        InfoTask task = activity.pendingTask;
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        // The cancelled work shows no new dialog, so the latest dialog is still the progress
        // dialog.
        assertEquals(progress, finishWork());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void soundsAreSetThroughTheServiceWhichAnswersSetOrError() throws Exception {
        // The context actions for sounds are switched off: they start nothing.
        for (int group = 1; group <= 3; group++) {
            RoboMenuItem item = new RoboMenuItem(ASSET);
            item.setGroupId(group);
            assertTrue(activity.onContextItemSelected(item));
        }
        assertNull(shadowOf(app).getNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Called by name with the track position and sound type; it starts SetRingtoneService.
        ReflectionHelpers.callInstanceMethod(activity, "setTrackAs",
                ClassParameter.from(int.class, ASSET), ClassParameter.from(int.class, RingtoneManager.TYPE_NOTIFICATION));
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        // The default notification sound now points at the media store row the service inserted.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
             InputStream asset = app.getAssets().open("Radio28725/station_tone.wav")) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // In the shared folder for notification sounds, where the media store put it.
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
            // Reads the bundled asset so it can be compared byte for byte with the copy.
            byte[] expected = new byte[asset.available()];
            asset.read(expected);
            assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
            assertEquals("Station Tone", row.getString(1));
            // For TYPE_NOTIFICATION the row is flagged as a notification sound and not as a
            // ringtone.
            assertEquals(1, row.getInt(2));
            assertEquals(0, row.getInt(3));
        }

        // A live stream, and a remote file that was never downloaded, cannot be set.
        broadcasts.clear();
        for (int track : new int[]{LIVE, REMOTE}) {
            // Reuses the first request with its AUDIO_ITEM replaced; each of the two tracks must
            // give one ERROR broadcast.
            Intent same = new Intent(intent).putExtra(S + "AUDIO_ITEM", item(track));
            Robolectric.buildService(SetRingtoneService.class, same).create().get().onHandleIntent(same);
        }
        idle();
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
    }
}

