/*
 * Wraps one MediaPlayer for AudioService: the constructor sets attributes, wake mode and
 * callbacks, setSource chooses how to open the source, and prepareAsync starts preparation. Until
 * the prepared callback sets a flag, isPlaying, getPosition and getDuration answer without
 * touching the player, and release clears that flag again. start, pause and seekTo pass straight
 * through, so callers check isPrepared and hasCapability first.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.io.IOException;
import java.util.EnumSet;

/**
 * The MediaPlayer of one source that AudioService plays, with what it can do: a live stream has
 * no length, so it cannot seek.
 */
class AudioPlayer {

    enum Capability {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final EnumSet<Capability> capabilities = EnumSet.noneOf(Capability.class);
    private boolean prepared;

    /**
     * The service gets the player's prepared, completion and error callbacks, on the thread that
     * made the player.
     */
    AudioPlayer(final AudioService service, boolean live) {
        // Only a non-live player gets SEEK_TO, which also decides whether getDuration reports a
        // length.
        if (!live)
            capabilities.add(Capability.SEEK_TO);
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        // Holds a partial wake lock during playback so the CPU keeps running with the screen off;
        // the app needs the WAKE_LOCK permission for this.
        mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The flag is set before the service is told, so isPrepared is already true inside
                // its onPrepared.
                prepared = true;
                service.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * An asset path (no scheme, not absolute) is opened from the assets, under folder if one is
     * given; a file path or an http(s) URL is given to the player as it is; any other URI goes
     * through the content resolver.
     */
    void setSource(Context context, String source, String folder) throws IOException {
        String scheme = Uri.parse(source).getScheme();
        if (scheme == null && !source.startsWith("/")) {
            // With folder audio and source ep1.mp3 this opens audio/ep1.mp3; with no folder it
            // opens ep1.mp3.
            AssetFileDescriptor descriptor = context.getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + source : source);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // Closed as soon as setDataSource returns, on success or failure; the player does
                // not need it after that call.
                descriptor.close();
            }
        } else if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // Reached for an absolute path such as /sdcard/a.mp3 or an http(s) URL, both handed
            // over as strings.
            mediaPlayer.setDataSource(source);
        } else {
            mediaPlayer.setDataSource(context, Uri.parse(source));
        }
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    boolean hasCapability(Capability capability) {
        return capabilities.contains(capability);
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    /**
     * Milliseconds, or -1 before the player is prepared.
     */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or 0 before the player is prepared and for a live stream.
     */
    int getDuration() {
        return prepared && hasCapability(Capability.SEEK_TO) ? mediaPlayer.getDuration() : 0;
    }

    void release() {
        // The flag is cleared first, so later queries return their unprepared values instead of
        // calling the released player.
        prepared = false;
        mediaPlayer.release();
    }
}
