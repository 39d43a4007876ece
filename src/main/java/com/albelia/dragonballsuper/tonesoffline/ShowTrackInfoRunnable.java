/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left blank, then swaps dialog 3 for dialog 2.
 */
package com.albelia.dragonballsuper.tonesoffline;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio316482 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio316482 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.refreshPlaybackUi();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Starts the shown info at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
