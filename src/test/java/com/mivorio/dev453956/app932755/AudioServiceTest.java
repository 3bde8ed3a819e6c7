/*
 * Runs AudioService and SoundboardService without a device: ShadowMediaPlayer answers for two
 * registered URLs, and a local receiver files state broadcasts into states and every other
 * broadcast into tracks as indices. start() keeps the controller so tearDown can destroy whichever
 * service a test used, and send() hands an intent to onStartCommand and then idles the main looper
 * so the broadcasts it posted are recorded before any assertion.
 */
package com.mivorio.dev453956.app932755;

import static org.junit.Assert.assertEquals;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService and SoundboardService playing a two-item playlist through Robolectric's
 * MediaPlayer (10 s tracks, prepared at once).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Loopback URLs: nothing is fetched, the shadow player answers from the info registered in
     * setUp.
     */
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<Integer> tracks = new ArrayList<>();
    private ServiceController<? extends AudioService> controller;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            else
                tracks.add(intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        }
    };

    @Before
    public void setUp() {
        for (String url : new String[] {ONE, TWO})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private static Playlist twoItems() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("podcast", "Podcast36081");
        // Paths and titles for two tracks; the third array holds empty strings and the fourth
        // marks both as AUDIO.
        return expander.setTrackArrays(new String[] {ONE, TWO}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"AUDIO", "AUDIO"}).expand();
    }

    private <T extends AudioService> T start(Class<T> serviceClass) {
        ServiceController<T> c = Robolectric.buildService(serviceClass).create();
        controller = c;
        return c.get();
    }

    private void send(AudioService service, Intent intent) {
        // Always start id 1; idling delivers the posted broadcasts before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesMovesOnAndStopsBroadcastingEachState() {
        AudioService service = start(AudioService.class);
        service.setPlaylist(twoItems());
        send(service, new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2));
        assertTrue(service.isPlaying());
        assertEquals(ONE, service.getCurrentItem().path);
        // The foreground notification text joins the track title with the playing state.
        assertEquals("One (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));

        send(service, new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        send(service, new Intent(service.getSkipAction()));
        // Skip moves to index 1 and starts that track at once.
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());
        send(service, new Intent(service.getStopAction()));

        // Each track start passes through Preparing before Playing; tracks records only the two
        // starts.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Playing", "Stopped"), states);
        assertEquals(Arrays.asList(0, 1), tracks);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
        // Once stopped, the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void atTheEndOfATrackTheNextPlaysUntilTheLastEnds() {
        AudioService service = start(AudioService.class);
        service.setPlaylist(twoItems());
        service.setAutoplay(true);
        send(service, new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        // With autoplay on, 11 s of looper time outlasts the 10 s first track, so the second is
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList(0, 1), tracks);
        assertTrue(service.isPlaying());
        // Another 11 s ends the last track, and with nothing after it playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void playWithoutAPlaylistLoadsItThroughTheManager() {
        AudioService service = start(AudioService.class);
        Intent load = new Intent(app, Podcast36081_PlaylistManager.class);
        // Clears earlier starts so the next started service is the one sent through the pending
        // intent.
        shadowOf(app).clearStartedServices();
        // No playlist is set, so the request carries the playlist id and a pending intent that
        // loads it.
        send(service, new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "podcast")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(Podcast36081_PlaylistManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The static callback hands the playlist over, and the waiting request then plays track 1.
        AudioService.onPlaylistLoaded(twoItems());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(TWO, service.getCurrentItem().path);
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsAtZero() {
        SoundboardService service = start(SoundboardService.class);
        service.setPlaylist(twoItems());
        send(service, new Intent(service.getPlayAction()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // At least 3000 ms after 3 s of looper time shows the track is running.
        assertTrue(service.getPosition() >= 3000);

        send(service, new Intent(service.getPlayAction()));
        // A play request while playing rewinds to 0 and keeps playing.
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
    }
}
