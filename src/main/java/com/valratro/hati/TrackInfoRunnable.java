/*
 * Runnable that shows loaded track details for an Audio132600: it removes dialog 3, applies the
 * captured metadata to the item, resets the scroll offset, sets showingTrackInfo, shows dialog 2
 * and clears the loader.
 */
package com.valratro.hati;

final class TrackInfoRunnable implements Runnable {

    final Audio132600 audio;
    final AudioItem item;
    final StreamMetadata metadata;

    TrackInfoRunnable(final Audio132600 context, final AudioItem audioitem, final StreamMetadata streamMetadata) {
        audio = context;
        item = audioitem;
        metadata = streamMetadata;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio132600.applyStreamMetadata(audio, item, metadata);
        Audio132600.resetTrackInfoScroll(audio);
        // The flag is set before showDialog(2), so it is already true when the dialog is created.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Audio132600.clearTrackInfoLoader(audio);
    }
}
