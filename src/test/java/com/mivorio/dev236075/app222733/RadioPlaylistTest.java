/*
 * Drives the radio screen under Robolectric and checks it against the playlist manager service and
 * the Playlist class. setUp resets the local broadcast singleton, registers binders for the two
 * services the screen binds, clears the manager's static current playlist and records every
 * manager broadcast in order, so assertLast can inspect the newest one. Started manager requests
 * wait in Robolectric's started-service queue: nextManagerIntent takes them out, and handle runs
 * each one on a fresh service instance and then idles the main looper so that the queued local
 * broadcasts reach the receiver. Tests that need no network call goOffline before launch, so the
 * screen builds its list straight from the resource arrays.
 */
package com.mivorio.dev236075.app222733;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The radio screen's list, the playlist manager's intents and the playlist's order and repeat rules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RadioPlaylistTest {
    private static final String PKG = "com.mivorio.dev236075.app222733";
    /**
     * Actions and broadcasts are named on PM, while extra keys are named on EXTRA, which lacks the
     * Radio28725 segment.
     */
    private static final String PM = PKG + ".Radio28725.PlaylistManager.";
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";

    private Application app;
    /**
     * Manager broadcasts in arrival order; the receiver runs on the main looper, so the list only
     * grows when a test idles it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Drop the static broadcast manager that earlier tests filled with their screens' receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The screen binds these two services; hand it their real binders.
        bindable(AudioService.class, PKG + ".audio.action.START");
        bindable(AudioCacheService.class, PKG + ".AudioCache.action.START");
        // The manager keeps the current playlist in static state that outlives a test; clearing it
        // gives every test an empty start, and the first expand in
        // managerExpandsTheArraysAndHonoursCancel fails because of it.
        Radio28725_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        // An IntentFilter rejects any intent that carries a category the filter lacks, so this
        // lets broadcasts sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Binds the intent of this action and component to the binder of a newly created service, so
     * the screen's bindService call is connected with that binder.
     */
    private void bindable(Class<? extends Service> service, String action) {
        ComponentName name = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name,
                Robolectric.buildService(service).create().get().onBind(null));
    }

    /**
     * With no active network, the screen shows the arrays directly and starts no LOAD, as
     * offlineScreenListsTheArrayTracks asserts.
     */
    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup takes the activity through create, start, resume and visible; the idle afterwards runs
     * the work those steps posted.
     */
    private ActivityController<Radio28725> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PKG, PKG + ".Radio28725");
        ActivityController<Radio28725> controller = Robolectric.buildActivity(Radio28725.class, intent).setup();
        idle();
        return controller;
    }

    private static RecyclerView list(Radio28725 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Reads the adapter's playlist field; tests compare it by identity with the manager's current
     * playlist to see which instance the screen shows.
     */
    private static Playlist shown(Radio28725 activity) {
        return ((PlaylistAdapter) list(activity).getAdapter()).playlist;
    }

    /**
     * Works only for positions the RecyclerView has laid out; for any other position the holder is
     * null and the call throws.
     */
    private static String rowTitle(Radio28725 activity, int position) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.track_row_title)).getText().toString();
    }

    /** The next intent the app started for the playlist manager, or null. */
    private Intent nextManagerIntent() {
        Intent intent;
        // Intents for other services, such as the audio cache, are read and dropped here; once
        // read, they are gone from the queue.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(PKG + ".Radio28725_PlaylistManager")) {
                return intent;
            }
        }
        return null;
    }

    /** Hands each request the app starts to the manager, as the system would, until none is left. */
    private void runManager() {
        Intent intent;
        // Handling one request can start another (a NOT_LOADED answer makes the screen start an
        // EXPAND), so this loops until the queue holds no manager intent.
        while ((intent = nextManagerIntent()) != null) {
            handle(intent);
        }
    }

    private void handle(Intent intent) {
        // onHandleIntent runs synchronously on the test thread; a new instance for each intent
        // means no cancel flag carries over from one request to the next.
        Robolectric.buildService(Radio28725_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private static Intent request(String action, String filename) {
        return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expandRequest(String filename) {
        // SAVE_AFTER_EXPANDING makes the manager save right after expanding, so PLAYLIST_SAVED
        // follows PLAYLIST_EXPANDED; the four ids name the arrays the tracks are built from.
        return request("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio28725_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio28725_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio28725_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio28725_track_types);
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was broadcast; a null status means the
     * broadcast must carry no STATUS extra, and the stored status is then left unchecked.
     */
    private void assertLast(String broadcast, String status) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PM + "broadcast." + broadcast, last.getAction());
        assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
        if (status != null) {
            // The status in the broadcast must also be the one the manager stored, as read back
            // through readStatus.
            assertEquals(PlaylistStatus.valueOf(status), Radio28725_PlaylistManager.readStatus(app));
        }
    }

    /**
     * Builds the screen's array tracks without the manager; the tests show that the path becomes
     * playlistId and its folder part "Radio28725" becomes audioFolder.
     */
    private Playlist arraysPlaylist() {
        Resources res = app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio28725/test_list";
        return expander.expand(res.getStringArray(R.array.Radio28725_track_files),
                res.getStringArray(R.array.Radio28725_track_titles),
                res.getStringArray(R.array.Radio28725_track_descriptions),
                res.getStringArray(R.array.Radio28725_track_types)).build();
    }

    @Test
    public void offlineScreenListsTheArrayTracks() throws Exception {
        goOffline();
        Radio28725 activity = launch().get();

        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("Mivorio Live", rowTitle(activity, 0));
        assertEquals("Station Tone", rowTitle(activity, 1));
        assertEquals("Weekly Show", rowTitle(activity, 2));
        assertNull(nextManagerIntent());
        // The bundled track lies where its playlist says.
        Playlist playlist = shown(activity);
        // open throws IOException when the asset is missing; row 1 is the bundled track, so its
        // source is a file name relative to audioFolder.
        app.getAssets().open(playlist.audioFolder + "/" + playlist.sourceAt(1)).close();
    }

    @Test
    public void managerSavesLoadsAndReportsStaleMissingAndNamelessFiles() {
        Playlist saved = arraysPlaylist();
        // A non-default order shows that the order survives the save and load round trip.
        saved.order = Playlist.PlaybackOrder.SHUFFLE;
        Radio28725_PlaylistManager.setCurrentPlaylist(saved);
        handle(request("SAVE", "list.dat"));
        assertLast("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Radio28725_PlaylistManager.readStatus(app));

        // Clearing the current playlist proves that the LOAD below is what sets it again.
        Radio28725_PlaylistManager.setCurrentPlaylist(null);
        handle(request("LOAD", "list.dat"));
        assertLast("PLAYLIST_LOADED", null);
        Playlist loaded = Radio28725_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertEquals(saved.tracks, loaded.tracks);
        assertEquals("Radio28725/test_list", loaded.playlistId);
        assertEquals("Radio28725", loaded.audioFolder);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.order);
        // isSameAs holds for two distinct instances with the same content.
        assertTrue(loaded.isSameAs(saved));

        // 90,000,000 ms is 25 hours; backdating the file by that much makes a plain LOAD report
        // STALE.
        assertTrue(new File(app.getFilesDir(), "list.dat").setLastModified(System.currentTimeMillis() - 90000000L));
        handle(request("LOAD", "list.dat"));
        assertLast("PLAYLIST_NOT_LOADED", "STALE");
        // The load intent for pending playback turns the age check off.
        handle(Radio28725_PlaylistManager.createLoadIntent(app, "list.dat"));
        assertLast("PLAYLIST_LOADED", null);

        // A missing file is a NOT_LOADED answer, while an empty file name gives an ERROR broadcast
        // with ERROR_LOADING instead.
        handle(request("LOAD", "missing.dat"));
        assertLast("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        handle(request("LOAD", ""));
        assertLast("ERROR", "ERROR_LOADING");
    }

    @Test
    public void managerExpandsTheArraysAndHonoursCancel() {
        handle(expandRequest("expanded.dat"));
        assertLast("ERROR", "ERROR_EXPANDING");

        // An empty playlist whose path becomes the id of the expanded list, as the assertion on
        // playlistId shows.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.path = "Radio28725/template";
        Radio28725_PlaylistManager.setCurrentPlaylist(template.build());
        // A play request that waits for this list gets the expanded one
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.onStartCommand(new Intent(PKG + ".audio.action.PLAY").putExtra(PKG + ".extra.TRACK_INDEX", 1)
                .putExtra(PKG + ".extra.PLAYLIST_ID", "Radio28725/template"), 0, 1);
        handle(expandRequest("expanded.dat"));
        assertSame(Radio28725_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
        // PLAYLIST_EXPANDED is second to last because the save asked for in expandRequest
        // broadcasts PLAYLIST_SAVED right after it.
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertLast("PLAYLIST_SAVED", null);
        Playlist expanded = Radio28725_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Radio28725/template", expanded.playlistId);
        assertEquals("Radio28725", expanded.audioFolder);
        // Per the type arrays, the three tracks are a live stream, a bundled asset and a
        // downloadable remote file.
        assertTrue(expanded.itemAt(0).type.isLive());
        assertTrue(expanded.itemAt(1).isLocalAsset());
        assertTrue(expanded.itemAt(2).isDownloadable());
        assertTrue(new File(app.getFilesDir(), "expanded.dat").exists());

        // A cancel request reaches onStartCommand at once; what the instance handles next is cancelled.
        Radio28725_PlaylistManager manager = Robolectric.buildService(Radio28725_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(request("LOAD", "expanded.dat"));
        idle();
        assertLast("ERROR", "CANCELLED_LOADING");
        // The same instance stays cancelled: both the LOAD above and this EXPAND report their own
        // CANCELLED status.
        manager.onHandleIntent(expandRequest("expanded.dat"));
        idle();
        assertLast("ERROR", "CANCELLED_EXPANDING");
    }

    @Test
    public void onlineScreenExpandsWhenNothingIsSavedRefreshesAndReloadsOnRestart() {
        // Row 2 is stored before launch so that the screen scrolls to it once the list appears.
        app.getSharedPreferences("Radio28725", Context.MODE_PRIVATE).edit().putInt("listIndex", 2).commit();
        // As on a phone being touched: no row takes the focus and scrolls itself into view.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<Radio28725> controller = launch();
        Radio28725 activity = controller.get();
        // Online, the screen's first request is a LOAD of its saved file.
        Intent load = nextManagerIntent();
        assertEquals(PM + "action.LOAD", load.getAction());
        handle(load);
        // NOT_LOADED made the screen expand the arrays; the expanded list is shown and saved.
        runManager();
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertSame(Radio28725_PlaylistManager.getCurrentPlaylist(), shown(activity));
        // The screen's list is saved under this file name, the same one the later reload reads.
        assertTrue(new File(app.getFilesDir(), "Radio28725_playlist.json").exists());
        // The list is scrolled to the row saved in the screen's preferences.
        assertEquals(2, ((LinearLayoutManager) list(activity).getLayoutManager()).findLastCompletelyVisibleItemPosition());

        Playlist before = shown(activity);
        // Refresh starts an EXPAND; handling it swaps a new playlist instance into the adapter.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent expand = nextManagerIntent();
        assertEquals(PM + "action.EXPAND", expand.getAction());
        handle(expand);
        assertNotSame(before, shown(activity));
        assertSame(Radio28725_PlaylistManager.getCurrentPlaylist(), shown(activity));

        // Stopping the screen starts manager work that ends with the SAVED status.
        controller.pause().stop();
        runManager();
        assertEquals(PlaylistStatus.SAVED, Radio28725_PlaylistManager.readStatus(app));
        before = shown(activity);
        controller.restart();
        Intent reload = nextManagerIntent();
        assertEquals(PM + "action.LOAD", reload.getAction());
        // 86,400,000 ms is 24 hours, the largest file age this reload accepts.
        assertEquals(86400000L, reload.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        handle(reload);
        assertNotSame(before, shown(activity));
        // The reload builds a new instance that holds equal tracks.
        assertEquals(before.tracks, shown(activity).tracks);
    }

    @Test
    public void shuffleAndRepeatChoicesAreSetAndStored() {
        goOffline();
        Radio28725 activity = launch().get();
        Playlist playlist = shown(activity);
        SharedPreferences prefs = app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE);

        // Each menu choice changes the shown playlist instance in place and stores the enum name
        // under PLAYLIST_MODE or REPEAT_MODE.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.order);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, playlist.order);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        // The indicators step on from the current mode: shuffle goes from SEQUENTIAL to SHUFFLE,
        // and repeat goes from OFF to ONE_TRACK, each with a toast.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.order);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToTextOfTheCurrentOrChosenTrack() {
        goOffline();
        Radio28725 activity = launch().get();
        // Tapping a row makes it the current track, which the share action reads.
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, shown(activity).currentIndex());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is "Listening to", the title and then the source; the bundled track's source is
        // its bare file name.
        assertEquals("Listening to Station Tone station_tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        // The item id is the track's position and group 4 is the share action, so track 2 is
        // shared even though track 1 is current.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        assertTrue(activity.onContextItemSelected(item));
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Weekly Show http://media.mivorio.example/audio/station_show.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void advanceFollowsOrderAndRepeatMode() {
        Playlist p = arraysPlaylist();
        // A new playlist has no current track, so the first advance yields 0.
        assertEquals(0, p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(1, p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.advance(Playlist.AdvanceType.AUTOMATIC));
        // With repeat OFF, an automatic advance past the last track returns -1 and leaves the
        // current index at 2.
        assertEquals(-1, p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays track 2 on an automatic advance, but a manual advance past the end
        // still returns -1; previous then steps back to 1.
        assertEquals(2, p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(1, p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: manual 1 to 2, automatic 2 to 0, and previous 0 to 2.
        assertEquals(2, p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.previous());

        // Shuffle plays every track once, then ends unless all tracks repeat.
        Playlist s = arraysPlaylist();
        s.order = Playlist.PlaybackOrder.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            played.add(s.advance(Playlist.AdvanceType.AUTOMATIC));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played));
        assertEquals(-1, s.advance(Playlist.AdvanceType.MANUAL));
        // previous walks back through the shuffle history rather than the index order, so it
        // returns the second track played.
        assertEquals((int) played.get(1), s.previous());
        s.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        int next = s.advance(Playlist.AdvanceType.MANUAL);
        // Repeating all tracks starts a new round; the test asks only for a valid index other than
        // the current one.
        assertTrue(s.isValidIndex(next) && next != played.get(1));

        // Arrays of different lengths make no tracks.
        Playlist.PlaylistExpander uneven = new Playlist.PlaylistExpander("id", null);
        // The titles array holds 0 entries while the others hold 1, so nothing is built and
        // advance returns -1.
        Playlist empty = uneven.expand(new String[]{"a"}, new String[0], new String[]{"d"}, new String[]{"LIVE"}).build();
        assertEquals(0, empty.size());
        assertEquals(-1, empty.advance(Playlist.AdvanceType.MANUAL));
    }
}
