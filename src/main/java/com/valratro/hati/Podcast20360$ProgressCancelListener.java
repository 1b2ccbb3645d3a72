/*
 * When the progress dialog is cancelled, stops any pending track-info task and clears its state on
 * the Podcast20360 screen.
 */
package com.valratro.hati;

import android.content.DialogInterface;

final class Podcast20360$ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Podcast20360 podcast;

    Podcast20360$ProgressCancelListener(final Podcast20360 context) {
        podcast = context;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // Does nothing if the task already finished and cleared itself.
        if (podcast.trackInfoTask != null) {
            podcast.trackInfoTask.cancel(true);
            podcast.trackInfoTask = null;
            podcast.loadingItem = null;
            podcast.removeDialog(3);
        }
    }
}
