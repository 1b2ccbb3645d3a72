/*
 * On cancel, a running load task is cancelled with interruption allowed, then cleared along with
 * the pending item, and dialog 3 is removed. If there is no load task, nothing happens.
 */
package com.valratro.hati;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio125300 audio;

    ProgressCancelListener(final Audio125300 context) {
        audio = context;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        if (audio.loadTask != null) {
            audio.loadTask.cancel(true);
            Audio125300.clearLoadTask(audio);
            Audio125300.clearPendingItem(audio);
            audio.removeDialog(3);
        }
    }
}
