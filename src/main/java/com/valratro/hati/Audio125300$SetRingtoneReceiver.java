/*
 * Tells apart, by their full action strings, the two outcomes that SetRingtoneService broadcasts
 * to an Audio125300 screen: the ringtone was set, or an error occurred.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the broadcasts of SetRingtoneService for the Audio125300 activity. */
public class Audio125300$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio125300 activity;

    public Audio125300$SetRingtoneReceiver(final Audio125300 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action matches neither branch, because equals is called on the constant string.
        if ("com.valratro.hati.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.valratro.hati.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
