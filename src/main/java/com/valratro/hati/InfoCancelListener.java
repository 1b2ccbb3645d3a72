/*
 * When the attached dialog is cancelled, this clears the activity's showingTrackInfo flag, so
 * track info is no longer marked as shown.
 */
package com.valratro.hati;

import android.content.DialogInterface;

final class InfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio125300 audio;

    InfoCancelListener(final Audio125300 context) {
        audio = context;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        audio.showingTrackInfo = false;
    }
}
