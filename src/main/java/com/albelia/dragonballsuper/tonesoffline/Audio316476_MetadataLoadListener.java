/*
 * Passes the result of a remote metadata load to its Audio316476 owner for the item it was built
 * with. On error code -1 or -3 it records the failing URL in the owner's lastBadHtml and ignores
 * other codes.
 */
package com.albelia.dragonballsuper.tonesoffline;

final class Audio316476_MetadataLoadListener implements RemoteInfoTask.LoadListener {
    final Audio316476 owner;
    final AudioItem item;

    Audio316476_MetadataLoadListener(Audio316476 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadResult(MetadataInfo metadataInfo) {
        owner.showTrackInfo(item, metadataInfo);
    }

    @Override
    public final void onLoadError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
