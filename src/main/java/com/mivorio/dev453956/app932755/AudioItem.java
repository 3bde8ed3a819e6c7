/*
 * Describes one track and classifies its path, so playback code can tell an item it plays directly
 * from one it must download first. The checks build on each other: scheme feeds isRemote and
 * isAsset, isAsset feeds isEmbedded and isLocal, and isPlayable and isDownloadable combine these
 * with the media type. Items are immutable once built through AudioItemBuilder, and can be written
 * to and read from a Parcel.
 */
package com.mivorio.dev453956.app932755;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. path is where the audio is: an http(s) URL, a file or content URI, an
 * absolute file path, or a path relative to the app's assets (under the playlist's audioFolder).
 * pubDate is the publication date as written in the feed; duration is in seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {

    /**
     * Only LIVE_STREAM counts as live, and the checks below ask isLive rather than comparing
     * values.
     */
    public enum MediaType {
        AUDIO,
        LIVE_STREAM;

        /**
         * A live stream has no end and no length: it can only be streamed, never downloaded.
         */
        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public final String path;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String pubDate;
    public final int duration;
    public final MediaType mediaType;

    /**
     * Defaults are an empty path and title, null text fields, duration 0 and AUDIO; build reads
     * the fields once, so the builder can be changed and reused afterwards.
     */
    public static class AudioItemBuilder {
        public String path = "";
        public String title = "";
        public String description;
        public String artist;
        public String album;
        public String pubDate;
        public int duration;
        public MediaType mediaType = MediaType.AUDIO;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(AudioItemBuilder builder) {
        this.path = builder.path;
        this.title = builder.title;
        this.description = builder.description;
        this.artist = builder.artist;
        this.album = builder.album;
        this.pubDate = builder.pubDate;
        this.duration = builder.duration;
        this.mediaType = builder.mediaType;
    }

    /**
     * An item with an empty path and title; it is the same track as no real item.
     */
    public static AudioItem empty() {
        return new AudioItemBuilder().build();
    }

    private String scheme() {
        return path != null ? Uri.parse(path).getScheme() : null;
    }

    private boolean isRemote() {
        String scheme = scheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A path with no scheme that is not absolute, opened from the app's assets.
     */
    public boolean isAsset() {
        // music/a.mp3 is an asset; /music/a.mp3 and an empty path are not.
        return path != null && path.length() > 0 && scheme() == null && !path.startsWith("/");
    }

    /**
     * Shipped inside the app: an asset or an android.resource URI.
     */
    public boolean isEmbedded() {
        return isAsset() || "android.resource".equalsIgnoreCase(scheme());
    }

    /**
     * On the device: embedded, a file or content URI, or an absolute path.
     */
    public boolean isLocal() {
        String scheme = scheme();
        // A path with no scheme that starts with a slash is a plain file on the device.
        return isEmbedded() || "file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)
                || (scheme == null && path != null && path.startsWith("/"));
    }

    /**
     * A remote live stream: played while it is received, never cached.
     */
    public boolean isStreamable() {
        return isRemote() && mediaType.isLive();
    }

    /**
     * Played as it is, without the download cache: local items and live streams.
     */
    public boolean isPlayable() {
        return isLocal() || isStreamable();
    }

    /**
     * A remote file that is not a live stream, so it can go into the download cache.
     */
    public boolean isDownloadable() {
        return isRemote() && !mediaType.isLive();
    }

    /**
     * Two items are the same track when both exist and have the same non-empty path, whatever
     * their titles or other details.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // An empty path never matches, not even itself, so empty() is never the same track as
        // anything.
        return a != null && b != null && a.path != null && a.path.length() > 0 && a.path.equals(b.path);
    }

    /**
     * Compares every field, unlike isSameTrack, which looks only at the path.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return duration == other.duration
                && mediaType == other.mediaType
                && ObjectUtils.equal(path, other.path)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(pubDate, other.pubDate);
    }

    /**
     * Only the path is hashed; equal items share a path, so this agrees with equals.
     */
    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the reads in createFromParcel, which takes them in the same
     * sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        // The media type goes by name, and createFromParcel turns it back with valueOf.
        dest.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItemBuilder builder = new AudioItemBuilder();
            builder.path = source.readString();
            builder.title = source.readString();
            builder.description = source.readString();
            builder.artist = source.readString();
            builder.album = source.readString();
            builder.pubDate = source.readString();
            builder.duration = source.readInt();
            builder.mediaType = MediaType.valueOf(source.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
