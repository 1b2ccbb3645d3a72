/*
 * When its dialog is cancelled, stops a running track-info load of an Audio132600 screen, clears
 * its loader and pending track, and removes dialog 3.
 */
package com.valratro.hati;

import android.content.DialogInterface;

final class Audio132600$ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio132600 audio;

    Audio132600$ProgressCancelListener(final Audio132600 context) {
        audio = context;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // Once these fields are cleared, a second cancel finds no loader and does nothing.
        if (audio.trackInfoLoader != null) {
            audio.trackInfoLoader.cancel(true);
            audio.trackInfoLoader = null;
            audio.pendingTrackItem = null;
            audio.removeDialog(3);
        }
    }
}
