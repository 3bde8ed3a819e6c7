/*
 * Fetches the status page on a background thread, keeps only a bounded amount of it and parses it
 * with ShoutcastInfo.parse. onPostExecute hands the result to the listener on the main thread. Any
 * I/O or runtime failure yields the shared empty info instead of null.
 */
package com.mivorio.dev453956.app932755;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html status page of the Shoutcast server a stream URL points at and reports it
 * as a ShoutcastInfo; ShoutcastInfo.empty() when the server gives none.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * The status page sits at the server's root: "http://host:8000/;stream.mp3" gives
     * "http://host:8000/7.html".
     */
    static URL statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        // The path, query and fragment of the stream URL are dropped. A port of -1 (none given)
        // keeps the protocol's default port.
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // Shoutcast 1.x serves 7.html only to clients that look like a browser. An error
            // status throws, and a page without a status line parses as empty.
            connection = HttpUtils.openConnection(statusPageUrl(params[0]).toString(), null, "Mozilla/5.0", 10000, 10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Stops at end of stream, once 65536 bytes are held, or on cancel. The chunk read when
            // the size check fails is discarded, and one write can raise the total to at most
            // 65536 + 4095 bytes.
            while ((n = in.read(buffer)) != -1 && out.size() < 65536 && !isCancelled()) {
                out.write(buffer, 0, n);
            }
            // Closed only on success; disconnect in finally releases the connection either way.
            in.close();
            // A cancelled read still parses what arrived, but AsyncTask does not call
            // onPostExecute for a cancelled task.
            return ShoutcastInfo.parse(out.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Runs on the main thread; the listener must not be null.
        listener.onShoutcastInfo(info);
    }
}
