/*
 * Receives the tags read for one track, closes dialog 3 and clears the pending task. It then fills
 * the Podcast20360 screen's track info fields and shows dialog 2.
 */
package com.valratro.hati;

final class RemoteInfoCallback implements TrackInfoListener {

    final Podcast20360 podcast;
    final AudioItem item;

    RemoteInfoCallback(final Podcast20360 context, final AudioItem audioitem) {
        podcast = context;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.loadingItem = null;
        podcast.trackInfoTitle = item.getTitle();
        // A null result, from a failed read, still shows the dialog with the title and description
        // and empty artist, album and year.
        if (trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.getArtist();
            podcast.trackInfoAlbum = trackinfo.getAlbum();
            podcast.trackInfoYear = trackinfo.getYear();
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
