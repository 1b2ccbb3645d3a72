package com.valratro.hati;

import android.view.View;

final class PlaylistProgressListener implements Runnable {

    final Podcast20360 podcast;

    PlaylistProgressListener(final Podcast20360 context) {
        podcast = context;
    }

    @Override
    public final void run() {
        if (podcast.timeCurrentView != null) {
            podcast.timeCurrentView.setVisibility(
                    podcast.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
