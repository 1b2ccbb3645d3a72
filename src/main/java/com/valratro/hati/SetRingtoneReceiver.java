/*
 * Compares each received broadcast's action with two action strings named after
 * SetRingtoneService, a ringtone set and an error, and keeps the Podcast20360 screen it was built
 * for.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the broadcasts of SetRingtoneService for the Podcast20360 activity. */
public class SetRingtoneReceiver extends BroadcastReceiver {

    final Podcast20360 activity;

    public SetRingtoneReceiver(final Podcast20360 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null; putting the constants first makes the equals calls return false
        // instead of throwing.
        String action = intent.getAction();
        if ("com.valratro.hati.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.valratro.hati.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
