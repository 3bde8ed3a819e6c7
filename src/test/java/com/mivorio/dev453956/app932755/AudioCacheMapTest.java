/*
 * Exercises AudioCacheMap on its own under Robolectric: which status changes reach the listener,
 * how merging another map settles keys both maps hold, and how file paths are chosen when two URIs
 * end in the same file name. Each test builds fresh maps, so no state is shared between them.
 */
package com.mivorio.dev453956.app932755;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void listenerIsToldOfEachStatusChange() {
        // A null delete listener is enough here; only the status listener is watched.
        AudioCacheMap map = new AudioCacheMap(null);
        final List<String> told = new ArrayList<>();
        map.statusListener = new CacheStatusProvider.CacheStatusListener() {
            @Override
            public void onStatusChanged(String originalUri, CacheItem.CacheState status) {
                told.add(originalUri + " " + status);
            }
        };
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        // The repeated QUEUED must not reach the listener: the expected list holds "a QUEUED"
        // once.
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setProgressAndStatus("a", 10, CacheItem.CacheState.DOWNLOADING);
        // A progress change alone is not a status change, so it adds nothing to the list, yet it
        // is the value getProgress returns below.
        map.setProgress("a", 20);
        map.setStatus("b", CacheItem.CacheState.ERROR);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING", "b ERROR"), told);
        assertEquals(20, map.getProgress("a"));
        // Keys never set read as progress -1 and status NONE instead of failing.
        assertEquals(-1, map.getProgress("c"));
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("c"));
    }

    @Test
    public void mergeKeepsTheEntriesOfBothMaps() throws IOException {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap mine = new AudioCacheMap(new AudioCacheMap.CacheDeleteListener() {
            @Override
            public void onDelete(String originalUri, String path, boolean success) {
                deleted.add(originalUri + " " + success);
            }
        });
        mine.setCached("a", true);
        mine.setFilePath("a", "/cache/a.mp3");
        mine.setStatus("b", CacheItem.CacheState.READY);

        File duplicate = File.createTempFile("episode", ".mp3");
        AudioCacheMap theirs = new AudioCacheMap(null);
        theirs.setCached("a", true);
        // A real temp file stands behind theirs' "a", so the test can see whether merge deletes
        // the copy it does not keep.
        theirs.setFilePath("a", duplicate.getPath());
        theirs.setCached("b", true);
        theirs.setFilePath("b", "/cache/b.mp3");
        theirs.setStatus("b", CacheItem.CacheState.DOWNLOADED);
        theirs.setProgress("c", 5);

        // The expected results: for "a" both maps hold a file and mine keeps its own path; for "b"
        // theirs' cached flag and DOWNLOADED status replace mine's READY; "c", set only in theirs,
        // is added.
        mine.merge(theirs);
        assertEquals("/cache/a.mp3", mine.getFilePath("a"));
        assertTrue(mine.isCached("b"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, mine.getStatus("b"));
        assertEquals(5, mine.getProgress("c"));
        // The losing file for "a" is removed from disk, and the delete listener of the receiving
        // map reports it once with success true.
        assertFalse(duplicate.exists());
        assertEquals(Arrays.asList("a true"), deleted);
    }

    @Test
    public void createFilePathGivesTwoUrisOfOneNameTwoFiles() {
        AudioCacheMap map = new AudioCacheMap(null);
        String first = map.createFilePath("https://example.com/1/audio.mp3");
        // Recording the first path is what makes the second, same-named URI need a different file.
        map.setFilePath("https://example.com/1/audio.mp3", first);
        String second = map.createFilePath("https://example.com/2/audio.mp3");
        assertEquals(new File(map.getDirectory(), "audio.mp3").getPath(), first);
        assertNotEquals(first, second);
        // The second file keeps the name behind an underscore-separated prefix, so both live in
        // the same directory.
        assertTrue(second.endsWith("_audio.mp3"));
    }
}
