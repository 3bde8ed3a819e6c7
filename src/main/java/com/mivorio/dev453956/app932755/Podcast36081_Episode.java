/*
 * Shows one podcast episode from a shared playlist and drives its playback and caching through two
 * bound services: an audio service that plays, pauses and seeks, and an audio cache service that
 * downloads, stores positions and reports cache states. onStart finds the playlist, binds both
 * services and registers three local broadcast receivers, and onStop saves the cache data, unbinds
 * and unregisters them, so every service field can be null between those calls and most methods
 * check for that first. Data flows inward through the two ServiceConnection callbacks and the
 * receivers, which call showTrack, setupSeekBar, updateStatusText and updateCacheMenuItems to
 * redraw the screen. User actions from buttons, the context menu and the options menu flow outward
 * as intents sent to the services, or as direct calls on them. The shared state is playlist plus
 * trackIndex, which pick the viewed item, and its path is the key for every cache lookup and
 * broadcast match.
 */
package com.mivorio.dev453956.app932755;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail activity for Podcast.
 * Displays the episode's title, date, description and player controls
 * (play/pause, seek bar), and lets the episode be streamed, downloaded
 * or deleted from the audio cache.
 */
public class Podcast36081_Episode extends MivorioActivity {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the fixed key "material".
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; when false, no download
     * entries are offered and the options menu hides download, cancel and delete.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Stays -1 until onCreate searches the parent class array for this podcast's activity; the
     * result, still -1 when nothing matches, is passed to ActivityStateResolver.resolve in
     * showTrack.
     */
    int parentClassIndex = -1;
    /**
     * Index of the viewed item in playlist, or -1 while none is shown. Only showTrack sets it for
     * a real item, and it is saved under the key "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action icon or removed
     * from the menu.
     */
    private boolean shareEnabled = true;

    /**
     * Mode used by the play button and the context menu's play entry. onStart reloads it from
     * PodcastPreferences each time, so a changed preference applies when the screen returns.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    // Hold a reference to the AudioService
    private AudioService audioService;
    /**
     * serviceBound becomes true only once onServiceConnected gets a live service. serviceBinding
     * marks a bind request still in flight, so onStart and startAudioService do not issue a second
     * bind before the callback arrives. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Hold a reference to the AudioCacheService
    private AudioCacheService audioCacheService;
    /**
     * cacheBound follows the cache connection, and cacheStarted marks that onStart already started
     * and bound the cache service. When both are false the next onStart starts and binds again;
     * when only cacheBound is true it reloads the cache files instead.
     */
    private boolean cacheBound = false;
    private boolean cacheStarted = false;

    // Keep track of broadcast events for audio service
    private AudioServiceReceiver audioReceiver;

    // Keep track of broadcast events for downloader
    private FileDownloaderReceiver downloaderReceiver;

    // Keep track of broadcast events for audio cache service
    private AudioCacheServiceReceiver cacheReceiver;

    // Local broadcast manager is used for notifications between app components
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist whose item at trackIndex is shown. It may be swapped for the audio service's own
     * instance when the two match, so that index and state reads agree with the service.
     */
    private Playlist playlist;

    /**
     * Created with the activity, so it runs posted tasks on the thread that built the activity;
     * used to restore the status text some time after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Filled in onCreateOptionsMenu and null before the options menu exists, so every updater
     * checks them before toggling visibility.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // UI references
    private TextView currentTimeText;
    /**
     * Views are found lazily on first use. onStop clears statusText and seekBar so the next use
     * looks them up again.
     */
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    private ProgressBar downloadProgress;

    /**
     * Toolbar swatch color kept from onToolbarSwatchReady and painted on the controls and header
     * backgrounds.
     */
    private int swatchColor;
    /**
     * One instance of each listener. updatePlayPauseButtons swaps them on the buttons container so
     * a tap there does the opposite of the current state.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Tint for icons and text. This starting value stays until applyThemeColor gets an explicit
     * color or resolves one from the toolbar theme.
     */
    private int themeColor = -536870913;

