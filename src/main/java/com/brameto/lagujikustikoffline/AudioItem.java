/*
 * Describes a single playlist track and carries it between components as a Parcelable. trackType
 * decides how uri is read: ASSET items resolve against a playlist folder in the app's assets, the
 * others are URLs, and only http or https URIs count as shareable or downloadable. isSameTrack
 * compares kind, uri and title to tell whether two items stand for the same track.
 */
package com.brameto.lagujikustikoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset file name for a bound-in track, else a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of entries in a track types array, written there by their lower-case names.
     */
    public enum TrackType {
        /** A file bound into the app's assets */
        ASSET,
        /** A file on a server */
        REMOTE,
        /** A live stream, such as Internet radio */
        STREAM,
        /** A playlist file (M3U) standing for the tracks it lists */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Unknown or missing names count as bound-in files.
         */
        static TrackType fromName(String name) {
            // Case is ignored, so "remote" and "REMOTE" both match; null matches no type and falls
            // through to ASSET.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Its public fields can be changed, and any change shows for every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String genre;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The one shared empty item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The asset file of a bound-in track: its uri under the playlist's folder, or the uri alone
     * when the folder is empty.
     */
    public String getAssetPath(String folder) {
        // e.g. folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * True for anything fetched over HTTP; callers rule live streams out themselves.
     */
    public boolean isDownloadable() {
        return !isAsset() && hasShareableUri();
    }

    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        // description, genre, album and year are not compared; two items differing only there are
        // the same track.
        return other != null && trackType == other.trackType && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(genre);
        dest.writeString(album);
        dest.writeString(year);
        // trackType must be set before parcelling, since its name is written here and read back
        // with valueOf.
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads the fields in exactly the order writeToParcel writes them; changing one side
            // means changing the other.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.genre = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
