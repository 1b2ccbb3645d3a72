/*
 * On the Audio125300 screen, removes dialog 3 and shows dialog 2 in its place, filled with this
 * item and stream metadata, scrolled back and flagged as showing.
 */
package com.valratro.hati;

final class TrackInfoPoster implements Runnable {

    final Audio125300 audio;
    final AudioItem item;
    final StreamMetadata metadata;

    TrackInfoPoster(final Audio125300 context, final AudioItem audioitem, final StreamMetadata streammetadata) {
        audio = context;
        item = audioitem;
        metadata = streammetadata;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio125300.setStreamTrackInfo(audio, item, metadata);
        Audio125300.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // Shown last, so the dialog's preparation inside showDialog sees the new text and flag.
        audio.showDialog(2);
    }
}