    /**
     * A color of -1 asks for the toolbar theme's color; if that theme attribute does not resolve
     * (reference 0), themeColor keeps its previous value and that value is still applied.
     * Otherwise the given color becomes themeColor. The play and pause icons and five text views
     * are then tinted, each skipped when absent from the layout. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with the default color it receives.
     */
    private void applyThemeColor(int color) {
        // Without a given color, use the text color of the toolbar theme
        if (color == -1) {
            int styleRef = ScreenUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (styleRef != 0) {
                color = ScreenUtils.getColorFromValue(ScreenUtils.getThemeTypedValue(this, styleRef));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // SRC_IN keeps the icon's shape and alpha but replaces its colors with themeColor.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // These lookups use locals that shadow the fields of the same names, so the cached text
        // view fields are not filled here.
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(themeColor);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }

    }

    /**
     * Lazy lookup of the seek bar; after onStop clears the field, the next call finds the view
     * again. Returns null if the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Resolve the current cache state for a file URL, falling back to the
     * supplied fallback when no cache entry exists.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback) {
        // With no cache service bound, the state counts as NONE, so the fallback wins. Example: a
        // cached status of DOWNLOADED is returned as is, while NONE with fallback PLAYING returns
        // PLAYING.
        CacheItem.CacheState state = audioCacheService != null
                ? audioCacheService.getStatus(url)
                : CacheItem.CacheState.NONE;
        return state != CacheItem.CacheState.NONE ? state : fallback;
    }

    // Whether the next blink step shows the current time text
    private boolean blinkVisible;

    // Use timer to blink the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then inverts it, so runs alternate the current
            // time between visible and invisible. Nothing happens before the text view has been
            // looked up.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable that periodically updates the seek bar and current-time text
     * from the audio service's position.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service is playing, so a pause, a stop or an
        // unbound service ends the loop. The bar is moved only when the service is on this
        // playlist and on this track.
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // Same test as isCurrentTrackActive; when the service is playing another track the
                // loop keeps polling but leaves this screen's bar alone.
                boolean fromPlaylist = playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex;
                if (fromPlaylist) {
                    // The service position uses the same units as the max that setupSeekBar takes
                    // from the service duration. A non-positive position shows the start.
                    int servicePos = audioService.getPosition();
                    if (servicePos > 0) {
                        seekBar.setProgress(servicePos);
                        setCurrentTimeText(TimeFormat.formatPosition(servicePos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // post message to run again in 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Plays with the configured player mode and then calls the analytics title getter.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on this episode; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays the viewed track. A remote track is played from the cache, streamed
     * or downloaded first, depending on its cache state and the given mode.
     */
    private void playTrack(PlayMode mode) {
        // Nothing happens without a playlist or while trackIndex does not address an item, for
        // example -1 before showTrack has run.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // When bound, the service gets this playlist, the player type value 2 and autoplay before
        // the PLAY intent arrives, so that the intent's TRACK_INDEX refers to this playlist. When
        // unbound, only the intent is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoplay(true);
        }

        // Three cases: a local or playable item is played at once; a remote item that is
        // downloadable but not streamable is played from the cache, streamed or downloaded; any
        // other item falls through and nothing is started.
        AudioItem item = playlist.itemAt(trackIndex);
        if (item != null) {
            if (item.isLocal() || item.isPlayable()) {
                Intent intent = new Intent("com.mivorio.dev453956.app932755.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev453956.app932755.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev453956.app932755.extra.PLAYER_TYPE", 2);
                // Playback starts at the seek bar's position, and the same value is stored as the
                // item's saved progress. A bar dragged to a point before playing therefore becomes
                // the resume point.
                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev453956.app932755.extra.SEEK_TO", seekTo);

                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.path, seekTo);
                }
                // Shows PLAYING right away; later STATE_CHANGED broadcasts replace it with the
                // service's reported state.
                updateStatusText(CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            } else if (!item.isStreamable() && item.isDownloadable()) {
                // The remaining branches need the cache service, so without it the user gets a
                // toast and nothing is played.
                if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                // Cached file: the status reads STREAMING only when the service is already
                // streaming this same file, otherwise PLAYING.
                if (audioCacheService.isInCache(item.path)) {
                    Intent intent = new Intent("com.mivorio.dev453956.app932755.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev453956.app932755.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app932755.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev453956.app932755.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(item.path, seekTo);
                    CacheItem.CacheState state = audioService != null && isCurrentFile(audioService.getCurrentItem().path) && audioService.isStreaming()
                            ? CacheItem.CacheState.STREAMING
                            : CacheItem.CacheState.PLAYING;
                    updateStatusText(state);
                    startAudioService(intent);
                    return;
                } else {
                    // Not cached and in stream mode: played through the service. The status reads
                    // PLAYING only if the service is already playing this file from the cache,
                    // otherwise STREAMING.
                    if (mode == PlayMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev453956.app932755.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app932755.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app932755.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app932755.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.path, seekTo);
                        CacheItem.CacheState state = audioService != null && isCurrentFile(audioService.getCurrentItem().path) && audioService.isPlayingFromCache()
                                ? CacheItem.CacheState.PLAYING
                                : CacheItem.CacheState.STREAMING;
                        updateStatusText(state);
                        startAudioService(intent);
                        return;
                    } else if (isDownloadable(item.path)) {
                        // Initiate downloader
                        String itemUrl = item.path;
                        // An empty path is skipped silently. Storage availability is checked
                        // before the download, and a false return from download is reported by a
                        // toast.
                        if (itemUrl != null && itemUrl.length() > 0) {
                            if (StorageChecker.isAvailable()) {
                                audioCacheService.setProgress(item.path, getSeekPosition());
                                // Passes true where the download-only menu paths pass false.
                                if (!audioCacheService.download(itemUrl, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        return;
                    }
                }
            }

        }
    }

    /**
     * The service is started as well as bound, so it can outlive this activity's binding. When it
     * is not yet bound, the bind is marked as pending and audioConnection runs setupSeekBar once
     * connected; when it is already bound the seek bar is set up at once.
     */
    private void startAudioService(Intent intent) {
        this.startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Acts only when the service is on this playlist and this track, so pausing from another
     * episode's screen does nothing. The cache status is set to PAUSED before the PAUSE intent is
     * sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev453956.app932755.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                this.startService(intent);
            }
        }
    }

    /**
     * Shows the play or the pause button and lets a tap on the buttons area
     * start or pause playback accordingly.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Initialize button references from layout
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        // Example: with isPlaying true the pause icon shows and a tap anywhere on the container
        // pauses; with false the play icon shows and a tap plays in the configured mode.
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used for analytics, and also called after several user actions with its result
        // discarded.
        return getString(R.string.Podcast36081_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activities, taken from the same array resource that onCreate
        // searches.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The activity finishes first and the default back handling then runs.
     */
    @Override
    public void onBackPressed() {
        // For detail activities, finish and provide default behavior
        this.finish();

        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    /**
     * Delegates to the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The numeric ids match those given to addMenuItem in onCreateContextMenu. Play, stream and a
     * completed download-and-play break out of the switch and reach the analytics call at the end;
     * every other case returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 15:
                // Play
                playTrack(playerMode);
                break;

            case 14:
                // Stream
                playTrack(PlayMode.STREAM);
                break;

            // Pause is ignored unless the viewed track is the service's current track.
            case 16:
                // Pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            // Stop needs only the playlist to be active, so it also stops another episode of the
            // same playlist.
            case 17:
                // Stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev453956.app932755.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;

            // The service seeks to 0 even when it is on another track of this playlist. The saved
            // progress is cleared for the playlist's current item, and the on-screen bar is reset
            // only when that item is the viewed track.
            case 18:
                // Rewind to beginning
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem itemToStopAndResume = playlist.getCurrentItem();
                        if (itemToStopAndResume != null) {
                            // Reset the saved position
                            audioCacheService.setProgress(itemToStopAndResume.path, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // A fresh request code from RequestCodes keeps each play PendingIntent distinct, since
            // PendingIntents that differ only in extras are otherwise treated as the same. Without
            // a bound cache service the request goes out as a DOWNLOAD intent carrying the same
            // autoplay data; with no playlist or no item the case returns true without acting.
            case 11:
                // Download and play when the download is complete
                if (playlist != null) {
                    AudioItem autoPlayItem = playlist.itemAt(trackIndex);
                    if (autoPlayItem != null) {
                        int requestCode = RequestCodes.nextCode();
                        PendingIntent pendingIntent = Podcast36081.createPlayPendingIntent(this, playlist, trackIndex, autoPlayItem.title,
                                requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev453956.app932755.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev453956.app932755.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app932755.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            // Download only: through the bound service if available, otherwise through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                // Download file and do not auto-play
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app932755.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev453956.app932755.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling works only while the cache service is bound; otherwise the selection is
            // consumed without effect.
            case 13:
                // Only shows if an active download is running
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            // Deletes the cached copy of the viewed file, through the bound service or through a
            // DELETE intent when it is not bound.
            case 19:
                // Delete requested, shows if downloaded
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app932755.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the views, finds the parent class index and the track index, and loads the ad.
     * Service binding, playlist lookup and receivers are left to onStart, which always runs after
     * this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the local broadcast manager for use while the activity is running
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36081_activity_title);

        // Inflate the episode controls
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // These only exist when controls are inflated
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        // Find the index of the podcast activity among the parent classes
        if (parentClassIndex == -1) {
            int[] classArrays = {R.array.activity_000_classes};
            int foundIndex = -1;
            search:
            for (int arrayId : classArrays) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";
                for (int n = 0; n < classNames.length; n++) {
                    // Array entries are treated as names relative to the package. An entry
                    // Podcast36081 matches when the package name is
                    // com.mivorio.dev453956.app932755.
                    if ("com.mivorio.dev453956.app932755.Podcast36081".equals(prefix + classNames[n])) {
                        foundIndex = n;
                        break search;
                    }
                }
            }
            parentClassIndex = foundIndex;
        }

        // Get track index either from state and playlist or initially from intent
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36081_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        // Conditionally display content ad where indicated
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout, AdSettings.AdPlacement.CONTENT);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Use the theme's default color
        applyThemeColor(-1);
    }

    /**
     * Show a context menu item only if it is not already registered.
     *
     * @param menu       the context menu being prepared
     * @param id         the menu item id constant
     * @param stringRes  the string resource for this item's title
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringRes) {
        // The lookup makes a repeated add of the same id a no-op, so an entry appears at most once
        // in the menu.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringRes);
        }
    }

    /**
     * Called when the context menu for this view is being built.
     * <p>
     * For a remote track that is not in the cache, download, cancel and stream
     * are offered as they apply; otherwise play is offered. Pause, stop, rewind
     * and delete are offered when relevant to the current playback and cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Only the header is set when the cache service is unbound or there is no playlist.
        // Otherwise a missing item, one that is not downloadable, or one already cached gets the
        // playback entries; a remote uncached item gets the download, cancel and stream entries;
        // rewind and delete are added in both cases.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.itemAt(trackIndex);
        if (item == null || !item.isDownloadable() || audioCacheService.isInCache(getCurrentFileUrl())) {
            // With no audio service, isCurrentTrackActive returns false, so the test
            // short-circuits before touching the service and play is always offered.
            if (audioService == null) {
                // No audio service yet, so only play is offered
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Remote item that is not in the cache
            if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);

            }
            // Cancel is offered for a file that is queued or downloading.
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered unless the file is already streaming, downloading,
            // downloaded, playing or paused
            CacheItem.CacheState state = null;
            // The status is read once, inside the condition, and stored in state for the
            // comparisons that follow. Example: NONE or QUEUED allows streaming, while DOWNLOADED
            // or PAUSED does not.
            boolean streamAvailable = (audioCacheService != null
                    && ((state = audioCacheService.getStatus(getCurrentFileUrl())) != CacheItem.CacheState.STREAMING
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING
                    && state != CacheItem.CacheState.PAUSED));
            if (streamAvailable) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // Both checks short-circuit on isCurrentTrackActive, so audioService is only read once
            // it is known to be bound.
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Uses the cached field without a lookup, so rewind is offered only when the bar was
        // already found and is past the start.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete appears whenever the file is in the cache, in either branch.
        if (audioCacheService.isInCache(getCurrentFileUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated items are cached so onPrepareOptionsMenu, updateCacheMenuItems and
        // updateGotoItemVisibility can toggle them later without searching the menu again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        // Keep track of menu ID's for enable/disable
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is always shown as an action with the share icon; with
        // sharing off, it is removed from the menu.
        if (shareEnabled) {
            // Add icon support for share
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class finishes the menu through its overload taking the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again once the base class reports that the delayed ad load is due.
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout, AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The new intent is stored so later getIntent calls see it. The playlist is replaced only when
     * the manager has one, and the track changes only when TRACK_INDEX is present.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlistUpdate = Podcast36081_PlaylistManager.getCurrentPlaylist();

            if (playlistUpdate != null) {
                playlist = playlistUpdate;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Options menu actions reuse the same service-or-intent pattern as the context menu. Every
     * handled id returns true, and unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download:
                // Download file and do not auto-play
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app932755.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev453956.app932755.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Only shows if an active download is running
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case R.id.delete:
                // Delete requested, shows if downloaded
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app932755.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current track. A toast explains the failure when there is no
            // playlist, or when the playlist's current index is -1.
            case R.id.goto_current_track:
                {
                    int errorMessage;
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            showTrack(currentIndex);
                            return true;
                        }
                        errorMessage = R.string.no_current_track;
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                return true;

            // Opens the podcast preferences; playerMode picks up any change on the next onStart.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Same rewind as in the context menu: the service goes to 0, the saved progress of the
            // playlist's current item is cleared, and the bar is reset only when that item is the
            // viewed track.
            case R.id.rewind:
                // Rewind to beginning
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem itemToStopAndResume = playlist.getCurrentItem();
                        if (itemToStopAndResume != null) {
                            // Reset the saved position
                            audioCacheService.setProgress(itemToStopAndResume.path, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Builds "title (artist, album, date) url", leaving out missing parts. Example: title
            // T, artist A, no album, a parseable date D give "T (A, D) url"; album B and no artist
            // give "T (B, D) url"; no metadata gives "T url". Without a playlist the activity
            // title is shared instead.
            case R.id.share:
                // Get the current file and episode title
                String fileAndTitle = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null) {
                        fileAndTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            fileAndTitle += " (";
                            if (hasArtist) {
                                fileAndTitle += artist;
                                if (hasAlbum) {
                                    fileAndTitle += ", " + album;
                                }
                                if (hasDate) {
                                    // The date is shown as an abbreviated calendar date; a pubDate
                                    // that DateParser cannot parse is left out.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        fileAndTitle += ", "
                                                + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                fileAndTitle += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        fileAndTitle += ", "
                                                + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    fileAndTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            fileAndTitle += ")";
                        }
                        fileAndTitle += " ";
                        fileAndTitle += audioItem.path;
                    }
                    // Once a playlist exists, the built text replaces the activity title, even
                    // when it is still empty because the item is missing.
                    title = fileAndTitle;
                }

                // Plain text ACTION_SEND, so any app that accepts text can receive the
                // listening_to message.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            // Stops the service whenever it is on this playlist, whichever track it plays.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app932755.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Toggles the goto_current_track menu item depending on whether the
     * viewed episode is the active track, and the cache menu items
     * depending on the cache state of the viewed episode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // gotoTrackItem is null until the options menu has been created, and is then left
        // unchanged.
        if (gotoTrackItem != null) {
            // Show only when: viewing track != current playing track AND playlist is active
            // Hidden whenever the playlist or the service is missing.
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                // Example: playlist active, current index 3 and trackIndex 5 show the item; a
                // current index of 5 or -1 hides it.
                boolean playlistActive = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean viewedIsNotCurrent = currentIndex != -1 && currentIndex != trackIndex;
                gotoTrackItem.setVisible(playlistActive && viewedIsNotCurrent);
            }
        }

        // Cancel is shown here for both queued and downloading files; download and cancel also
        // need a downloadable item that is not cached, while delete needs only a cached file.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentFileUrl();
            AudioItem item = playlist.itemAt(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isInCache(currentUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(currentUrl));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUrl));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isInCache(getCurrentFileUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        // The base class gets the final say after these visibility changes.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoration of the track index happens in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves trackIndex under "Track", which onCreate reads back when the activity is
        // recreated.
        super.onSaveInstanceState(outState);

        // Persist state
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Takes the manager's current playlist only when none is held, so a playlist adopted from
        // the service is kept across restarts.
        if (playlist == null) {
            // Try for latest playlist
            playlist = Podcast36081_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known index is redrawn. Otherwise the intent's TRACK_INDEX is used, and -1 leaves
            // the screen empty.
            if (trackIndex != -1) {
                // Use index from playlist
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, with the START action and the player type value 2.
        // BIND_AUTO_CREATE creates it if needed, and serviceBinding blocks a second bind until the
        // connection callback runs.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev453956.app932755.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev453956.app932755.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the audio cache service
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            Intent cacheIntent = new Intent("com.mivorio.dev453956.app932755.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Load the cache files for this podcast
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast36081_cache.dat");
        }


        // General broadcast receiver for messages from audio service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app932755.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app932755.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app932755.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app932755.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app932755.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Broadcast receiver for messages from the file downloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app932755.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app932755.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Broadcast receiver for messages from the audio cache service
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app932755.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Update seek bar and other UI elements
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        // Runs in reverse order to onStart: save the cache data, unbind both services, then
        // unregister the receivers.
        super.onStop();

        // Save the data managed by the cache service
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from the services
        if (serviceBound) {
            // Clearing the flags and the reference means the next onStart binds again, and methods
            // running in between see an unbound service.
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            this.unbindService(cacheConnection);

            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these view references makes the next use look them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        // A color of -1 means no swatch, so the backgrounds keep their colors and only the icons
        // and text are tinted.
        if (color != -1) {
            swatchColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }

            // Apply the color to the episode header background
            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(swatchColor);
            }
        }

        // Use swatch for icons
        applyThemeColor(defaultColor);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Restores the current play position of a file from the audio cache.
     */
    private void restoreSavedPosition(String fromUri) {
        // Only a positive saved position is applied; 0, or no cache service, leaves the bar and
        // the time text as they are.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fromUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.formatPosition(progress));
            }
        }
    }

