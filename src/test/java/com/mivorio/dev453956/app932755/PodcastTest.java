/*
 * Drives the podcast screens end to end under Robolectric: the episode list with its context and
 * option menus, the episode screen, the preferences and the helper classes they use. setUp creates
 * the real AudioService and AudioCacheService and registers their binders, so the screens bind to
 * the same instances the assertions read. Started services do not run by themselves here: the
 * helpers pull intents from the application's started-service queue, either to check them or, for
 * the playlist manager, to run onHandleIntent by hand and then drain the main looper. waitFor
 * covers work finished on other threads by polling the condition while the main looper is drained.
 */
package com.mivorio.dev453956.app932755;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The podcast screens: the episode list, its context and option menus, the episode screen and the
 * preferences, with the player and the cache service bound as Android would bind them.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * The AudioService and AudioCacheService fields are replaced in setUp before every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;
    private String[] files;
    private String[] titles;

    @Before
    public void setUp() {
        // External storage is reported as mounted before the cache service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player = bind(AudioService.class, "com.mivorio.dev453956.app932755.audio.action.START");
        cache = bind(AudioCacheService.class, "com.mivorio.dev453956.app932755.AudioCache.action.START");
        // These resource arrays are the ones a fresh start expands into the list, so rows and
        // intents are checked against them by index.
        files = app.getResources().getStringArray(R.array.Podcast36081_track_files);
        titles = app.getResources().getStringArray(R.array.Podcast36081_track_titles);
    }

    @After
    public void tearDown() {
        // These calls are static, so what they hold would otherwise carry into the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast36081_cache.dat", null);
        Podcast36081_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Robolectric binds with a null binder unless given the service's own for the screens' intents. */
    private <T extends Service> T bind(Class<T> serviceClass, String action) {
        // setupService runs the service's lifecycle; the binder it returns is then handed out for
        // any bind with an intent of this action and class.
        T service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
                new ComponentName(app, serviceClass), service.onBind(new Intent()));
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent started for the service class; the ones before it are skipped. */
    private Intent started(Class<?> serviceClass) {
        Intent intent;
        // Intents for other classes are taken off the queue and dropped, so a later call sees only
        // what was started after the match.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        throw new AssertionError("nothing started for " + serviceClass.getSimpleName());
    }

    /** Runs the playlist manager intents started so far, as its worker would; the others are dropped. */
    private void runPlaylistManager() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Podcast36081_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                // A new service instance handles each intent on the test thread, and idle
                // afterwards delivers what it posted to the main looper; intents for other classes
                // are consumed and lost.
                Robolectric.buildService(Podcast36081_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                idle();
            }
        }
    }

    /** A fresh start finds no playlist file: the manager expands the resource arrays and saves them. */
    private Podcast36081 startList() {
        // setup runs create, start and resume; idle then lets the list start the playlist manager,
        // whose intents are run at once.
        Podcast36081 list = Robolectric.buildActivity(Podcast36081.class).setup().get();
        idle();
        runPlaylistManager();
        return list;
    }

    private static RecyclerView rows(Podcast36081 list) {
        // RecyclerView makes its row views only during layout, so it is measured and laid out at
        // an exact 480 by 800 before children are counted or read.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String rowTitle(RecyclerView recycler, int index) {
        return ((TextView) recycler.getChildAt(index).findViewById(R.id.episode_title)).getText().toString();
    }

    /** Long-presses row index and selects the context menu entry of the group; null when absent. */
    private static MenuItem contextEntry(Podcast36081 list, int index, int group) {
        // createContextMenu on the row fills the builder through the list activity's context menu
        // code; the first entry whose group matches is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows(list).getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        return null;
    }

    @Test
    public void listShowsTheSampleEpisodesAndARowTapOpensThatEpisode() {
        Podcast36081 list = startList();
        RecyclerView recycler = rows(list);
        // Every title must have a row here, so all sample episodes fit in the 800 pixel height.
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowTitle(recycler, i));

        // The click only records the started activity; the episode screen is built from that
        // intent to check it got track 1.
        recycler.getChildAt(1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast36081_Episode.class.getName(), open.getComponent().getClassName());
        Podcast36081_Episode episode = Robolectric.buildActivity(Podcast36081_Episode.class, open).setup().get();
        assertEquals(titles[1], text(episode, R.id.title_text));
    }

    @Test
    public void contextMenuEntriesReachThePlayerTheCacheAndTheDialog() throws IOException {
        Podcast36081 list = startList();

        // Long-pressing row 2 and choosing group 14 sends the player a play intent for index 2,
        // and the player's playlist must hold the list's track at that index.
        assertTrue(list.onContextItemSelected(contextEntry(list, 2, 14)));
        Intent play = started(AudioService.class);
        assertEquals(player.getPlayAction(), play.getAction());
        assertEquals(2, play.getIntExtra("com.mivorio.dev453956.app932755.extra.TRACK_INDEX", -1));
        assertEquals(files[2], player.getPlaylist().itemAt(2).path);

        // Group 12 on row 0 marks the track QUEUED and starts a FileDownloader for its URL.
        list.onContextItemSelected(contextEntry(list, 0, 12));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(files[0]));
        assertEquals(files[0], started(FileDownloader.class).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // Only once the track is marked DOWNLOADING does group 13 start a FileDownloader intent
        // whose action ends in CANCEL.
        cache.setStatus(files[0], CacheItem.CacheState.DOWNLOADING);
        list.onContextItemSelected(contextEntry(list, 0, 13));
        Intent cancel = started(FileDownloader.class);
        assertTrue(cancel.getAction().endsWith("CANCEL"));
        assertEquals(files[0], cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // A cached copy is made by creating an empty file at the cache path and setting the flag;
        // group 19 then removes it on another thread, so the test waits for the file to go and
        // idles before checking the cache.
        File file = new File(cache.getFilePath(files[0]));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setCacheFlag(files[0], true);
        list.onContextItemSelected(contextEntry(list, 0, 19));
        waitFor(() -> !file.exists());
        idle();
        assertFalse(cache.isInCache(files[0]));

        // Group 6 on row 1 opens a dialog for track 1; the list's showingTrackInfo flag tells the
        // test when it is up.
        list.onContextItemSelected(contextEntry(list, 1, 6));
        waitFor(() -> list.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistAndTheNextStartLoadsTheFile() {
        Podcast36081 list = startList();
        // The start already saved this file; deleting it proves that the save checked below comes
        // from the refresh.
        File saved = app.getFileStreamPath("Podcast36081_playlist.json");
        assertTrue(saved.delete());
        shadowOf(list).clickMenuItem(R.id.refresh);
        // Refresh asks the playlist manager to EXPAND, and handling that intent writes the file
        // again.
        Intent expand = started(Podcast36081_PlaylistManager.class);
        assertTrue(expand.getAction().endsWith("EXPAND"));
        Robolectric.buildService(Podcast36081_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        idle();
        assertTrue(saved.length() > 0);
        list.finish();

        // A second start finds the file, so the manager gets LOAD instead; the rows stay empty
        // until that intent runs.
        Podcast36081 next = Robolectric.buildActivity(Podcast36081.class).setup().get();
        idle();
        assertEquals(0, rows(next).getChildCount());
        Intent load = started(Podcast36081_PlaylistManager.class);
        assertTrue(load.getAction().endsWith("LOAD"));
        Robolectric.buildService(Podcast36081_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        assertEquals(titles[2], rowTitle(rows(next), 2));
    }

    private Podcast36081_Episode startEpisode(int index) {
        // Three items are built directly and installed as the manager's current playlist, so the
        // episode screen starts without any file or manager run.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander("com.mivorio.dev453956.app932755.Podcast36081_Episode", "Podcast36081");
        expander.items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.path = "https://example.com/ep" + i + ".mp3";
            item.title = "Episode " + i;
            item.description = "About episode " + i;
            item.pubDate = "Tue, 03 Jun 2008 11:05:30 GMT";
            expander.items.add(item.build());
        }
        Podcast36081_PlaylistManager.setCurrentPlaylist(expander.build());
        // The episode screen reads the plain key TRACK_INDEX, not the longer key that play intents
        // carry.
        Intent intent = new Intent(app, Podcast36081_Episode.class).putExtra("TRACK_INDEX", index);
        Podcast36081_Episode episode = Robolectric.buildActivity(Podcast36081_Episode.class, intent).setup().get();
        idle();
        // The queue is drained, so started calls in the tests see only what the test itself
        // triggers.
        while (shadowOf(app).getNextStartedService() != null) {
            // what the start itself started
        }
        return episode;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void episodeShowsItsTrackAndPlaysAtOnceInStreamMode() {
        Podcast36081_Episode episode = startEpisode(1);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        // The track line is one-based: index 1 of three reads "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2008"));
        assertEquals("About episode 1", text(episode, R.id.description_text));

        // With no play mode stored, play goes straight to the player with the same index and
        // leaves the cache state at NONE.
        episode.findViewById(R.id.play).performClick();
        Intent play = started(AudioService.class);
        assertEquals(player.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.mivorio.dev453956.app932755.extra.TRACK_INDEX", -1));
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus("https://example.com/ep1.mp3"));
    }

    @Test
    public void episodeDownloadsFirstInTheOtherMode() {
        // The preference is stored under DEFAULT_PLAY_MODE as the enum name; commit writes it
        // before the screen starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_FIRST.name()).commit();
        Podcast36081_Episode episode = startEpisode(0);
        episode.findViewById(R.id.play).performClick();
        // In this mode play starts a download that carries the autoplay flag and marks the track
        // QUEUED, and no play intent is sent to the player.
        Intent download = started(FileDownloader.class);
        assertEquals("https://example.com/ep0.mp3", download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(download.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus("https://example.com/ep0.mp3"));
        Intent other;
        while ((other = shadowOf(app).getNextStartedService()) != null)
            assertFalse(player.getPlayAction().equals(other.getAction()));
    }

    @Test
    public void aDownloadedEpisodeOffersDeleteWhichRemovesItsFile() throws IOException {
        Podcast36081_Episode episode = startEpisode(0);
        String url = "https://example.com/ep0.mp3";
        // The menu is built and prepared by hand; a second onPrepareOptionsMenu call after the
        // cache changes recomputes which entries show.
        Menu menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.delete).isVisible());
        assertTrue(episode.onOptionsItemSelected(menu.findItem(R.id.download)));
        // The destination path comes from the downloader intent, so the test creates the file
        // where the screen expects the download.
        File file = new File(started(FileDownloader.class).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setCacheFlag(url, true);
        episode.onPrepareOptionsMenu(menu);
        MenuItem delete = menu.findItem(R.id.delete);
        assertTrue(delete.isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());

        assertTrue(episode.onOptionsItemSelected(delete));
        // Deletion runs on another thread, so the test waits for the file to go and idles before
        // checking the cache.
        waitFor(() -> !file.exists());
        idle();
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void aFinishedDownloadKeepsTheEpisodesPositionWhileAnotherEpisodePlays() {
        Podcast36081_Episode episode = startEpisode(0);
        String url = "https://example.com/ep0.mp3";
        String other = "https://example.com/other.mp3";
        // The shadow player needs media info for a data source before it can play it; this
        // registers a 10000 ms track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(10000, 0));
        player.setPlaylist(new Playlist.PlaylistExpander("other", "Other").setTrackArrays(
                new String[] {other}, new String[] {"Other"}, new String[] {""}, new String[] {"AUDIO"}).expand());
        // Advancing the main looper by three seconds of shadow time lets the other track play, so
        // the player has a position above zero.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.getPosition() > 0);
        // The stored progress of 4200 for the downloaded episode must survive the
        // finished-download broadcast while the other track is playing.
        cache.setProgress(url, 4200);

        // The broadcast carries CATEGORY_DEFAULT and the source URL; idle delivers it through the
        // main looper before the state is read.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioCacheService.BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        assertEquals(4200, cache.getProgress(url));
    }

    @Test
    public void repeatButtonCyclesOneTrackAllTracksOff() {
        Podcast36081 list = startList();
        // Three presses from the starting mode must give ONE_TRACK, ALL_TRACKS and then OFF.
        Playlist.RepeatMode[] expected = {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode mode : expected) {
            list.findViewById(R.id.indicator_repeat).performClick();
            // After each press the player's playlist and the manager's current playlist must show
            // the same mode.
            assertEquals(mode, player.getPlaylist().repeatMode);
            assertEquals(mode, Podcast36081_PlaylistManager.getCurrentPlaylist().repeatMode);
        }
    }

    @Test
    public void shuffleButtonAndMenuSwitchTheShuffleMode() {
        Podcast36081 list = startList();
        Playlist.ShuffleMode[] expected = {Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL};
        for (Playlist.ShuffleMode mode : expected) {
            list.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(mode, player.getPlaylist().shuffleMode);
            assertEquals(mode, Podcast36081_PlaylistManager.getCurrentPlaylist().shuffleMode);
        }
        // The menu entries set the mode outright rather than toggling it.
        assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
    }

    @Test
    public void preferencesStoreTheChosenModeAndShowItAsSummary() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored, the summary shows the Stream entry.
        assertEquals("Stream", mode.getSummary().toString());

        fragment.onDisplayPreferenceDialog(mode);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking position 1 in the dialog's list picks the second entry; getPlayMode must then
        // return DOWNLOAD_FIRST and the summary must follow it.
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(PlayMode.DOWNLOAD_FIRST, PodcastPreferences.getPlayMode(app));
        assertEquals("Download first", mode.getSummary().toString());
    }

    @Test
    public void shoutcastTaskReadsTheStatusLineOfTheStreamsServer() throws Exception {
        // Port 0 lets the system pick a free port; the server answers only /7.html, so the task
        // must turn the stream address into that page on the same host and port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,9,100,4,128,Artist - Song, Live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final ShoutcastInfo[] result = new ShoutcastInfo[1];
        try {
            // The task reports on the callback; the array gives the lambda a slot it can write,
            // and waitFor polls it.
            new ShoutcastInfoTask(info -> result[0] = info)
                    .execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
            waitFor(() -> result[0] != null);
        } finally {
            server.stop(0);
        }
        // The comma-separated fields are read by position; the fourth value is not asserted.
        assertEquals(5, result[0].currentListeners);
        assertEquals(1, result[0].online);
        assertEquals(9, result[0].peakListeners);
        assertEquals(4, result[0].uniqueListeners);
        assertEquals(128, result[0].bitrate);
        // Everything from the seventh field on is kept whole as the description, comma included.
        assertEquals("Artist - Song, Live", result[0].getDescription());
        // A page without the fields returns the very instance empty() returns, so == holds.
        assertTrue(ShoutcastInfo.parse("<html><body>Server is down</body></html>") == ShoutcastInfo.empty());
    }

    @Test
    public void dateParserReadsFeedDatesWholeOrNotAtAll() {
        // All four strings name the same instant, two of them written with a two-hour offset, so
        // each must give the same millisecond count.
        assertEquals(1212491130000L, DateParser.parse("Tue, 03 Jun 2008 11:05:30 GMT").getTime());
        assertEquals(1212491130000L, DateParser.parse("3 Jun 2008 13:05:30 +0200").getTime());
        assertEquals(1212491130000L, DateParser.parse("2008-06-03T11:05:30Z").getTime());
        assertEquals(1212491130000L, DateParser.parse("2008-06-03T13:05:30.000+02:00").getTime());
        // Text that is not a date, or a date with anything after it, gives null instead of a
        // partial result.
        assertNull(DateParser.parse("June the third"));
        assertNull(DateParser.parse("2008-06-03 and more"));
    }

    @Test
    public void timeFormatShowsHoursOnlyFromAnHourOn() {
        // formatPosition takes milliseconds and drops the remainder: 5999 ms gives 5 seconds.
        assertEquals("0:05", TimeFormat.formatPosition(5999));
        assertEquals("59:59", TimeFormat.formatDuration(3599));
        // formatDuration takes seconds; 3607 is one hour, zero minutes and seven seconds, so the
        // hour field shows only from 3600 on.
        assertEquals("1:00:07", TimeFormat.formatDuration(3607));
    }

    private static void waitFor(BooleanSupplier condition) {
        // The five-second limit is wall-clock time, because the awaited work runs on real threads.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round drains the main looper, since the background work posts its results
            // there.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
