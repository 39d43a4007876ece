/*
 * Takes a track lookup result, clears the owner's pending lookup, fills its track-info fields from
 * the result and item, then refreshes the UI and swaps dialog 3 for dialog 2.
 */
package com.albelia.dragonballsuper.tonesoffline;

final class TrackInfoCallback implements InfoCallback {
	final Audio316482 owner;
	final AudioItem item;

	TrackInfoCallback(Audio316482 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
			TrackInfo result) {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		// The lookup is over: a saved state must not start it again.
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the title and description but with blank
		// artist, album and year.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.refreshPlaybackUi();
		owner.showDialog(2);
	}
}
