/*
 * Clears the Podcast20360 screen's showingTrackInfo flag, which RemoteInfoCallback sets, when the
 * dialog it listens to is cancelled.
 */
package com.valratro.hati;

import android.content.DialogInterface;

final class Podcast20360$TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Podcast20360 podcast;

    Podcast20360$TrackInfoCancelListener(final Podcast20360 context) {
        podcast = context;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        podcast.showingTrackInfo = false;
    }
}
