/*
 * Shows the result of a track-info lookup for the item in the owner's dialog 2, after removing
 * dialog 3. Title and description come from the item, and artist, album and year come from the
 * result. A null result sets those three to empty strings rather than null, and shoutcast is
 * always blank.
 */
package com.albelia.dragonballsuper.tonesoffline;

final class Audio316476_TrackInfoCallback implements InfoCallback {
    final Audio316476 owner;
    final AudioItem item;

    Audio316476_TrackInfoCallback(Audio316476 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        // The lookup is over: a saved state must not start it again.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(2);
    }
}
