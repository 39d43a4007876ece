package com.albelia.dragonballsuper.tonesoffline;

/**
 * Given a track's tags on the main thread, or null when they can't be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
