package com.valratro.hati;

/** Shows the track info dialog with the title alone for a track whose file could not be opened. */
final class AssetErrorRunnable implements Runnable {

    final Podcast20360 podcast;
    final AudioItem item;

    AssetErrorRunnable(final Podcast20360 context, final AudioItem audioitem) {
        podcast = context;
        item = audioitem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
