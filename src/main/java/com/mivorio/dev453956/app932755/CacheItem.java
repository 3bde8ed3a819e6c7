/*
 * Holds one track's cache record as public mutable fields, and CacheState maps each state to the
 * string resource shown as its status; the copy constructor duplicates all four fields.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;

/**
 * The cache entry of one track: its state, whether its file is downloaded, where the file is and
 * the saved play position (-1 when none).
 */
public class CacheItem {

    public enum CacheState {
        /**
         * A textId of 0 means the state has no status text.
         */
        NONE(0),
        READY(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(0),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        /**
         * The status line shown for this state; empty for NONE, READY and STOPPED.
         */
        public String getDisplayText(Context context) {
            return textId != 0 ? context.getString(textId) : "";
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String filePath = "";
    /**
     * Starts at -1, meaning no position is saved.
     */
    public int progress = -1;

    public CacheItem() {
    }

    /**
     * Copies field by field; filePath ends up referring to the same String.
     */
    CacheItem(CacheItem other) {
        this.state = other.state;
        this.cached = other.cached;
        this.filePath = other.filePath;
        this.progress = other.progress;
    }

    /**
     * Returns a new entry on every call: NONE, not cached, path "" and progress -1.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
