/*
 * Scrolls the view to the screen's saved vertical offset, trackInfoScrollY, which is read when the
 * runnable runs, not when it is made.
 */
package com.valratro.hati;

import android.widget.ScrollView;

final class Podcast20360$RestoreScrollRunnable implements Runnable {

    final Podcast20360 podcast;
    final ScrollView scrollView;

    Podcast20360$RestoreScrollRunnable(final Podcast20360 context, final ScrollView scrollview) {
        podcast = context;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
