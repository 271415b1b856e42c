/*
 * Drives the radio screen end to end against one AudioService built by the test, so the test can
 * read the service's state, position and playlist while the screen reaches it through binding and
 * started intents. setUp registers fake media for the live stream, the show and the bundled asset,
 * wires both bind requests to hand-built services, and then launches the screen. Robolectric only
 * records the services the screen starts, so pump idles the main looper and hands those aimed at
 * AudioService to onStartCommand. advance, click, tapTrack and choose all end with pump. The
 * assertions then compare the service's state with the screen's title, time and play/pause
 * buttons.
 */
package com.mivorio.dev236075.app222733;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addException;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback on the radio screen: the screen started through its launcher intent (offline, so it
 * builds its three-track list inline), bound to an AudioService, with Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPlaybackTest {
    /**
     * Prefix for the screen's class name and for the service's action and extra keys, for example
     * P + "audio.action.START".
     */
    private static final String P = "com.mivorio.dev236075.app222733.";
    /**
     * The stream and show addresses serve only as keys under which fake media info is registered.
     */
    private static final String LIVE = "http://radio.mivorio.example:8000/live";
    private static final String SHOW = "http://media.mivorio.example/audio/station_show.mp3";

    /**
     * All three fields are set afresh in setUp before every test.
     */
    private Application app;
    private AudioService service;
    private Radio28725 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Done before the launch so that the screen starts with no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // MediaInfo takes a duration and a preparation delay in ms: 600000 for the stream, 2000
        // for the show and 1000 for the asset, all with no delay.
        addMediaInfo(toDataSource(LIVE), new MediaInfo(600000, 0));
        addMediaInfo(toDataSource(SHOW), new MediaInfo(2000, 0));
        // Every file descriptor source (the bundled asset) gets the same name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addMediaInfo(toDataSource("asset"), new MediaInfo(1000, 0));

        // Built by hand so the test holds the very instance whose binder the screen receives.
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // The screen's bind is matched by this exact intent and answered with the service's own
        // binder, while the cache service is matched by component alone.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), service.onBind(bind));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, P + "Radio28725");
        activity = Robolectric.buildActivity(Radio28725.class, launch).setup().get();
        // Flushes the work posted during start-up and any intents it started.
        pump();
    }

    @After
    public void tearDown() {
        // Restores the default file-descriptor naming set in setUp so that it does not carry over
        // into later tests.
        DataSource.reset();
    }

    /** Runs posted work and hands the intents the screen started to the service. */
    private void pump() {
        // Several rounds, because handling one started intent can post more work or start further
        // intents, which the next round picks up.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Intents for any other service are taken off the queue and dropped.
                if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                    service.onStartCommand(started, 0, 1);
                }
            }
        }
    }

    private void advance(long ms) {
        // Moves the fake clock on by ms, so timers and the player's progress move with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void tapTrack(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The row must be laid out, or findViewHolderForAdapterPosition returns null.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
    }

    /** Long-presses the track's row and chooses the entry with this label from the menu it opens; false when it has none. */
    static boolean chooseFromTrackMenu(Radio28725 activity, int track, int label) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(track).itemView.performLongClick();
        // The long press is expected to have shown an AlertDialog, taken as the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are compared with the resolved label text, because the menu lists the
            // strings it shows.
            if (entries.getItemAtPosition(i).toString().equals(activity.getString(label))) {
                // Returns what performItemClick reports, which is true when an item click listener
                // handled the click.
                return shadowOf(entries).performItemClick(i);
            }
        }
        // No entry matched, as with download on the live stream, so the menu is closed unused.
        menu.dismiss();
        return false;
    }

    private boolean choose(int track, int label) {
        boolean chosen = chooseFromTrackMenu(activity, track, label);
        pump();
        return chosen;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void assertShowsPlaying(boolean playing) {
        // Play and pause swap: one is visible and the other GONE.
        assertEquals(playing ? View.GONE : View.VISIBLE, visibility(R.id.play));
        assertEquals(playing ? View.VISIBLE : View.GONE, visibility(R.id.pause));
    }

    @Test
    public void tapOnTrackPlaysItWithTitleAndRunningTime() {
        // Track 0 is the live stream, which also becomes the foreground notification's title.
        tapTrack(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Mivorio Live", text(R.id.track_title));
        assertShowsPlaying(true);
        assertTrue(service.isStreaming());
        assertEquals("Mivorio Live", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        // 5500 ms shows as "0:05", so the time label counts whole seconds and drops the extra 500
        // ms.
        advance(5500);
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void playButtonPlaysAssetAndPauseBlinksTimeThenResumes() {
        choose(1, R.string.audio_context_menu_play); // makes track 1 current and plays it
        // Stop and then the play button start the current track again without going through the
        // list.
        click(R.id.stop);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Station Tone", text(R.id.track_title));
        advance(300);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertShowsPlaying(false);
        int pausedAt = service.getPosition();
        // While paused, the current time toggles every 500 ms: hidden at 0.5 s, shown at 1.0 s and
        // hidden again at 1.5 s.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.getPosition() - pausedAt < 200); // the paused 1.5 s did not count
        // Resuming shows the time again even though it was hidden at the moment of the tap.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertShowsPlaying(true);
    }

    @Test
    public void stopEndsPlaybackAndClearsTimeAndTitle() {
        tapTrack(0);
        advance(5500);
        assertEquals("0:05", text(R.id.time_current));
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Once stopped, the service reports position -1 while the label reads "0:00".
        assertEquals(-1, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertShowsPlaying(false);
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughServiceOrOnListAlone() {
        tapTrack(0);
        // Next and prev go through the service, which moves its playlist index and keeps playing.
        click(R.id.next);
        assertEquals("Station Tone", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().currentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        click(R.id.prev);
        assertEquals("Mivorio Live", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().currentIndex());

        // The service holds another list: the buttons only move the screen's own list.
        Playlist screenList = service.getPlaylist();
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.path = "Other/list";
        service.setPlaylist(other.build());
        // Next now moves only the screen's list, to index 1, while the service's current item
        // keeps the live stream's title.
        click(R.id.next);
        assertEquals(1, screenList.currentIndex());
        assertEquals("Mivorio Live", service.getCurrentItem().title);
    }

    @Test
    public void sourceThatCannotOpenEndsInErrorShownAsTitle() {
        // addException makes setting the show as the source throw, so opening fails at once.
        addException(toDataSource(SHOW), new IOException("unreachable"));
        tapTrack(2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Weekly Show", text(R.id.track_title));
        assertShowsPlaying(false);

        // An error reported by the player while the stream plays ends the same way.
        MediaInfo failing = new MediaInfo(600000, 0);
        // After 1000 ms of playback the fake player reports an error with codes 1 and -1004, which
        // the advance below reaches.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        // Registering again replaces the live stream's earlier info.
        addMediaInfo(toDataSource(LIVE), failing);
        tapTrack(0);
        advance(1000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Mivorio Live", text(R.id.track_title));
    }

    @Test
    public void contextMenuPlaysPausesStopsAndResets() {
        assertFalse(choose(0, R.string.audio_context_menu_download)); // a live stream
        assertTrue(choose(1, R.string.audio_context_menu_play)); // the bundled tone
        assertEquals(AudioService.State.Playing, service.getState());
        advance(600);
        // Reset rewinds the track and keeps it playing.
        assertTrue(choose(1, R.string.audio_context_menu_reset));
        assertTrue(service.getPosition() < 300); // rewound from 0.6 s
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(choose(1, R.string.audio_context_menu_pause));
        assertEquals(AudioService.State.Paused, service.getState());
        assertShowsPlaying(false);
        assertTrue(choose(1, R.string.audio_context_menu_play));
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(choose(1, R.string.audio_context_menu_stop));
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stopping from the menu also clears the time label.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void finishedTrackAdvancesByRepeatModeAndListEndStops() {
        // The list is taken once; the same object is checked after each track ends.
        Playlist list = service.getPlaylist();
        choose(1, R.string.audio_context_menu_play);
        // The 1000 ms asset at index 1 ends and index 2, the 2000 ms show, starts.
        advance(1000); // the asset ends, the next track starts
        assertEquals(2, list.currentIndex());
        assertEquals("Weekly Show", text(R.id.track_title));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the show ends and starts again, so the index stays at 2 and playback goes
        // on.
        advance(2000);
        assertEquals(2, list.currentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF and the show last in the list, its end stops playback and leaves the index at
        // 2.
        advance(2000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, list.currentIndex());
    }

    @Test
    public void playForUnheldPlaylistLoadsItAndPlaysWhenHandedOver() {
        Intent load = Radio28725_PlaylistManager.createLoadIntent(app, "Radio28725_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "Saved/list")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The PLAY intent names a playlist id the service does not hold, so the service sends the
        // load intent from the PendingIntent and stays stopped.
        service.onStartCommand(play, 0, 1);
        // The sent PendingIntent shows up as a started-service intent carrying the load intent's
        // action.
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        assertEquals(load.getAction(), sent.getAction());
        assertEquals(AudioService.State.Stopped, service.getState());

        // The list the load would yield, under the same id: three sources and titles, an empty
        // string for each entry of the third array, and kinds LIVE, REMOTE, REMOTE.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Saved/list", null);
        expander.expand(new String[]{LIVE, SHOW, SHOW}, new String[]{"a", "b", "Weekly Show"},
                new String[]{"", "", ""}, new String[]{"LIVE", "REMOTE", "REMOTE"});
        // The hand-over finishes once the main looper idles, and the service then plays index 2 as
        // the PLAY intent asked.
        AudioService.onPlaylistLoaded(expander.build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Weekly Show", service.getTitle());
    }

    @Test
    public void timeFormatter() {
        // Minutes get no leading zero and seconds two digits; hours appear from 3600000 ms, so
        // 3723000 ms is 1 h 2 min 3 s and 3599999 ms drops its fraction to "59:59".
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
