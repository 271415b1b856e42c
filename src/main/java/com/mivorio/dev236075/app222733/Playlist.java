package com.mivorio.dev236075.app222733;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the position of the current one and the rules, playback order
 * and repeat mode, that pick the next track. A playlist is made by a {@link PlaylistExpander} from
 * the parallel track arrays, or read back from a {@link PlaylistFile}.
 */
public class Playlist {

    public enum ExpandMode {NONE, AUTOMATIC}

    public enum PlaybackOrder {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * AUTOMATIC: the current track finished by itself, so ONE_TRACK plays it again. MANUAL: the
     * user asked for the next track, which moves on in every repeat mode.
     */
    public enum AdvanceType {MANUAL, AUTOMATIC}

    /**
     * Shared by every playlist for the shuffle order; made by prepare().
     */
    private static Random random;

    public String playlistId;
    public String title;
    public String source;
    public String path;
    /**
     * Folder under assets that holds the ASSET tracks of this playlist.
     */
    public String audioFolder;
    public ExpandMode expandMode = ExpandMode.NONE;
    public PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpanderState state = PlaylistExpander.ExpanderState.IDLE;
    public AudioService.State playerState = AudioService.State.Stopped;
    public long timestamp;
    public List<AudioItem> tracks;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private int currentIndex = -1;
    /**
     * Tracks played before the current one since the list last started over, oldest first. The
     * shuffle order picks only tracks not in here, and previous() steps back through it.
     */
    private final List<Integer> history = new ArrayList<>();

    Playlist() {
    }

    /**
     * Makes the playlist that was read into the given file.
     */
    public Playlist(PlaylistFile file, Context context) {
        playlistId = file.playlistId;
        title = file.title;
        source = file.source;
        path = file.path;
        audioFolder = file.audioFolder;
        if (file.expandMode != null) {
            expandMode = file.expandMode;
        }
        if (file.order != null) {
            order = file.order;
        }
        if (file.repeatMode != null) {
            repeatMode = file.repeatMode;
        }
        if (file.expanderState != null) {
            state = file.expanderState;
        }
        timestamp = file.timestamp;
        tracks = file.tracks != null ? new ArrayList<>(file.tracks) : null;
        files = file.files;
        titles = file.titles;
        descriptions = file.descriptions;
        trackTypes = file.trackTypes;
    }

    public int size() {
        return tracks == null ? 0 : tracks.size();
    }

    /**
     * Null when the index is outside the list.
     */
    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    public String sourceAt(int i) {
        AudioItem item = itemAt(i);
        return item != null ? item.source : null;
    }

    /**
     * -1 when no track is current.
     */
    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Makes track i the current one; the track it replaces counts as played.
     */
    public void setCurrentIndex(int i) {
        if (i == currentIndex) {
            return;
        }
        if (isValidIndex(currentIndex) && !history.contains(currentIndex)) {
            history.add(currentIndex);
        }
        history.remove(Integer.valueOf(i));
        currentIndex = i;
    }

    public boolean isValidIndex(int i) {
        return tracks != null && i >= 0 && i < tracks.size();
    }

    /**
     * A track can be played when it exists and has a source.
     */
    public boolean isPlayable(int i) {
        AudioItem item = itemAt(i);
        return item != null && item.hasSource();
    }

    /**
     * Steps back and returns the new current index: in shuffle order to the track played before,
     * otherwise to the one above. Before the first track it wraps to the last one with ALL_TRACKS
     * and stays on the first one otherwise. -1 for an empty list.
     */
    public int previous() {
        int n = size();
        if (n == 0) {
            return -1;
        }
        int prev;
        if (order == PlaybackOrder.SHUFFLE && !history.isEmpty()) {
            prev = history.remove(history.size() - 1);
        } else {
            prev = currentIndex - 1;
            if (prev < 0) {
                prev = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
            }
            history.remove(Integer.valueOf(prev));
        }
        currentIndex = prev;
        return prev;
    }

