/*
 * An AudioService that supplies the soundboard's action strings, modes and audio-focus handling.
 * onStartCommand routes each intent by its action string to a base-class request method. A PLAY
 * request rewinds to 0 first if a sound is already playing and seekable. Focus is requested
 * through focusListener, with an AudioFocusRequest on API 26 and later and a music-stream request
 * before that. focusState changes only when that call reports success. Binding returns a
 * ServiceBinder around this service.
 */
package com.mivorio.dev453956.app932755;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily and then reused, so the same instance is passed to requestFocus and
     * abandonFocusRequest.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    protected final void onSourceUnloaded(String source) {
    }

    @Override
    public final String getPlayAction() {
        // These action strings match the ones onStartCommand compares against.
        return "com.mivorio.dev453956.app932755.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev453956.app932755.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev453956.app932755.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev453956.app932755.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev453956.app932755.soundboard.action.REWIND";
    }

    @Override
    final int getDefaultMode() {
        return 1;
    }

    @Override
    final int getAlternateMode() {
        return 2;
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null)
        {
            // Asks for short focus that lets others duck. A delayed grant is accepted.
            // Pause-when-ducked tells the system not to duck this audio itself but to report the
            // change to the listener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    /**
     * The playback lifecycle hooks below do no work in this service.
     */
    @Override
    protected final void onTrackChanged(String url, long duration) {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    final void acquireFocus() {
        // AudioFocusRequest exists only from API 26 (O), so older devices use the stream-based
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing is requested when focus is already held or there is no listener; the state
            // changes only if the request succeeds.
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(getFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocusForStream(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If abandoning fails, focusState stays Focused.
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocusRequest(getFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override
    final void startPlayback(Intent intent) {
        // A repeated PLAY while playing restarts the current sound from the start before the base
        // class handles the intent.
        if (playbackState == PlaybackState.Playing && player != null && player.hasCapability(AudioPlayer.Capability.SEEK_TO))
        {
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state becomes Playing and the notification reads "title (playing text)" before the
        // player starts.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored; the three actions after REWIND have no getter and are matched
        // only here.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app932755.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev453956.app932755.soundboard.action.PAUSE".equals(action)) {
                processPauseRequest(true);
            } else if ("com.mivorio.dev453956.app932755.soundboard.action.SKIP".equals(action)) {
                processSkipRequest();
            } else if ("com.mivorio.dev453956.app932755.soundboard.action.STOP".equals(action)) {
                processStopRequest();
            } else if ("com.mivorio.dev453956.app932755.soundboard.action.REWIND".equals(action)) {
                processRewindRequest();
            } else if ("com.mivorio.dev453956.app932755.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.mivorio.dev453956.app932755.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev453956.app932755.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // it is started again.
        return START_NOT_STICKY;
    }
}
