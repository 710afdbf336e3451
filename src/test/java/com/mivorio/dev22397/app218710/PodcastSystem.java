package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the podcast screens start and bind, as the system would: a started
 * IntentService on its own worker, a bound service as the one instance that every client of it
 * shares (robolectric.bindRealServices), and the main looper in between.
 */
final class PodcastSystem {
    private static final String BIND = "PodcastSystem.BIND";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
    private final Map<Class<?>, Service> bound = new HashMap<>();
    private final List<ServiceConnection> connections = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int startId;

    /** Starts the screen with the intent and shows it. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Saves the playlist as the list screen's playlist file, opens the screen and waits for its tracks. */
    <T extends Activity> T openSaved(Class<T> type, Playlist saved) throws Exception {
        new Playlist.PlaylistLoader(saved).write(app, type.getSimpleName() + "_playlist.json");
        T list = open(type, new Intent(app, type));
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == saved.size());
        return list;
    }

    /** Takes the screen to the back and to the front again, as leaving and coming back does. */
    void leaveAndReturn(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == activity) {
                screen.pause().stop().restart().start().resume();
            }
        }
    }

    /** The instance of a bound service that the screens share; bound here too, so it lasts. */
    <T extends Service> T bound(Class<T> type) {
        if (!bound.containsKey(type)) {
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    bound.put(type, (Service) ((ServiceBinder<?>) binder).service.get());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            connections.add(connection);
            app.bindService(new Intent(BIND, null, app, type), connection, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return type.cast(bound.get(type));
    }

    /** Hands the intents that the app has started to their services, until done holds. */
    void runUntil(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else {
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void deliver(Intent intent) throws ClassNotFoundException {
        if (BIND.equals(intent.getAction())) {
            // Robolectric lists each bind among the starts: this is one of bound()'s own.
            return;
        }
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (!IntentService.class.isAssignableFrom(type)) {
            bound(type).onStartCommand(intent, 0, ++startId);
            return;
        }
        if (!started.containsKey(type)) {
            started.put(type, Robolectric.buildService(type).create());
        }
        started.get(type).withIntent(intent).startCommand(0, ++startId);
    }

    /** Ends the screens and then the services, which leave no receivers behind. */
    void stop() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceConnection connection : connections) {
            app.unbindService(connection);
        }
        for (ServiceController<? extends Service> service : started.values()) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
