package com.mivorio.dev22397.app218710;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The themes of the app's screens.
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
}
