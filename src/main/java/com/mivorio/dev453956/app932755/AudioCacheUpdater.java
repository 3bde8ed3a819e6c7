/*
 * Handles one action on an IntentService worker thread in the foreground. It finds the registered
 * map or loads one, marks KEY as cached at PATH with status DOWNLOADED, and saves the whole map
 * back to the same file. A missing file counts as an empty map; any other read or write failure
 * answers ERROR.
 */
package com.mivorio.dev453956.app932755;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME when that file
 * is not the service's current one: the registered map of that name, else the file's content, is
 * updated and written back. The answer (SAVED, CANCELLED or ERROR) carries the request's extras,
 * so AUTOPLAY and its intent reach AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id, so the two foreground notifications stay separate.
     */
    private static final int NOTIFICATION_ID = 4;

    /**
     * Set in onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no answer broadcast.
        if (intent == null || !"com.mivorio.dev453956.app932755.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.PATH");
        try {
            // A registered map is changed in place, so its holder sees the download without
            // reloading.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file starts an empty map.
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                }
            }
            // Checked before any change, so CANCELLED means neither the map nor the file was
            // changed.
            if (cancelled) {
                broadcast("com.mivorio.dev453956.app932755.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }
            // Path and cached flag are set before the status, so a status listener on a registered
            // map already sees them when DOWNLOADED is reported.
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Only setStatus can notify, and a map loaded here has no status listener.
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev453956.app932755.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        broadcast("com.mivorio.dev453956.app932755.AudioCacheUpdater.broadcast.SAVED", intent);
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        broadcastManager.sendBroadcast(intent);
    }
}
