/*
 * Shared steps for the metadata tasks. readMetadata pulls four fields in a fixed order, release
 * frees the retriever, and deliver unpacks the array into the listener call. deliver's indexes 0
 * to 3 rely on the order title, album, artist, year.
 */
package com.mivorio.dev453956.app932755;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info fetches, so the list screen can keep and cancel whichever one runs.
 * A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Title, album, artist and year from a retriever whose data source is set.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the source lacks, so single entries may be null.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException. It is logged, not rethrown, so it cannot
            // replace the read's result.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the four values to the listener; a failed read (null) reports four nulls.
     */
    static void deliver(TrackMetadataListener listener, String[] metadata) {
        if (metadata == null) {
            // A fresh array of four nulls keeps the listener call the same shape on failure.
            metadata = new String[4];
        }
        listener.onTrackMetadata(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
