/*
 * Dialog click handler that sets the owning Audio125300's showingTrackInfo to false, whatever
 * button index arrives in which.
 */
package com.valratro.hati;

import android.content.DialogInterface;

final class InfoOkListener implements DialogInterface.OnClickListener {

    final Audio125300 audio;

    InfoOkListener(final Audio125300 context) {
        audio = context;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        audio.showingTrackInfo = false;
    }
}
