package com.albelia.dragonballsuper.tonesoffline;

/**
 * Load listener bound to one activity and one item. A successful result goes straight to the
 * activity.
 */
final class Audio316474$16 implements RemoteInfoTask.LoadListener {
    final Audio316474 activity;
    final AudioItem item;

    Audio316474$16(Audio316474 audio316474, AudioItem audioitem) {
        activity = audio316474;
        item = audioitem;

    }

    @Override
    public final void onLoadResult(MetadataInfo result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only codes -1 and -3 keep the message in lastHtml. Other codes are ignored.
        switch (i) {
            case -1: 
            case -3: 
                activity.lastHtml = s;
                break;
        }

    }
}
