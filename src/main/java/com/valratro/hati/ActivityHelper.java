package com.valratro.hati;

import android.app.Activity;
import android.content.Intent;

/** Tells a screen its place among the app's screens: its title and the screen its Up button returns to. */
final class ActivityHelper {

    /** The screen's title: the label of its entry in activity_000_classes, else the app's name. */
    String getTitle(Activity activity, String role) {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(activity.getClass().getSimpleName())) {
                return ActionBarHelper.getActivityTitle(activity, i);
            }
        }
        return activity.getString(R.string.app_name);
    }

    /** The screen the manifest names as this one's parent. */
    Intent getParentIntent(Activity activity, String role) {
        return activity.getParentActivityIntent();
    }
}
