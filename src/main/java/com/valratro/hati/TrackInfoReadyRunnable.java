/*
 * On the Podcast20360 screen, removes dialog 3 and shows dialog 2 in its place, holding this
 * item's stream metadata, with the scroll reset to zero.
 */
package com.valratro.hati;

final class TrackInfoReadyRunnable implements Runnable {

    final Podcast20360 podcast;
    final AudioItem item;
    final StreamMetadata metadata;

    TrackInfoReadyRunnable(final Podcast20360 context, final AudioItem audioitem, final StreamMetadata streammetadata) {
        podcast = context;
        item = audioitem;
        metadata = streammetadata;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.setTrackInfo(item, metadata);
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Called after the text, scroll and flag are set, since showDialog prepares the dialog.
        podcast.showDialog(2);
    }
}
