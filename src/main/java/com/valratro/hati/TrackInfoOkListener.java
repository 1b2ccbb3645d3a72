/*
 * Clears the Audio132600 screen's showingTrackInfo flag on any click in the dialog it listens to,
 * whichever button was pressed.
 */
package com.valratro.hati;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Audio132600 audio;

    TrackInfoOkListener(final Audio132600 context) {
        audio = context;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        audio.showingTrackInfo = false;
    }
}
