/*
 * Opens HTTP GET connections, checks their media type and streams their bodies into files.
 * openConnection returns a connection whose status is below 400; the caller may test it with
 * matchesContentType and then pass it to downloadToFile. downloadToFile always disconnects it, so
 * each connection serves one download. Progress goes through ProgressCallback: the total once,
 * then byte counts as the copy runs, each of which can cancel it.
 */
package com.mivorio.dev453956.app932755;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for FileDownloader: opening a connection, checking its content type and copying
 * the response body to a file with progress reports.
 */
public final class HttpUtils {

    /**
     * Receives the progress of downloadToFile. onProgress is called every getBufferSize bytes and
     * once at the end; it returns true to cancel the download.
     */
    public interface ProgressCallback {
        int getBufferSize();

        boolean onProgress(long bytesWritten);

        void setTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /**
     * Connects with GET and the given Accept header and user agent (either may be null). A status
     * of 400 or more throws an IOException that names the status, e.g. "HTTP 404 Not Found".
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        connection.connect();
        int code = connection.getResponseCode();
        // The connection is disconnected before the throw because the caller never receives it and
        // could not release it. A 404 with message "Not Found" throws "HTTP 404 Not Found"; with
        // no message it throws just "HTTP 404".
        if (code >= 400) {
            String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
        }
        return connection;
    }

    /**
     * True when the response's media type (without parameters) equals one of the given types,
     * ignoring case. "text/html; charset=UTF-8" matches "text/html".
     */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Parameters after the first ';' are dropped before comparing. So "Text/HTML ;
        // charset=UTF-8" becomes "text/html" and matches an entry written "TEXT/html". Null
        // entries in the collection are skipped.
        int n = contentType.indexOf(';');
        if (n >= 0)
            contentType = contentType.substring(0, n);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : contentTypes) {
            if (type != null && contentType.equals(type.trim().toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Copies the response body to file. When onProgress reports a cancel, or the transfer fails, the
     * copy stops and the partial file is deleted, so a later download without overwrite does not
     * take it as whole.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        boolean cancelled = false;
        boolean whole = false;
        try {
            // 0 when the length is unknown.
            if (callback != null)
                callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            in = new BufferedInputStream(connection.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            // With no callback the interval is never read. An interval of 0 or less makes every
            // read report progress.
            int interval = callback != null ? callback.getBufferSize() : 0;
            byte[] buffer = new byte[8192];
            long written = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                // A report comes once at least interval bytes have arrived since the last one, so
                // the points depend on read sizes. With interval 10000 and full 8192-byte reads,
                // reports fall at 16384, 32768, 49152 and so on.
                if (callback != null && written - reported >= interval) {
                    reported = written;
                    if (callback.onProgress(written)) {
                        cancelled = true;
                        break;
                    }
                }
            }
            // The closing report always carries the final count, even when an interval report
            // already had it. Its return value can still cancel, which deletes a fully written
            // file.
            if (!cancelled && callback != null)
                cancelled = callback.onProgress(written);
            out.close();
            // whole becomes true only after close has flushed the buffer without error, so a
            // failing flush also deletes the partial file.
            whole = !cancelled;
        } finally {
            if (!whole)
                file.delete();
            if (out != null)
                out.close();
            if (in != null)
                in.close();
            connection.disconnect();
        }
    }
}
