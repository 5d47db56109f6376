/*
 * Holds what a track info lookup found. The number fields are filled in by the status page parser
 * after construction, while the title is fixed when the object is made.
 */
package com.brameto.lagujikustikoffline;

/**
 * What a track info lookup found. For a live stream these are the values of the SHOUTcast v1
 * status page (7.html); for a file, only the song title is set, to the text of its tags.
 */
public class ShoutcastInfo {
    /**
     * Its title is empty and every count 0; because empty() always returns this one object,
     * callers can compare against it by identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** 1 when the server is online (it has a source), else 0 */
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps */
    int bitrate;

    /**
     * Final and set only in the constructor, unlike the counts that the parser assigns afterwards.
     */
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * The one shared instance that stands for "nothing could be read".
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when unknown.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
