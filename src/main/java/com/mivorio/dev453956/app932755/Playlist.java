/*
 * Holds a playlist as public fields plus a guarded current index, and moves that index for next
 * and previous under the repeat and shuffle modes, keeping one random round in shuffleOrder.
 * PlaylistExpander builds playlists from parallel resource arrays, and PlaylistStore writes a
 * playlist as UTF-8 JSON to a private file and reads it back. Both run a state machine that
 * another thread can cancel, checked between steps. The current index is checked against the item
 * count on every read, since items is a public list that can be replaced.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes that advance
 * and previous follow. The screens and AudioService share one instance while they play it.
 * playlistId and name tell which screen the playlist belongs to (see matches); timestamp is when
 * its items were built, which the playlist manager uses to tell a stale saved playlist.
 */
public class Playlist {

    /**
     * OFF stops at either end. ONE_TRACK replays the current track on an automatic advance but
     * wraps on manual moves, as ALL_TRACKS always does.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track ended.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * MANUAL is the only constant, so load rejects any other saved source name through valueOf.
     */
    public enum PlaylistSource {
        MANUAL
    }

    public String playlistId;
    public String name;
    public String activityName;
    public String title;
    public String author;
    public String summary;
    public String artwork;
    public String key;
    public PlaylistSource source;
    public String sourceTag;
    public String audioFolder;
    public String extra;
    /**
     * The modes and the index are volatile so a change made on one thread is seen on another
     * without locking. advance and previous still synchronize on the instance to read and move the
     * index as one step.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Replacing this list leaves currentIndex and shuffleOrder as they were. getCurrentIndex then
     * ignores an index past the new end, and the shuffle order is rebuilt on the next move once
     * the size differs.
     */
    public List<AudioItem> items = new ArrayList<>();
    public long timestamp;

    /**
     * Raw value, with -1 meaning no current track. Reads go through getCurrentIndex, which catches
     * an index left stale by a shorter items list.
     */
    private volatile int currentIndex = -1;
    /** The play order of one SHUFFLE round, a permutation of the indexes. */
    private int[] shuffleOrder;
    private final Random random = new Random();

    /**
     * The constructor is private, so outside code gets playlists only from PlaylistExpander,
     * PlaylistStore or the store constructor.
     */
    private Playlist() {
    }

    /**
     * The playlist a PlaylistStore has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // store.playlist must be set, either by a load or by the PlaylistStore(Playlist)
        // constructor, because copyFrom reads its fields.
        copyFrom(store.playlist);
        // The store's timestamp replaces the copied one; after a load both hold the saved value.
        this.timestamp = store.timestamp;
    }

    /**
     * Copies every field except playbackState and the shuffle order, so the copy starts Stopped
     * and draws a new round on its first shuffled move. items becomes a new list holding the same
     * AudioItem objects.
     */
    private void copyFrom(Playlist other) {
        playlistId = other.playlistId;
        name = other.name;
        activityName = other.activityName;
        title = other.title;
        author = other.author;
        summary = other.summary;
        artwork = other.artwork;
        key = other.key;
        source = other.source;
        sourceTag = other.sourceTag;
        audioFolder = other.audioFolder;
        extra = other.extra;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        items = new ArrayList<>(other.items);
        timestamp = other.timestamp;
        // The index is copied raw; getCurrentIndex still checks it against the copied items.
        currentIndex = other.currentIndex;
    }

    /**
     * Nothing to set up: the class needs no preparation before playlists are compared.
     */
    public static void prepare() {
    }

    /**
     * Whether playlists are kept in a saved file for this context: true when its private files
     * folder can hold one. The screen then loads, expands and saves its playlist through the
     * playlist manager; otherwise it builds the playlist in memory from its resource arrays.
     */
    public static boolean hasSavedState(Context context) {
        File dir = context.getFilesDir();
        // A files folder that is missing, is not a directory or is not writable gives false.
        return dir != null && dir.isDirectory() && dir.canWrite();
    }

    public int size() {
        // The list is read into a local once so a swap of items cannot change it between the null
        // check and size(). A null list counts as empty.
        List<AudioItem> list = items;
        return list != null ? list.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null for an index out of range.
     */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The path of the item at index, or null for an index out of range.
     */
    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.path : null;
    }

