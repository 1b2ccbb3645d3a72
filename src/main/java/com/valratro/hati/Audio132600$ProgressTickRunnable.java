/*
 * Each run flips the Audio132600's current-time view between visible and invisible and records the
 * new state in currentTimeHidden.
 */
package com.valratro.hati;

import android.view.View;

final class Audio132600$ProgressTickRunnable implements Runnable {
    final Audio132600 audio;

    Audio132600$ProgressTickRunnable(final Audio132600 audioactivity) {
        audio = audioactivity;
    }

    @Override
    public final void run() {
        // With no view nothing changes, including the flag.
        if (audio.currentTimeView != null) {
            if (audio.currentTimeHidden) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag now matches the state just applied: false before the run means INVISIBLE
            // was set and the flag becomes true.
            audio.currentTimeHidden = !audio.currentTimeHidden;
        }
    }
}
