/*
 * Pauses the episode screen's playback through pausePlayback() whenever the view it is set on is
 * clicked.
 */
package com.valratro.hati;

import android.view.View;

final class PauseClickListener implements View.OnClickListener {

    final Podcast20360_Episode episode;

    PauseClickListener(final Podcast20360_Episode context) {
        episode = context;
    }

    @Override
    public final void onClick(final View view) {
        episode.pausePlayback();
    }
}
