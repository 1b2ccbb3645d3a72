package com.valratro.hati;

import android.view.View;

final class ProgressListener implements Runnable {
    final Audio132600 audio;

    ProgressListener(final Audio132600 audioactivity) {
        audio = audioactivity;
    }

    @Override
    public final void run() {
        if (audio.currentTimeView != null) {
            if (audio.trackLoading) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            audio.trackLoading = !audio.trackLoading;
        }
    }
}
