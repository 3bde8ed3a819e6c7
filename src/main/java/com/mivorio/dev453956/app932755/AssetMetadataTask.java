/*
 * Reads a packed track's tags: doInBackground opens the asset descriptor's byte range in a
 * MediaMetadataRetriever and returns readMetadata's array, and onPostExecute hands that array, or
 * null after a failure, to deliver with the listener.
 */
package com.mivorio.dev453956.app932755;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, album, artist and year of a track packed in the app's assets.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TrackMetadataListener listener;

    public AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor covers a slice of the
            // packed app file, not a whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        deliver(listener, metadata);
    }
}
