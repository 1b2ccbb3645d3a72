/*
 * When its dialog is cancelled, clears the showingTrackInfo flag on the Audio132600 screen it was
 * built for.
 */
package com.valratro.hati;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio132600 audio;

    TrackInfoCancelListener(final Audio132600 context) {
        audio = context;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        audio.showingTrackInfo = false;
    }
}
