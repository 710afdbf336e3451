package com.mivorio.dev22397.app218710;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen below the dashboard: sets the layout through the setContentView() hook,
 * sets up the layout's toolbar as the action bar, and navigates Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    // How long after start the content ads are loaded.
    private static final long AD_LOAD_DELAY = 500;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen goes Up by closing itself. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the parent screens, the first one loadable being the Up target. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // The swatch is handed on once the subclass has finished its own onCreate.
            TypedValue value = new TypedValue();
            final boolean resolved = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            final int color = resolved ? value.data : -1;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int textColor = !resolved || ColorUtils.calculateLuminance(color) < 0.5 ? Color.WHITE : Color.BLACK;
                    onToolbarSwatchReady(color, textColor);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /** Runs a while after the screen starts, so that ads load after the content. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar colour (-1 for none) and the text colour that reads on it. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean consumed) {
        super.onCreateOptionsMenu(menu);
        return consumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Class<?> parent = ParentChecker.findParent(this);
                if (parent != null) {
                    startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether an activity has a parent screen to go Up to. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof MivorioActivity && findParent((MivorioActivity) activity) != null;
        }

        // The first parent class that loads and is not the activity's own class.
        static Class<?> findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return null;
        }
    }
}
