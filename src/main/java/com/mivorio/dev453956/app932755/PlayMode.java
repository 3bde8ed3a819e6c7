/*
 * Renaming a constant changes its stored name, so values saved under the old name no longer match
 * it.
 */
package com.mivorio.dev453956.app932755;

/**
 * How the episode screen plays a remote track that is not cached yet: STREAM plays it at once,
 * DOWNLOAD_FIRST downloads it into the audio cache first. Stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_FIRST
}
