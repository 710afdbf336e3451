package com.mivorio.dev22397.app218710;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The themes, ids and names of the app's screens.
 */
public final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The theme resource of the activity (its own, else the app's); -1 when it can't be read. */
    public static int resolve(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** The app's name, which shared texts give when they name no track, whatever the theme. */
    public static String getLabel(Activity activity, int themeResId) {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /** The id of the screen with the given class name: its place among the app's screens, or -1. */
    public static int resolveId(Context context, String className) {
        ActivityInfo[] screens = getScreens(context);
        for (int id = 0; id < screens.length; id++) {
            if (screens[id].name.equals(className)) {
                return id;
            }
        }
        return -1;
    }

    /** The name (manifest label) of the screen with the given id, or "" for none. */
    public static String resolveName(Context context, int id) {
        ActivityInfo[] screens = getScreens(context);
        return id >= 0 && id < screens.length ? screens[id].loadLabel(context.getPackageManager()).toString() : "";
    }

    /** The app's screens, in manifest order. */
    static ActivityInfo[] getScreens(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            return new ActivityInfo[0];
        }
    }
}
