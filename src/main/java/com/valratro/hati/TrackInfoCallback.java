package com.valratro.hati;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio125300 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio125300 context, final AudioItem audioitem) {
        audio = context;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio125300.clearTrackInfo(audio);
        audio.trackInfoTitle = item.getTitle();
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.getArtist();
            audio.trackInfoAlbum = trackinfo.getAlbum();
            audio.trackInfoYear = trackinfo.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoPath = item.getPath();
        Audio125300.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio125300.clearLoadState(audio);
        audio.showDialog(2);
    }
}
