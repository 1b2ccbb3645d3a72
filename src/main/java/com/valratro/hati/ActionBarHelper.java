package com.valratro.hati;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/** The action bar of every screen: its title, theme, Up button, and the menu items all screens share. */
final class ActionBarHelper {

    /** Where the Up button of the screen that has one leads. */
    private static Intent upIntent;

    /** The theme the manifest gives the activity. */
    static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        if (themeId != 0) {
            activity.setTheme(themeId);
        }
        refreshActionBar(actionBar, themeId);
    }

    /** Shows the screen's icon and title on its action bar. */
    static void refreshActionBar(ActionBar actionBar, int themeId) {
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String title) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        if (title != null) {
            actionBar.setTitle(title);
        }
    }

    static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    static void setHomeAsUp(ActionBar actionBar, boolean homeAsUp, Intent parentIntent) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setHomeButtonEnabled(homeAsUp);
        upIntent = homeAsUp ? parentIntent : null;
    }

    static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    /** The label of the activity at that place of activity_000_classes. */
    static String getActivityTitle(Context context, int classIndex) {
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[classIndex];
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + className), 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getString(R.string.app_name);
        }
    }

    /** Adds the items every screen's menu has: About, and Settings where the screen has settings. */
    static void addCommonItems(MenuInflater inflater, Menu menu, boolean withPreferences) {
        inflater.inflate(R.menu.common_options_menu, menu);
        if (!withPreferences) {
            menu.removeItem(R.id.preferences);
        }
    }

    static boolean handleMenuItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        if (id == android.R.id.home && upIntent != null) {
            activity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
            return true;
        }
        return false;
    }
}
