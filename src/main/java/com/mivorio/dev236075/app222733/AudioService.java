package com.mivorio.dev236075.app222733;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with MediaPlayer. Screens bind to it (START action) to
 * read its state, and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions. Changes are
 * reported through local broadcasts, and a foreground notification is shown while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev236075.app222733.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The cache map of the radio screen, where downloaded copies of tracks are recorded.
     */
    private static final String CACHE_MAP_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 28725;

    /**
     * The running service, so the playlist manager's static hand-over calls can reach it. Set in
     * onCreate, cleared in onDestroy; the manager calls from its worker thread.
     */
    private static volatile AudioService instance;

    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean streaming;
    /**
     * Whether a track being prepared starts once ready; a pause during preparation clears it.
     */
    private boolean startWhenPrepared;
    /**
     * A PLAY request for a playlist the service does not hold waits here until the playlist
     * manager hands that list over.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    public static void onPlaylistLoaded(Playlist list) {
        handOver(list);
    }

    public static void onPlaylistExpanded(Playlist list) {
        handOver(list);
    }

    private static void handOver(final Playlist list) {
        final AudioService service = instance;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(list);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // The list is loaded again by the intent the sender gave; playPending starts the
                // track when the playlist manager hands the list over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index >= 0) {
                    startTrack(playlist.itemAt(index));
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.advance(Playlist.AdvanceType.MANUAL);
                if (index >= 0) {
                    startTrack(playlist.itemAt(index));
                } else {
                    stop();
                }
            }
        }
        return START_NOT_STICKY;
    }

    // Player callbacks, on the main thread.
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (startWhenPrepared) {
            mp.start();
            setState(State.Playing);
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
            send(intent);
            showNotification();
        } else {
            setState(State.Paused);
        }
    }

    /**
     * A finished track advances; ONE_TRACK repeat gives the same index, so the track restarts.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int index = playlist != null ? playlist.advance(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (index >= 0) {
            startTrack(playlist.itemAt(index));
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    // State for bound clients.
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist list) {
        playlist = list;
        if (list != null) {
            list.playerState = state;
        }
    }

    public State getState() {
        return state;
    }

    /**
     * The current track's title, or its source when it has none; the no_track text while stopped.
     */
    public String getTitle() {
        AudioItem item = currentItem;
        if (state != State.Stopped && item != null) {
            if (item.title != null && item.title.length() > 0) {
                return item.title;
            }
            if (item.source != null && item.source.length() > 0) {
                return item.source;
            }
        }
        return getString(R.string.no_track);
    }

    /**
     * The track last started; null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Playback position in ms, -1 when no track is prepared.
     */
    public int getPosition() {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlayingOrLoading() {
        return state == State.Playing || state == State.Preparing;
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean isCurrentlyPlaying() {
        return state != State.Stopped;
    }

    /**
     * True when the current track is read from its URL rather than from an asset or the cache.
     */
    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    /**
     * With true, a stopped service starts the playlist's current track (or the first) on its own.
     */
    public void setPlayWhenReady(boolean play) {
        if (play && state == State.Stopped && playlist != null) {
            play(playlist.currentIndex());
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        if (playlist != null && playlist.order != null) {
            return playlist.order;
        }
        return Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * Rewinds the loaded track to its start.
     */
    public void resetPlayback() {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(0);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, 0);
            send(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // Playback.

    /**
     * Plays track index of the playlist. An index of -1 (no track chosen) resumes a paused
     * track, or else starts the first one. The track already loaded is resumed, not restarted.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            if (state == State.Paused) {
                resume();
                return;
            }
            index = 0;
        }
        AudioItem item = playlist.itemAt(index);
        if (item == null) {
            return;
        }
        if (state != State.Stopped && AudioItem.isSame(item, currentItem)) {
            if (state == State.Paused) {
                resume();
            } else {
                startWhenPrepared = true;
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    /**
     * Opens the track's bundled asset, its cached copy or its URL, and prepares it
     * asynchronously; onPrepared starts it.
     */
    private void startTrack(AudioItem item) {
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        startWhenPrepared = true;
        streaming = false;
        setState(State.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));

        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        player = mp;
        try {
            String cachedPath = getCachedPath(item.source);
            if (item.isLocalAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(getAssetPath(item.source));
                try {
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (cachedPath != null) {
                mp.setDataSource(cachedPath);
            } else {
                streaming = true;
                mp.setDataSource(item.source);
            }
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException ex) {
            fail();
        }
    }

    private String getAssetPath(String source) {
        String folder = playlist != null ? playlist.audioFolder : null;
        if (folder != null && folder.length() > 0) {
            return folder + "/" + source;
        }
        return source;
    }

    /**
     * The path of a downloaded copy of source recorded in the screen's cache map, or null.
     */
    static String getCachedPath(String source) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_MAP_FILE);
        if (source != null && map != null && map.isCached(source)) {
            String path = map.getPath(source);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        if (player != null && state == State.Paused) {
            player.start();
            setState(State.Playing);
            showNotification();
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            stopForeground(true);
        } else if (state == State.Preparing) {
            startWhenPrepared = false;
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /**
     * The track could not be opened or played. Stopped is reported before the error, so the
     * error text is what the screen shows last.
     */
    private void fail() {
        AudioItem item = currentItem;
        String name = item == null ? "" :
                (item.title != null && item.title.length() > 0 ? item.title : item.source);
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, name));
        send(intent);
    }

    private void playPending(Playlist list) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(list.playlistId)
                && list.isValidIndex(pendingTrackIndex)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(list);
            play(index);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer mp = player;
            player = null;
            mp.release();
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        Intent open = new Intent(this, Radio28725.class);
        open.putExtra("fromNotification", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(getString(R.string.audio_notification_playing))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }
}
