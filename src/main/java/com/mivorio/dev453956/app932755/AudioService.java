/*
 * Plays a playlist of audio items as a service that is both started and bound. onStartCommand
 * dispatches action intents to startPlayback, processPauseRequest, processStopRequest and the
 * skip, previous and rewind handlers. playTrack builds an AudioPlayer for each track, and
 * MediaPlayer's onPrepared, onCompletion and onError callbacks carry playback on from there. Every
 * state change goes through setPlaybackState, which mirrors the state into the playlist and
 * broadcasts it, while updateNotification keeps the notification in step. A PLAY that arrives
 * before its playlist is parked in pendingPlay and the static waitingService until deliverPlaylist
 * hands the playlist over on the main thread.
 */
package com.mivorio.dev453956.app932755;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. It holds the playlist a screen hands over, plays one item at a time through
 * MediaPlayer (the downloaded copy when the cache has one), answers the audio.action intents and
 * reports its state, position and track as local broadcasts. The screens bind to it and read its
 * state directly.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time from prepareAsync until onPrepared; Paused can also be set during
     * that time, and then onPrepared leaves the player unstarted.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * The focus the service believes it holds; acquireFocus and releaseFocus skip the audio
     * manager when this already matches the request.
     */
    enum FocusState {
        NoFocus,
        Focused
    }

    /**
     * onStartCommand matches these through getPlayAction and its siblings, which are overridable,
     * so a subclass can answer other action strings; START only records the player type.
     */
    public static final String ACTION_START                   = "com.mivorio.dev453956.app932755.audio.action.START";
    public static final String ACTION_PLAY                    = "com.mivorio.dev453956.app932755.audio.action.PLAY";
    public static final String ACTION_PAUSE                   = "com.mivorio.dev453956.app932755.audio.action.PAUSE";
    public static final String ACTION_STOP                    = "com.mivorio.dev453956.app932755.audio.action.STOP";
    public static final String ACTION_NEXT                    = "com.mivorio.dev453956.app932755.audio.action.NEXT";
    public static final String ACTION_PREV                    = "com.mivorio.dev453956.app932755.audio.action.PREV";
    public static final String ACTION_REWIND                  = "com.mivorio.dev453956.app932755.audio.action.REWIND";

    /**
     * TRACK_INDEX, PLAYER_TYPE, SEEK_TO, PLAYLIST_ID, TITLE and PLAYLIST_LOAD_INTENT are read from
     * incoming intents; STATE, CURRENT_ITEM, SEEK_POSITION, FILE and ERROR_MESSAGE are written to
     * outgoing broadcasts, and TRACK_INDEX and PLAYER_TYPE travel both ways.
     */
    public static final String EXTRA_TRACK_INDEX              = "com.mivorio.dev453956.app932755.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE              = "com.mivorio.dev453956.app932755.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO                  = "com.mivorio.dev453956.app932755.extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev453956.app932755.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE                    = "com.mivorio.dev453956.app932755.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT     = "com.mivorio.dev453956.app932755.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE                    = "com.mivorio.dev453956.app932755.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM             = "com.mivorio.dev453956.app932755.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION            = "com.mivorio.dev453956.app932755.extra.SEEK_POSITION";
    public static final String EXTRA_FILE                     = "com.mivorio.dev453956.app932755.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE            = "com.mivorio.dev453956.app932755.extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so only receivers inside
     * this app get them.
     */
    public static final String BROADCAST_STATE_CHANGED        = "com.mivorio.dev453956.app932755.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED     = "com.mivorio.dev453956.app932755.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED        = "com.mivorio.dev453956.app932755.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_CHANGED  = "com.mivorio.dev453956.app932755.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR                = "com.mivorio.dev453956.app932755.broadcast.ERROR";

    /**
     * The foreground notification and the plain one share this id, so each update replaces the
     * previous one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The instance that sent a PLAYLIST_LOAD_INTENT and waits for the playlist manager's result.
     */
    private static AudioService waitingService;

    /**
     * The player type of the screen that plays (the podcast screens use 2). Broadcast with each
     * state, so a screen can tell its own player's states.
     */
    int playerType;
    /**
     * The playlist index of the track the player has loaded, -1 for none.
     */
    int currentIndex = -1;
    /**
     * Change this only through setPlaybackState, so that the playlist's copy and the STATE_CHANGED
     * broadcast stay in step.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null whenever no track is loaded; playTrack replaces it for each track and releasePlayer
     * clears it, so every use checks it first.
     */
    protected AudioPlayer player;
    /**
     * Created in onCreate; while it is null, acquireFocus and releaseFocus do nothing.
     */
    protected AudioFocusListener focusListener;
    protected FocusState focusState = FocusState.NoFocus;

    /**
     * The service writes playbackState, the current index, the repeat mode and the shuffle mode
     * back into this object.
     */
    private Playlist playlist;
    /**
     * Survives releasePlayer, so after a stop the last track is still reported; only playTrack
     * replaces it.
     */
    private AudioItem currentItem;
    /**
     * Set by playTrack when the source is a cached file rather than item.path.
     */
    private boolean playingFromCache;
    /**
     * Whether the next track starts when one ends (as the repeat mode allows).
     */
    private boolean autoplay;
    /**
     * A position to seek to once the player is prepared, -1 for none.
     */
    private int pendingSeek = -1;
    /**
     * A PLAY that came before its playlist. It runs when setPlaylist gives one.
     */
    private Intent pendingPlay;
    /**
     * Overwritten by every startPlayback, with null when the intent has no TITLE.
     */
    private String requestedTitle;
    /**
     * True only after a pause that was not by the user; the next focus gain consumes it and a stop
     * clears it.
     */
    private boolean resumeOnFocusGain;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Null until the binding made in onCreate connects, and again after a disconnect; while it is
     * null, playTrack uses the remote path.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Only a ServiceBinder is accepted; any other binder leaves cacheService as it was. The
     * connection is unbound in onDestroy.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder)
                cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Takes and gives back audio focus for the service, and pauses or resumes it as focus is lost
     * and regained. Each method is true when the audio manager granted the request.
     */
    final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /**
         * Used from API 26 on, with the cached request from getFocusRequest, whose listener is
         * this object.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The form used below API 26, which registers this listener directly for the given stream.
         */
        boolean requestFocusForStream(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The counterpart below API 26; it unregisters this listener.
         */
        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * A transient loss pauses until focus comes back; a lasting loss pauses for good.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Example: a transient loss calls processPauseRequest(false), which sets
            // resumeOnFocusGain, so the GAIN that follows resumes the paused player. After a pause
            // by the user the flag is false, and GAIN only records the focus.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.Focused;
                    if (resumeOnFocusGain && playbackState == PlaybackState.Paused)
                        resumePlayback();
                    // Cleared on every GAIN, so one pause can lead to at most one automatic
                    // resume.
                    resumeOnFocusGain = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Clearing focusState before pausing means the releaseFocus inside
                    // processPauseRequest(true) returns early and does not abandon focus that is
                    // already gone.
                    focusState = FocusState.NoFocus;
                    processPauseRequest(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // focusState stays Focused here, so acquireFocus makes no new request later; a
                    // loss that allows ducking is handled like any other transient loss.
                    processPauseRequest(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The manager loaded the playlist file; a service waiting for it starts the requested play.
     * Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Same as onPlaylistLoaded, for the playlist the manager expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Reads waitingService on the calling worker thread, then does everything else on the main
     * thread, where the service's fields are used.
     */
    private static void deliverPlaylist(final Playlist playlist) {
        final AudioService service = waitingService;
        if (service == null || playlist == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent request = service.pendingPlay;
                // Checking again on the main thread drops the result when another request has
                // replaced the waiter, when the service was destroyed, or when a stop cleared
                // pendingPlay.
                if (waitingService != service || request == null)
                    return;
                String playlistId = request.getStringExtra(EXTRA_PLAYLIST_ID);
                int index = request.getIntExtra(EXTRA_TRACK_INDEX, 0);
                // The playlist is taken only if it fits the pending PLAY: the ids match or none
                // was asked for, and the index is valid. For example, TRACK_INDEX 5 with a
                // three-item playlist is ignored, and the service keeps waiting.
                if ((playlistId == null || playlistId.equals(playlist.playlistId)) && playlist.isValidIndex(index)) {
                    // Cleared before setPlaylist, which runs the pending PLAY through
                    // startPlayback.
                    waitingService = null;
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /**
     * onStartCommand compares actions through these overridable getters; here they return the
     * class constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * The player type the service starts with, kept while intents carry no PLAYER_TYPE.
     */
    int getDefaultMode() {
        return 2;
    }

    /**
     * The other player type of the service family (the soundboard's).
     */
    int getAlternateMode() {
        return 1;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The loaded track keeps its place: its index is looked up in the new playlist (-1 when the
     * new one lacks it). A PLAY that waited for a playlist runs now.
     */
    public void setPlaylist(Playlist playlist) {
        // The playlist is stored even when it is null; a later PLAY then waits, and the repeat and
        // shuffle setters do nothing.
        this.playlist = playlist;
        if (playlist == null)
            return;
        // The new playlist learns the current state at once, without waiting for the next
        // setPlaybackState.
        playlist.playbackState = playbackState;
        // Applies only while a track is loaded in a player. Example: the loaded track was at index
        // 2 and is now at index 4; itemAt(2) is a different track, so indexOfUri returns 4.
        if (currentItem != null && player != null) {
            AudioItem item = playlist.itemAt(currentIndex);
            if (item == null || !AudioItem.isSameTrack(item, currentItem))
                currentIndex = playlist.indexOfUri(currentItem.path);
        }
        if (pendingPlay != null) {
            // Cleared before startPlayback runs, because that call parks the request again if this
            // playlist does not fit it.
            Intent request = pendingPlay;
            pendingPlay = null;
            startPlayback(request);
        }
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    /**
     * Ignored without a playlist; the mode is stored on the playlist, so each new playlist brings
     * its own mode.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * The loaded track, or AudioItem.empty() when none was loaded.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isBuffering() {
        return playbackState == PlaybackState.Preparing;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    /**
     * Playing a remote source as it arrives, not a local file or the downloaded copy.
     */
    public boolean isStreaming() {
        return player != null && !playingFromCache && currentItem != null && !currentItem.isLocal();
    }

    public boolean isPlayingFromCache() {
        return player != null && playingFromCache;
    }

    /**
     * Milliseconds, or -1 when no player is prepared.
     */
    public int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    public int getDuration() {
        // Returns 0 without a player, whereas getPosition returns -1.
        return player != null ? player.getDuration() : 0;
    }

    /**
     * Before the player is prepared the position is kept for onPrepared.
     */
    public void seekTo(int position) {
        // Without a player, or with one that lacks SEEK_TO, the request is dropped rather than
        // kept.
        if (player == null || !player.hasCapability(AudioPlayer.Capability.SEEK_TO))
            return;
        if (player.isPrepared()) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            // Only the latest position is kept; a later seek overwrites it.
            pendingSeek = position;
        }
    }

    public String getNowPlayingText() {
        // With no loaded item, no_track is shown even when a title was requested.
        return currentItem != null ? getCurrentTitle() : getString(R.string.no_track);
    }

    /**
     * The loaded item's title, else the TITLE of the last PLAY, else its path.
     */
    String getCurrentTitle() {
        // A title of length zero counts as missing, so the lookup falls through to the requested
        // title.
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        if (requestedTitle != null && requestedTitle.length() > 0)
            return requestedTitle;
        return currentItem != null ? currentItem.path : getString(R.string.no_track);
    }

    /**
     * Media usage with music content; these are also the attributes of the focus request.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, so the request that took focus is the one that gives it back.
     */
    AudioFocusRequest getFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    /**
     * Returns early when focus is already held, so calling it before every start makes no extra
     * request.
     */
    void acquireFocus() {
        if (focusState == FocusState.Focused || focusListener == null)
            return;
        // API 26 and above use the cached AudioFocusRequest; older versions ask for
        // AUDIOFOCUS_GAIN on STREAM_MUSIC.
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(getFocusRequest())
                : focusListener.requestFocusForStream(AudioManager.STREAM_MUSIC);
        // A denied request leaves NoFocus, and startPlayer turns that into a pause.
        if (granted)
            focusState = FocusState.Focused;
    }

    void releaseFocus() {
        // A lasting focus loss has already set NoFocus, so this returns without calling the audio
        // manager.
        if (focusState != FocusState.Focused || focusListener == null)
            return;
        boolean released = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocusRequest(getFocusRequest())
                : focusListener.abandonFocus();
        // If the audio manager refuses, the state stays Focused and the next call tries again.
        if (released)
            focusState = FocusState.NoFocus;
    }

    // Hooks for subclasses; AudioService itself needs none of them.
    protected void onSourceUnloaded(String source) {
    }

    protected void onTrackChanged(String url, long duration) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * Broadcasts STATE_CHANGED and keeps the playlist's copy of the state.
     */
    void setPlaybackState(PlaybackState state) {
        // The playlist's copy is written before the broadcast goes out, so a receiver that reads
        // the playlist sees the new state.
        playbackState = state;
        if (playlist != null)
            playlist.playbackState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // CURRENT_ITEM carries AudioItem.empty() when nothing is loaded.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While playing, the notification keeps the service in the foreground; otherwise it is only
     * shown. A tap opens the playlist's screen.
     */
    void updateNotification(String text) {
        // The channel id must match the channel created in onCreate; the title prefers the
        // playlist's title over the track's.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null && playlist.title != null ? playlist.title : getCurrentTitle())
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.activityName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityName);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every update reuse one PendingIntent,
            // with its intent refreshed to the latest activity.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Only a playing service is promoted to the foreground; a pause first calls
        // stopForeground(false), so the notification stays as a plain one.
        if (playbackState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, notification);
        else
            notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Starts the prepared player once audio focus is held; without focus it stays paused until
     * focus is granted.
     */
    void startPlayer() {
        // Does nothing before onPrepared.
        if (player == null || !player.isPrepared())
            return;
        acquireFocus();
        if (focusState == FocusState.Focused) {
            player.start();
            onPlaybackStarted();
        } else {
            // The caller has just set Playing; processPauseRequest(false) turns that into Paused
            // and marks the track to resume when focus is later gained.
            processPauseRequest(false);
        }
    }

    /**
     * PLAY: TRACK_INDEX (default the current one) of the playlist, from SEEK_TO. The loaded track
     * resumes if paused and goes on if playing. Without a playlist, or with one of another
     * PLAYLIST_ID, the request waits: PLAYLIST_LOAD_INTENT, if given, asks the manager for it.
     */
    void startPlayback(Intent intent) {
        // PLAYER_TYPE and TITLE are taken before the playlist check, so even a request that has to
        // wait changes the broadcast player type and the fallback title.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        requestedTitle = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: a PLAYLIST_ID that differs from the loaded playlist's id parks the request,
        // even when the track index would be valid.
        if (playlist == null || playlist.size() == 0 || (playlistId != null && !playlistId.equals(playlist.playlistId))) {
            // A copy is parked; a newer PLAY replaces it, and a stop clears it.
            pendingPlay = new Intent(intent);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Set before send, so that a callback arriving at once still finds this service. A
                // cancelled PendingIntent withdraws the waiter, but the request stays parked until
                // setPlaylist.
                waitingService = this;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    waitingService = null;
                }
            }
            return;
        }
        pendingPlay = null;
        // Without TRACK_INDEX the playlist's current index is used, and -1 there becomes the first
        // item.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (index == -1)
            index = 0;
        if (!playlist.isValidIndex(index))
            return;
        // For the same index and the same track, a paused track resumes, and a playing or
        // preparing one is left alone, so a repeated PLAY does not restart it.
        if (player != null && index == currentIndex && AudioItem.isSameTrack(playlist.itemAt(index), currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resumePlayback();
                return;
            }
            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)
                return;
        }
        // SEEK_TO defaults to -1, which means play from the start.
        playTrack(index, intent.getIntExtra(EXTRA_SEEK_TO, -1));
    }

    private void resumePlayback() {
        if (player == null)
            return;
        // Before preparation finishes, only the state changes back to Preparing; onPrepared then
        // finds the state is not Paused and starts the player.
        if (!player.isPrepared()) {
            setPlaybackState(PlaybackState.Preparing);
            return;
        }
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Loads the item at index into a new player and prepares it; onPrepared starts it. A
     * downloaded copy in the cache is played instead of the remote file.
     */
    private void playTrack(int index, int seekTo) {
        // Nothing changes for an index the playlist has no item for.
        AudioItem item = playlist.itemAt(index);
        if (item == null)
            return;
        // The old player is released before the fields move to the new track, so the final
        // position broadcast still names the old file.
        unloadSource();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        String source = item.path;
        playingFromCache = false;
        // The cached file is used only when the cache service is bound, reports the track as
        // cached and gives a path to an existing file; otherwise item.path is used.
        if (cacheService != null && cacheService.isInCache(item.path)) {
            String path = cacheService.getFilePath(item.path);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                source = path;
                playingFromCache = true;
            }
        }
        // Set after unloadSource, because its releasePlayer resets pendingSeek to -1.
        pendingSeek = seekTo;
        player = new AudioPlayer(this, item.mediaType.isLive());
        try {
            player.setSource(this, source, playlist.audioFolder);
        } catch (IOException e) {
            e.printStackTrace();
            onPlayerError(e.getMessage());
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        // The duration is multiplied by 1000 in long arithmetic, so 245 becomes 245000L without
        // int overflow.
        onTrackChanged(item.path, item.duration * 1000L);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_CHANGED));
        // Returns at once; onPrepared or onError continues from here.
        player.prepareAsync();
    }

    /**
     * Releases the player after broadcasting where it was, so a screen can keep the position.
     */
    private void unloadSource() {
        if (player == null)
            return;
        // A position of 0 is broadcast too; negative positions and players that cannot seek are
        // skipped.
        int position = player.getPosition();
        if (position >= 0 && player.hasCapability(AudioPlayer.Capability.SEEK_TO))
            broadcastPosition(position);
        releasePlayer();
    }

    private void releasePlayer() {
        if (player == null)
            return;
        player.release();
        player = null;
        // The pending seek belongs to the released source, so it is dropped with it.
        pendingSeek = -1;
        // The hook gets the item's path even when a cached file was playing.
        if (currentItem != null)
            onSourceUnloaded(currentItem.path);
    }

    /**
     * The player is started unless a pause came while it prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Only positive positions are applied, so a pending 0 or -1 just starts from the
        // beginning.
        if (pendingSeek > 0 && player.hasCapability(AudioPlayer.Capability.SEEK_TO))
            player.seekTo(pendingSeek);
        pendingSeek = -1;
        // The prepared player waits, and resumePlayback later finds it prepared and starts it.
        if (playbackState == PlaybackState.Paused)
            return;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * At the end of a track the next one starts when autoplay is on and the repeat mode allows
     * (ONE_TRACK plays the same again); otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The hook runs while the finished player is still loaded.
        onPlaybackCompleted();
        // The ended track starts from the beginning next time.
        releasePlayer();
        // currentItem still names the finished track, so the 0 is reported for its file.
        broadcastPosition(0);
        // When autoplay is off, there is no playlist, or advance returns false, processStopRequest
        // stops playback and calls stopSelf.
        if (autoplay && playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex(), -1);
        } else {
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // what and extra are joined into the error_message text, for example "1, -1004".
        onPlayerError(getString(R.string.error_message, what + ", " + extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void onPlayerError(String message) {
        // The stop runs first, so receivers get STATE_CHANGED with Stopped before ERROR.
        processStopRequest();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /**
     * A pause by the user (or a lasting focus loss) gives focus back; a transient focus loss
     * keeps it and resumes when focus returns.
     */
    void processPauseRequest(boolean byUser) {
        // A second PAUSE, or a pause while stopped, does nothing.
        if (playbackState != PlaybackState.Playing && playbackState != PlaybackState.Preparing)
            return;
        // While preparing, the player is not playing yet, so only the state changes, and
        // onPrepared then holds the player.
        if (player != null && player.isPlaying())
            player.pause();
        resumeOnFocusGain = !byUser;
        setPlaybackState(PlaybackState.Paused);
        if (byUser)
            releaseFocus();
        // Leaves the foreground but keeps the notification, which the next line updates with the
        // paused text.
        stopForeground(false);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.status_paused) + ")");
        // An unprepared player has no position to report.
        if (player != null && player.isPrepared())
            broadcastPosition(player.getPosition());
        onPlaybackPaused();
    }

    /**
     * NEXT: the next track of the playlist (as its shuffle and repeat modes give). A playing or
     * paused service plays it; a stopped one only moves to it.
     */
    void processSkipRequest() {
        if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL))
            changeTrack();
    }

    void processPreviousRequest() {
        // previous() chooses the target; like NEXT, a stopped service only broadcasts the new
        // index.
        if (playlist != null && playlist.previous())
            changeTrack();
    }

    /**
     * Example: stopped at index 3, NEXT moves the playlist to 4 and broadcasts TRACK_CHANGED with
     * 4 without loading it; a later PLAY without TRACK_INDEX then plays 4.
     */
    private void changeTrack() {
        int index = playlist.getCurrentIndex();
        if (playbackState != PlaybackState.Stopped) {
            playTrack(index, -1);
        } else {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        }
    }

    void processStopRequest() {
        // Dropping a waiting PLAY means a late deliverPlaylist finds nothing to run.
        pendingPlay = null;
        unloadSource();
        resumeOnFocusGain = false;
        // The Stopped broadcast and the hook fire only on a real change, so repeated stops send
        // nothing.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStopped();
        }
        releaseFocus();
        stopForeground(true);
        // While screens are still bound, the instance and its state stay alive after stopSelf.
        stopSelf();
    }

    void processRewindRequest() {
        // Goes through seekTo. While the track prepares, this replaces any pending seek with 0,
        // which onPrepared skips, so the track starts at the beginning.
        seekTo(0);
    }

    /**
     * URL (as the intent's data): plays the playlist track with that path.
     */
    void processUrlRequest(Intent intent) {
        // A missing playlist or URL is ignored, and so is a URL that indexOfUri cannot find (-1).
        String url = intent.getDataString();
        if (playlist == null || url == null)
            return;
        int index = playlist.indexOfUri(url);
        if (index != -1)
            playTrack(index, -1);
    }

    void pauseIfPlaying() {
        // Counts as a pause by the user, so audio focus is given back.
        if (playbackState == PlaybackState.Playing)
            processPauseRequest(true);
    }

    void playIfPaused(Intent intent) {
        // Only a paused service reacts; the intent then goes through startPlayback like any PLAY.
        if (playbackState == PlaybackState.Paused)
            startPlayback(intent);
    }

    private void broadcastPosition(int position) {
        // Without a loaded item there is no file to name, so nothing is sent.
        if (currentItem == null)
            return;
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position).putExtra(EXTRA_FILE, currentItem.path));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up first, because every later state change broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Remains the player type until ACTION_START or a PLAY carries PLAYER_TYPE.
        playerType = getDefaultMode();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        focusListener = new AudioFocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // A channel is required from API 26 on; low importance keeps updates from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service for as long as this binding lasts;
        // cacheService stays null until the connection arrives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which screens read
        // its state.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and an unknown action are both ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            } else if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                processPauseRequest(true);
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getSkipAction().equals(action)) {
                processSkipRequest();
            } else if (getPrevAction().equals(action)) {
                processPreviousRequest();
            } else if (getRewindAction().equals(action)) {
                processRewindRequest();
            }
        }
        // Not sticky, so a service killed with its process is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the static waiter, so a late playlist callback cannot reach a destroyed instance.
        if (waitingService == this)
            waitingService = null;
        unloadSource();
        releaseFocus();
        stopForeground(true);
        // Ends the binding made in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }
}
