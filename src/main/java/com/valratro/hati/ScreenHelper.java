package com.valratro.hati;

import android.app.ListActivity;
import android.graphics.Color;

/** Lets a list screen's background image show through its list. */
final class ScreenHelper {

    static void init(ListActivity activity) {
        activity.getListView().setCacheColorHint(Color.TRANSPARENT);
        activity.getListView().setBackgroundColor(Color.TRANSPARENT);
    }
}
