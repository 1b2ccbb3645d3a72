/*
 * Passes metadata results for one AudioItem to an Audio132600. Loaded metadata goes to
 * onTrackInfoLoaded together with the item captured at construction, while errors may record the
 * failing url.
 */
package com.valratro.hati;

final class Audio132600$MetadataCallback implements MetadataListener {
    final Audio132600 audio;
    final AudioItem item;

    Audio132600$MetadataCallback(final Audio132600 audioactivity, final AudioItem audioitem) {
        audio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
        audio.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 store the url in lastBadHtml; any other code is ignored, so an
        // earlier value stays.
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
