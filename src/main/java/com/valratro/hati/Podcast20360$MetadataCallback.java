/*
 * Relays a MetadataLoadTask result to the podcast screen. Loaded figures go to onTrackInfoReady
 * with the item they belong to, and a failed page's URL is stored in lastBadHtml.
 */
package com.valratro.hati;

final class Podcast20360$MetadataCallback implements MetadataListener {

    final Podcast20360 podcast;
    final AudioItem item;

    Podcast20360$MetadataCallback(final Podcast20360 context, final AudioItem audioitem) {
        podcast = context;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
        podcast.onTrackInfoReady(item, metadata);
    }

    // A bad status page is remembered so as not to ask for it again.
    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            case -3:
            case -1:
                podcast.lastBadHtml = url;
                break;
            // MetadataLoadTask reports only -1 and -3, so no other code reaches here from it.
            default:
                break;
        }
    }
}
