package com.albelia.dragonballsuper.tonesoffline;

/**
 * The cache records of downloaded audio, keyed by URL. Setters create a missing record; getters
 * of a missing record give NONE, "" or CacheItem.empty().
 */
public interface CacheStore {
    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.CacheState state);

    void setStatus(String key, CacheItem.CacheState state);

    void setPath(String key, String value);

    void setFlagged(String key, boolean value);

    boolean hasItem(String key);

    /**
     * True when the record exists and is flagged as downloaded.
     */
    boolean isCached(String key);

    CacheItem.CacheState getStatus(String key);

    String getPath(String key);

    String getFileName(String key);

    /**
     * A path in the cache directory, named from the key, that no file has yet.
     */
    String createTargetPath(String key);

    String getCacheDirPath();

    CacheItem getItem(String key);

    void setListener(CacheListener listener);
}
