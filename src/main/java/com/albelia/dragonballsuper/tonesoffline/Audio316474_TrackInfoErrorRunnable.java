/*
 * Ends a failed track-info lookup on an Audio316474 screen: dialog 3 is removed and a long toast
 * reports that the track info could not be fetched.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.widget.Toast;

final class Audio316474_TrackInfoErrorRunnable
        implements Runnable {

	final Audio316474 activity;

    Audio316474_TrackInfoErrorRunnable(Audio316474 activity) {
        this.activity = activity;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
