/*
 * Holds an activity and an intent so that starting another screen can be handed on as a Runnable
 * and done later, when run() is called.
 */
package com.valratro.hati;

import android.app.Activity;
import android.content.Intent;

/** Opens another screen from a screen. */
final class ActivityStartAction implements Runnable {

    final Activity activity;
    final Intent intent;

    ActivityStartAction(final Activity context, final Intent startIntent) {
        activity = context;
        intent = startIntent;
    }

    @Override
    public final void run() {
        activity.startActivity(intent);
    }
}
