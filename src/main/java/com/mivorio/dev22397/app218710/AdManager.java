package com.mivorio.dev22397.app218710;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads, and the calls that
 * wait for an ad run their callback at once.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void getInstance() {
    }

    public static void onActivityCreated(Activity activity) {
    }

    public static void onActivityStarted(Activity activity) {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void onActivityDestroyed(Activity activity) {
    }

    /** Runs then, as no interstitial is shown before the launch. */
    public static void beforeLaunch(Activity activity, Runnable then) {
        then.run();
    }

    /** Runs the launcher, as no interstitial is shown first. */
    public static void launch(Activity activity, Runnable launcher) {
        launcher.run();
    }

    public static void loadContentAd() {
    }

    public static void refresh() {
    }
}
