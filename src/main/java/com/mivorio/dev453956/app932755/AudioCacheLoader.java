/*
 * Loads a saved cache map on a worker thread and reports the outcome by local broadcast.
 * IntentService handles queued requests one at a time, and each request gets a fresh map. That map
 * goes to AudioCacheService.registerCacheMap only after a full, uncancelled read, and the LOADED
 * receiver then fetches it by file name. The merge flag is passed back untouched for the receiver
 * to act on.
 */
package com.mivorio.dev453956.app932755;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by EXTRA_FILENAME into a new map, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each
 * answer carries the file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set in onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent is handled, and used by broadcast.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Checked only after a load finishes, so a read in progress runs to its end; its map is
        // then dropped and CANCELLED sent.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // No delete listener: this map is only read here, never merged.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.load(this, filename);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, which it extends, so a missing
            // file gets its own answer and no stack trace.
            broadcast("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, merge);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.ERROR", filename, merge);
            return;
        }
        if (cancelled) {
            broadcast("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.CANCELLED", filename, merge);
            return;
        }
        // Registered before LOADED goes out, so the receiver finds the map under this name.
        AudioCacheService.registerCacheMap(filename, map);
        broadcast("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.LOADED", filename, merge);
    }

    private void broadcast(String action, String filename, boolean merge) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);
        broadcastManager.sendBroadcast(intent);
    }
}
