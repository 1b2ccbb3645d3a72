package com.valratro.hati;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's hooks into each screen's lifecycle (banners in the screen's content layout,
 * an interstitial before another screen opens). The ad service is not part of this build: the hooks show no ads,
 * and an action runs at once.
 */
final class ActivityLifecycleHelper {

    static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onRestart() {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    /** Runs the action, which an interstitial ad would have preceded. */
    static void runAction(Activity activity, ActivityStartAction action) {
        action.run();
    }
}
