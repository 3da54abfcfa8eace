package com.torravex.iamyoustraykids.musickpop;

/**
 * The cache entry of one source address: its file, whether that file is kept, its state and its
 * progress.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String path;
    public boolean pinned;
    public CacheStatus state = CacheStatus.NONE;
    public int progress;

    /**
     * The one shared entry for an address the cache doesn't hold; it is only read.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
