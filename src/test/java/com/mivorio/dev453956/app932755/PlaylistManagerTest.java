/*
 * Runs Podcast36081_PlaylistManager's intents on the test thread through onHandleIntent, then
 * idles the main looper so its result broadcasts reach answers. Each answer is the action's last
 * word plus any status extra, so tests compare readable sequences. Expanding fills the current
 * playlist from the podcast's resource arrays and saves it; loading reports fresh, stale or not
 * found against a maximum age; a cancel sent first turns the following load and expand into
 * errors. One test also shows a player waiting for a playlist receiving the expanded one.
 */
package com.mivorio.dev453956.app932755;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast36081_PlaylistManager's intents, each handled as its worker thread would, with the
 * broadcasts the podcast screen reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.action.";
    private static final String EXTRA = "com.mivorio.dev453956.app932755.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private ServiceController<Podcast36081_PlaylistManager> controller;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(Podcast36081_PlaylistManager.EXTRA_STATUS);
            // For example "PLAYLIST_NOT_LOADED STALE", or just "PLAYLIST_SAVED" when no status is
            // attached.
            answers.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(Podcast36081_PlaylistManager.BROADCAST_PREFIX + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(Podcast36081_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private void handle(String action, String filename, long maxAge) {
        // Every extra is sent with each action, whether that action reads it or not; expanding is
        // always followed by a save.
        Intent intent = new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast36081_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast36081_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast36081_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast36081_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Handled synchronously, as the IntentService's worker would.
        controller.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandSavesAndLoadIsFreshStaleOrNotFound() {
        // An empty playlist is set first for EXPAND to fill.
        Podcast36081_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("podcast", "Podcast36081").build());
        handle("EXPAND", "list.json", 0);
        // Expanding fills it with the three tracks from the resource arrays.
        assertEquals(3, Podcast36081_PlaylistManager.getCurrentPlaylist().size());
        // The save after expanding leaves the stored status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Podcast36081_PlaylistManager.readStatus(app));

        // Just saved and read with a one-day limit, the file counts as fresh.
        handle("LOAD", "list.json", DAY);
        Playlist loaded = Podcast36081_PlaylistManager.getCurrentPlaylist();
        assertEquals("podcast", loaded.playlistId);
        assertEquals(3, loaded.size());
        assertEquals(PlaylistStatus.FRESH, Podcast36081_PlaylistManager.readStatus(app));

        // Saved two days ago, so a load with a one-day limit finds it stale.
        loaded.timestamp = System.currentTimeMillis() - 2 * DAY;
        // Saving writes the back-dated timestamp to the file.
        handle("SAVE", "list.json", 0);
        handle("LOAD", "list.json", DAY);
        // other.json was never written, so this load finds nothing.
        handle("LOAD", "other.json", DAY);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), answers);
        // The save wrote list.json into the app's private files.
        assertTrue(app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void aPlayerWaitingForThePlaylistGetsTheExpandedOne() {
        String track = app.getResources().getStringArray(R.array.Podcast36081_track_files)[2];
        // Track index 2 gets ten seconds of media so the player can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        PendingIntent load = PendingIntent.getService(app, 0, new Intent(app, Podcast36081_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE);
        // The player has no playlist yet, so it waits on the pending intent for one.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "podcast").putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load), 0, 1);
        Podcast36081_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("podcast", "Podcast36081").build());
        handle("EXPAND", "list.json", 0);
        // The very object the manager expanded is what the player holds.
        assertSame(Podcast36081_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        player.onDestroy();
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        // The cancel arrives through onStartCommand as start id 2, before either job runs.
        controller.get().onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
        handle("LOAD", "list.json", 0);
        Podcast36081_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("podcast", "Podcast36081").build());
        handle("EXPAND", "list.json", 0);
        // Only the first two answers are checked: both jobs end with a cancelled error.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), answers.subList(0, 2));
    }
}
