package com.valratro.hati;

import android.widget.ScrollView;

final class ScrollToEndRunnable2 implements Runnable {

    final Audio132600 audio;
    final ScrollView scrollView;

    ScrollToEndRunnable2(final Audio132600 context, final ScrollView scrollview) {
        audio = context;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
