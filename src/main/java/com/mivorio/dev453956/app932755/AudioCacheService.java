/*
 * Keeps the audio cache for one named cache file in memory as an AudioCacheMap and hands all slow
 * work to other services: FileDownloader downloads, AudioCacheSaver and AudioCacheLoader write and
 * read cache files, and AudioCacheUpdater records downloads that belong to a cache file other than
 * the current one. Those services report back through local broadcasts, which four inner receivers
 * turn into map updates and into this service's own BROADCAST_* intents. Requests arrive as start
 * commands or as direct calls from a bound client. Shared state is the static filename-to-map
 * registry, the in-flight save and load names that block duplicate requests, and a counter of
 * active downloads that keeps the service in the foreground until it drops to zero. Receivers must
 * be registered in onCreate before any result arrives, and onDestroy unregisters them before the
 * final save.
 */
package com.mivorio.dev453956.app932755;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers CacheStatusProvider queries from the current cacheMap. When no map is set, which happens
 * after onDestroy, it returns neutral defaults.
 */
public class AudioCacheService extends Service implements CacheStatusProvider {

    /**
     * onStartCommand handles these actions. ACTION_START_SERVICE and ACTION_SET_STATUS only start
     * the service and change nothing else.
     */
    public static final String ACTION_START_SERVICE        = "com.mivorio.dev453956.app932755.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE           = "com.mivorio.dev453956.app932755.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE           = "com.mivorio.dev453956.app932755.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_STATUS           = "com.mivorio.dev453956.app932755.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD_FILE        = "com.mivorio.dev453956.app932755.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE_FILE          = "com.mivorio.dev453956.app932755.AudioCache.action.DELETE";

    /**
     * Extra keys used both in the intents this service sends to its helper services and in the
     * intents it receives from them, so both sides must use the same strings.
     */
    public static final String EXTRA_FILENAME              = "com.mivorio.dev453956.app932755.extra.FILENAME";
    public static final String EXTRA_FROM_URI              = "com.mivorio.dev453956.app932755.extra.FROM_URI";
    public static final String EXTRA_TO_PATH               = "com.mivorio.dev453956.app932755.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE         = "com.mivorio.dev453956.app932755.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE                  = "com.mivorio.dev453956.app932755.extra.FILE";
    public static final String EXTRA_STATUS                = "com.mivorio.dev453956.app932755.extra.STATUS";
    public static final String EXTRA_AUTOPLAY              = "com.mivorio.dev453956.app932755.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT       = "com.mivorio.dev453956.app932755.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME  = "com.mivorio.dev453956.app932755.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE      = "com.mivorio.dev453956.app932755.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED       = "com.mivorio.dev453956.app932755.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE             = "com.mivorio.dev453956.app932755.extra.OVERWRITE";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
     * can get them.
     */
    public static final String BROADCAST_SAVED             = "com.mivorio.dev453956.app932755.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED            = "com.mivorio.dev453956.app932755.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING       = "com.mivorio.dev453956.app932755.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED        = "com.mivorio.dev453956.app932755.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED           = "com.mivorio.dev453956.app932755.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE  = "com.mivorio.dev453956.app932755.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED         = "com.mivorio.dev453956.app932755.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE     = "com.mivorio.dev453956.app932755.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR             = "com.mivorio.dev453956.app932755.AudioCache.broadcast.ERROR";

    /**
     * Assigned in onCreate. Every broadcast helper and startDownload use it, so none of them can
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so the registry outlives any single service instance. registerCacheMap creates it on
     * first use and it is a ConcurrentHashMap. startSaver puts a map here before it passes only
     * the filename to the saver. openCache and mergeAndDelete look maps up here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs this service treats as downloading. The field is null rather than empty whenever
     * nothing is pending, so isDownloading must check for null.
     */
    private Set<String> pendingDownloads;

