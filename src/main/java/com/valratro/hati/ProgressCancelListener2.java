package com.valratro.hati;

import android.content.DialogInterface;

final class ProgressCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio132600 audio;

    ProgressCancelListener2(final Audio132600 context) {
        audio = context;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        if (audio.trackInfoLoader != null) {
            audio.trackInfoLoader.cancel(true);
            audio.trackInfoLoader = null;
            audio.pendingTrackItem = null;
            audio.removeDialog(3);
        }
    }
}
