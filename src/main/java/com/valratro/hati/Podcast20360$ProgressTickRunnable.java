/*
 * Each run flips the screen's current-time view between visible and invisible, so repeated runs
 * make it blink; while the view is null, nothing happens.
 */
package com.valratro.hati;

import android.view.View;

final class Podcast20360$ProgressTickRunnable implements Runnable {

    final Podcast20360 podcast;

    Podcast20360$ProgressTickRunnable(final Podcast20360 context) {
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
