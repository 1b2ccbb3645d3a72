package com.valratro.hati;

import android.widget.ScrollView;

final class ScrollToTopRunnable implements Runnable {

    final Podcast20360 podcast;
    final ScrollView scrollView;

    ScrollToTopRunnable(final Podcast20360 context, final ScrollView scrollview) {
        podcast = context;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
