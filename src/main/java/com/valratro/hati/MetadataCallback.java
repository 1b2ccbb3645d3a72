/*
 * Sends metadata results for one AudioItem to an Audio125300. Success goes to the static
 * showTrackInfo with the captured item and metadata; some errors record the failing url.
 */
package com.valratro.hati;

final class MetadataCallback implements MetadataListener {

    final Audio125300 audio;
    final AudioItem item;

    MetadataCallback(final Audio125300 context, final AudioItem audioitem) {
        audio = context;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
        Audio125300.showTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Codes -3 and -1 store the url in lastBadHtml; all other codes leave it unchanged.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                break;

            default:
                break;
        }
    }
}