    /**
     * All four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy. A null value means the receiver is not registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose entries are in cacheMap. It stays empty until openCache runs.
     * Downloads are tagged with it, and receivers compare incoming names against it to decide
     * whether a result belongs to the active file.
     */
    private String currentFilename = "";
    /**
     * loadingFilename and savingFilename each hold the name of the load or save in flight, or ""
     * when there is none. Their start methods refuse to start a second job for the same name. The
     * matching result receivers clear them.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * When non-empty, names a file to load once the current save finishes, whether the save
     * succeeded, was cancelled or failed. startLoader clears it if it loads that name directly.
     */
    private String queuedFilename = "";
    /**
     * hasUnsavedChanges compares these two times. For example, a status change at 5000 ms after a
     * save recorded at 4000 ms counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * The builder is created once and reused, so every progress update edits the same foreground
     * notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional outside listener. statusListener forwards each status change to it after sending
     * the broadcast.
     */
    private CacheStatusProvider.CacheStatusListener listener;
    /**
     * Number of downloads holding the foreground notification. startDownload raises it, and
     * decrementActiveDownloads lowers it and never lets it go below zero.
     */
    private int activeDownloads;

    /**
     * Given to every map this service adopts. A successful delete becomes BROADCAST_DELETED, and a
     * failed one becomes BROADCAST_ERROR with a formatted message.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDelete(String originalUri, String path, boolean success) {
            if (success)
                broadcastDeleted(originalUri, path);
            else
                broadcastError(originalUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created at construction. onCreate replaces it if it is null or the shared EMPTY map, and
     * then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to each map this service adopts, so any status change in the map marks the cache
     * dirty and is broadcast.
     */
    private CacheStatusProvider.CacheStatusListener statusListener = new CacheStatusProvider.CacheStatusListener() {
        @Override
        public void onStatusChanged(String originalUri, CacheItem.CacheState status) {
            // Drives hasUnsavedChanges. Without this line, status changes would never trigger a
            // save.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(originalUri, status);
            if (listener != null) {
                listener.onStatusChanged(originalUri, status);
            }
        }
    };

    /**
     * Saves only when something changed. A null context does nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (context == null)
            return;
        // With a live instance the save runs directly. Otherwise an ACTION_SAVE_CACHE start
        // command with ONLY_IF_CHANGED is sent, which creates the service if it is not running. On
        // a freshly created instance both times are zero, so nothing is saved.
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Used for finished downloads tagged with a cache file other than the current one.
     * AudioCacheUpdater records the entry in that file, and AudioCacheUpdaterReceiver handles its
     * reply. A null or empty argument drops the request silently.
     */
    private void requestUpdate(String audioCacheFilename, String originalUri, String path, Intent downloadIntent) {

        if (audioCacheFilename == null || audioCacheFilename.isEmpty())
            return;
        if (originalUri == null || originalUri.isEmpty())
            return;
        if (path == null || path.isEmpty())
            return;
        Intent intent = new Intent("com.mivorio.dev453956.app932755.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // The download's extras, including the autoplay flag and PendingIntent, are copied first.
        // The three putExtra calls that follow therefore override any keys with the same name.
        if (downloadIntent != null)
            intent.putExtras(downloadIntent.getExtras());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
        intent.putExtra("com.mivorio.dev453956.app932755.extra.KEY", originalUri);
        intent.putExtra("com.mivorio.dev453956.app932755.extra.PATH", path);
        // ContextCompat uses startForegroundService on API 26 and later and startService on older
        // versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The error overloads fill different extras. The first two set EXTRA_FILE (this one sets it to
     * ""). The URI-and-message version sets EXTRA_ERROR_MESSAGE and EXTRA_FROM_URI instead, so
     * receivers must handle both shapes.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String originalUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FROM_URI, originalUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the enum name so receivers can restore the state with CacheState.valueOf. status must
     * be non-null.
     */
    void broadcastStatusChanged(String originalUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, originalUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String originalUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, originalUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty or null filename is ignored. A null map removes the entry for that name instead of
     * storing null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Uses a strict comparison, so a change and a save recorded in the same millisecond count as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves under currentFilename. startSaver then does nothing if that name is empty or a
     * save for it is already running.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges())
            return;
        startSaver(currentFilename, cacheMap);
    }

