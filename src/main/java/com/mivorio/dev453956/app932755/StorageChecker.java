/*
 * Reports storage as available only when its state is exactly MEDIA_MOUNTED. Read-only and
 * unmounted states count as unavailable.
 */
package com.mivorio.dev453956.app932755;

import android.os.Environment;

/**
 * Tells whether external storage can be written, as downloads and ringtone copies need.
 */
public final class StorageChecker {

    private StorageChecker() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