    /**
     * Moves to the next track and returns its index, or -1 when the list has ended (the current
     * index is then left as it was). A track that finished by itself (AUTOMATIC) is played again
     * with ONE_TRACK. SEQUENTIAL goes down the list; SHUFFLE picks at random among the tracks not
     * yet played. With ALL_TRACKS the list starts over once every track was played.
     */
    public int advance(AdvanceType type) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int next;
        if (order == PlaybackOrder.SHUFFLE) {
            List<Integer> candidates = unplayed();
            if (candidates.isEmpty() && repeatMode == RepeatMode.ALL_TRACKS) {
                history.clear();
                candidates = unplayed();
                if (candidates.isEmpty()) {
                    // A single track: starting over means playing it again.
                    candidates.add(currentIndex);
                }
            }
            if (candidates.isEmpty()) {
                return -1;
            }
            prepare();
            next = candidates.get(random.nextInt(candidates.size()));
        } else {
            next = currentIndex + 1;
            if (next >= n) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                history.clear();
                next = 0;
            }
        }
        setCurrentIndex(next);
        return next;
    }

    private List<Integer> unplayed() {
        List<Integer> result = new ArrayList<>();
        for (int i = 0, n = size(); i < n; i++) {
            if (i != currentIndex && !history.contains(i)) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Two playlist objects are the same logical playlist when they carry the same id, whatever
     * their tracks or modes.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        return other == this || (playlistId != null && playlistId.equals(other.playlistId));
    }

    /**
     * A playlist is expanded through the playlist manager only while the device is online.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Sets up what playlists share: the random source of the shuffle order.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Returns the folder part of a path such as "Radio28725/radio_playlist", or null when it has
     * none.
     */
    private static String folderOf(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : null;
    }

    /**
     * Makes a playlist from the parallel track arrays: entry i of files, titles, descriptions and
     * track types describes track i. Settings are put in the public fields, then build() makes
     * the playlist.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {IDLE, STARTING, EXPANDING, DONE, CANCELLED}

        public String playlistId;
        public String source;
        /**
         * Names the playlist as "folder/name"; the folder is where its bundled tracks lie under
         * assets. It is also the playlist id when no id was given.
         */
        public String path;
        public volatile ExpanderState state = ExpanderState.IDLE;
        public List<AudioItem> tracks;
        public long timestamp;
        public ExpandMode expandMode = ExpandMode.NONE;
        public PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Class name of the screen the playlist belongs to.
         */
        public String ownerClass;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /**
         * For a playlist that a screen sets up itself; the id comes from the path.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * For expanding an existing playlist, keeping its id and source.
         */
        public PlaylistExpander(String playlistId, String source) {
            this.playlistId = playlistId;
            this.source = source;
        }

        /**
         * Makes the tracks from the four parallel arrays and keeps the arrays. When any array is
         * missing or the lengths differ, no tracks are made and the list stays null. A cancel()
         * from another thread stops the loop; the state then stays CANCELLED and no timestamp is
         * set. A type name that is no AudioItem.Type constant throws IllegalArgumentException.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpanderState.CANCELLED) {
                return this;
            }
            state = ExpanderState.STARTING;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            tracks = null;
            if (files != null && titles != null && descriptions != null && trackTypes != null &&
                    files.length == titles.length && files.length == descriptions.length &&
                    files.length == trackTypes.length) {
                state = ExpanderState.EXPANDING;
                List<AudioItem> list = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (state == ExpanderState.CANCELLED) {
                        return this;
                    }
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.source = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = AudioItem.Type.valueOf(trackTypes[i]);
                    list.add(item.build());
                }
                tracks = list;
            }
            synchronized (this) {
                if (state != ExpanderState.CANCELLED) {
                    timestamp = System.currentTimeMillis();
                    state = ExpanderState.DONE;
                }
            }
            return this;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The playlist id is the path when none was given; the audio folder is the folder part
         * of the path (or of the id when there is no path).
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId != null ? playlistId : path;
            playlist.source = source;
            playlist.path = path;
            playlist.audioFolder = folderOf(path != null ? path : playlistId);
            playlist.expandMode = expandMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.state = state;
            playlist.timestamp = timestamp;
            playlist.tracks = tracks;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }
    }

    /**
     * A playlist as stored in the app's private files: write() puts it into a stream and load()
     * reads it back, with the same tracks, ids and modes.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {IDLE, READING, READ, WRITING, WRITTEN, CANCELLED, FAILED}

        /**
         * Written first, so a file of another kind fails to load.
         */
        private static final int FORMAT = 0x504c5301;

        /**
         * Another thread may set CANCELLED while a file is read or written.
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /**
         * Modification time of the loaded file, in milliseconds since the epoch.
         */
        public long lastModified;

        String playlistId;
        String title;
        String source;
        String path;
        String audioFolder;
        ExpandMode expandMode;
        PlaybackOrder order;
        RepeatMode repeatMode;
        PlaylistExpander.ExpanderState expanderState;
        long timestamp;
        List<AudioItem> tracks;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            playlistId = playlist.playlistId;
            title = playlist.title;
            source = playlist.source;
            path = playlist.path;
            audioFolder = playlist.audioFolder;
            expandMode = playlist.expandMode;
            order = playlist.order;
            repeatMode = playlist.repeatMode;
            expanderState = playlist.state;
            timestamp = playlist.timestamp;
            tracks = playlist.tracks != null ? new ArrayList<>(playlist.tracks) : null;
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        /**
         * True when the operation was cancelled before it came to an end, so what was read must
         * not be used.
         */
        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the named file from the app's private files. A missing file throws
         * FileNotFoundException; a file that cannot be read throws IOException and leaves the state
         * FAILED. When cancelled while reading, the state stays CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.READING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                if (in.readInt() != FORMAT) {
                    throw new IOException("Not a playlist file: " + filename);
                }
                playlistId = readString(in);
                title = readString(in);
                source = readString(in);
                path = readString(in);
                audioFolder = readString(in);
                expandMode = readEnum(in, ExpandMode.class);
                order = readEnum(in, PlaybackOrder.class);
                repeatMode = readEnum(in, RepeatMode.class);
                expanderState = readEnum(in, PlaylistExpander.ExpanderState.class);
                timestamp = in.readLong();
                int count = in.readInt();
                tracks = count < 0 ? null : new ArrayList<AudioItem>(count);
                for (int i = 0; i < count; i++) {
                    if (state == PlaylistFileState.CANCELLED) {
                        return;
                    }
                    AudioItem item = new AudioItem();
                    item.source = readString(in);
                    item.title = readString(in);
                    item.description = readString(in);
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.year = readString(in);
                    item.type = readEnum(in, AudioItem.Type.class);
                    tracks.add(item);
                }
                files = readArray(in);
                titles = readArray(in);
                descriptions = readArray(in);
                trackTypes = readArray(in);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            } catch (IllegalArgumentException e) {
                // An unknown enum name.
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
            synchronized (this) {
                if (state == PlaylistFileState.READING) {
                    state = PlaylistFileState.READ;
                }
            }
        }

        /**
         * Writes what load() reads back. The caller flushes and closes the stream.
         */
        public void write(DataOutputStream out) throws IOException {
            out.writeInt(FORMAT);
            writeString(out, playlistId);
            writeString(out, title);
            writeString(out, source);
            writeString(out, path);
            writeString(out, audioFolder);
            writeEnum(out, expandMode);
            writeEnum(out, order);
            writeEnum(out, repeatMode);
            writeEnum(out, expanderState);
            out.writeLong(timestamp);
            out.writeInt(tracks == null ? -1 : tracks.size());
            if (tracks != null) {
                for (AudioItem item : tracks) {
                    writeString(out, item.source);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.artist);
                    writeString(out, item.album);
                    writeString(out, item.year);
                    writeEnum(out, item.type);
                }
            }
            writeArray(out, files);
            writeArray(out, titles);
            writeArray(out, descriptions);
            writeArray(out, trackTypes);
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeEnum(DataOutputStream out, Enum<?> value) throws IOException {
            writeString(out, value != null ? value.name() : null);
        }

        private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException {
            String name = readString(in);
            return name != null ? Enum.valueOf(type, name) : null;
        }

        private static void writeArray(DataOutputStream out, String[] array) throws IOException {
            out.writeInt(array == null ? -1 : array.length);
            if (array != null) {
                for (String s : array) {
                    writeString(out, s);
                }
            }
        }

        private static String[] readArray(DataInputStream in) throws IOException {
            int n = in.readInt();
            if (n < 0) {
                return null;
            }
            String[] array = new String[n];
            for (int i = 0; i < n; i++) {
                array[i] = readString(in);
            }
            return array;
        }
    }
}
