/*
 * Shows track info built from the item alone: it removes dialog 3, calls hideRefreshAction and
 * updateSeekBar, blanks artist, album, year and shoutcast, resets the scroll to the top, then
 * opens dialog 2.
 */
package com.albelia.dragonballsuper.tonesoffline;

final class Audio316476_ShowTrackInfoRunnable implements Runnable {
    final Audio316476 owner;
    final AudioItem item;

    Audio316476_ShowTrackInfoRunnable(Audio316476 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
