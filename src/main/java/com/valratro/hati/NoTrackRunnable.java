/*
 * Closes dialog 3 on the Audio132600 screen and shows a long toast saying the track info could not
 * be read.
 */
package com.valratro.hati;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {

    final Audio132600 audio;

    NoTrackRunnable(final Audio132600 context) {
        audio = context;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
