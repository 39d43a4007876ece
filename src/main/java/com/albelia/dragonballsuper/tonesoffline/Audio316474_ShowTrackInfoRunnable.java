/*
 * Fills the Audio316474 track-info fields from the item alone, with artist, album, year and
 * Shoutcast text blanked, then replaces dialog 3 with dialog 2.
 */
package com.albelia.dragonballsuper.tonesoffline;

final class Audio316474_ShowTrackInfoRunnable implements Runnable {

	final Audio316474 activity;
    final AudioItem item;

    Audio316474_ShowTrackInfoRunnable(Audio316474 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.updateSeekBar();
        // updateSeekBar has already run above, before these fields are set.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