    /**
     * Sets a string in the total time text view, such as 45:14.
     * Does nothing if text view is not located in layout.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Updates the status text view with the status message of the given cache state.
     * Stopped and ready states clear the status text.
     */
    private void updateStatusText(CacheItem.CacheState state) {
        // Example: PLAYING or DOWNLOADED show their display text, while STOPPED and READY clear
        // the line.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getDisplayText(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Updates the cache status state text in the status text view
     */
    private void refreshCacheState(String url) {
        // Does nothing while the cache service is unbound, so the previous text stays.
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(url);

            updateStatusText(status);
        }
    }

    /**
     * Sets a string in the current time text view. May be reused to display a time
     * like 0:00 or 4:59 or 27:00.
     * Does nothing if text view is not located in layout.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Writes free text such as buffering, progress or error messages; the next updateStatusText
     * call replaces it with a state text.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Connection with the AudioService.  Once connected, this allows the UI to interact
     * directly with this service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Adopts the bound service, sets up the seek bar, then reconciles playlists. If the
        // service has none, it gets ours. If it holds a different one that is not preparing,
        // playing or paused, it gets ours too. If the two match, we switch to the service's
        // instance. Without a local playlist, the service's playlist is adopted when it belongs to
        // this podcast.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder boundService) {
            // The binder must be a ServiceBinder. Its service.get() can return null, and the
            // method then returns without marking the service as bound.
            ServiceBinder binder = (ServiceBinder) boundService;
            audioService = (AudioService) binder.service.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            setupSeekBar();

            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Service has no playlist, we have one - sync now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.matches(svcPlaylist)) {
                    // Different playlist loaded - only switch when it is not active
                    AudioService.PlaybackState playbackState = svcPlaylist.playbackState;
                    // A different playlist that is preparing, playing or paused is left in place,
                    // so opening this screen does not interrupt another podcast's playback.
                    if (playbackState != AudioService.PlaybackState.Preparing
                            && playbackState != AudioService.PlaybackState.Playing
                            && playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Same playlist - use the service's instance
                    playlist = svcPlaylist;
                }
                // Rebuilds the options menu so the goto item is evaluated with the service now
                // known.
                supportInvalidateOptionsMenu();
                // Blink the current time if this track is paused in the service
                boolean fromPlaylist = audioService != null
                        && playlist != null
                        && playlist.getCurrentIndex() == trackIndex;
                // If the service is paused on this very track, the current time starts blinking,
                // matching the paused look set by the receivers.
                if (fromPlaylist && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (AudioItem.isSameTrack(currentItem, serviceItem)) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // No local playlist - use the service's podcast playlist if it belongs to this podcast
                Playlist svcPlaylist = audioService.getPlaylist();
                // Needs a non-empty playlist with player type 2 whose activityName equals this
                // class name, or whose name appears within this class name; that track is then
                // shown.
                if (svcPlaylist != null && svcPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(svcPlaylist.activityName) || className.contains(svcPlaylist.name)) {
                        playlist = svcPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference so the null checks elsewhere treat the service as unbound;
            // serviceBinding is left as it is.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection with the AudioCacheService. Once connected, loads the cache files
     * and shows the cache state of the viewed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // Unlike audioConnection, cacheBound is set even if get() returns null; the work below
            // then runs only with a live service.
            ServiceBinder binder = (ServiceBinder) boundService;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // Load general cache file first
            if (audioCacheService != null) {
                // Loads the general cache first and then merges this podcast's file, in the same
                // order as onStart.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCache("Podcast36081_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.itemAt(trackIndex);
                    if (item != null) {
                        refreshCacheState(item.path);
                        // The saved position is restored only when the service is not on this
                        // track, so a live playback position is not overwritten by an older stored
                        // value.
                        boolean isCurrentTrack = audioService != null
                                && playlist.matches(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex;
                        if (!isCurrentTrack) {
                            restoreSavedPosition(item.path);
                        }
                    }

                    // Update cache menu items that depend on the cache being active
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Start blinking the current time if not blinking
     */
    private void startBlinking() {
        // The running flag makes repeated calls post the task only once.
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Stop blinking the current time
     */
    private void stopBlinking() {
        // Cancels the pending blink task and leaves the time visible; nothing happens before the
        // current time view has been looked up.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when the service is bound and is playing the same playlist
     * object as this activity, regardless of which track index is active.
     */
    private boolean isPlaylistActive() {
        // Short-circuits to false when the service is unbound or there is no playlist.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true when this activity's track is the current track of the
     * service's playlist.
     */
    private boolean isCurrentTrackActive() {
        // Extends isPlaylistActive by also requiring the service's current index to equal
        // trackIndex.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
    }

    /**
     * Returns true when the file for this activity's current track is queued
     * or actively downloading. Used to indicate that only cancel is applicable.
     */
    private boolean isQueuedOrDownloading(String url) {
        // Always false while the cache service is unbound.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns true when a file can be downloaded
     */
    private boolean isDownloadable(String url) {
        // Returns false while unbound. Any other state except queued, downloading, downloaded or
        // playing counts as downloadable. Example: NONE or PAUSED give true, DOWNLOADED gives
        // false.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * An index with no item changes nothing, including trackIndex. Otherwise the method fills the
     * text fields, shows the cache status and the saved position, applies the item duration,
     * refreshes both menus' items, and finally matches buttons, seek bar and status to the
     * service's playback state.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.itemAt(index);

            if (item != null) {
                trackIndex = index;
                CharSequence title = item.title;

                String description = item.description;

                String pubDate = "";

                // The date is shown relative to now at minute resolution with abbreviated units
                // and months; text DateParser cannot parse is shown as given, and an empty pubDate
                // hides the date view.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    // Show the date relative to now, or as given if it can't be parsed
                    Date parsedDate = DateParser.parse(item.pubDate);
                    Date currentTime = new Date();
                    if (parsedDate != null) {
                        CharSequence relative = DateUtils.getRelativeTimeSpanString(
                                parsedDate.getTime(),
                                currentTime.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        pubDate = relative.toString();
                    } else {
                        pubDate = item.pubDate;
                    }
                }

                // Text for the artist section; empty for this podcast
                String album = "";

                TextView view = findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }

                // Display "1 of 22" for podcasts
                view = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Example: trackIndex 0 in a 22-item playlist passes 1 and 22 to the x_of_y
                    // string.
                    String trackIndicator = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (view != null) {
                        view.setText(trackIndicator);
                        view.setVisibility(View.VISIBLE);
                    }
                } else if (view != null) {
                    view.setVisibility(View.GONE);
                }

                view = findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (view != null) {
                        view.setText(pubDate);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    // There is no date
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = findViewById(R.id.description_text);
                if (view != null) {
                    if (description != null) {
                        view.setText(description);
                    } else {
                        view.setText(getString(R.string.no_description));
                    }
                }

                view = findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artist = findViewById(R.id.artist_text);
                if (album.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(album);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    // There is no artist text
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // The cache status is shown first; the playback branches below can overwrite it.
                refreshCacheState(item.path);

                String currentUrl = item.path;
                CacheItem.CacheState status = audioCacheService != null
                        ? audioCacheService.getStatus(currentUrl)
                        : CacheItem.CacheState.NONE;

                // Only show download progress when currently downloading
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Shows the saved position first; setupSeekBar replaces it when the service is
                // playing this track.
                restoreSavedPosition(item.path);

                // Update duration information
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormat.formatDuration(item.duration));

                    // Also set the seek bar's max from the duration
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItemVisibility();

                // Refresh cache menu visibility for the newly selected track
                updateCacheMenuItems();

                // Without a bound service the buttons and status keep their current look until
                // audioConnection or a broadcast updates them.
                if (audioService != null) {
                    // Synchronize play/pause/stop
                    boolean isPlaying = audioService.isPlaying();
                    updatePlayPauseButtons(isPlaying);

                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                    // Each playback state maps to a look: playing runs the seek bar and shows the
                    // cache-based status, paused blinks and shows PAUSED, stopped resets the bar
                    // and shows the cache status, and preparing shows buffering for remote tracks
                    // that are not cached.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        // Ensure seek bar position and current times are properly set
                        setupSeekBar();
                        // Stop any blinking state
                        stopBlinking();

                        // Use actual cache status to display
                        String currentFileUrl = getCurrentFileUrl();
                        CacheItem.CacheState state = resolveCacheState(currentFileUrl, CacheItem.CacheState.PLAYING);

                        updateStatusText(state);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();

                        // Use actual cache status to display
                        String currentFileUrl = getCurrentFileUrl();
                        CacheItem.CacheState state = resolveCacheState(currentFileUrl, CacheItem.CacheState.STOPPED);

                        updateStatusText(state);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        // If this track is remote and not in the cache, show "Buffering..."
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.itemAt(trackIndex);
                            if (currentTrack != null) {
                                boolean isRemote = currentTrack.isDownloadable();
                                boolean inCache = audioCacheService != null
                                        && audioCacheService.isInCache(currentTrack.path);
                                if (isRemote && !inCache) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // Builds the analytics label from the parent class index found in onCreate.
                String analyticsTitle = "Podcast (" + ActivityStateResolver.resolve(this, parentClassIndex) + ")";
            }
        }
    }

    /**
     * Resets the seek bar and the current time text to the beginning.
     */
    private void resetSeekBar() {
        // Uses a direct lookup rather than getSeekBar, with the same effect; the time text is
        // reset even when there is no bar.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts updating the seek bar state based on the current service state.
     * If this activity's track is the service's prepared track, show the current
     * position and start the progress updater timer.
     * Otherwise, show the position saved in the cache.
     */
    private void setupSeekBar() {
        // Always looks the bar up again, since onStop clears it. The method returns until the
        // service is bound, because both branches read service state.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        // Check whether this activity's track is the service's current track
        boolean isCurrentTrack = playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;

        // Update seek bar position
        if (audioService.isPrepared() && isCurrentTrack) {
            // Get duration from service for accuracy
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.formatPosition(position));
            } else {
                // Initial setup - set to 0
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // The total uses the service duration and formatPosition, the same units as the
            // position; an unknown duration shows 0:00.
            int totalDuration = audioService.getDuration();
            if (totalDuration > 0) {
                setTotalTimeText(TimeFormat.formatPosition(totalDuration));
            } else {
                setTotalTimeText("0:00");
            }

            // Start progress updater to sync seek bar with playback
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem currentItem = playlist != null ? playlist.itemAt(trackIndex) : null;
            // Check for saved cache progress
            if (audioCacheService != null && currentItem != null) {
                int progress = audioCacheService.getProgress(currentItem.path);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.formatPosition(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                // No saved progress - reset to 0
                seekBar.setProgress(0);
            }
        }

        // Set up seek bar listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag seeks the service only when this is its current track, but the time text
                // and the saved progress are always updated, so dragging on an idle episode sets
                // where playTrack will start.
                if (fromUser && audioService != null) {
                    boolean isCurrentTrack = playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && audioService.currentIndex == trackIndex;
                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    // Update current time text immediately
                    setCurrentTimeText(TimeFormat.formatPosition(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing special needed
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Position already seeked in onProgressChanged
            }
        });

        // Update buttons based on current state
        boolean shouldBePlaying = audioService.isPlaying() && isCurrentTrack;
        updatePlayPauseButtons(shouldBePlaying);
    }

    /**
     * Shows or hides the cache menu items according to the cache state of
     * the viewed track, and hides them all when no cache is available.
     */
    private void updateCacheMenuItems() {
        // Each item changes only when its computed visibility differs, and the menu is rebuilt
        // only if something changed. Here cancel needs DOWNLOADING, and delete needs only a cached
        // file.
        if (audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentFileUrl();
            AudioItem item = playlist.itemAt(trackIndex);
            boolean downloadable = item != null
                    && item.isDownloadable()
                    && !audioCacheService.isInCache(currentUrl);

            boolean changed = false;

            if (downloadItem != null) {
                boolean shouldShow = downloadable && isDownloadable(currentUrl);
                if (downloadItem.isVisible() != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean shouldShow = downloadable
                        && audioCacheService.getStatus(currentUrl) == CacheItem.CacheState.DOWNLOADING;
                if (cancelDownloadItem.isVisible() != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean shouldShow = audioCacheService.isInCache(getCurrentFileUrl());
                if (deleteItem.isVisible() != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Hide all cache items when no cache is available
            boolean changed = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Return the seek bar progress or 0 if not located
     */
    private int getSeekPosition() {
        // Falls back to 0 when the layout has no seek bar, so playback then starts from the
        // beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Update the goto track menu item visibility based on whether the viewed
     * episode is the current track.
     */
    private void updateGotoItemVisibility() {
        if (gotoTrackItem != null) {
            // Example: playlist active, current index 4 and trackIndex 2 show the item; trackIndex
            // -1, another playlist in the service, or current index 2 hide it. The menu is rebuilt
            // only when visibility flips.
            boolean shouldShow = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && playlist.getCurrentIndex() != trackIndex;

            if (gotoTrackItem.isVisible() != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the URL of the viewed track, or an empty string if there is none.
     */
    private String getCurrentFileUrl() {
        AudioItem item;
        // The assignment inside the condition reads the item once. The empty result never equals
        // the non-empty URLs the receivers check first.
        if (playlist != null && (item = playlist.itemAt(trackIndex)) != null) {
            return item.path;
        }
        return "";
    }

    /**
     * Returns true if the provided URL is the current file being displayed
     */
    private boolean isCurrentFile(String fromUrl) {
        // Null or empty input is never a match, even when the viewed URL is also empty.
        return ((fromUrl != null && fromUrl.length() > 0)
                && fromUrl.equals(getCurrentFileUrl()));
    }

    // Broadcast receiver for receiving status updates from cache service. This
    // supports one state object per receiver instance.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Every branch acts only for the viewed file, compared by URL. LOADED is the exception: it
         * is filtered by the two cache file names that onStart and cacheConnection load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache loaded, update menu items
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36081_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileUrl())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app932755.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Completion and already-cached are handled the same way: hide the progress bar,
                // refresh the menus, show DOWNLOADED, and record the status in the cache.
                String url = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileUrl())) {
                        // Hide download progress
                        hideDownloadProgress();

                        // Cache state changed
                        updateCacheMenuItems();

                        // Show download status
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);

                        // Save the current position to the cache item so this can be
                        // retrieved when this episode is loaded again.
                        if (audioCacheService != null && playlist != null) {
                            // -1 marks an unbound service, or one that plays another track. In
                            // that case no position is stored and only the status changes.
                            int position = -1;
                            // The live position is stored only when the service is on this
                            // playlist and this track; otherwise only the status changes.
                            if (audioService != null && playlist.matches(audioService.getPlaylist())
                                    && audioService.currentIndex == trackIndex) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                audioCacheService.setProgressAndStatus(url, position,
                                        CacheItem.CacheState.DOWNLOADED);
                            } else {
                                // This episode is not playing, so don't store position
                                audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileUrl())) {
                        // Display a brief message
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Holds the deleted message for 1500 * 3 = 4500 ms before the posted task
                        // replaces it.
                        int delay = 1500 * 3;
                        // After the delay, show the regular status again
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The restored status prefers the service's playing or paused
                                    // state, and otherwise the cache status of the viewed file.
                                    // The menus are refreshed in every case.
                                    if (audioService != null) {
                                        // Use status from current track
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            // Show the cache status
                                            if (audioCacheService != null) {
                                                updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                            }
                                        }
                                    } else {
                                        // Show the cache status
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }

                                    updateCacheMenuItems();
                                }
                            }, delay);
                        }
                        // The toast appears right away, independent of the delayed status restore.
                        Toast.makeText(Podcast36081_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileUrl())) {
                        // Show cancelled status
                        updateStatusText(CacheItem.CacheState.CANCELLED);

                        // Cache state changed
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileUrl())) {
                        // Show the download error
                        String message = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }

                        // Cache state changed
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file with the FILE extra rather than FROM_URI.
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // CacheState.
                String file = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.STATUS");
                        if (statusName != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            updateStatusText(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    // Broadcast receiver for receiving status updates from downloader. This
    // supports one state object per receiver instance.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each branch acts only when the downloader's URL equals the viewed file; updates for
         * other episodes are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app932755.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFileUrl())) {
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev453956.app932755.extra.PROGRESS_BYTES", 0);
                        long totalLength = intent.getLongExtra("com.mivorio.dev453956.app932755.extra.TOTAL_BYTES", 0);
                        // A known total shows an x-of-y progress text and fills the bar in
                        // kilobytes from TimeFormat.toKilobytes. The bar hides once progress
                        // reaches the total. Example: 512 of 2048 sets max 2048 and progress 512
                        // and keeps the bar visible.
                        if (totalLength > 0) {
                            String status = TimeFormat.formatProgress(context, bytesDownloaded, totalLength,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);

                            // Also update the download progress bar if present
                            int progressInKB = TimeFormat.toKilobytes(bytesDownloaded);
                            int totalInKB = TimeFormat.toKilobytes(totalLength);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalInKB);
                                downloadProgress.setProgress(progressInKB);
                                downloadProgress.setVisibility(progressInKB < totalInKB ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // An unknown total shows only the bytes so far and leaves the bar as
                            // it is.
                            String status = TimeFormat.formatProgress(context, bytesDownloaded,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(status);
                        }

                        // Cache state changed, update menus
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Shows CANCELLED, hides the progress bar and refreshes the menus.
                String url = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileUrl())) {
                        // Show cancelled status
                        updateStatusText(CacheItem.CacheState.CANCELLED);

                        // Hide download progress
                        hideDownloadProgress();

                        // Cache state changed, update menus
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileUrl())) {
                        // Show the download error
                        String message = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.ERROR_MESSAGE");
                        // A non-empty error message from the downloader is shown formatted;
                        // otherwise the generic ERROR state text is used.
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }

                        // Hide download progress
                        hideDownloadProgress();

                        // Cache state changed, update menus
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    private void hideDownloadProgress() {
        // Looks the bar up lazily and hides it when present.
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Broadcast receiver for receiving status updates from audio service. This
    // supports one state object per receiver instance.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED redraws controls and status, POSITION_CHANGED moves the bar and stores
            // the position, TRACK_CHANGED shows the new track, ERROR shows the error state, and
            // now-playing text is ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app932755.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.STATE");

                int playerType = intent.getIntExtra("com.mivorio.dev453956.app932755.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app932755.extra.CURRENT_ITEM");

                // Not this player type or not the viewed track: show stopped state
                if (playerType != 2 || playlist == null
                        || currentItem == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }

                // The STATE extra is converted with Enum.valueOf, so it must be an exact
                // PlaybackState name.
                updatePlayPauseButtons(AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing);

                if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                    // Ensure seek bar and time display are properly synchronized
                    setupSeekBar();
                    // Stop any blinking state
                    stopBlinking();

                    // Use actual cache status to display
                    String currentFileUrl = getCurrentFileUrl();
                    CacheItem.CacheState state = resolveCacheState(currentFileUrl, CacheItem.CacheState.PLAYING);
                    updateStatusText(state);
                } else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Paused) {
                    startBlinking();

                    updateStatusText(CacheItem.CacheState.PAUSED);
                } else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlinking();

                    // Use actual cache status to display stopped state
                    String currentFileUrl = getCurrentFileUrl();
                    CacheItem.CacheState state = resolveCacheState(currentFileUrl, CacheItem.CacheState.STOPPED);

                    updateStatusText(state);
                } else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Preparing) {
                    stopBlinking();

                    // If this track is remote and not in the cache, show "Buffering..."
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.itemAt(trackIndex);
                        if (currentTrack != null) {
                            boolean isRemote = currentTrack.isDownloadable();
                            boolean inCache = audioCacheService != null
                                    && audioCacheService.isInCache(currentTrack.path);
                            if (isRemote && !inCache) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // The goto item is re-evaluated only on Playing, after the status update above.
                if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                    updateGotoItemVisibility();
                }
            } else if ("com.mivorio.dev453956.app932755.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by file URL rather than index, so any position report for the viewed
                // file moves the bar and is stored as its saved progress.
                String fromURI = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FILE");
                if (isCurrentFile(fromURI)) {
                    int position = intent.getIntExtra("com.mivorio.dev453956.app932755.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatPosition(position));
                    }

                    // Store the position to the cache item
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromURI, position);
                    }
                }
            } else if ("com.mivorio.dev453956.app932755.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not shown on this screen
            } else if ("com.mivorio.dev453956.app932755.broadcast.TRACK_CHANGED".equals(action)) {
                // A report of the index already shown is ignored; any other index is handed to
                // showTrack, which changes nothing if that index has no item.
                int fileIndex = intent.getIntExtra("com.mivorio.dev453956.app932755.extra.TRACK_INDEX", -1);
                if (fileIndex != trackIndex) {
                    showTrack(fileIndex);
                }
            } else if ("com.mivorio.dev453956.app932755.broadcast.ERROR".equals(action)) {
                // The error state is shown only while the service is bound; it is not matched to a
                // file.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
