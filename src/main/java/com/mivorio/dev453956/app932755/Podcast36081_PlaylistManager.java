/*
 * Background service that loads, expands, saves and cancels podcast playlists, handling queued
 * intents one at a time on a worker thread and reporting each outcome as a local broadcast. Each
 * step first records a PlaylistStatus in a volatile field and in private shared preferences, so
 * the static helpers can tell any component whether work is under way. The process-wide current
 * playlist is set by a successful load or expansion, read by expansion and saving, and handed to
 * AudioService. Expansion builds a new playlist from string-array resources named in the intent
 * and may save it straight away. Cancellation arrives through onStartCommand on the main thread,
 * which flags the running store or expander; the worker checks that flag once a load or expansion
 * returns.
 */
package com.mivorio.dev453956.app932755;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36081_PlaylistManager extends IntentService {

    /**
     * Shared root of every action and broadcast name below; getActionPrefix hands it to receivers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.";

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Private preferences file that holds only the last status, under SHARED_PREF_STATUS_KEY.
     */
    private static final String SHARED_PREFS = "com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager";
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    /**
     * Receivers find the filename, playlist id and status under the EXTRA_ keys below;
     * BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED always carry EXTRA_STATUS.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev453956.app932755.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Staleness limit for ACTION_LOAD: if absent it defaults to one day, and zero or less means no
     * limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * The four ids name string-array resources holding track files, titles, descriptions and types
     * for ACTION_EXPAND.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty; see saveAfterExpanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * The store and expander of the job in progress. They are volatile because onStartCommand and
     * onDestroy read and cancel them on the main thread while onHandleIntent runs on the worker.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when an ACTION_CANCEL intent arrives; the load and expand paths test it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus writes to preferences; the broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the file into a fresh store and wraps it in a Playlist if it is fresh enough. On
     * cancel or store failure it returns null without touching the status, which stays LOADING
     * from the caller. A stale, missing or unreadable file sets STALE, NOT_FOUND or ERROR_LOADING
     * before returning null.
     */
    private Playlist loadPlaylist(String filename, long maxage_millisecs) {
        // The store goes into the field before loading, so a cancel arriving meanwhile can reach
        // it.
        if ((this.store = new Playlist.PlaylistStore()) != null) {
            try {
                // The clock is read before the load, so the age counts from when loading began.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (this.store.isCancelled()
                        || this.store.state == Playlist.PlaylistStore.PlaylistStoreState.FAILED) {
                    return null;
                }
                long age = now - this.store.timestamp;
                // A max age of zero or less disables the check. A timestamp in the future counts
                // as stale. Example: max age 86400000 (one day), saved 25 h ago, age 90000000, so
                // STALE.
                if (maxage_millisecs > 0 && ((age < 0) || (age > maxage_millisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = new Playlist(this.store, this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Writes the playlist to an app-private file through a new store, then reports SAVED with a
     * broadcast, or ERROR_SAVING with an error broadcast. A null playlist, or a null or empty
     * filename, fails at once without opening any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new store is kept in the field so onStartCommand can mark it cancelled; onDestroy
        // leaves it alone while the status is SAVING.
        if ((this.store = new Playlist.PlaylistStore(playlist)) == null) {
            return;
        }

        try {
            Playlist.PlaylistStore store = this.store;

            store.state = Playlist.PlaylistStore.PlaylistStoreState.RUNNING;

            DataOutputStream dataOutputStream = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name and keeps the file private
                // to the app.
                dataOutputStream = new DataOutputStream(
                        new BufferedOutputStream(
                                this.openFileOutput(filename, MODE_PRIVATE)));
                store.write(dataOutputStream);
                store.state = Playlist.PlaylistStore.PlaylistStoreState.DONE;
            } catch (IOException e) {
                store.state = Playlist.PlaylistStore.PlaylistStoreState.FAILED;
                throw e;
            } finally {
                if (dataOutputStream != null) {
                    // The nested finally closes the stream even when flush throws; a failure here
                    // also lands in the outer catch, even though the state was already set to
                    // DONE.
                    try {
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }

            // Reached only when write, flush and close have all succeeded.
            setStatus(PlaylistStatus.SAVED);

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Process-wide, so it lasts across intents and service instances in the same process and is
     * shared with every caller of the static accessors.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored; otherwise valueOf maps the stored name back,
     * matching what setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if ((settings != null) && settings.contains(SHARED_PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        final PlaylistStatus status = this.status; // save volatile

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * IntentService uses this string to name its worker thread.
     */
    public Podcast36081_PlaylistManager() {
        super("Podcast36081_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, and every broadcast below relies on this
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left untouched, so a write in progress is not
        // marked cancelled. Otherwise a pending or running store or expander is cancelled before
        // the service goes.
        if ((this.status != PlaylistStatus.SAVING) && (this.store != null)) {
            if (((this.store.state == Playlist.PlaylistStore.PlaylistStoreState.PENDING)
                    || (this.store.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING))) {
                this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
                    || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Builds an explicit ACTION_LOAD intent with a max age of zero, so the load skips the
     * staleness check. An intent without the extra would instead get a one-day limit.
     */
    static Intent createLoadIntent(Context context, String playlist_filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36081_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlist_filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Exposed so receivers can match the action and broadcast names built from it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action; a null intent
     * is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // The status is set before any check, so isLoadingOrExpanding reports true for the
            // whole load until a later step overwrites it.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxage_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxage_millisecs);
            // Cancellation overrides any load result. It is tested only after the load returns,
            // because the cancel arrives on another thread.
            if (this.cancelled
                    || (this.store != null && this.store.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // NOT_LOADED carries the status loadPlaylist left behind: STALE, NOT_FOUND,
            // ERROR_LOADING, or still LOADING when the store reported FAILED.
            if (playlist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                Podcast36081_PlaylistManager.setCurrentPlaylist(playlist);
                // The audio service is told only of a load that was not cancelled.
                AudioService.onPlaylistLoaded(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the current playlist, so a load or an earlier expansion must
            // already have succeeded.
            final Playlist playlist = Podcast36081_PlaylistManager.getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlist_id = playlist.playlistId;
            // All four ids must name string-array resources; an absent extra gives 0, which names
            // no resource.
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename with the flag set still reaches
            // savePlaylist, which reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expanded_playlist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
            } else if (playlist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The expander goes into the field before expand runs, so onStartCommand and
                    // onDestroy can cancel it. It takes the id and name here, and the other
                    // metadata is copied just below.
                    if ((this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name)) != null) {
                        final String[] files = resources.getStringArray(files_res_id);
                        final String[] titles = resources.getStringArray(titles_res_id);
                        final String[] descriptions = resources.getStringArray(descriptions_res_id);
                        final String[] types = resources.getStringArray(types_res_id);
                        final Playlist.PlaylistExpander expander = this.expander;
                        expander.title = playlist.title;
                        expander.author = playlist.author;
                        expander.summary = playlist.summary;
                        expander.artwork = playlist.artwork;
                        // setTrackArrays returns the expander for chaining. expand returns the new
                        // playlist, or null, which ends up as ERROR_EXPANDING.
                        expanded_playlist = expander.setTrackArrays(files, titles, descriptions, types).expand();
                    }
                }
            }
            // A cancel during expansion discards the result before anything is published or saved.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            if (expanded_playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, the one that becomes current below.
                AudioService.onPlaylistExpanded(expanded_playlist);
                if (expanded_playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Podcast36081_PlaylistManager.setCurrentPlaylist(expanded_playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.playlistId);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs on the same worker after the broadcast, moving the status to SAVING
                // and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded_playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; savePlaylist sets SAVING again and handles a
            // null playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Podcast36081_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * the job the worker is running. The CANCEL intent is still passed on to the queue, where
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels whatever store or expander is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