    /**
     * The index of the first item with this path, or -1.
     */
    public int indexOfUri(String uri) {
        int size = size();
        for (int i = 0; i < size; i++) {
            // ObjectUtils.equal lets a null uri find the first item whose path is null.
            if (ObjectUtils.equal(items.get(i).path, uri))
                return i;
        }
        return -1;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        // An index left beyond the end after items shrank reads as -1 instead of pointing past the
        // list.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * Takes a valid index or -1 (no current track); any other value is ignored.
     */
    public void setCurrentIndex(int index) {
        // With 3 items, 2 and -1 are accepted, while 3 or -2 leave the current index unchanged.
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return itemAt(getCurrentIndex());
    }

    public boolean isCurrent(int index) {
        // -1 is excluded, so asking about "no track" never reports true when nothing is current.
        return index != -1 && index == getCurrentIndex();
    }

    /**
     * The same playlist, maybe in another instance or with other items: the same playlistId and
     * name. False for null.
     */
    public boolean matches(Playlist other) {
        // Two playlists with playlistId "a" and name "Podcast36081" match even when their items
        // differ. Two with both fields null also match, since ObjectUtils.equal treats two nulls
        // as equal.
        return other != null && (other == this
                || (ObjectUtils.equal(playlistId, other.playlistId) && ObjectUtils.equal(name, other.name)));
    }

    /**
     * Moves to the next track and returns true, or returns false at the end of the list when
     * repeat is OFF (the index then stays). With no current track, the first track of the order
     * becomes current. An AUTOMATIC advance under ONE_TRACK keeps the current track (it plays
     * again); a MANUAL one moves on. Under SHUFFLE the order is a random permutation, so each
     * track comes once per round; with repeat on, a new round starts after the last.
     */
    public synchronized boolean advance(AdvanceType type) {
        int size = size();
        if (size == 0)
            return false;
        int current = getCurrentIndex();
        // With no current track this case falls through, so an automatic advance under ONE_TRACK
        // still starts the first track.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current != -1)
            return true;
        boolean wrap = repeatMode != RepeatMode.OFF;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // For current -1 the position is -1, so position + 1 is 0 and the round's first track
            // becomes current. A rebuilt order puts the current track first, so the move goes to
            // its second entry.
            int[] order = getShuffleOrder(current);
            int position = positionOf(order, current);
            if (position + 1 < size) {
                currentIndex = order[position + 1];
                return true;
            }
            if (!wrap)
                return false;
            // Take size 3 and round [2, 0, 1], with current 1 at the last position. If the new
            // round is [1, 2, 0], the swap below makes it [2, 1, 0] and 2 becomes current. The
            // swap also changes the stored round, since order is the same array as shuffleOrder.
            order = newShuffleOrder(-1);
            // The new round does not start with the track that ended the last one.
            if (size > 1 && order[0] == current) {
                order[0] = order[1];
                order[1] = current;
            }
            currentIndex = order[0];
            return true;
        }
        // In sequential order the next index is current + 1, or 0 after the last when wrapping.
        // With no current track, -1 + 1 gives 0.
        if (current + 1 < size) {
            currentIndex = current + 1;
            return true;
        }
        if (!wrap)
            return false;
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the track before the current one in the order and returns true, or returns false
     * at the start of the list when repeat is OFF. With repeat on, the start wraps to the last
     * track. With no current track, the first track of the order becomes current.
     */
    public synchronized boolean previous() {
        int size = size();
        if (size == 0)
            return false;
        int current = getCurrentIndex();
        boolean wrap = repeatMode != RepeatMode.OFF;
        // Only SHUFFLE needs an order; in sequential order the index itself is the position.
        int[] order = shuffleMode == ShuffleMode.SHUFFLE ? getShuffleOrder(current) : null;
        int position = order != null ? positionOf(order, current) : current;
        // With no current track, position 1 makes the step below land on the first entry: index 0,
        // or order[0].
        if (position == -1)
            position = 1;
        else if (position == 0) {
            if (!wrap)
                return false;
            // At the start, wrapping sets position to size so the step below lands on the last
            // entry. With 4 tracks that is index 3, or order[3].
            position = size;
        }
        currentIndex = order != null ? order[position - 1] : position - 1;
        return true;
    }

    private int[] getShuffleOrder(int current) {
        int[] order = shuffleOrder;
        // The round is kept across moves and rebuilt only when it is missing or the item count has
        // changed. A rebuilt round begins at the current track.
        if (order == null || order.length != size())
            order = newShuffleOrder(current);
        return order;
    }

    /**
     * A new random round; first, if not -1, is put at its start.
     */
    private int[] newShuffleOrder(int first) {
        int size = size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++)
            order[i] = i;
        // Fisher–Yates shuffle: each pass swaps position i with a random position from 0 to i,
        // giving every permutation equal odds.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // The chosen first track swaps places with whatever landed at position 0. With [1, 2, 0]
        // and first 2, position 1 takes the 1 and the round becomes [2, 1, 0].
        if (first != -1) {
            int position = positionOf(order, first);
            order[position] = order[0];
            order[0] = first;
        }
        // The round is stored so later moves in the same round follow this order.
        shuffleOrder = order;
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        // -1 when the index is absent, as for -1 itself, which stands for no current track.
        return -1;
    }

