package com.albelia.dragonballsuper.tonesoffline;

/**
 * A screen's hold on the bound cache service's store. The screens drop it when the cache service
 * disconnects.
 */
final class CacheHandle {
    private CacheHandle() {
    }
}
