/*
 * Scrolls the track info view back to the vertical offset that the Audio132600 screen saved in
 * trackInfoScrollY, with the horizontal offset at 0.
 */
package com.valratro.hati;

import android.widget.ScrollView;

final class Audio132600$RestoreScrollRunnable implements Runnable {

    final Audio132600 audio;
    final ScrollView scrollView;

    Audio132600$RestoreScrollRunnable(final Audio132600 context, final ScrollView scrollview) {
        audio = context;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
