/*
 * Drives the audio cache service end to end against an HTTP server on localhost, running by hand
 * the downloader and other services that the cache starts. Each test first starts the cache
 * service, which registers the broadcast recorder. runUntil then keeps doing three things until a
 * condition on the recorded broadcasts or files holds: it delivers any intent the app started,
 * ends services that stopped themselves, and idles the main looper. The tests share three pieces
 * of state: the list of recorded intents, the running controllers keyed by class name, and one
 * start id counter. Broadcast actions are matched by the CACHE and DOWNLOADER prefixes, and extras
 * by EXTRA.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with FileDownloader and the cache file services, downloading from an HTTP
 * server on localhost. The services the app starts are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "com.mivorio.dev22397.app218710.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.mivorio.dev22397.app218710.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev22397.app218710.extra.";
    /**
     * 3 << 20 is 3,145,728 bytes. The slow handler first sends all but 1 << 20 of them, so a
     * progress broadcast can arrive while the download is still running.
     */
    private static final int SLOW_SIZE = 3 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by fully qualified class name, so a later intent for the same class reaches the
     * running instance instead of creating a second one. An entry is removed when its service is
     * ended.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds the id of the most recent start of each service. A stopSelf id is compared with it, so
     * a service ends only when it stops with the id of its latest start.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all services, incremented before each start, so ids start at 1 and never
     * repeat within a test.
     */
    private int startId;
    /**
     * Captured while the progress broadcast is handled, so the assertion sees what the
     * notification showed at that moment even after the foreground state ends.
     */
    private Notification progressNotification;
    /**
     * Body of /track.mp3. setUp fills it with a varying pattern, so the file comparison catches
     * missing or shifted bytes.
     */
    private final byte[] track = new byte[3000];
    /**
     * Stays at one until the cancel test or tearDown counts it down, which lets the slow handler
     * send its last part.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /**
     * Records every local broadcast in arrival order. received() returns the earliest one of an
     * action, and files() collects all of them.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if ((DOWNLOADER + "PROGRESS").equals(intent.getAction())) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progressNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted before any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The product wraps when cast to a byte; for example i = 40 gives 280, which is stored as
        // 24.
        for (int i = 0; i < track.length; i++) track[i] = (byte) (i * 7);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool keeps /slow.mp3, while it blocks on slowRest, from holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the exact length with an audio/mpeg type, so the download is accepted and
            // its total size is known.
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            // An HTML type with a six-byte body; the downloader refuses it with "Unacceptable
            // content-type."
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        // Sends two thirds of a 3 MiB track, then the rest once slowRest is released.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full length even though only part of the body is sent before the wait,
            // so the client keeps waiting instead of seeing an end of stream.
            exchange.sendResponseHeaders(200, SLOW_SIZE);
            OutputStream body = exchange.getResponseBody();
            // Sends 2 MiB of zeros: SLOW_SIZE minus the final 1 << 20.
            body.write(new byte[SLOW_SIZE - (1 << 20)]);
            // Flushing pushes the first part to the client, so it can report progress while the
            // handler waits.
            body.flush();
            try {
                // The ten-second cap keeps a server thread from waiting forever when nothing
                // releases the latch. If the wait times out, the rest is still written.
                slowRest.await(10, TimeUnit.SECONDS);
                body.write(new byte[1 << 20]);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

    }

    @After
    public void tearDown() {
        // Releases any blocked slow handler before the services and server go away.
        slowRest.countDown();
        // Destroys every service still running, so none outlive the test.
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    @Test
    public void downloadedTrackIsCachedAndPlaysFromItsFile() throws Exception {
        AudioCacheService cache = startCacheService();
        String uri = base + "/track.mp3";

        assertTrue(cache.download(uri, false));
        // download only asks for the FileDownloader to start; runUntil delivers that start and
        // pumps broadcasts until the cache reports the file as downloaded.
        runUntil(() -> received(CACHE + "DOWNLOADED") != null);

        Intent progress = received(DOWNLOADER + "PROGRESS");
        // The first recorded progress broadcast already carries all 3000 bytes, both as bytes read
        // and as total.
        assertEquals(track.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(track.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(track.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        // Once the download is done, the service has left the foreground state.
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(uri));
        // a track already on disk starts no download and shows no download notification
        assertTrue(cache.download(uri, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
        String path = cache.getFilePath(uri);
        // The path in the DOWNLOADED broadcast is the one the cache reports for the URI, and the
        // file holds exactly the served bytes.
        assertEquals(path, received(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void runningDownloadIsCancelledAndDownloadedFileDeleted() throws Exception {
        AudioCacheService cache = startCacheService();
        String slow = base + "/slow.mp3";
        // When the first progress broadcast arrives, 2 MiB have been read and the server handler
        // is blocked on slowRest.
        cache.download(slow, false);
        runUntil(() -> received(DOWNLOADER + "PROGRESS") != null);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getState(slow));

        cache.cancelDownload(slow);
        runUntil(() -> received(DOWNLOADER + "CANCELLED") != null);
        // The latch is released only after CANCELLED is seen, so the cancel is sure to happen
        // while the transfer is still open.
        slowRest.countDown();
        File cacheDirectory = new File(cache.getCacheDirectory());
        // Polls until the partial file has been removed from the cache directory.
        runUntil(() -> cacheDirectory.list().length == 0);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(slow));
        assertFalse(cache.isDownloaded(slow));

        // a cancel with no extras, when nothing downloads, is no download of its own
        broadcasts.clear();
        // Delivered straight to the downloader with no URI or path. The wait needs a CANCELLED
        // broadcast and the downloader to have ended.
        deliver(new Intent(app, FileDownloader.class).setAction(FileDownloader.ACTION_CANCEL));
        runUntil(() -> received(DOWNLOADER + "CANCELLED") != null && !services.containsKey(FileDownloader.class.getName()));
        assertNull(received(DOWNLOADER + "ERROR"));

        String uri = base + "/track.mp3";
        cache.download(uri, false);
        runUntil(() -> received(CACHE + "DOWNLOADED") != null);
        // After deleteCache, the file is gone and the URI's state is back to READY rather than
        // DOWNLOADED.
        assertTrue(cache.deleteCache(uri));
        runUntil(() -> received(CACHE + "DELETED") != null);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
    }

    @Test
    public void cacheFileIsSavedLoadedAndMergedWithScreenFile() throws Exception {
        String shared = "audio_cache.dat";
        String screen = "Podcast2838_cache.dat";
        String first = base + "/one.mp3";
        String second = base + "/two.mp3";

        AudioCacheService cache = startCacheService();
        // The screen's file is open first, so the QUEUED state for second is recorded in it.
        cache.openCacheFile(screen);
        cache.setState(second, CacheItem.CacheState.QUEUED);
        // Opening another file saves the screen's file first.
        cache.openCacheFile(shared);
        cache.setProgressAndState(first, 4200, CacheItem.CacheState.STOPPED);
        AudioCacheService.requestSave(app, cache);
        // Waits for a SAVED broadcast naming the shared file and for every service except the
        // cache service to have ended.
        runUntil(() -> files(CACHE + "SAVED").contains(shared) && services.size() == 1);

        // A new process: nothing is in memory or about to start any more.
        services.remove(AudioCacheService.class.getName()).destroy();
        while (shadowOf(app).getNextStartedService() != null) ;
        AudioCacheService.registerCacheMap(shared, null);
        AudioCacheService.registerCacheMap(screen, null);
        // The screen's file is on disk only because opening the shared file saved it.
        assertTrue(app.getFileStreamPath(screen).exists());

        cache = startCacheService();
        cache.openCacheFile(shared);
        // Merging reads the screen's file into the open shared one. The wait needs a LOADED
        // broadcast naming it and the file to be deleted.
        cache.mergeCacheFile(screen);
        runUntil(() -> files(CACHE + "LOADED").contains(screen) && !app.getFileStreamPath(screen).exists());
        // Both entries are now in the shared map: first with its saved progress and state, and
        // second with the QUEUED state from the merged file.
        assertEquals(4200, cache.getProgress(first));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getState(first));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(second));
    }

    @Test
    public void downloadEndingAfterFileSwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService cache = startCacheService();
        String uri = base + "/track.mp3";
        cache.openCacheFile("Podcast2839_cache.dat");
        cache.download(uri, false);
        // The file is switched while the download is still running.
        cache.openCacheFile("other_cache.dat");
        runUntil(() -> received(CACHE + "DOWNLOADED") != null);
        // The finished download is not recorded in the file that is open when it ends.
        assertFalse(cache.isDownloaded(uri));

        cache.openCacheFile("Podcast2839_cache.dat");
        // Reopening the first file shows that the download was recorded there, the file that was
        // open when it began.
        assertTrue(cache.isDownloaded(uri));
        assertArrayEquals(track, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
    }

    @Test
    public void downloaderRefusesMissingParametersAndHtml() throws Exception {
        AudioCacheService cache = startCacheService();
        // Has a source URI but no target path, and is delivered straight to the downloader instead
        // of going through the cache.
        Intent noPath = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/track.mp3");
        deliver(noPath);
        runUntil(() -> received(DOWNLOADER + "ERROR") != null);
        // The refusal uses the app's invalid-parameters string resource.
        assertEquals(app.getString(R.string.error_invalid_parameters),
                received(DOWNLOADER + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        broadcasts.clear();
        String page = base + "/page.html";
        cache.download(page, false);
        runUntil(() -> received(CACHE + "ERROR") != null);
        // The downloader's error text reaches the cache's own error broadcast unchanged, and that
        // broadcast names the URI in FILE.
        assertEquals("Unacceptable content-type.", received(DOWNLOADER + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Unacceptable content-type.", received(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(page, received(CACHE + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getState(page));
        // A refused download leaves its state at ERROR and no file behind.
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    /** Creates the cache service and then listens, so the service hears each broadcast first. */
    private AudioCacheService startCacheService() {
        // Only created, never given a start command; the tests call its methods directly.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR",
                "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(CACHE + action);
            filter.addAction(DOWNLOADER + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first means a second call in the same test leaves a single registration,
        // so no broadcast is recorded twice.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return controller.get();
    }

    /**
     * Returns the earliest match, not the latest; tests clear the list when they need a later
     * broadcast of the same action.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** The cache files named by the broadcasts of action so far. */
    private List<String> files(String action) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) names.add(intent.getStringExtra(EXTRA + "FILENAME"));
        }
        return names;
    }

    /** Runs the services that the app starts, and the main looper, until done holds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit, checked on each pass; when it passes, the assertion fails with "timed
        // out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Takes at most one start intent per pass, so the looper is idled after each delivery
            // before the next one.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                deliver(started);
            } else {
                // Runs only when no start is pending. The 5 ms sleep gives the server and download
                // threads time to make progress.
                endStoppedServices();
                Thread.sleep(5);
            }
            // Idling runs posted work, including the local broadcasts the recorder then sees.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Starts the intent's service, or hands the intent to the running one. A service that calls
     * stopSelf() in onStartCommand is ended at once, as the system does.
     */
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        ShadowService shadow = shadowOf(controller.get());
        // Records the stop state before this start, so a stop left from an earlier start is not
        // taken as a reaction to this one.
        boolean stopped = shadow.isStoppedBySelf();
        int stopId = shadow.getStopSelfId();
        controller.withIntent(intent).startCommand(0, ++startId);
        lastStartIds.put(name, startId);
        // Ended only when this start made the service stop itself and the recorded stop id did not
        // change.
        if (!stopped && shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopId) {
            controller.destroy();
            services.remove(name);
        }
    }

    /** Ends the services that stopped themselves after their last start, as the system does. */
    private void endStoppedServices() {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            // A service that stopped with the id of an older start stays, because a newer start is
            // still outstanding; only a match with the last start id ends it.
            if (shadow.isStoppedBySelf() && lastStartIds.get(entry.getKey()).equals(shadow.getStopSelfId())) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }
}