    /**
     * Records under key "notfound_<filename>" in the "AudioCacheService" preferences that the file
     * was missing, so mergeCache will not request it again. Nothing in this class clears the flag.
     * apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Registers the map before starting the saver, so the map is in the registry under the same
     * name the intent carries. A save for a different name replaces savingFilename. A later result
     * for the earlier name then fails the receiver's name check and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null)
            return;
        if (filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Unlike the saver and updater, this starts the loader with plain startService. A repeated
     * request for the name already loading is dropped.
     */
    void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * Each bind gets a new ServiceBinder around this instance. onUnbind returns true, so Android
     * calls onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager must be set up first because the receiver registrations below depend
     * on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replacing the shared EMPTY map keeps statusListener from being attached to an instance
        // that other code may share.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;

        // The null checks register each receiver only once. Each filter lists every action that
        // the matching onReceive handles.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app932755.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app932755.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev453956.app932755.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app932755.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any stale in-flight name, so the first save is not blocked by a name left
                // from earlier.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app932755.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev453956.app932755.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app932755.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Expects a non-null intent with a non-null action. Unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START_SERVICE)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no name in the intent, the current cache file is used. If both are empty, the
            // saver or loader drops the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Saves unconditionally unless the caller asked for ONLY_IF_CHANGED and nothing has
            // changed since the last recorded save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveToCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
        } else if (action.equals(ACTION_SET_STATUS)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD_FILE)) {
            String originalUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(originalUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE_FILE)) {
            String originalUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(originalUri);
        }
        // If the process is killed, Android does not recreate the service until the next explicit
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first, so results arriving during teardown no longer touch this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here keeps startSaver's duplicate check from blocking the
            // final save below.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so the saver's result for this save is not handled
        // here.
        saveIfChanged();
        // The map may stay in the static registry after the service is gone. Detaching the
        // listeners keeps it from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    private void saveToCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * For a name with no registered map, a fresh map is registered under that name before the load
     * starts. When the loader's LOADED result arrives, it is applied only if the name still equals
     * currentFilename.
     */
    private void openCache(String filename, boolean mergePrevious) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            // Existing entries are merged into the registered map only when mergePrevious is true.
            // With mergePrevious false the previous map is simply replaced. When no map is
            // registered, a fresh empty map is used and the file is loaded into it; the previous
            // map is not merged in that case.
            if (mergePrevious && (cacheMap != null && newMap != cacheMap))
                newMap.merge(cacheMap);
            cacheMap = newMap;
        }
        // Set last, after the map swap, so the name and the map always change together.
        currentFilename = filename;
    }

    /**
     * Returns false for an empty name, for the current file, or when no map is registered under
     * the name. Otherwise the map loaded for filename becomes the current map, and the file itself
     * is deleted and forgotten.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
            return false;
        // Lookup in the static registry. If the loader did not register a map for this name,
        // nothing is merged.
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap != null) {
            if (newMap != null) {
                newMap.deleteListener = deleteListener;
                newMap.statusListener = statusListener;
                // merge is called with the old current map as its argument. The loaded map is then
                // stored under currentFilename, not under the merged file's name.
                if (newMap != cacheMap && cacheMap != null)
                    newMap.merge(cacheMap);
                cacheMap = newMap;
                registerCacheMap(currentFilename, cacheMap);
            }

            // getFileStreamPath resolves the name inside the app's private files directory.
            File newFile = getFileStreamPath(filename);
            String path = newFile.getAbsolutePath();
            if (newFile.exists())
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // the result of deleting the merged file is ignored
                    }
                }).execute(path);
            // Marking the file as not found and removing its registry entry together stop
            // mergeCache and getCacheMap from returning to it.
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0 && cacheMaps != null)
                cacheMaps.remove(filename);
            return true;
        }
        return false;
    }

    /**
     * Built once. It is ongoing and alerts only once, so frequent progress updates do not make a
     * sound each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * hasEntry, getCacheItem and the CacheStatusProvider methods fall back to false,
     * CacheItem.empty(), NONE, -1 or "" when cacheMap is null.
     */
    public boolean hasEntry(String originalUri) {
        if (cacheMap != null)
            return cacheMap.contains(originalUri);
        return false;
    }

    public final CacheItem getCacheItem(String originalUri) {
        if (cacheMap != null)
            return cacheMap.getItem(originalUri);
        return CacheItem.empty();
    }

    /**
     * Returns null for an empty name, before the registry exists, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;
        if (cacheMaps != null)
            return cacheMaps.get(filename);
        return  null;
    }

    /**
     * newFilename must be non-null. Switching to the file already open does nothing.
     */
    public void switchCache(String newFilename) {
        if (newFilename.length() <= 0)
            return;
        if (cacheMap != null) {
            if (newFilename.equals(currentFilename))
                return;
            // First file opened: entries gathered before any file was chosen are merged into the
            // target file's map, if one is registered, instead of being dropped.
            if (currentFilename == null || currentFilename.length() <= 0) {
                openCache(newFilename, true);
                return;
            }
            // The old map is re-registered and saved under its own name before the switch, because
            // openCache replaces cacheMap.
            registerCacheMap(currentFilename, cacheMap);
            saveToCache(currentFilename);
        }
        // Reached on a normal switch and when there is no map at all. Either way nothing is
        // merged.
        openCache(newFilename, false);
    }

    /**
     * Starts a load with MERGE_AND_DELETE. AudioCacheLoaderReceiver then routes the result to
     * mergeAndDelete. The current file and files already marked not found are skipped.
     */
    public void mergeCache(String filename) {
        if (filename.length() <= 0)
            return;
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        // This bypasses startLoader and leaves loadingFilename alone, so a merge load neither
        // blocks nor is blocked by a normal load.
        if (!notFound && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isDownloading(String originalUri) {
        return pendingDownloads != null &&
                originalUri != null &&
                pendingDownloads.contains(originalUri);

    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'. For
     * example, "/data/x/song.mp3" gives "song.mp3", "a\b.ogg" gives "b.ogg", and "track" is
     * returned unchanged.
     */
    private static String getFileName(String path) {
        if (path == null)
            return "";
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0)
            separatorIndex = path.lastIndexOf('\\');
        if (separatorIndex >= 0)
            return path.substring(separatorIndex + 1);
        return path;
    }

    /**
     * The set is created on first use. ArraySet suits the few downloads that are pending at once.
     */
    private void addPendingDownload(String originalUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(originalUri);
    }

    /**
     * Setting the emptied set back to null lets isDownloading short-circuit.
     */
    private void removePendingDownload(String originalUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(originalUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Example: with two downloads running, the first finish leaves 1 and does nothing more. The
     * second brings the count to 0, which saves changes and removes the notification.
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // true removes the notification as well as leaving the foreground state.
            stopForeground(true);
        }
    }

    void broadcastDownloaded(String originalUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, originalUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String originalUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, originalUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns NONE when no map is set, for example after onDestroy.
     */
    @Override
    public CacheItem.CacheState getStatus(String originalUri) {
        if (cacheMap != null)
            return cacheMap.getStatus(originalUri);
        return CacheItem.CacheState.NONE;
    }

    /**
     * -1 means no progress is known.
     */
    @Override
    public int getProgress(String originalUri) {
        if (cacheMap != null)
            return cacheMap.getProgress(originalUri);
        return -1;
    }

    /**
     * Changes made through these setters reach statusListener only if the map reports them, which
     * is what marks the cache as changed.
     */
    public void setStatus(String originalUri, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(originalUri, status);
    }

    public void setProgressAndStatus(String originalUri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(originalUri, progress, status);
    }

    public void setProgress(String originalUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(originalUri, progress);
    }

    /**
     * Reports what the map's cached flag says and does not check whether the file exists.
     */
    public boolean isInCache(String originalUri) {
        if (cacheMap != null)
            return cacheMap.isCached(originalUri);
        return false;
    }

    public String getFilePath(String originalUri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(originalUri);
        return "";
    }

    /**
     * Returns true when the entry was cached, false otherwise. The file is deleted in the
     * background. On success the entry is marked not cached and READY and BROADCAST_DELETED is
     * sent; on failure an error broadcast is sent.
     */
    public boolean deleteCache(final String originalUri) {
        if (cacheMap == null || originalUri == null || originalUri.length() <= 0)
            return false;
        // When StorageChecker reports storage unavailable, the entry is left as it is.
        if (!StorageChecker.isAvailable())
            return false;
        if (cacheMap.isCached(originalUri)) {
            final String path = cacheMap.getFilePath(originalUri);
            if (path != null && path.length() > 0)
                if ((new File(path)).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setCached(originalUri, false);
                                cacheMap.setStatus(originalUri, CacheItem.CacheState.READY);
                                broadcastDeleted(originalUri, path);
                            } else {
                                broadcastError(originalUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    // The file is already gone, so the entry is reset straight away. No broadcast
                    // is sent here; only the status change reaches listeners.
                    cacheMap.setCached(originalUri, false);
                    cacheMap.setStatus(originalUri, CacheItem.CacheState.READY);
                }
            return true;
        }
        return false;
    }

    /**
     * A URI already in flight returns true without starting a second download. Otherwise the count
     * rises and the notification is posted before the checks below; a return that starts no
     * download lowers the count again.
     */
    public boolean startDownload(String originalUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(originalUri))
            return true;
        // The notification text is cleared before startForeground, so a filename left over from an
        // earlier download does not show.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // The same id is used for every download, so there is only one notification, and PROGRESS
        // broadcasts update it.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && originalUri != null && originalUri.length() > 0) {
            // When the cached file still exists, no download starts. If the file is missing, the
            // code falls through and downloads again.
            if (!overwrite && cacheMap.isCached(originalUri)) {
                String path = cacheMap.getFilePath(originalUri);
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    cacheMap.setStatus(originalUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, originalUri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                    decrementActiveDownloads();
                    return true;
                }
            }
            // Status becomes QUEUED before the intent is sent. The receiver moves it to
            // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            if (StorageChecker.isAvailable()) {
                cacheMap.setStatus(originalUri, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The new path is stored in the map before it is read back into the intent, so the
                // downloader and the map agree on the target.
                String path = cacheMap.createFilePath(originalUri);
                cacheMap.setFilePath(originalUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, originalUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(originalUri));
                intent.putExtra("com.mivorio.dev453956.app932755.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra("com.mivorio.dev453956.app932755.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                // Overwrite is always sent as false to the downloader. The overwrite argument only
                // skips the already-cached check above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                // Asks the downloader to accept audio and to reject HTML responses, such as an
                // error page served instead of the file.
                ArrayList<String> unacceptedTypes = new ArrayList<>();
                unacceptedTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev453956.app932755.extra.UNACCEPTABLE_MIME_TYPES", unacceptedTypes);
                startService(intent);
                // Marks the URI only after the start request, so isDownloading blocks a second
                // start for the same URI until a result removes it.
                addPendingDownload(originalUri);
                return true;
            }
        }
        // Reached with no map, an empty URI, or unavailable storage.
        decrementActiveDownloads();
        return false;
    }

    /**
     * Never overwrites and has no autoplay intent.
     */
    public boolean download(String originalUri, boolean autoplay) {
        return startDownload(originalUri, false, autoplay, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The count is lowered later, when the
     * downloader's CANCELLED broadcast arrives, not here.
     */
    public void cancelDownload(String originalUri) {
        if (cacheMap != null && originalUri != null && originalUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(originalUri);
            // Tags the request with the current file, as startDownload did, so the downloader can
            // match it.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev453956.app932755.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, originalUri);
                intent.putExtra("com.mivorio.dev453956.app932755.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    public void setCacheFlag(String originalUri, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(originalUri, cached);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A result is handled when its tagged cache file is the current one, or when the current map
     * already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A null tag never matches, so such results depend only on whether the map contains
            // the URI.
            boolean activeFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.mivorio.dev453956.app932755.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String originalUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (originalUri != null && originalUri.length() > 0) {
                    // Adding the URI here also tracks downloads started elsewhere, so their later
                    // result can lower the count. The count never drops below zero.
                    if (activeFile || cacheMap.contains(originalUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(originalUri, CacheItem.CacheState.DOWNLOADING);
                        // The DOWNLOADING branch stands apart from the chain below, but each
                        // action matches only one branch.
                        addPendingDownload(originalUri);
                        broadcastDownloading(originalUri, path);
                    }
                }
            }
            if ("com.mivorio.dev453956.app932755.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String originalUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (originalUri != null && originalUri.length() > 0) {
                    if (activeFile || cacheMap.contains(originalUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the status, so listeners reacting to
                        // DOWNLOADED see the entry as cached.
                        cacheMap.setCached(originalUri, true);
                        cacheMap.setStatus(originalUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The autoplay PendingIntent is sent once the file is ready. If its
                        // creator has cancelled it, the exception is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException x) {

                                }
                            }
                        }
                        // Computed before the removal, because removing the URI would make
                        // isDownloading false.
                        boolean dismissDownload = activeFile || isDownloading(originalUri);
                        removePendingDownload(originalUri);
                        broadcastDownloaded(originalUri, path);
                        if (dismissDownload)
                            decrementActiveDownloads();
                    }
                    // A download tagged with another cache file is recorded there through
                    // AudioCacheUpdater, even when the current map also holds the URI.
                    if (!activeFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        requestUpdate(audioCacheFilename, originalUri, path, intent);
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String originalUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (originalUri != null && originalUri.length() > 0) {
                    if (activeFile || cacheMap.contains(originalUri)) {
                        // Both values default to 0 when missing.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app932755.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app932755.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = path != null ? getFileName(path) : "";
                        // Uses the shared builder and the id startForeground used, so the
                        // foreground notification is updated in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String originalUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (originalUri != null && originalUri.length() > 0) {
                    // The entry is marked CANCELLED even when the download is not tracked. The
                    // count drops only when it is tracked.
                    if (activeFile || cacheMap.contains(originalUri)) {
                        cacheMap.setStatus(originalUri, CacheItem.CacheState.CANCELLED);

                        // Checking the pending set keeps a download that was never counted from
                        // lowering the count.
                        if (activeFile || isDownloading(originalUri)) {
                            removePendingDownload(originalUri);
                            decrementActiveDownloads();
                        }
                    }
                }

            } else if ("com.mivorio.dev453956.app932755.FileDownloader.broadcast.ERROR".equals(action)) {
                // Same tracking rule as CANCELLED: the entry gets ERROR, and the count drops only
                // if the download was tracked.
                String originalUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (originalUri != null && originalUri.length() > 0) {
                    if (activeFile || cacheMap.contains(originalUri)) {
                        cacheMap.setStatus(originalUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // With no message, the generic error carries an empty EXTRA_FILE.
                        if (message != null && message.length() > 0)
                            broadcastError(originalUri, message);
                        else
                            broadcastError();

                        if (activeFile || isDownloading(originalUri)) {
                            removePendingDownload(originalUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each outcome is applied only if it is for the save in flight, and each one starts the queued
     * load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app932755.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null name or a name other than savingFilename is ignored, so a result from a
                // replaced save changes nothing.
                if (filename != null && filename.equals(savingFilename)) {
                    // Makes hasUnsavedChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Waiting for the save to end keeps the queued file from loading while the
                    // current map is still being written.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both normal loads and merge loads. Only normal loads use loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // The merge result goes to mergeAndDelete. On success the cache is marked
                    // changed so the merged entries get saved.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDelete(filename)) {
                            // Merge results never clear loadingFilename, because mergeCache never
                            // set it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // A normal load is applied only if its file is still the current one, and
                        // its map is merged with entries gathered meanwhile.
                        openCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel is reported only for the load in flight.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is remembered so mergeCache skips it next time. A missing
                // normal file is reported as a generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("com.mivorio.dev453956.app932755.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads recorded in a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // BROADCAST_DOWNLOADED is sent in both branches. The branches differ only in whether
            // the pending entry and the count are released.
            if ("com.mivorio.dev453956.app932755.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String originalUri = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.KEY");
                if (originalUri != null && originalUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException x) {

                            }
                        }
                    }
                    // Only a URI still in the pending set lowers the count, so a reply for an
                    // untracked download leaves it alone.
                    boolean dismissDownload = isDownloading(originalUri);
                    if (dismissDownload) {
                        removePendingDownload(originalUri);
                        broadcastDownloaded(originalUri, path);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(originalUri, path);
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String originalUri = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.KEY");
                if (originalUri != null && originalUri.length() > 0) {
                    // For cancel and error replies, no broadcast is sent. Only tracking and the
                    // count are released.
                    boolean dismissDownload = isDownloading(originalUri);
                    if (dismissDownload) {
                        removePendingDownload(originalUri);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String originalUri = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.KEY");
                if (originalUri != null && originalUri.length() > 0) {
                    boolean dismissDownload = isDownloading(originalUri);
                    if (dismissDownload) {
                        removePendingDownload(originalUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }
}
