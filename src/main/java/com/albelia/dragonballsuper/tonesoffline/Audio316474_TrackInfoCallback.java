/*
 * Receives the result of a track info lookup for one AudioItem and copies it into fields of the
 * Audio316474 activity, first clearing the pending lookup state. A null TrackInfo still leads to
 * the dialog, with empty artist, album and year but the item's own title and description. The
 * shoutcast text is always cleared, and the seek bar is updated only after every field is set.
 */
package com.albelia.dragonballsuper.tonesoffline;

final class Audio316474_TrackInfoCallback
        implements InfoCallback {

    final Audio316474 activity;
    final AudioItem item;

    Audio316474_TrackInfoCallback(Audio316474 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        // The lookup is over: a saved state must not start it again.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Unlike the runnable fallback, updateSeekBar runs here after the fields are set.
        activity.showingTrackInfo = true;
        activity.updateSeekBar();
        activity.showDialog(2);
    }
}
