/*
 * Persists a map already registered with AudioCacheService, running each request on an
 * IntentService worker thread while holding a foreground notification. The map is looked up by
 * file name, so registration must come before the request, and an unknown name answers ERROR at
 * once. goForeground is shared with AudioCacheUpdater.
 */
package com.mivorio.dev453956.app932755;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under EXTRA_FILENAME to the private
 * file of that name, and answers SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Kept apart from AudioCacheUpdater's id, so both workers can show their notifications at the
     * same time.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * Set in onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Runs in onCreate, before the first intent is handled, so the service is in the
        // foreground as soon as it exists.
        goForeground(this, NOTIFICATION_ID);
    }

    /**
     * Started with startForegroundService, a cache worker must go to the foreground. The channel
     * is the one AudioCacheService creates.
     */
    static void goForeground(Service service, int id) {
        // A small icon must be set for the notification to be shown.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast("com.mivorio.dev453956.app932755.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        try {
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev453956.app932755.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        // Cancellation is seen only after save returns, so CANCELLED still means the file was
        // written.
        if (cancelled)
            broadcast("com.mivorio.dev453956.app932755.AudioCacheSaver.broadcast.CANCELLED", filename);
        else
            broadcast("com.mivorio.dev453956.app932755.AudioCacheSaver.broadcast.SAVED", filename);
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
