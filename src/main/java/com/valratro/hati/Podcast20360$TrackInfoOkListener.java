/*
 * The OK button of the track info dialog clears the screen's showingTrackInfo flag, so the screen
 * no longer counts the dialog as shown.
 */
package com.valratro.hati;

import android.content.DialogInterface;

final class Podcast20360$TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Podcast20360 podcast;

    Podcast20360$TrackInfoOkListener(final Podcast20360 context) {
        podcast = context;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        podcast.showingTrackInfo = false;
    }
}
