/*
 * When run, this removes dialog 3 and clears the pending item and the load task. It then fills the
 * track-info fields from the item alone, with artist, album, year and shoutcast left blank, marks
 * track info as showing, and shows dialog 2.
 */
package com.valratro.hati;

final class IoErrorPoster implements Runnable {

    final Audio125300 audio;
    final AudioItem item;

    IoErrorPoster(final Audio125300 context, final AudioItem audioitem) {
        audio = context;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio125300.clearPendingItem(audio);
        Audio125300.clearLoadTask(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio125300.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
