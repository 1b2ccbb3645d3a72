/*
 * Takes the result of a track-info load for an Audio132600 screen and clears the load's state and
 * dialog 3 as a cancel would. It fills the track info fields from the item and the loaded info
 * before it shows dialog 2.
 */
package com.valratro.hati;

final class Audio132600$TrackInfoCallback implements TrackInfoListener {

    final Audio132600 audio;
    final AudioItem item;

    Audio132600$TrackInfoCallback(final Audio132600 context, final AudioItem audioitem) {
        audio = context;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.trackInfoLoader = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year empty, while the title and description still
        // come from the item.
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
        audio.trackInfoDescription = item.getDescription();
        Audio132600.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
