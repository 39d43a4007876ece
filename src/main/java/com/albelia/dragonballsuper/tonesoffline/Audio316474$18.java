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
        Audio316474.access$5100(activity);
        Audio316474.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio316474.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
