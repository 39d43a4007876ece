package com.albelia.dragonballsuper.tonesoffline;

/**
 * The download cache's settings: downloading and caching are on, and queued items wait to be
 * asked for.
 */
public final class CacheSettings {
    static final boolean CAN_DOWNLOAD = true;
    static final boolean CACHING_ENABLED = true;
    static final boolean AUTO_DOWNLOAD_ENABLED = false;

    private CacheSettings() {
    }

    public static boolean canDownload() {
        return CAN_DOWNLOAD;
    }

    public static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
