package com.mivorio.dev236075.app222733;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable so it can be kept in an activity's saved state and
 * passed to services in an Intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The constant names are the values used in the track type string arrays.
     * LIVE is a live stream URL, REMOTE a file on a web server that can be downloaded, ASSET a
     * file bundled under the playlist's audio folder in assets.
     */
    public enum Type {
        LIVE, REMOTE, ASSET;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String source;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        source = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    /**
     * A REMOTE item whose source is an http or https URL.
     */
    public boolean isDownloadable() {
        if (type != Type.REMOTE || source == null) {
            return false;
        }
        String lower = source.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean hasSource() {
        return source != null && source.length() > 0;
    }

    public boolean isLocalAsset() {
        return type == Type.ASSET;
    }

    /**
     * An item with empty texts that stands for "no track"; it matches no real track.
     */
    public static AudioItem empty() {
        AudioItem item = new AudioItem();
        item.source = "";
        item.title = "";
        item.description = "";
        item.type = Type.REMOTE;
        return item;
    }

    /**
     * True when both stand for the same track: the same object, or the same source and type.
     * Texts such as the title may differ between two copies of one track.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.type == b.type && EqualsUtils.equal(a.source, b.source);
    }

    /**
     * The key a source is cached under: the source without surrounding blanks and without a
     * "#fragment", which never changes the file that is fetched. Null gives "".
     */
    public static String cacheKey(String source) {
        if (source == null) {
            return "";
        }
        String key = source.trim();
        int hash = key.indexOf('#');
        if (hash >= 0) {
            key = key.substring(0, hash);
        }
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type &&
                EqualsUtils.equal(source, other.source) &&
                EqualsUtils.equal(title, other.title) &&
                EqualsUtils.equal(description, other.description) &&
                EqualsUtils.equal(artist, other.artist) &&
                EqualsUtils.equal(album, other.album) &&
                EqualsUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{source, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields a playlist entry is made from.
     */
    public static class Builder {
        public String source;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.source = source;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
