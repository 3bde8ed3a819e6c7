/*
 * Downloads one URL to a file for each queued intent on the IntentService worker thread, holding a
 * Wi-Fi lock during the transfer. It reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED through local broadcasts that carry the request's own extras. Cancel intents are
 * caught in onStartCommand on the main thread before queueing, so they can stop a running download
 * through volatile flags that the worker and the progress listener read. onHandleIntent resets the
 * per-download state, calls downloadFile and then picks the final broadcast.
 */
package com.mivorio.dev453956.app932755;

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

public class FileDownloader extends IntentService {
    private volatile boolean downloadCancelled;
    private volatile String fromUri;
    LocalBroadcastManager broadcastManager;
    /**
     * Timestamp of the current download, or 0 when the request had none; onStartCommand compares
     * cancel timestamps against it.
     */
    private volatile long timestamp;
    // Set when onStartCommand has announced the cancel, so the worker does not announce it again.
    private volatile boolean cancelAnnounced;

    /**
     * Listener of the download in progress, replaced for each one; cancel paths set its flag from
     * other threads.
     */
    volatile ProgressListener progressListener;

    /**
     * Turns HttpUtils progress callbacks into PROGRESS broadcasts and hands the cancel flag back
     * on each call.
     */
    private final class ProgressListener implements HttpUtils.ProgressCallback {

