package com.albelia.dragonballsuper.tonesoffline;

/**
 * Fills the owner's track info fields from the result, then replaces dialog 3 with dialog 2.
 */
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
		Audio316482.access$5100(owner);
		owner.trackInfoTitle = item.title;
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
		Audio316482.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio316482.access$5300(owner);
		owner.showDialog(2);
	}
}
