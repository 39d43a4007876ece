package com.albelia.dragonballsuper.tonesoffline;

import android.widget.Toast;

final class Audio316474$19
        implements Runnable {

	final Audio316474 activity;

    Audio316474$19(Audio316474 audio316474) {
        activity = audio316474;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
