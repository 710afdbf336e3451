package com.mivorio.dev22397.app218710;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when run, such as after AdManager.launch has shown its ad.
 */
public class IntentLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