        volatile boolean cancelled;
        private long totalBytes;
        private Intent intent;
        private String fromUri;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // At least 2 MiB, or 5% of the total once it is known. For example, 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 bytes gives 500,000 and so 2,097,152. Before
            // setTotalBytes runs, the total is 0 and the result is 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesWritten) {
            if (!cancelled)
                broadcastProgress(fromUri, bytesWritten, totalBytes, intent);
            // Returns true once cancelled, and from then on no further PROGRESS broadcasts are
            // sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Returns the target file after the transfer, or at once without a DOWNLOADING broadcast when
     * the file exists and overwrite is false. It returns null for null arguments or after an
     * IOException, in which case it has already sent an ERROR broadcast.
     */
    private File downloadFile(String downloadUrl, String outputPath, String defaultAccept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (downloadUrl == null || outputPath == null)
            return null;
        File outputFile = new File(outputPath);

        // if file is a directory, then we have to guess the name.
        if (outputFile.isDirectory()) {
            // The name comes from the URL alone, since no Content-Disposition header or MIME type
            // is passed.
            final String name = URLUtil.guessFileName(downloadUrl, null, null);
            if (name == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(outputFile, name);
        }

        // if file exists, and we are fine with not overwriting, we're done
        if (!overwrite && outputFile.exists())
            return outputFile;

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in the finally block
                // frees it however often acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            final String toPath = outputFile.getAbsolutePath();

            // send an initial broadcast that we have started downloading
            broadcastDownloading(downloadUrl, toPath, intent);

            // always use a new progress listener for each download.
            progressListener = new ProgressListener(downloadUrl, new Intent(intent));
            // A local copy keeps this download's listener even if the field is replaced.
            ProgressListener listener = progressListener;

            if (downloadUrl == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection connection = HttpUtils.openConnection(downloadUrl, defaultAccept, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // ERROR broadcast below.
                if (unacceptableMimeTypes != null && HttpUtils.matchesContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, outputFile, listener);
            }

            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            // The error is announced here, so the caller sees null and sends no DOWNLOADED.
            broadcastError(downloadUrl, e.getMessage(), intent);
        } finally {
            // The lock is released on every path, including exceptions, so it does not outlive the
            // download.
            if (wifiLock != null)
                if (wifiLock.isHeld())
                    wifiLock.release();
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath , Intent intent) {
        // Like the other broadcast helpers, it starts from the request's extras so receivers can
        // match the reply to their request. The FROM_URI and TO_PATH put afterwards replace any
        // same-named extras.
        Intent intent2 = new Intent();
        intent2.setAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.DOWNLOADING");
        intent2.addCategory("android.intent.category.DEFAULT");

        if (intent != null)
            intent2.putExtras(intent.getExtras());

        intent2.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", fromUri);
        intent2.putExtra("com.mivorio.dev453956.app932755.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent2);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.CANCELLED");
        intent2.addCategory("android.intent.category.DEFAULT");

        if (intent != null)
            intent2.putExtras(intent.getExtras());

        intent2.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent2);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.ERROR");
        intent2.addCategory("android.intent.category.DEFAULT");

        if (intent != null)
            intent2.putExtras(intent.getExtras());

        intent2.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", fromUri);
        intent2.putExtra("com.mivorio.dev453956.app932755.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent2);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.PROGRESS");
        intent2.addCategory("android.intent.category.DEFAULT");

        if (intent != null)
            intent2.putExtras(intent.getExtras());

        intent2.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", fromUri);
        intent2.putExtra("com.mivorio.dev453956.app932755.extra.PROGRESS_BYTES", progressBytes);
        intent2.putExtra("com.mivorio.dev453956.app932755.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent2);
    }

    /**
     * The name is used for the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the download still running on the worker as cancelled, and stops its progress
        // broadcasts through the listener.
        downloadCancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is no download.
        if ("com.mivorio.dev453956.app932755.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // A cancel of an earlier download does not carry over to this one.
        downloadCancelled = false;
        cancelAnnounced = false;
        // Gets data from the incoming Intent
        fromUri = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
        // 0 means the request carried no timestamp, which lets any cancel for the same URI
        // through.
        timestamp = intent.getLongExtra("com.mivorio.dev453956.app932755.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.TO_PATH");
        final String defaultAccept = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev453956.app932755.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app932755.extra.OVERWRITE", true);

        // Both extras are required; the ERROR broadcast may carry a null FROM_URI.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, defaultAccept, unacceptableMimeTypes, overwrite, intent);

        // did we cancel? A cancel that onStartCommand announced is not announced twice.
        if (downloadCancelled) {
            if (!cancelAnnounced)
                broadcastCancelled(fromUri, intent);
            return;
        }

        // if response was successful, broadcast that we are done
        if (downloadedFile != null) {
            // A null result has already had its ERROR broadcast, so only a returned file leads to
            // DOWNLOADED, and only when no cancel was seen.
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.DOWNLOADED");
        intent2.addCategory("android.intent.category.DEFAULT");

        if (intent != null)
            intent2.putExtras(intent.getExtras());

        intent2.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", fromUri);
        intent2.putExtra("com.mivorio.dev453956.app932755.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent2);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev453956.app932755.FileDownloader.action.CANCEL")) {
                // A null FROM_URI cancels whatever is running, while an empty one never matches.
                final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");

                // if we have a timestamp on the intent, then make sure that it is not older than the one of the current download.
                long intentTimestamp = intent.getLongExtra("com.mivorio.dev453956.app932755.extra.TIMESTAMP", 0);
                // A missing timestamp on either side accepts the cancel; otherwise the cancel must
                // not be older than the download. Example: a download stamped 100 ignores a cancel
                // stamped 90 and accepts one stamped 100 or 0.
                boolean isNewerTimestamp = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;

                // if the cancel was sent with a fromUri, then first test to see if it matches our fromUri
                // then make sure that we only cancel if this cancel is newer than we are as reported by the timestamp

                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isNewerTimestamp)) {
                    // Set first, so a worker that sees downloadCancelled knows it was announced.
                    cancelAnnounced = true;
                    downloadCancelled = true;
                    // Stops progress broadcasts at once. The worker then finds downloadCancelled
                    // and, seeing cancelAnnounced, sends nothing more.
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // since we are forcefully cancelling, broadcast as cancelled, now.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // The CANCEL intent is still queued like any other, and onHandleIntent returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
