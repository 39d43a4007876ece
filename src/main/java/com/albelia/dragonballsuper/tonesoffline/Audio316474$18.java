package com.albelia.dragonballsuper.tonesoffline;

final class Audio316474$18 implements Runnable {

	final Audio316474 activity;
    final AudioItem item;

    Audio316474$18(Audio316474 audio316474, AudioItem audioitem) {
        activity = audio316474;
        item = audioitem;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.updateSeekBar();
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
