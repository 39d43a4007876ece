package com.albelia.dragonballsuper.tonesoffline;

/**
 * Told of every status change of a CacheStore's items.
 */
public interface CacheListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
