/*
 * Describes a playlist track by url, title, description and type, plus artist, album and year, and
 * moves it between components as a Parcelable. Two items count as the same track when url and
 * title match, and playback uses that to tell whether a track is already loaded.
 */
package com.ixlerel.dev500880.app1287455;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Kind of a track, named in the screen's track types array. */
    public enum TrackType {
        /** A file bundled in the playlist's asset folder. */
        AUDIO,
        /** A file at an http(s) URL. */
        URL,
        /** A live stream at an http(s) URL. */
        STREAM,
        /** A playlist file that expands into the tracks it lists. */
        PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track types array; unknown names are bundled files. */
        static TrackType fromName(String name) {
            // Matching ignores case, so "stream" gives STREAM; a null or unknown name such as
            // "mp3" gives AUDIO.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    /**
     * One shared instance with mutable fields, so anything set on it is seen by every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

    String title;
    String description;
    String url;
    String artist;
    String album;
    String year;
    TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null against an item does not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with no url and the same title
        // match.
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    /** Only whole files at a URL can be saved for offline use. */
    boolean isDownloadable() {
        return type == TrackType.URL;
    }

    boolean isAsset() {
        return type == TrackType.AUDIO;
    }

    boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR must read in exactly this order: url, title, description, type name, then
        // artist, album, year.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type travels as its name and is rebuilt with valueOf.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
