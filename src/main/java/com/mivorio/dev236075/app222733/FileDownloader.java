/*
 * Downloads one requested URL at a time to a file or directory and reports each stage
 * (downloading, progress, downloaded, error, cancelled) as local broadcasts that carry the
 * request's own extras. Download requests run one after another on the IntentService worker thread
 * through onHandleIntent. Cancel intents are acted on earlier, in onStartCommand on the main
 * thread. There they either stop the running download, through the volatile cancelled flag and the
 * listener's flag, or are recorded in cancelledRequests so a queued request is skipped when its
 * turn comes. Request and cancel timestamps decide which cancel applies to which request, and a
 * timestamp of 0 matches everything.
 */
package com.mivorio.dev236075.app222733;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev236075.app222733.FileDownloader.action.CANCEL";

    public static final String BROADCAST_CANCELLED = "com.mivorio.dev236075.app222733.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev236075.app222733.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev236075.app222733.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev236075.app222733.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev236075.app222733.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev236075.app222733.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev236075.app222733.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev236075.app222733.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev236075.app222733.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev236075.app222733.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev236075.app222733.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev236075.app222733.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev236075.app222733.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev236075.app222733.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * These three describe the request being processed and are volatile because the worker thread
     * writes them while onStartCommand reads them on the main thread.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Cancel requests for downloads that were not running yet: URI to the request's timestamp.
     */
    private final Map<String, Long> cancelledRequests = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent arrives; every send method depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the most recent download, kept so onStartCommand and onDestroy can flag it as
     * cancelled.
     */
    DownloadProgressListener listener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were handled in onStartCommand
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel intents still arrive here, because onStartCommand hands every intent to
            // super, which queues it.
            return;
        }
        // A cancel of an earlier download does not carry over to this one
        cancelled = false;
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp becomes 0, which the cancel checks treat as matching any cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Invalid input
        if (downloadUri == null || toPath == null) {
            // downloadUri may itself be null here, so the error broadcast's FROM_URI can be null.
            sendError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A request cancelled while it waited was already reported as cancelled
        Long cancelTime = cancelledRequests.remove(downloadUri);
        // remove() consumes the entry, so a recorded cancel skips at most one request for that
        // URI. Example: a cancel stamped 500 skips a request stamped 400 (500 >= 400), but a
        // request re-issued at 600 is downloaded.
        if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp)) {
            return;
        }

        File file = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation takes precedence: even a finished or already existing file is reported as
        // CANCELLED once the flag is set.
        if (cancelled) {
            sendCancelled(downloadUri, intent);
            return;
        }

        // A null file means downloadFile has already broadcast the error.
        if (file != null) {
            sendDownloaded(downloadUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * The main downloader method. Returns the downloaded (or already existing)
     * file, or null on error.
     */
    private File downloadFile(String url,
                              String path,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent requestIntent) {

        // Core preconditions ...
        if (url == null || path == null) {
            return null;
        }

        WifiManager.WifiLock wifiLock = null;
        File file = null;
        try {

            // Check to see if the path represents a specific file or a directory,
            // and in the latter case, use the file name guessed from the URL.
            file = new File(path);
            // Example: with a directory path and a URL whose path ends in report.pdf,
            // guessFileName yields report.pdf and the file becomes that name inside the directory.
            if (file.isDirectory()) {
                String name = URLUtil.guessFileName(url, null, null);
                if (name != null) {
                    file = new File(file, name);
                } else {
                    // This is not an IOException, so the catch below does not turn it into an
                    // error broadcast and it leaves this method.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // Keep the existing file when overwriting is not allowed
            if (!overwrite && file.exists()) {
                // Returns before any network access or Wi-Fi lock, and onHandleIntent then reports
                // this file as DOWNLOADED.
                return file;
            }

            WifiManager wifiManager =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            if (wifiLock != null) {
                // With reference counting off, the single release in finally undoes the acquire.
                // If acquire is unsupported, the download goes ahead without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String toPath = file.getAbsolutePath();

            // Broadcast the intention to start the download
            Intent intent = new Intent();
            // The request's extras are copied first, so the FROM_URI and resolved absolute TO_PATH
            // put afterwards replace the caller's values.
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(intent);

            // A fresh listener per download, built on a copy of the request intent, so cancels
            // from onStartCommand reach only the current transfer.
            listener = new DownloadProgressListener(url, new Intent(requestIntent));
            DownloadProgressListener progressListener = listener;

            if (url == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(url, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so the catch below broadcasts this
                    // message as an error and returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(connection, file, progressListener);
            }

        } catch (IOException e) {
            e.printStackTrace();
            sendError(url, e.getMessage(), requestIntent);
            return null;
        } finally {
            // Runs on every exit, including the early return for an existing file, where wifiLock
            // is still null.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    /**
     * Like the other send methods, this copies the request extras before setting its own keys, so
     * receivers see the caller's extras with the result values overriding them.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * errorMessage comes from the exception's getMessage() and may be null.
     */
    private void sendError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a transfer still running sees cancellation: onHandleIntent reports
        // CANCELLED, and the listener returns true from onProgress.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent when it restarts the service.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                boolean timestampValid = false;
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long otherTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Active downloads should not be cancelled by requests issued
                // before they began downloading ...
                if (otherTimestamp == 0 || timestamp == 0 || otherTimestamp >= timestamp) {
                    // Example: a cancel stamped 100 against a running download stamped 200 is
                    // stale and leaves it running; a cancel stamped 200 or later stops it.
                    timestampValid = true;
                }
                // && binds tighter than ||, so a cancel without a URI stops the current download
                // regardless of timestamps. A cancel with a URI needs a match on the running URI
                // and a valid timestamp.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(downloadUri) && timestampValid) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    sendCancelled(downloadUri, intent);
                } else if (fromUri.length() > 0 && !fromUri.equals(downloadUri)) {
                    // Not running yet: drop the request when its turn comes
                    cancelledRequests.put(fromUri, otherTimestamp);
                    // The CANCELLED broadcast is sent now, which is why onHandleIntent later drops
                    // the matching request without another broadcast.
                    sendCancelled(fromUri, intent);
                }
            }
        }
        // super queues the intent for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a progress broadcast for each progress callback until it is flagged as cancelled, and
     * returns the flag so HttpDownloader is told to stop.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // After cancellation no further progress broadcasts are sent.
            if (!cancelled) {
                sendProgress(bytesRead, totalBytes, fromUri, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Example: a 100 MB total (104857600 bytes) gives 5242880, above the 2097152 minimum. A 10
         * MB total gives 524288, so 2097152 is used, as it also is while totalBytes is still 0.
         */
        @Override
        public final int getBufferSize() {
            // 5% of total, at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }
    }

    /**
     * total is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void sendProgress(long progress, long total, String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }
}
