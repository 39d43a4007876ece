package com.albelia.dragonballsuper.tonesoffline;

/**
 * Forwards loaded metadata to the owner. On error, only codes -3 and -1 keep the error text in
 * lastBadHtml; other codes are ignored.
 */
final class Audio316479$16 implements RemoteInfoTask.LoadListener {
    final Audio316479 owner;
    final AudioItem item;

    Audio316479$16(Audio316479 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onLoadResult(MetadataInfo metadataInfo) {
        owner.showTrackInfo(item, metadataInfo);
    }

    @Override
    public final void onLoadError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
