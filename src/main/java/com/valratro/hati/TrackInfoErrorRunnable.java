package com.valratro.hati;

/** Shows the track info dialog with the title alone for a track whose file could not be opened. */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio132600 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(final Audio132600 context, final AudioItem audioitem) {
        audio = context;
        item = audioitem;
    }

    @Override
    public final void run() {
        // The dialog is removed so that the next showDialog builds it anew with these fields
        // instead of reusing it.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.getTitle();
        // Fields that only tags supply are blanked, so nothing from an earlier track shows.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio132600.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
