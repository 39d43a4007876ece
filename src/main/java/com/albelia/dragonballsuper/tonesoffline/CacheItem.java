package com.albelia.dragonballsuper.tonesoffline;

/**
 * The cache record of one URL: where its file is, how far it has got, and whether the file is
 * flagged as downloaded.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean flagged;
    public String path = "";
    public int progress;

    /**
     * The item returned for a key that has no record.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
