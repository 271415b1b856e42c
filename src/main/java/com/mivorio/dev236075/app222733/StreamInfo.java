package com.mivorio.dev236075.app222733;

/**
 * Information about one track: metadata read from a file, or the status page of a live stream
 * server (listener counts, bitrate and the current song).
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /**
     * Non-zero when the stream server reports its source as online.
     */
    public int online;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int bitRate;

    String title;
    String artist;
    String album;
    String year;
    String description;

    /**
     * Receives the result of an {@link InfoTask}.
     */
    public interface Listener {
        void onInfo(StreamInfo info);
    }

    /**
     * The shared instance that stands for "no information".
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public String getArtist() {
        return artist != null ? artist : "";
    }

    public String getAlbum() {
        return album != null ? album : "";
    }

    public String getYear() {
        return year != null ? year : "";
    }

    public String getDescription() {
        return description != null ? description : "";
    }
}
