/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info text; the
 * owner serves as the toast's Context.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.widget.Toast;

final class Audio316479_TrackInfoErrorRunnable implements Runnable {
    final Audio316479 owner;

    Audio316479_TrackInfoErrorRunnable(Audio316479 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
