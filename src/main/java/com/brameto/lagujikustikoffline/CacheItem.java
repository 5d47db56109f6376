/*
 * A mutable record of one URL in the audio cache, read and written through public fields. The
 * shared empty() instance stands for a URL with no entry.
 */
package com.brameto.lagujikustikoffline;

/**
 * One entry of an AudioCacheMap: the state of a URL in the audio cache, whether its file is
 * downloaded, the name of that file in the cache directory, the temp file a download writes and
 * the saved play progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Built once with an empty file name and state NONE. Because every field is public, a write to
     * it would show in every lookup that returns empty().
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** Name of the cached file inside the cache directory. */
    public String fileName;
    public String tempPath = "";
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** One shared item standing for "not in the cache"; it must not be changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
