package com.valratro.hati;

import android.os.Handler;

/** Runs a screen's progress runnable every half second on the main thread between start() and stop(). */
final class ProgressController implements Runnable {

    private final Handler handler = new Handler();
    private final Runnable tick;

    ProgressController(final Runnable runnable) {
        tick = runnable;
    }

    void start() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, 500L);
    }
}
