/*
 * Downloads one URL per request into a file on the IntentService worker thread. Start, progress,
 * completion, cancellation and errors are reported as local broadcasts that carry the request's
 * extras plus the source URI. onHandleIntent reads the extras and calls download, which resolves
 * the target file, holds a Wi-Fi lock and streams through HttpHelper with a ProgressListener.
 * Cancel requests are handled in onStartCommand on the main thread while the worker may still be
 * busy. The volatile flags carry the cancel across threads.
 */
package com.mivorio.dev22397.app218710;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@code IntentService} subclass for handling simple downloads in the background.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev22397.app218710.FileDownloader.action.CANCEL";
    public static final String BROADCAST_BASE = "com.mivorio.dev22397.app218710.FileDownloader.broadcast";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_BASE + ".DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_BASE + ".DOWNLOADING";
    public static final String BROADCAST_CANCELLED = BROADCAST_BASE + ".CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    public static final String BROADCAST_PROGRESS = BROADCAST_BASE + ".PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev22397.app218710.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev22397.app218710.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev22397.app218710.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev22397.app218710.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev22397.app218710.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev22397.app218710.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev22397.app218710.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev22397.app218710.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String TAG = "FileDownloader";
    /**
     * Written by onStartCommand and onDestroy on the main thread and read on the worker, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    ProgressListener progressListener;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(TAG);
    }

    /**
     * Returns the written file, or the existing file when overwrite is off. It returns null on
     * missing arguments or after broadcasting an I/O error. A failed filename guess throws
     * IllegalArgumentException, which is not caught here.
     */
    private File download(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes,
                          boolean overwrite, Intent requestIntent) {
        if (uri == null || path == null) {
            return null;
        }

        File file = new File(path);
        if (file.isDirectory()) {
            String name = URLUtil.guessFileName(uri, null, null);
            if (name == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, name);
        }

        // An existing file is returned without a request or a DOWNLOADING broadcast, and
        // onHandleIntent still reports it as downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that cannot be acquired is logged, and the download goes ahead
                    // without it.
                    e.printStackTrace();
                }
            }

            String name = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, name);
            broadcastManager.sendBroadcast(intent);

            // Kept in a field so onStartCommand and onDestroy can flag it cancelled while the
            // transfer runs.
            progressListener = new ProgressListener(uri, new Intent(requestIntent));
            if (uri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
            // With no connection, nothing is written, yet the file is still returned as a success.
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpHelper.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so the catch below reports it as an
                    // error broadcast.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.writeToFile(connection, file, progressListener);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), requestIntent);
        } finally {
            // Runs on every exit path, including uncaught exceptions, so the lock is not left
            // held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String uri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach this queue through super.onStartCommand; they were already
        // handled there.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp, which stops onStartCommand from treating a cancel as stale.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri == null || path == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = download(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked first, so a cancelled transfer is never reported as downloaded even if a file
        // came back.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
        } else if (result != null) {
            String uri = currentUri;
            String name = result.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, name);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel stamped before the running request is stale: 100 against a current 200
                // gives true and is ignored. A zero on either side never counts as stale.
                boolean notCurrent = requestTimestamp != 0 && timestamp != 0 && requestTimestamp < timestamp;
                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // equal to the current one.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && !notCurrent)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpHelper transfer callbacks into PROGRESS broadcasts and keeps its own cancel flag.
     */
    final class ProgressListener implements HttpHelper.TransferCallback {
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        ProgressListener(String uri, Intent intent) {
            fromUri = uri;
            requestIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, with a floor of 2097152 bytes: 104857600 total gives
            // 5242880, while 10485760 gives 524288 and so the floor.
            return Math.max((int) (0.05 * this.totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesTransferred) {
            // Once cancelled, no further broadcast is sent and true is returned to the transfer.
            if (!cancelled) {
                FileDownloader service = FileDownloader.this;
                String uri = fromUri;
                long totalBytes = this.totalBytes;
                Intent requestIntent = this.requestIntent;

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesTransferred);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                service.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
