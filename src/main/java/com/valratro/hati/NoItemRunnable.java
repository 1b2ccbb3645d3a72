/*
 * Closes dialog 3 on the Podcast20360 screen and shows a long toast saying the track info could
 * not be read.
 */
package com.valratro.hati;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {

    final Podcast20360 podcast;

    NoItemRunnable(final Podcast20360 context) {
        podcast = context;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
