/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService tracking downloads and cache state for each track. onStart binds both
 * services and registers three local broadcast receivers; onStop saves an expandable playlist,
 * cancels the cache sync task, unbinds and unregisters, so the pairing must stay balanced. The
 * playlist is either built at once from four parallel string-array resources or, when expandable,
 * loaded or expanded by Radio28725_PlaylistManager, whose broadcasts replace the playlist field
 * and push it to the audio service. Context-menu actions are keyed by group id and carry the track
 * position as item id; ringtone-type actions pass through a write-settings check and a storage
 * permission request before SetRingtoneService starts. Track info is fetched by background tasks
 * while managed dialog 3 shows progress, then shown in managed dialog 2.
 */
package com.mivorio.dev236075.app222733;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This activity plays audio using a {@link AudioService Service}
 * It uses a json file to read information about which audio to play.
 * The actual audio files can be either local or remote.
 */

public class Radio28725 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether this activity's
     * parent can be reached, passing the "material" string.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Dark muted toolbar color from onToolbarSwatchReady, used as the playback controls
     * background; it keeps its previous value when that callback passes -1.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it under "StatusText" and onCreate can show it again. The
     * Stopped and now-playing handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between cacheConnection.onServiceConnected and onStop or a disconnect; onStart
     * binds the cache service whenever this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew each time the cache service connects and cancelled and dropped in onStop, so at
     * most one reconcile pass belongs to a started activity.
     */
    private SyncCacheTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated once by onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll view to keep the scroll offset across recreation.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description; saved and restored through the
     * instance state and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackTitle through trackDescription strings feed the info dialog; a null or empty value
     * hides that section's heading, divider and text in onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. Non-null means dialog 3 is active; it is parcelled into
     * the saved state so onCreate knows a fetch was under way and onPrepareDialog(3) can start it
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result is delivered.
     */
    InfoTask pendingTask;
    /**
     * Source of the last live stream whose status lookup gave no info; isNewHtml compares against
     * it so the same source is not fetched again. It is assigned from a Runnable posted to the
     * handler and also saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager; it decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    private boolean retainedForConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null when the menu has not been created or the
     * refresh item was removed; the refresh animation puts a ProgressBar into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it once the item is available; also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be shown; cleared by the dialog's OK and cancel handlers
     * and checked by onPrepareDialog(2) before filling views.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheCallback pendingCallback;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the share title resource has not been looked up yet; onCreate resolves it once
     * through ThemeHelper.
     */
    int shareTitleId = -1;

    /**
     * The pending type (1 ringtone, 2 notification, 3 alarm) and track index survive the trip
     * through the settings screen or the permission prompt; -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick successive messages replace the visible text
     * instead of queueing separate toasts.
     */
    private Toast toast = null;
    private int accentColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;

    /**
     * serviceBindRequested is set before bindService returns, so a second onStart or playTrack
     * does not bind again while the first connection is pending; onStop unbinds when either flag
     * is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags decide which context-menu entries addTrackContextMenu offers and which of those
     * actions onContextItemSelected carries out.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink runnable applies next to the current time view; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted Runnables run on that thread; the info
     * task listeners post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once onServiceConnected or updatePlaylistView has dealt with it.
     */
    private int autoPlayTrack = -1;

    /**
     * Request code for the write-settings screen; onActivityResult uses it to pick out that
     * result.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Group id for the track info menu entry; the other entries use literal group ids 1 to 4 and
     * 11 to 19, which onContextItemSelected maps back to actions.
     */
    private static final int TRACK_INFO_MENU_ACTION = 6;

    // local service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; audioService can still be null when
            // that reference yields nothing, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            hasProgressDisplay();
            // Refreshes the title, time and play/pause buttons for the now bound service before
            // its playlist is compared.
            updateNowPlaying();

            // A service that is paused on this activity's playlist gets the time display blinking
            // again, matching what the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist equal to ours, the activity
            // adopts the service's instance so both share one current index and state; when the
            // service holds none or an empty one, ours is handed over. A non-empty, different
            // service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // A track from the launch intent wins over the pending start of track 0; both
                // requests are cleared so neither runs a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Bound from onStart; the flag below stops onStart from binding the cache service
            // again.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            // Makes "audio_cache.dat" the cache service's current map. With no map loaded it is
            // selected directly; with a map loaded but no current file name it is selected with
            // true; when another file is current, that file is saved first and then this one is
            // selected with false.
            final String cacheMapFile = "audio_cache.dat";
            boolean notFound = false;
            if (cacheMapFile.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheMapFile.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.selectCache(cacheMapFile, true);
                        } else {
                            // The old map stays registered under its name for the saver to write.
                            cacheService.save(cacheService.currentFile);
                            cacheService.selectCache(cacheMapFile, false);
                        }
                    }
                } else {
                    cacheService.selectCache(cacheMapFile, false);
                }
            }

            AudioCacheService primaryCacheService = audioCacheService;
            // Unless the cache service's preferences record this file under "notfound_" plus its
            // name, and unless it is already current, AudioCacheLoader is started with the file
            // name and MERGE_AND_DELETE set to true.
            final String primaryCacheMapFile = "Radio28725_cache.dat";
            if (primaryCacheMapFile.length() > 0) {
                if (primaryCacheMapFile.length() > 0) {
                    SharedPreferences preferences = primaryCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                    if (preferences != null) {
                        notFound = preferences.getBoolean("notfound_" + primaryCacheMapFile, false);
                    }
                }
                if (!notFound && !primaryCacheMapFile.equals(primaryCacheService.currentFile)) {
                    Intent intent = new Intent(primaryCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev236075.app222733.extra.FILENAME", primaryCacheMapFile);
                    intent.putExtra("com.mivorio.dev236075.app222733.extra.MERGE_AND_DELETE", true);
                    primaryCacheService.startService(intent);
                }
            }
            // Each connection starts a fresh pass that reconciles cache entries with the playlist
            // on a background thread; the activity reference must be set before execute because
            // doInBackground reads it.
            cacheSyncTask = new SyncCacheTask();
            cacheSyncTask.activity = Radio28725.this;
            cacheSyncTask.execute();
            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Any cached callback is dropped because it belonged to the lost connection.
            cacheServiceBound = false;
            pendingCallback = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * startBlinking posts this runnable through the task's handler after its interval and marks
     * the task running; stopBlinking removes it and forces the time view visible.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service's position and reposts itself one
     * second later only while the service is playing, so the chain ends by itself on pause or
     * stop. A position of -1 shows "0:00"; the seek bar receives -1 itself, which ProgressBar
     * clamps to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                hasProgressDisplay();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(formatTime(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Android activity overload methods...
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio28725_activity_title);

        ViewStub stub;
        // The shared layout holds a ViewStub for controls; it is swapped for the radio controls
        // layout and hidden if inflation returns nothing.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps the id declared on its own root rather than taking a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they live in that
        // layout; all three report to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip relayout of itself when adapter contents
        // change, which notifyDataSetChanged calls here do often.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareTitleId == -1) {
            shareTitleId = ThemeHelper.getShareTitleId(this);
        }

        boolean gettingTrackInfo = false;
        // A shown info dialog or a saved pending item both mean a track-info flow is being
        // restored; gettingTrackInfo then makes the playlist load below pass 0 as maximum age
        // instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title or status text back on screen before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from the manager and a fixed one is built here; otherwise the broadcast from
        // the running job supplies the playlist later.
        if (!Radio28725_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // An expandable playlist is loaded through the manager with a one-day maximum age.
                // When a track info dialog or fetch is being restored, 0 is passed instead.
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist synchronously from four parallel resource arrays. All four
                // must be non-null and equally long or tracks stays null; for example 3 files, 3
                // titles, 3 descriptions and 3 types give three items, but only 2 titles give
                // none. Each type string must equal an AudioItem.Type constant name, or valueOf
                // throws IllegalArgumentException.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio28725/radio_playlist_222733_236075_28725";
                expander.state = Playlist.PlaylistExpander.ExpanderState.IDLE;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Radio28725_track_files);
                String[] titles = res.getStringArray(R.array.Radio28725_track_titles);
                String[] descriptions = res.getStringArray(R.array.Radio28725_track_descriptions);
                String[] typeNames = res.getStringArray(R.array.Radio28725_track_types);
                expander.tracks = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.IDLE;
                boolean cancelled = false;
                if (files != null && titles != null && descriptions != null && typeNames != null &&
                        files.length == titles.length && files.length == descriptions.length &&
                        files.length == typeNames.length) {
                    expander.tracks = new ArrayList<>(files.length);
                    for (int i = 0, n = files.length; i < n; i++) {
                        if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        AudioItem.Type type = AudioItem.Type.valueOf(typeNames[i]);
                        AudioItem.Builder item = new AudioItem.Builder();
                        item.source = files[i];
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.type = type;
                        expander.tracks.add(item.build());
                    }
                }
                // Only a completed build gets a timestamp and the DONE state.
                if (!cancelled) {
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
                }
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a fresh activity both playlist and audioService are still null here, so
                // getPlaylistMode returns SEQUENTIAL.
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                playlist = expander.build();

                // Creates the adapter on first use and restores the saved scroll position.
                updatePlaylistView();
            }
        } else {
            // On recreation the flags were restored from the saved state, so they are recomputed
            // only for a first start; a manager that is expanding shows the refresh spinner until
            // its broadcast arrives.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Radio28725_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // This lets users use the volume keys to modify the media stream volume
        // instead of affecting other sounds while in the app.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are placed into the content ad layout now; onDelayedAdLoad repeats this later.
        AdLoader.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme, since no swatch
        // exists yet.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar with its icon when enabled and removed
        // otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested earlier
        // through startRefreshAnimation starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base activity's overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // addTrackContextMenu stores the track position as the item id and the action as the group
        // id, so the position is read here and the group selects the action; -1 marks an item that
        // is not a track entry.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Keeps the item and shows the progress dialog; onPrepareDialog(3) then starts the
            // actual fetch.
            case TRACK_INFO_MENU_ACTION:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // For each sound type, write-settings access is checked first; when it is missing the
            // settings screen is requested and onActivityResult continues with the storage
            // permission step.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Shares a text built from the track's title, artist, album, year and source, falling
            // back to the app share title when that text is empty.
            case 4: // share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.itemAt(trackIndex);
                        if (audioItem != null) {
                            String shareText = formatListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeHelper.getShareTitle(this, shareTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download and play: a PLAY intent for AudioService carrying the track index, playlist
            // id, manager action prefix, title and a PendingIntent that can reload the playlist
            // file is wrapped in a PendingIntent and handed over with the download, so playback
            // can start once it finishes. Each PendingIntent takes a fresh code from
            // RequestCodes.next(), so earlier ones with equal intents are not matched and reused.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev236075.app222733.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev236075.app222733.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev236075.app222733.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev236075.app222733.extra.PLAYLIST_ID",
                                    list.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev236075.app222733.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio28725_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev236075.app222733.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio28725_PlaylistManager.createLoadIntent(
                                this, "Radio28725_playlist.json");
                        playIntent.putExtra("com.mivorio.dev236075.app222733.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the call is direct; otherwise a
                            // DOWNLOAD intent starts the service with the same source, auto-play
                            // flag and intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.source, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev236075.app222733.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev236075.app222733.extra.FROM_URI",
                                        audioItem.source);
                                downloadIntent.putExtra("com.mivorio.dev236075.app222733.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev236075.app222733.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues the download without auto-play, directly when the cache service is bound and
            // through a DOWNLOAD intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.source);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev236075.app222733.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev236075.app222733.extra.FROM_URI",
                                audioItem.source);
                        downloadIntent.putExtra("com.mivorio.dev236075.app222733.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service and applies only to a QUEUED or DOWNLOADING
            // entry; FileDownloader receives the source, the current time and the active cache map
            // file name.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String source = audioItem.source;
                        if (cacheService.cacheMap != null && source != null && source.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(source);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.mivorio.dev236075.app222733.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev236075.app222733.extra.FROM_URI", source);
                                cancelIntent.putExtra("com.mivorio.dev236075.app222733.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev236075.app222733.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Group 14 is the play entry added by addTrackContextMenu; group 15 plays the same
            // way.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the track is
            // playable; play-when-ready is turned off before the action is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Reset sets the track's stored progress to 0 in the cache service; when the service
            // holds this playlist the playback is reset too. The list is redrawn so the track's
            // progress display updates.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.sourceAt(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.sourceAt(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.source);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev236075.app222733.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev236075.app222733.extra.FROM_URI",
                                audioItem.source);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch still report the item as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and current track are stored before the playlist is rebuilt,
                // so updatePlaylistView can restore them afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            // Prefers what the service is actually playing, its title unless that is the no_track
            // text, followed by its source; otherwise the playlist's current item; and when both
            // give nothing, the generic listening text with the app share title.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isCurrentlyPlaying()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasSource()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.source;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = formatListeningText(playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeHelper.getShareTitle(this, shareTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Both shuffle items return false, so the base activity also gets to handle them.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and current track in the activity's preferences for
        // updatePlaylistView to read back.
        savePlaybackState();
        retainedForConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the item and service references before the activity
        // goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For a managed playlist, the manager's stored status decides the next step: EXPANDED
        // expands again and SAVED loads the saved file with a one-day maximum age; other statuses
        // do nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Radio28725_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are the ones onCreate reads back; the info dialog's scroll offset
        // is taken from its scroll view only while that dialog is showing.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /*
     * Called when the activity is becoming visible...
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a preference change made elsewhere applies
        // on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries the player type extra; the connection callback then syncs
        // playlists and handles auto-play.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev236075.app222733.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev236075.app222733.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev236075.app222733.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so every start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev236075.app222733.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev236075.app222733.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev236075.app222733.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev236075.app222733.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev236075.app222733.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev236075.app222733.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev236075.app222733.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If the service is not yet bound this changes nothing; onServiceConnected calls it again
        // once the binding completes.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A managed playlist is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Radio28725_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, since serviceBindRequested is set before the
        // connection reports in.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes later code look them up again; updateNowPlaying also
        // treats a null title view as the cue to reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play hands this playlist to the service and sends PLAY for the playlist's current
            // index, or index 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.currentIndex();
                    }
                    intent.putExtra("com.mivorio.dev236075.app222733.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev236075.app222733.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // When the service holds this playlist, previous and next are sent to it; otherwise
            // only the local current index moves and the list is redrawn to show the new
            // selection.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE, storing the choice and showing a toast with
            // the new state.
            case R.id.indicator_shuffle:
                Playlist.PlaybackOrder order = getPlaylistMode();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    order = Playlist.PlaybackOrder.SHUFFLE;
                    setPlaylistMode(order, getString(R.string.audio_shuffle_is_on));
                } else {
                    order = Playlist.PlaybackOrder.SEQUENTIAL;
                    setPlaylistMode(order, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent result) {
        // Coming back from the write-settings screen, access is checked again with
        // canWriteSettings rather than from the result code; when granted the stored request
        // continues to the storage permission step, otherwise it is dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                boolean granted = canWriteSettings();
                if (granted) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        setAudioWithPermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the fetched track info and dialog 3 is the indeterminate progress shown
        // while fetching; both are managed dialogs, so onPrepareDialog runs each time they are
        // shown.
        switch (id) {
            case 2: // showing track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from refilling the
                                // dialog and tells onSaveInstanceState not to restore it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: // progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // showing track info
                // Each section below is shown only when its value is non-empty; otherwise its
                // heading, divider and text are all hidden, so an item with only a title shows
                // just the title.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling earlier could be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // getting track info
                // Preparing the progress dialog starts the fetch for pendingTrackItem; if there is
                // none the dialog is removed on the next handler turn.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams get their status page fetched over HTTP unless this source is
                    // the last one that gave no info, in which case empty info is shown at once.
                    if (audioItem.type.isLive()) {
                        // See if we have already seen this html and failed
                        if (isNewHtml(audioItem.source)) {
                            pendingTrackItem = audioItem;
                            final StreamInfo.Listener listener = new StreamInfo.Listener() {
                                @Override
                                public void onInfo(StreamInfo info) {
                                    showStreamInfo(audioItem, info);
                                }
                            };
                            HttpInfoTask task = new HttpInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.source});
                            return;
                        }
                        showStreamInfo(audioItem, StreamInfo.empty());
                        return;
                    }
                    pendingTrackItem = audioItem;
                    // For recorded tracks the listener fills the fields from the returned
                    // metadata, using "" for any missing value, keeps the item's description, and
                    // swaps the progress dialog for the info dialog.
                    final StreamInfo.Listener listener = new StreamInfo.Listener() {
                        @Override
                        public void onInfo(final StreamInfo info) {
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // Posting runs the dialog swap on the handler's thread, whatever
                                // thread the task calls the listener on.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Info counts as missing when null or the shared empty
                                        // instance, compared by identity.
                                        boolean hasInfo = info != null && info != StreamInfo.empty();
                                        String title = hasInfo ? info.getTitle() : null;
                                        trackTitle = title != null ? title : "";
                                        String artist = hasInfo ? info.getArtist() : null;
                                        trackArtist = artist != null ? artist : "";
                                        String album = hasInfo ? info.getAlbum() : null;
                                        trackAlbum = album != null ? album : "";
                                        String year = hasInfo ? info.getYear() : null;
                                        trackYear = year != null ? year : "";
                                        trackShoutcast = "";
                                        trackDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor; a playlist audio
                    // folder is prefixed, so folder "music" and source "a.mp3" open "music/a.mp3".
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String path = audioItem.source;
                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackTitle = audioItem.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other source is handed to the stream metadata task by its address
                    // string.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{audioItem.source});
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio28725_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int lightMutedColor) {
        // -1 means no dark swatch was found, so the controls keep their background; the light
        // color goes to applyThemeColors, where -1 means falling back to the theme.
        if (darkMutedColor != -1) {
            swatchColor = darkMutedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(lightMutedColor);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void addTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id and the action as its group id, which
        // is how onContextItemSelected decodes them; the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.itemAt(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_MENU_ACTION, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
            // The playback and download entries are offered as onContextItemSelected allows them.
            menu.add(14, position, 0,
                    R.string.audio_context_menu_play);
            // The playlist is non-null here from the outer check. Pause and stop are offered only
            // when the service holds this playlist and the track is playable; reset also when both
            // services are bound.
            boolean held = audioService != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
            if (held) {
                menu.add(16, position, 0,
                        R.string.audio_context_menu_pause);
                menu.add(17, position, 0,
                        R.string.audio_context_menu_stop);
            }
            if (held || audioService != null && audioCacheService != null) {
                menu.add(18, position, 0,
                        R.string.audio_context_menu_reset);
            }
            // Download entries are offered only for downloadable, non-live items; cancel only
            // while the entry is QUEUED or DOWNLOADING, and delete only for a cached item.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                menu.add(11, position, 0,
                        R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0,
                        R.string.audio_context_menu_download);
            }
            if (audioItem != null && audioCacheService != null) {
                CacheItem.Status status = audioCacheService.getCacheItem(audioItem.source).status;
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                if (audioCacheService.isCached(audioItem.source)) {
                    menu.add(19, position, 0,
                            R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // setAudioWithPermission passes the sound type as the request code, so codes 1 to 3 here
        // map to ringtone, notification and alarm; the pending request is cleared whatever the
        // result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Helper methods...
    private static boolean needsPlaylistRefresh() {
        return false;
    }

    private static boolean hasProgressDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean startedAnimation = false;
        if (refreshMenuItem != null) {
            startedAnimation = true;
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
        }
        startProgressWhenReady = !startedAnimation;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Also clears a remembered request so a later menu creation does not start a spinner.
        startProgressWhenReady = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // Identity of the playlist is decided by Playlist.isSameAs, not by reference.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updateControls(boolean playing) {
        // The pause button appears only when playing and the service holds this playlist;
        // otherwise the play button shows.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            BlinkTask task = blinkTask;
            // The running flag keeps a second call from posting the runnable again while one is
            // already scheduled.
            if (!task.running) {
                task.handler.postDelayed(task.runnable, task.interval);
                task.running = true;
            }
        }
    }

    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            BlinkTask task = blinkTask;
            task.handler.removeCallbacks(task.runnable);
            task.running = false;
            // Forcing the view visible keeps a stopped blink from leaving the time hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The request is stored first because the permission result arrives in
     * onRequestPermissionsResult. Without storage permission either a rationale dialog precedes
     * the request or it is made directly, with the sound type as request code; with it, the sound
     * is set at once and the request cleared.
     */
    private void setAudioWithPermission(int type, int pos) {
        pendingPermissionType = type;
        pendingPermissionItem = pos;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission. The result will be received in onRequestPermissionResult().
                                        ActivityCompat.requestPermissions(Radio28725.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // request the permission.
                // result comes in onRequestPermissionResult
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setTrackAs(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M write-settings access is part of the install, so only later versions
        // ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the request and, after confirmation, opens the write-settings screen for this
     * package; onActivityResult with WRITE_SETTINGS_REQUEST_CODE continues. Declining or
     * cancelling drops the stored request.
     */
    private void requestWriteSettingsPermission(
            int requestType, int requestPosition) {
        pendingPermissionType = requestType;
        pendingPermissionItem = requestPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission. The result will be received in onActivityResult().
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev236075.app222733"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button argument;
        // cancelling calls the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and that a ringtone is only set on a device with a phone radio; the first
     * failing check shows a toast, otherwise SetRingtoneService gets the item, audio folder and
     * RingtoneManager type.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        String error = null;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;
                if (item != null) {
                    boolean isLiveStream = item.type.isLive();
                    if (isLiveStream) {
                        error = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isTelephony = hasTelephony();
                        if (!isTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            error = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev236075.app222733.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev236075.app222733.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev236075.app222733.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            error = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item is looked up in the adapter's playlist; nothing is sent unless both that item and
     * the service exist. The cleared title view makes updateNowPlaying reload the title; if the
     * service is not bound yet, the PLAY intent is also used to bind it.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (adapter.playlist != null ? adapter.playlist.itemAt(trackNumber) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev236075.app222733.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The mode is applied to the service and the local playlist and stored as its enum name under
     * "REPEAT_MODE"; commit writes synchronously.
     */
    private void setRepeatMode(final Playlist.RepeatMode newValue, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }
        if (playlist != null) {
            playlist.repeatMode = newValue;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newValue.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The order is set on both the local and the service playlist, which may be different objects,
     * and stored as its enum name under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(final Playlist.PlaybackOrder newValue, final String toastText) {
        if (playlist != null) {
            playlist.order = newValue;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = newValue;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newValue.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev236075.app222733.AudioActivity", MODE_PRIVATE);
    }

    /**
     * An empty playlist built here is published as the manager's current playlist, then the
     * manager is asked to fill it from the four resource arrays and save it to the JSON file. The
     * spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio28725_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio28725/radio_playlist_222733_236075_28725";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.order = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClass = getClass().getName();
        Radio28725_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio28725_track_files);
        intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio28725_track_titles);
        intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio28725_track_descriptions);
        intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio28725_track_types);
        intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME", "Radio28725_playlist.json");
        intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * maxAgeMillis is passed as is to the playlist manager. Callers here use one day or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The outcome arrives as PLAYLIST_LOADED, which replaces the playlist, or
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent intent = new Intent("com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.action.LOAD", null,
                this, Radio28725_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME", "Radio28725_playlist.json");
        intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.action.SAVE", null,
                this, Radio28725_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.FILENAME", "Radio28725_playlist.json");
        // The manager takes the playlist from its static current playlist, so it must be set
        // before the SAVE intent is sent.
        Radio28725_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so list position and
        // listeners stay in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending auto-play starts only while the service is playing or loading, or paused on
        // another playlist; either way autoPlayTrack is cleared. With no pending request the
        // method returns without touching startPlaybackPending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPlayingOrLoading()
                        || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPlayingOrLoading()
                        || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPlaybackPending = false;
        }
    }

    private void applyThemeColors(int lightMutedColor) {
        // -1 takes the primary color of the toolbar theme when that attribute resolves; otherwise
        // the given swatch color is used. The play, pause and stop icons are tinted with SRC_IN
        // and the title and time text recolored.
        if (lightMutedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            accentColor = lightMutedColor;
        }
        accentTextColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.PlaybackOrder getPlaylistMode() {
        // Order comes from the local playlist first, then the service, then SEQUENTIAL.
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * PlaylistManagerReceiver applies this to each loaded or expanded playlist, so those start
     * with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Helper Intent handling...
    private boolean isNewHtml(String html) {
        // A null source is never treated as new, so it gets empty info without a fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds "title (artist, album, year) source" with only the present parts; for example title
     * "Song", artist "A", year "1999" and source "s.mp3" give "Song (A, 1999) s.mp3". Without a
     * title only the source is used, and the result is always wrapped in the listening_to string.
     */
    private String formatListeningText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                if (audioItem.hasSource()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.source;
                }
                title = text;
            } else {
                final String source = audioItem.source;
                if (source != null && source.length() > 0) {
                    title = source;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private void showStreamInfo(final AudioItem audioItem, final StreamInfo info) {
        // Clears the pending fetch state right away and does the dialog swap on the handler
        // thread.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A status page that gave no info is remembered, so it is not fetched again.
                    if (info == null || info == StreamInfo.empty()) {
                        lastBadHtml = audioItem.source;
                    }
                }
            });
        }
    }

    /**
     * With real info the title gains the stream description after a blank line, and the status
     * text lists online or offline (online nonzero means online), current listeners against the
     * limit, peak, maximum and bitrate, one per line; otherwise only the item's title is kept.
     * Artist, album and year are always blanked.
     */
    private void setStreamTrackInfo(AudioItem audioItem, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            trackTitle = info.getDescription().length() > 0 ?
                    audioItem.title + newline + newline + info.getDescription() : audioItem.title;
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.listenerLimit) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitRate);
        } else {
            trackTitle = audioItem.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the view cannot be found, so the text survives into the saved state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Audio cache handling...
    private boolean isCachedFileAvailable(String fileName) {
        // True when the named file exists in the cache map's directory; an empty or null name is
        // never available.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.cacheMap.getDirectory(), fileName).exists();
    }

    // Audio service handling...
    private void updateNowPlaying() {
        // Acts only when the service holds this playlist. The title is reloaded from the service
        // only when the cached title view was cleared, and the progress chain starts once while
        // playing; when not currently playing the time shows "0:00".
        if (audioService != null && isPlayingCurrentPlaylist()) {
            boolean playing = audioService.isCurrentlyPlaying();
            if (playing) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTitle());
                }
                int pos = audioService.getPosition();
                String timeCode;
                if (pos != -1) {
                    timeCode = TimeFormatter.format(pos);
                } else {
                    timeCode = "0:00";
                }
                setTimeText(timeCode);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    // Broadcast receivers
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes
            // the activity's state.
            String action = intent.getAction();
            if (!"com.mivorio.dev236075.app222733.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev236075.app222733.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are acted on only while the service holds this playlist, so events from
            // another playlist's playback leave this screen unchanged.
            if (!isPlayingCurrentPlaylist()) {
                return; // ignore messages from other playlists
            }
            if ("com.mivorio.dev236075.app222733.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.STATE");
                intent.getIntExtra("com.mivorio.dev236075.app222733.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and zeroes the progress;
                // Stopped resets progress and blanks the title unless it already shows no_track;
                // Paused makes the time blink.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        needsPlaylistRefresh();
                        hasProgressDisplay();
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so per-track state is shown for the
                // right row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev236075.app222733.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, 0 when absent.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev236075.app222733.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                } else {
                    hasProgressDisplay();
                    final int pos = intent.getIntExtra("com.mivorio.dev236075.app222733.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            } else if ("com.mivorio.dev236075.app222733.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                // An empty text shows no_track; when the service is stopped and the screen shows
                // something other than no_track, the title is blanked instead.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev236075.app222733.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev236075.app222733.broadcast.ERROR".equals(action)) {
                final String text = intent.getStringExtra("com.mivorio.dev236075.app222733.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // For LOADED, updateService is computed before the field is replaced, comparing the
            // service's playlist with the old local one. getPlaylistMode also still sees the old
            // playlist, so its shuffle order carries over to the new list, while repeat is set to
            // OFF.
            final String action = intent.getAction();
            if ("com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaybackOrder order = getPlaylistMode();
                Playlist list = Radio28725_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.order = order;
                    // Maps the service's current track into the new list and hands the list to the
                    // service before the adapter shows it.
                    setPlaylistFromManager(playlist);
                    updatePlaylistView();
                    // The loaded list is saved back through the manager, refreshing its stored
                    // file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    needsPlaylistRefresh();
                    hasProgressDisplay();
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so one is built from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as LOADED except that no save is sent here, since expandPlaylist already
                // asked the manager to save after expanding; the spinner stops either way.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaybackOrder order = getPlaylistMode();
                Playlist list = Radio28725_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.order = order;
                    setPlaylistFromManager(playlist);
                    updatePlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev236075.app222733.Radio28725.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs a reaction, stopping the spinner; load and save
                // errors are ignored.
                String statusID = intent.getStringExtra("com.mivorio.dev236075.app222733.PlaylistManager.extra.STATUS");
                if (statusID != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusID);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void setPlaylistFromManager(Playlist localList) {
        // Compares the service's playlist with the field playlist, which callers set to localList
        // first, field by field. If they differ but Playlist.isSameAs matches, the service's
        // current item is located in localList, first by equals and then by case-insensitive
        // source, for example service item "B.mp3" against tracks "a.mp3" and "b.mp3" gives index
        // 1. If isSameAs fails the method returns without handing the list over.
        if (audioService != null && localList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist comparePlaylist = playlist;
                boolean same = comparePlaylist == servicePlaylist ||
                        comparePlaylist instanceof Playlist &&
                                EqualsUtils.equal(servicePlaylist.title, comparePlaylist.title) &&
                                EqualsUtils.equal(servicePlaylist.playlistId, comparePlaylist.playlistId) &&
                                EqualsUtils.equal(servicePlaylist.expandMode, comparePlaylist.expandMode) &&
                                EqualsUtils.equal(servicePlaylist.audioFolder, comparePlaylist.audioFolder) &&
                                EqualsUtils.equal(servicePlaylist.order, comparePlaylist.order) &&
                                EqualsUtils.equal(servicePlaylist.state, comparePlaylist.state) &&
                                EqualsUtils.equal(servicePlaylist.repeatMode, comparePlaylist.repeatMode) &&
                                EqualsUtils.equal(servicePlaylist.timestamp, comparePlaylist.timestamp) &&
                                EqualsUtils.equal(servicePlaylist.tracks, comparePlaylist.tracks) &&
                                EqualsUtils.equal(servicePlaylist.path, comparePlaylist.path);
                if (!same) {
                    if (!servicePlaylist.isSameAs(localList)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.currentIndex();
                    // The service's own index is kept only when it points at the item the service
                    // is actually playing; otherwise the index is searched for.
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.itemAt(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (playItem != null) {
                            if (localList.tracks != null) {
                                for (int i = 0, n = localList.tracks.size(); i < n; i++) {
                                    if (playItem.equals(localList.tracks.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                String source = playItem.source;
                                if (localList.tracks != null && source != null) {
                                    for (int i = 0, n = localList.tracks.size(); i < n; i++) {
                                        if (source.equalsIgnoreCase(localList.tracks.get(i).source)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (localList.isValidIndex(currentIndex)) {
                        localList.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's player state so the adapter shows the right play state for
                // the current row.
                localList.playerState = audioService.getState();
            }
            audioService.setPlaylist(localList);
            audioService.playerType = 3;
        }
    }

    // Cache map updating...
    final class SyncCacheTask extends AsyncTask<Object, Object, Object> {
        Radio28725 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            // Runs on a background thread and reads the activity's fields through the reference
            // set before execute; the loops stop early once the task is cancelled.
            final Playlist playlist = activity.playlist;
            boolean updatedCache = false;
            if (playlist != null && activity.audioCacheService != null) {
                final String state = Environment.getExternalStorageState();
                final boolean storageReadable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                final boolean canDownload = NetworkUtils.canDownload();
                boolean canCache;

                if (activity.audioService != null) {
                    final boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem current = isActivePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // With the service bound, the items not current in the active playlist that
                    // still say PLAYING or STREAMING become STOPPED, and the current item takes
                    // STREAMING, PLAYING or PAUSED from the service.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            final String cacheItemSource = item.source;
                            // Current-item matching compares cache keys ignoring case, not the raw
                            // sources.
                            final boolean isCurrentItem = current != null && item.source != null
                                    && current.source != null &&
                                    AudioItem.cacheKey(item.source).equalsIgnoreCase(AudioItem
                                            .cacheKey(current.source));
                            if (activity.audioCacheService.isReady(cacheItemSource)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(cacheItemSource);
                                // A temporary entry loses its cached flag when storage is
                                // unreadable or its file is gone; a DOWNLOADED entry is checked
                                // the same way and marked cached, or reset to NONE when the file
                                // is missing.
                                if (cacheItem.temporary) {
                                    canCache = storageReadable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!canCache) {
                                        activity.audioCacheService.setCached(cacheItemSource, false);
                                        updatedCache = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Make sure files actually exist...
                                    canCache = storageReadable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (canCache) {
                                        activity.audioCacheService.setCached(cacheItemSource, true);
                                    } else { // File not found!
                                        activity.audioCacheService
                                                .setStatus(cacheItemSource, CacheItem.Status.NONE);
                                    }
                                    updatedCache = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // QUEUED entries are queued again when NetworkUtils allows
                                // downloading and the item is downloadable and not live.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.queueDownload(item.source);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!isActivePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(
                                            cacheItemSource, CacheItem.Status.STOPPED);
                                    updatedCache = true;
                                }
                            }
                            if (isActivePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                cacheItemSource, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                cacheItemSource, CacheItem.Status.PLAYING);
                                    }
                                    updatedCache = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            cacheItemSource, CacheItem.Status.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service bound only the file checks run; playing statuses are
                    // left untouched because there is no current item to compare.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            final String cacheItemSource = item.source;
                            if (activity.audioCacheService.isReady(cacheItemSource)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(cacheItemSource);
                                if (cacheItem.temporary) {
                                    canCache = storageReadable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!canCache) {
                                        activity.audioCacheService.setCached(cacheItemSource, false);
                                        updatedCache = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Make sure files actually exist...
                                    canCache = storageReadable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (canCache) {
                                        activity.audioCacheService.setCached(cacheItemSource, true);
                                    } else { // File not found!
                                        activity.audioCacheService
                                                .setStatus(cacheItemSource, CacheItem.Status.NONE);
                                    }
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updatedCache);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The list is redrawn only if a cache entry changed and the task was not cancelled.
            final Boolean updatedCache = (Boolean) result;
            if (!isCancelled() && updatedCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
