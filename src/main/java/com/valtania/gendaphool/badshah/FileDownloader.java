/*
 * Downloads a URI to a file or directory on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the caller's extras plus the source URI. onHandleIntent reads
 * the request extras and calls downloadFile, which holds a WiFi lock around UrlDownloader.download
 * and passes it a DownloadProgressListener. onStartCommand runs on the main thread before a CANCEL
 * is queued, so it can stop a running download. It does so by setting the volatile flags that the
 * worker thread and the listener read, and onDestroy sets the same flags.
 */
package com.valtania.gendaphool.badshah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests. <p> Broadcasts the
 * following actions: <li> <ul>{@code
 * FileDownloader.broadcast.DOWNLOADING} when the download has just
 * started.</ul> <ul>{@code
 * FileDownloader.broadcast.PROGRESS}
 * as the download makes progress.</ul> <ul>{@code
 * FileDownloader.broadcast.CANCELLED} when the download is cancelled.</ul>
 * <ul>{@code
 * FileDownloader.broadcast.ERROR} when the download fails due to an
 * error.</ul> <ul>{@code
 * FileDownloader.broadcast.DOWNLOADED}
 * when the download is successfully completed.</ul> </li>
 */
public class FileDownloader extends IntentService {
    /**
     * Set by a matching CANCEL or by onDestroy; onHandleIntent checks it after the download to
     * send CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * TIMESTAMP extra of the request being handled, or 0 when absent; a CANCEL with an older
     * timestamp leaves this request running.
     */
    private volatile long timestamp;

    /**
     * Written by the worker thread and read on the main thread, so a CANCEL can be matched against
     * the download in progress.
     */
    private volatile String fromUri;

    /** Set once onStartCommand has broadcast CANCELLED, so the worker does not send it again. */
    private volatile boolean cancelBroadcast;

    /**
     * Listener of the current download; onStartCommand and onDestroy set its flag so that its
     * onProgress returns true.
     */
    DownloadProgressListener progressListener;

    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a given URI.
     *
     * @return the downloaded file, or null if the parameters are missing or the download failed
     */
    private File downloadFile(final String fromUri, final String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              final Intent originalIntent) {
        File f = null;
        // Missing parameters yield null with no broadcast; onHandleIntent has already checked for
        // this case and sent ERROR.
        if (fromUri == null || toPath == null) {
            return f;
        }
        f = new File(toPath);

        if (f.isDirectory()) {
            final String fname = URLUtil.guessFileName(fromUri, null, null);
            if (fname == null) {
                // Not an IOException, so the catch below does not handle it and it leaves
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            f = new File(f, fname);
        }

        // An existing file is returned untouched, so onHandleIntent reports DOWNLOADED without any
        // DOWNLOADING or PROGRESS.
        if (!overwrite && f.exists()) {
            return f;
        }

        // Lock WiFi
        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE))
            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Failure to lock is only logged; the download still runs.
                    e.printStackTrace();
                }
            }

            // Download here.
            final String absToPath = f.getAbsolutePath();

            // Send broadcast
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.valtania.gendaphool.badshah.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // Copying the caller's extras lets receivers tell which request a broadcast
                    // belongs to.
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.valtania.gendaphool.badshah.extra.TO_PATH", absToPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Kept in a field so a CANCEL or onDestroy can reach the listener while download
            // blocks.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));

            UrlDownloader.download(fromUri, f, acceptHeader, unacceptableMimeTypes, progressListener);
            return f;
        } catch (IOException e) {
            // Any IOException becomes an ERROR broadcast carrying its message, and the method
            // returns null.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on every exit, including the successful return, so the lock never outlives the
            // download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Relays byte counts from UrlDownloader as PROGRESS broadcasts and returns its cancelled flag
     * to ask for a stop.
     */
    final class DownloadProgressListener implements UrlDownloader.ProgressListener {
        /**
         * Stays 0 until setTotalBytes is called, which keeps the buffer size at its 2 MiB floor.
         */
        private long totalBytes;

        private String fromUri;

        private Intent originalIntent;

        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, never below 2 MiB: 100 MiB gives 5 MiB, and 10 MiB gives
            // 512 KiB, so 2 MiB is used.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS is sent, and the true return value is handed back
            // to UrlDownloader.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                   Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valtania.gendaphool.badshah.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.valtania.gendaphool.badshah.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.valtania.gendaphool.badshah.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.valtania.gendaphool.badshah.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * errorMessage may be null when the exception carries no message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valtania.gendaphool.badshah.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.valtania.gendaphool.badshah.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any broadcast helper is called.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker may still be downloading, so the flags make the listener stop reporting and
        // lead onHandleIntent to send CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A CANCEL was handled in onStartCommand; its queued copy is no download request.
        if ("com.valtania.gendaphool.badshah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts so that a CANCEL arriving on the main thread can match
        // it.
        fromUri = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.valtania.gendaphool.badshah.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes =
            intent.getStringArrayListExtra("com.valtania.gendaphool.badshah.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.valtania.gendaphool.badshah.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile =
            downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled request reports CANCELLED even if a file came
        // back, unless onStartCommand has reported it already.
        if (cancelled) {
            // onStartCommand sets cancelBroadcast after sending CANCELLED itself; this check keeps
            // it from being sent twice.
            if (!cancelBroadcast) {
                broadcastCancelled(fromUri, intent);
            }
        } else if (downloadedFile != null) {
            // Send broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.valtania.gendaphool.badshah.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.valtania.gendaphool.badshah.extra.TO_PATH", downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals("com.valtania.gendaphool.badshah.FileDownloader.action.CANCEL")) {
                    String cancelUri =
                        intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FROM_URI");
                    long requestedTimestamp =
                        intent.getLongExtra("com.valtania.gendaphool.badshah.extra.TIMESTAMP", 0);
                    // A zero on either side always allows cancelling; otherwise, with a running
                    // request at 1000, a cancel stamped 900 is ignored and one stamped 1000 or
                    // later goes through.
                    boolean continueCancelling = requestedTimestamp == 0 || timestamp == 0
                                                     || requestedTimestamp >= this.timestamp;
                    // A null URI cancels whatever is running; otherwise the URI must be non-empty
                    // and equal the current fromUri, and the timestamp check must pass.
                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri)
                                                  && continueCancelling)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        // Set after the broadcast so the worker thread skips its own CANCELLED.
                        cancelBroadcast = true;

                        // Stopping the service calls onDestroy, which sets the same cancel flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }

        // Queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
