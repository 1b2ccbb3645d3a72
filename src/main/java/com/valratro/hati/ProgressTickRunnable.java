package com.valratro.hati;

import android.view.View;

/**
 * Each run toggles an Audio125300's current-time view between visible and invisible, keeping
 * currentTimeHidden in step with it.
 */
final class ProgressTickRunnable implements Runnable {

    final Audio125300 audio;

    ProgressTickRunnable(final Audio125300 context) {
        audio = context;
    }

    @Override
    public final void run() {
        // A null view makes the run a no-op, and the flag is left alone.
        if (audio.currentTimeView != null) {
            if (audio.currentTimeHidden) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flip after applying: hidden true led to VISIBLE, so the flag becomes false.
            audio.currentTimeHidden = !audio.currentTimeHidden;
        }
    }
}
