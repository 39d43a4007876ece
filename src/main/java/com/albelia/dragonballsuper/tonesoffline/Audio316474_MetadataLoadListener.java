/*
 * Passes the outcome of a RemoteInfoTask metadata load for one AudioItem to the Audio316474
 * activity. A successful result is shown as track info, and some error codes store the failing url
 * in the activity's lastHtml.
 */
package com.albelia.dragonballsuper.tonesoffline;

final class Audio316474_MetadataLoadListener implements RemoteInfoTask.LoadListener {
    final Audio316474 activity;
    final AudioItem item;

    Audio316474_MetadataLoadListener(Audio316474 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onLoadResult(MetadataInfo result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String url, int code) {
        // Only codes -1 and -3 keep the url in lastHtml. Other codes are ignored.
        switch (code) {
            case -1: 
            case -3: 
                activity.lastHtml = url;
                break;
        }

    }
}
