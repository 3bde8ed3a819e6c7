/*
 * Exercises Playlist without any screen: its binary save and load through PlaylistStore, its moves
 * between tracks under each repeat and shuffle mode, and the Parcel round trip of one AudioItem.
 * The helper playlist builds a list from parallel arrays through PlaylistExpander, and save writes
 * it with PlaylistStore into the app's private files. A load fills a fresh PlaylistStore, whose
 * state tells DONE from FAILED, and only then is a Playlist built from that store and the context.
 */
package com.mivorio.dev453956.app932755;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Robolectric supplies the Application, the private file storage and the Parcel that these tests
 * use.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four arrays are parallel, so index i of each describes track i; item 0 is given the
     * LIVE_STREAM type and every other item AUDIO.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] descriptions = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "https://example.com/ep" + i + ".mp3";
            titles[i] = "Episode " + i;
            descriptions[i] = "About " + i;
            types[i] = i == 0 ? "LIVE_STREAM" : "AUDIO";
        }
        return new Playlist.PlaylistExpander("com.mivorio.dev453956.app932755.Podcast36081_Episode", "Podcast36081")
                .setTrackArrays(files, titles, descriptions, types).expand();
    }

    /**
     * The stream is closed only after write returns, so a later load reads the whole file; an
     * exception in write leaves it open.
     */
    private void save(Playlist playlist, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        new Playlist.PlaylistStore(playlist).write(out);
        out.close();
    }

    @Test
    public void storedPlaylistLoadsBackWithItemsModesAndTimestamp() throws IOException {
        // Title, both modes and the current index are changed from what the expander produced, so
        // the assertions below can only pass if each of them was written and read back.
        Playlist saved = playlist(3);
        saved.title = "Show";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(2);
        save(saved, "test_playlist.json");

        // load fills the store first; the Playlist is then built from that store and the context,
        // not from the file directly.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "test_playlist.json");
        assertEquals(Playlist.PlaylistStore.PlaylistStoreState.DONE, store.state);
        // The store carries the saved timestamp before any Playlist is built from it.
        assertEquals(saved.timestamp, store.timestamp);
        Playlist loaded = new Playlist(store, context);
        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Show", loaded.title);
        assertEquals(saved.timestamp, loaded.timestamp);
        assertTrue(loaded.matches(saved));
    }

    @Test
    public void damagedOrMissingFileFailsTheLoad() throws IOException {
        // Writes a full playlist and then rewrites the same file with only its first half of the
        // bytes, for example 200 of 400, so the read runs out partway through.
        save(playlist(3), "test_playlist.json");
        byte[] whole = Files.readAllBytes(context.getFileStreamPath("test_playlist.json").toPath());
        OutputStream out = context.openFileOutput("test_playlist.json", Context.MODE_PRIVATE);
        out.write(whole, 0, whole.length / 2);
        out.close();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "test_playlist.json");
        // A cut-off file is reported through the store's state rather than by throwing.
        assertEquals(Playlist.PlaylistStore.PlaylistStoreState.FAILED, store.state);

        try {
            // A file that does not exist is different: load throws, and the AssertionError is not
            // a FileNotFoundException, so it escapes the catch and fails the test if nothing was
            // thrown.
            new Playlist.PlaylistStore().load(context, "no_such_playlist.json");
            throw new AssertionError("a missing file must throw");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void advanceAndPreviousAtBothEndsUnderEachRepeatMode() {
        // A fresh playlist sits before its first item: one MANUAL advance lands on index 0.
        Playlist p = playlist(3);
        assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // With the repeat mode left as the expander set it, neither end wraps: AUTOMATIC from the
        // last of three items and previous from the first both return false and leave the index
        // where it was.
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        // Under ONE_TRACK only AUTOMATIC replays the same track; MANUAL from index 2 wraps to 0
        // and previous from 0 wraps back to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // Under ALL_TRACKS, AUTOMATIC from the last index also wraps to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleBringsEveryItemOncePerRound() {
        // With shuffle and ALL_TRACKS, every block of ten advances must visit all ten indexes
        // once, so seen.add never returns false; three blocks in a row show that each new round
        // keeps the rule.
        Playlist p = playlist(10);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        for (int round = 0; round < 3; round++) {
            Set<Integer> seen = new HashSet<>();
            for (int i = 0; i < 10; i++) {
                assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
                assertTrue(seen.add(p.getCurrentIndex()));
            }
        }
        // Without repeat, a fresh shuffled list plays each of its ten items once and the eleventh
        // advance returns false.
        Playlist fresh = playlist(10);
        fresh.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            assertTrue(fresh.advance(Playlist.AdvanceType.AUTOMATIC));
            assertTrue(seen.add(fresh.getCurrentIndex()));
        }
        assertFalse(fresh.advance(Playlist.AdvanceType.AUTOMATIC));
    }

    @Test
    public void audioItemComesBackWholeFromAParcel() {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.path = "https://example.com/live";
        builder.title = "Live";
        builder.description = "All day";
        builder.artist = "Host";
        builder.album = "Show";
        builder.pubDate = "Mon, 01 Jan 2024 10:00:00 GMT";
        // A duration, a non-default media type and all the text fields are set, so the equality
        // check below covers every field the parcel has to carry.
        builder.duration = 2714;
        builder.mediaType = AudioItem.MediaType.LIVE_STREAM;
        AudioItem item = builder.build();

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end; it is rewound to 0 so the CREATOR reads
        // from the first byte.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, back);
        assertEquals(2714, back.duration);
        assertTrue(back.mediaType.isLive());
        assertTrue(AudioItem.isSameTrack(item, back));
    }
}
