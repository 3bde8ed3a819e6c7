/*
 * A single callback through which deliver passes a track's four metadata values on the main
 * thread.
 */
package com.mivorio.dev453956.app932755;

/**
 * Receives what a metadata task read from a track. A value the track does not carry is null.
 */
public interface TrackMetadataListener {
    void onTrackMetadata(String title, String album, String artist, String year);
}
