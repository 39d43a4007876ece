/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the owner as its Context.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.widget.Toast;

final class Audio316476_TrackInfoErrorRunnable implements Runnable {
    final Audio316476 owner;

    Audio316476_TrackInfoErrorRunnable(Audio316476 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
