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
        Audio125300.clearTrackInfo(audio);
        Audio125300.clearLoadState(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoPath = item.getPath();
        Audio125300.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
