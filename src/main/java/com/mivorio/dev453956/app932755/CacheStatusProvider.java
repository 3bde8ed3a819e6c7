/*
 * Lets callers look up a track's cache state and saved position by its original URI, and be told
 * of state changes through CacheStatusListener.
 */
package com.mivorio.dev453956.app932755;

/**
 * Gives the cache state and saved play position of a track, by its original URI.
 */
public interface CacheStatusProvider {

    /**
     * NONE for a URI with no cache entry.
     */
    CacheItem.CacheState getStatus(String originalUri);

    /**
     * The saved play position, or -1 when none is saved.
     */
    int getProgress(String originalUri);

    interface CacheStatusListener {
        void onStatusChanged(String originalUri, CacheItem.CacheState status);
    }
}
