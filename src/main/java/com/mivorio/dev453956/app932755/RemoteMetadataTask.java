/*
 * Reads a track's title, album, artist and year on a background thread from the URL or path given
 * as the first parameter. deliver then hands them to the listener on the main thread.
 */
package com.mivorio.dev453956.app932755;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, album, artist and year of a track from its URL or file path.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, String[]> {

    private final TrackMetadataListener listener;

    public RemoteMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so no extra request headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Any runtime failure, such as an unreadable source, yields null. deliver turns that
            // into four nulls.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        deliver(listener, metadata);
    }
}
