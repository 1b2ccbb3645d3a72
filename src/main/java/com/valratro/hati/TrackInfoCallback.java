package com.valratro.hati;

/**
 * Receives track info for an item and fills the activity's track-info fields. The title and
 * description always come from the item, and shoutcast is always blanked. Afterwards it marks
 * track info as showing, clears the load task and shows dialog 2.
 */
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
        Audio125300.clearPendingItem(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null trackinfo blanks artist, album and year rather than leaving values from an
        // earlier track.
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
        Audio125300.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The load task is cleared only after all fields are set, unlike the pending item, which
        // is cleared first.
        Audio125300.clearLoadTask(audio);
        audio.showDialog(2);
    }
}
