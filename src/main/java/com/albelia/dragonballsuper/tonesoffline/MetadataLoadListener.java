/*
 * Passes metadata results to the owner for display; on an error it keeps the returned HTML only
 * for codes -3 and -1.
 */
package com.albelia.dragonballsuper.tonesoffline;

final class MetadataLoadListener implements RemoteInfoTask.LoadListener {
	final Audio316482 owner;
	final AudioItem item;

	MetadataLoadListener(Audio316482 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadResult(
			MetadataInfo metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadError(String badHtml, int httpStatusCode) {
		switch (httpStatusCode) {
		// Any other code is ignored, and the owner's field is left as it was.
		case -3:
		case -1:
			owner.lastBadHtml = badHtml;
			break;
		}
	}
}
