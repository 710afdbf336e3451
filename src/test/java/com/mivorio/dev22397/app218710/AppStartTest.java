/*
 * Robolectric tests that follow the app's start from the launcher intent. openDashboard runs the
 * splash, drains the main looper so its launch fires, and builds the dashboard from the intent the
 * splash started. tapEntry and childrenOfDashboard find dashboard entries through the manifest's
 * parentActivityName, so they expect the dashboard's list to follow manifest order. The remaining
 * tests cover the parent check, ColumnGridLayoutManager's column count at several widths, and the
 * splash's delayed launch. Each started intent is taken from the shadow activity, which hands it
 * out once.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the launcher intent, splash -> dashboard, and the dashboard's entries. Also the
 * README's start command: it prints each screen and saves a PNG of it; with -Dstart=ClassName it
 * opens that screen from the dashboard as well.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static DashboardActivity openDashboard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is built as the launcher would build it, so the assert checks that the
        // manifest's launcher entry is the splash.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Screens.show(splash);
        // Runs the tasks the splash posted, so its hand-off to the dashboard has happened before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The splash must be finishing once it has started the dashboard.
        assertTrue(splash.isFinishing());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        // Lets the dashboard's posted work run before its screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
        Screens.show(dashboard);
        return dashboard;
    }

    /** Taps the dashboard entry that opens the given class and returns the intent it starts. */
    static Intent tapEntry(DashboardActivity dashboard, String className) {
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        List<String> names = childrenOfDashboard();
        // The position is the screen's index among the dashboard's children in manifest order.
        // This only matches the tapped row if the adapter lists them in that order.
        int position = names.indexOf(className);
        // Scrolls first, because findViewHolderForAdapterPosition returns null for a row that is
        // not laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    static List<String> childrenOfDashboard() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<String>();
        for (ActivityInfo info : ThemeResolver.getScreens(context)) {
            // A child screen is one whose manifest parent is the dashboard.
            if (DashboardActivity.class.getName().equals(info.parentActivityName)) {
                names.add(info.name);
            }
        }
        return names;
    }

    @Test
    public void launcherIntentReachesDashboard() throws Exception {
        DashboardActivity dashboard = openDashboard();
        assertEquals(context.getString(R.string.app_name), dashboard.getSupportActionBar().getTitle());
        assertFalse("the dashboard has no Up", (dashboard.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Without -Dstart the test checks only the title and the missing Up.
        String start = System.getProperty("start", "");
        if (!start.isEmpty()) {
            // The property is a class name relative to the package, so -Dstart=Foo taps the entry
            // for the package name plus ".Foo".
            Intent intent = tapEntry(dashboard, context.getPackageName() + "." + start);
            // The services that the screen starts run as the system would run them, for 2 seconds.
            PodcastSystem system = new PodcastSystem();
            Activity screen = system.open(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            long end = System.currentTimeMillis() + 2000;
            // The condition turns true once 2000 ms of wall-clock time have passed since end was
            // set.
            system.runUntil(() -> System.currentTimeMillis() > end);
            Screens.show(screen);
            // Stopped only after the screen is printed, so the services have run for the full
            // time.
            system.stop();
        }
    }

    @Test
    public void dashboardListsEveryChildScreenAndStartsTheOneTapped() throws Exception {
        DashboardActivity dashboard = openDashboard();
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        List<String> children = childrenOfDashboard();
        // One cell per child screen, no more and no fewer.
        assertEquals(children.size(), list.getAdapter().getItemCount());
        // A pressed cell's icon takes another colour than an idle one.
        ViewGroup cell = (ViewGroup) list.findViewHolderForAdapterPosition(0).itemView;
        // The icon is expected to be the cell's first child.
        ImageView icon = (ImageView) cell.getChildAt(0);
        ColorFilter idle = icon.getColorFilter();
        cell.setPressed(true);
        assertNotEquals(idle, icon.getColorFilter());
        // Each tap must start exactly the screen of that entry.
        for (String name : children) {
            Intent started = tapEntry(dashboard, name);
            assertEquals(name, started.getComponent().getClassName());
        }
    }

    @Test
    public void parentCheckerFindsLoadableParentOtherThanItself() {
        MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // the dashboard's only parent is itself
        assertFalse(checker.isReachable(dashboard, "material"));
        // An Activity built with new and never set up also has no reachable parent.
        assertFalse(checker.isReachable(new Activity(), "material"));
    }

    @Test
    public void columnCountWidensToTheBaseWidth() {
        // base width 360dp at density 1: 2 columns aim at 180 px each
        int[][] widthToColumns = {{320, 2}, {540, 3}, {720, 4}, {2000, 10}};
        for (int[] row : widthToColumns) {
            // A new manager for each width, so each case starts from the base count of 2.
            ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
            RecyclerView list = new RecyclerView(context);
            list.setLayoutManager(manager);
            // The width that onAttachedToWindow reads comes from this layout. At 320 px, below the
            // base width, the count stays at 2.
            list.layout(0, 0, row[0], 100);
            manager.onAttachedToWindow(list);
            assertEquals("width " + row[0], row[1], manager.getSpanCount());
        }
    }

    @Test
    public void columnCountIsWorkedOutFromTheBaseCountEachTime() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(manager);
        // attached before its first layout: the count follows once the list is laid out
        manager.onAttachedToWindow(list);
        list.layout(0, 0, 540, 100);
        // The manager was attached before the list had a size, so the count is set on this global
        // layout: 3 at 540 px.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, manager.getSpanCount());
        // Attaching again at the same width keeps 3. The count is worked out from the base of 2,
        // not from the 3 already set.
        manager.onAttachedToWindow(list);
        assertEquals(3, manager.getSpanCount());
        list.layout(0, 0, 320, 100);
        // Narrowing to 320 px brings the count back down to 2, so the count can fall as well as
        // rise.
        manager.onAttachedToWindow(list);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void scheduledLaunchWaitsBetweenTheDelayBounds() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // the splash's own launch has no delay
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        // The lower and upper bounds, in milliseconds, of the delay before the launch.
        SplashScreenActivity.scheduleLaunch(1000, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
        // At 990 ms, still under the 1000 ms lower bound, nothing has started.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1010));
        // By 990 + 1010 = 2000 ms, the upper bound, the launch has started.
        assertNotNull(shadowOf(splash).getNextStartedActivity());
    }
}
