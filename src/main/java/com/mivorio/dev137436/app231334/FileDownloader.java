/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast. A start intent carries the source URI, destination path, MIME filters and
 * overwrite flag. onHandleIntent reads them, and downloadFile holds a Wi-Fi lock, announces
 * DOWNLOADING, opens the connection through HttpHelper and streams to disk while ProgressCallback
 * broadcasts PROGRESS. Cancel intents are handled on the main thread in onStartCommand, which
 * compares them with the URI and timestamp of the current job and sets shared volatile flags that
 * the worker thread reads. Outgoing broadcasts copy the extras of the request intent so receivers
 * can match them to it.
 */
package com.mivorio.dev137436.app231334;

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
 * An {@link IntentService} subclass that downloads files on a separate handler thread
 * and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * URI and timestamp of the download being handled; the worker thread writes them and
     * onStartCommand reads them on the main thread to decide whether a cancel targets this job.
     */
    volatile private String fromUri;
    volatile private long timestamp;
    /**
     * Set in onCreate; every broadcast method depends on it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns, so a cancel takes priority over reporting success.
     */
    volatile private boolean cancelled;
    /**
     * Callback of the running transfer, kept in a field so a cancel arriving on the main thread
     * can set its stopped flag.
     */
    volatile ProgressCallback progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a file, identified by an URI, to a destination path. If the destination path
     * is an existing directory, the name of the output file will be taken from the URI itself.
     *
     * @param fromUri        The source URI.
     * @param toPath         The destination path.
     * @param acceptableMimeTypes The value for the Accept header of the request.
     * @param unacceptableMimeTypes If not null, the file will be rejected
     *                       if the server returns one of these mime types.
     * @param overwrite      Whether to overwrite any existing file. If not, an existing file
     *                       is returned as it is.
     * @param intent         An intent associated with this request. This function will attempt to
     *                       copy its extras into the dispatched broadcasts.
     * @return The output file, or null if a parameter is missing or the download failed.
     * @throws IllegalArgumentException The name of the output file could not be determined.
     */
    private File downloadFile(String fromUri, String toPath, String acceptableMimeTypes,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        // When toPath is a directory, the file name is derived from the URI by
        // URLUtil.guessFileName; a null guess throws IllegalArgumentException, which is not caught
        // in this method.
        File file = new File(toPath);
        if (file.isDirectory()) {
            String guessedName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedName != null) {
                file = new File(file, guessedName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // With overwrite false and the file already present, nothing is fetched and the existing
        // file is returned unchanged.
        if (overwrite || !file.exists()) {
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees the
                    // lock however many times acquire ran.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }

                }

                // DOWNLOADING is announced before the connection is opened, carrying the resolved
                // absolute path rather than the raw toPath.
                Intent downloading = new Intent(ACTION_BROADCAST_PREFIX + "DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloading.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(
                        downloading
                                .putExtra(EXTRA_FROM, fromUri)
                                .putExtra(EXTRA_TO_PATH, file.getAbsolutePath()));

                // Stored both locally and in the field so onStartCommand or onDestroy can stop
                // this transfer from another thread.
                ProgressCallback progressCallback = this.progressCallback =
                        new ProgressCallback(fromUri, new Intent(intent));
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                // Timeouts of 30000 and 60000 ms are passed to HttpHelper, and acceptableMimeTypes
                // supplies the Accept header value.
                HttpURLConnection connection = HttpHelper.openConnection(fromUri,
                        acceptableMimeTypes, null, 30000, 60000);
                if (connection != null) {
                    // A rejected content type is turned into a FileNotFoundException so it reaches
                    // the IOException handler below, giving an ERROR broadcast and a null result.
                    if (unacceptableMimeTypes != null &&
                            HttpHelper.hasContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpHelper.downloadToFile(connection, file, progressCallback);
                }

            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
                return null;
            } finally {
                // Runs on success, on error and on the early return, releasing the lock only if it
                // is still held.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent(ACTION_BROADCAST_PREFIX + "CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(
                cancelledIntent
                        .putExtra(EXTRA_FROM, fromUri));
    }

    /**
     * Sends ERROR with the source URI and message; used both for I/O failures and for missing
     * parameters.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent errorIntent = new Intent(ACTION_BROADCAST_PREFIX + "ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(
                errorIntent
                        .putExtra(EXTRA_FROM, fromUri)
                        .putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops any transfer still running on the worker thread when the service is torn down.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests need no work here because onStartCommand already acted on them.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptableMimeTypes = intent.getStringExtra(EXTRA_ACCEPTABLE_MIME_TYPES);
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path produces an ERROR broadcast instead of a download.
        if (fromUri != null && toPath != null) {
            final File output = downloadFile(fromUri, toPath, acceptableMimeTypes,
                    unacceptableMimeTypes, overwrite, intent);
            // Checked before output, so a cancel that arrives mid-transfer reports CANCELLED even
            // if a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (output != null) {
                // Success uses ACTION_BROADCAST, the DOWNLOADED action, with the output file's
                // absolute path.
                Intent downloaded = new Intent(ACTION_BROADCAST)
                        .addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloaded.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(
                        downloaded
                                .putExtra(EXTRA_FROM, fromUri)
                                .putExtra(EXTRA_TO_PATH, output.getAbsolutePath()));
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side matches anything; otherwise the cancel must be
                // at least as new as the current job, e.g. with a current job stamped 500, a
                // cancel stamped 400 does not match while 500 or 600 does.
                boolean timestampMatches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel with no URI stops whatever is running; otherwise the URI must be
                // non-empty, equal the current one and pass the timestamp test.
                if (fromUri == null || fromUri.length() > 0 &&
                        fromUri.equals(this.fromUri) && timestampMatches) {
                    cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.stopped = true;
                    }
                    // The broadcast uses the current job's URI, not the cancel's, and stopSelf
                    // then asks the service to stop, which leads to onDestroy.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on and queued (the IntentService counts its start ids);
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action for start intents that request cancellation of a download.
     */
    public static final String ACTION_PREFIX =
            "com.mivorio.dev137436.app231334.FileDownloader.action.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, CANCELLED, ERROR or
     * DOWNLOADED.
     */
    public static final String ACTION_BROADCAST_PREFIX =
            "com.mivorio.dev137436.app231334.FileDownloader.broadcast.";
    public static final String ACTION_BROADCAST = ACTION_BROADCAST_PREFIX + "DOWNLOADED";

    public static final String EXTRA_PREFIX =
            "com.mivorio.dev137436.app231334.extra.";
    public static final String EXTRA_FROM = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    /**
     * Its value is sent as the request's Accept header.
     */
    public static final String EXTRA_ACCEPTABLE_MIME_TYPES =
            EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    /**
     * Progress broadcasts carry bytes done and total bytes under these two keys.
     */
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Passed to HttpHelper.downloadToFile; records the total size, chooses the buffer size and
     * broadcasts PROGRESS until stopped.
     */
    private final class ProgressCallback implements HttpHelper.TransferListener {
        private Intent intent;
        private String fromUri;
        private long totalBytes;
        /**
         * Written from the main thread by a cancel or onDestroy and read during the transfer,
         * hence volatile.
         */
        volatile boolean stopped;

        ProgressCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Example: a 100 MiB total gives 5 MiB; a 10 MiB total gives 512 KiB, which is raised to
         * the 2 MiB floor, as is an unknown size of 0.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but no less than 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Returns the stopped flag, so the caller sees true once a cancel has been requested, and
         * from then on no PROGRESS broadcast is sent.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!stopped) {
                Intent progress = new Intent(ACTION_BROADCAST_PREFIX + "PROGRESS")
                        .addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progress.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(
                        progress
                                .putExtra(EXTRA_FROM, fromUri)
                                .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                                .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
            }
            return stopped;
        }
    }
}