    /**
     * Builds a playlist's items from the four track arrays (files, titles, descriptions and
     * MediaType names), or takes items set directly, then build() makes the Playlist. State goes
     * PENDING, RUNNING, then COMPLETE; cancel() may come from another thread.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            COMPLETE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a cancel() from another thread is seen by the loop in expand.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String playlistId;
        public String name;
        public String activityName;
        public String title;
        public String author;
        public String summary;
        public String artwork;
        public String key;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;

        /**
         * Entry i of each array describes track i, so the array lengths must agree.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * For the screen the context is: the playlist is named after its class.
         */
        public PlaylistExpander(Context context) {
            // Both names come from the runtime class: the simple name for name and the full name
            // for activityName. playlistId stays null.
            this.name = context.getClass().getSimpleName();
            this.activityName = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Returns this so the call can be chained before expand().
         */
        public PlaylistExpander setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Builds one item per entry of the track arrays, stamps the time and returns the playlist.
         * Returns null when cancelled, or FAILED when the arrays are missing, of unequal length,
         * or name a type that is not a MediaType.
         */
        public Playlist expand() {
            if (isCancelled())
                return null;
            state = ExpanderState.RUNNING;
            // Three files with two titles, for example, set FAILED and build no playlist.
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                state = ExpanderState.FAILED;
                return null;
            }
            List<AudioItem> list = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                // Checked per track so a cancel during a long list stops without building the
                // rest; state then stays CANCELLED.
                if (isCancelled())
                    return null;
                AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                builder.path = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                try {
                    // valueOf needs the exact, case-sensitive constant name.
                    builder.mediaType = AudioItem.MediaType.valueOf(types[i]);
                } catch (IllegalArgumentException e) {
                    state = ExpanderState.FAILED;
                    return null;
                }
                list.add(builder.build());
            }
            items = list;
            // Stamped after all items are built, in milliseconds since the epoch.
            timestamp = System.currentTimeMillis();
            // Catches a cancel that arrived during the last step of the loop, before COMPLETE
            // would overwrite CANCELLED.
            if (isCancelled())
                return null;
            state = ExpanderState.COMPLETE;
            return build();
        }

        public void cancel() {
            // Only sets the flag; expand notices it at its next check and returns null.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The playlist of what is set here; no items when items is null.
         */
        public Playlist build() {
            // Uses the private constructor, so sourceTag, audioFolder and extra stay null and the
            // current index stays -1.
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.activityName = activityName;
            playlist.title = title;
            playlist.author = author;
            playlist.summary = summary;
            playlist.artwork = artwork;
            playlist.key = key;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (items != null)
                playlist.items = new ArrayList<>(items);
            playlist.timestamp = timestamp;
            return playlist;
        }
    }

    /**
     * Writes a playlist to its file and loads it back. The file is JSON: the playlist's fields,
     * modes, current index and timestamp, and its items. load leaves state FAILED for a file that
     * is not such JSON, and throws for a missing file or a read error.
     */
    public static class PlaylistStore {

        public enum PlaylistStoreState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a CANCELLED set on another thread is seen during load.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        public long timestamp;
        /**
         * Set by the constructor for writing, and replaced by fromJson only after a full parse.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            // The store keeps its own timestamp, which toJson writes instead of the playlist's.
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // The whole JSON text goes out as UTF-8 bytes with no length prefix, so the file
                // holds only the JSON and load reads it to the end of the stream.
                out.write(toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle one exception type.
                throw new IOException(e);
            }
        }

        public void load(Context context, String filename) throws IOException {
            // A store cancelled before loading does nothing and keeps its CANCELLED state.
            if (isCancelled())
                return;
            state = PlaylistStoreState.RUNNING;
            String text;
            try {
                // The file is read whole into memory before parsing. A missing file throws
                // FileNotFoundException, an IOException, which is caught below and rethrown.
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        bytes.write(buffer, 0, n);
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Each state change checks for a cancel first, so a CANCELLED store never turns
                // FAILED or DONE.
                if (!isCancelled())
                    state = PlaylistStoreState.FAILED;
                throw e;
            }
            try {
                // IllegalArgumentException comes from valueOf on an unknown enum name. A parse
                // failure leaves any earlier playlist in place, since fromJson assigns it only at
                // its end.
                fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled())
                    state = PlaylistStoreState.FAILED;
                return;
            }
            if (!isCancelled())
                state = PlaylistStoreState.DONE;
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // In org.json, put with a null value removes the key, so null fields are left out of
            // the file; string() reads a missing key back as null.
            json.put("playlistId", playlist.playlistId);
            json.put("name", playlist.name);
            json.put("activityName", playlist.activityName);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("summary", playlist.summary);
            json.put("artwork", playlist.artwork);
            json.put("key", playlist.key);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("sourceTag", playlist.sourceTag);
            json.put("audioFolder", playlist.audioFolder);
            json.put("extra", playlist.extra);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // getCurrentIndex writes -1 rather than a stale index.
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray array = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject o = new JSONObject();
                o.put("path", item.path);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("pubDate", item.pubDate);
                o.put("duration", item.duration);
                o.put("mediaType", item.mediaType.name());
                array.put(o);
            }
            json.put("items", array);
            return json;
        }

        /**
         * Missing required fields or unknown enum names throw, which load reports as FAILED.
         */
        private void fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.playlistId = string(json, "playlistId");
            p.name = string(json, "name");
            p.activityName = string(json, "activityName");
            p.title = string(json, "title");
            p.author = string(json, "author");
            p.summary = string(json, "summary");
            p.artwork = string(json, "artwork");
            p.key = string(json, "key");
            String source = string(json, "source");
            p.source = source != null ? PlaylistSource.valueOf(source) : null;
            p.sourceTag = string(json, "sourceTag");
            p.audioFolder = string(json, "audioFolder");
            p.extra = string(json, "extra");
            // Some fields are required: shuffleMode, repeatMode, items, and each item's path and
            // mediaType, plus currentIndex and timestamp. getString, getJSONArray, getInt and
            // getLong throw JSONException when one is missing.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                // A cancel partway through the list returns before playlist and timestamp are set,
                // leaving the store as it was.
                if (isCancelled())
                    return;
                JSONObject o = array.getJSONObject(i);
                AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                builder.path = o.getString("path");
                builder.title = string(o, "title");
                builder.description = string(o, "description");
                builder.artist = string(o, "artist");
                builder.album = string(o, "album");
                builder.pubDate = string(o, "pubDate");
                // duration is optional and reads 0 when it is missing.
                builder.duration = o.optInt("duration");
                builder.mediaType = AudioItem.MediaType.valueOf(o.getString("mediaType"));
                p.items.add(builder.build());
            }
            // Set after the items are added, so the saved index is checked against the loaded
            // count; an out-of-range value leaves -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            p.timestamp = json.getLong("timestamp");
            timestamp = p.timestamp;
            playlist = p;
        }

        private static String string(JSONObject json, String name) throws JSONException {
            // isNull is true for a missing key as well as for a JSON null, so both read as null.
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
