package com.valratro.hati;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {

    final Audio125300 audio;
    final ScrollView scrollView;

    ScrollToEndRunnable(final Audio125300 context, final ScrollView scrollview) {
        audio = context;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
