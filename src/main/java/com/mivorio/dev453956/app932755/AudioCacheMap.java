/*
 * Keeps per-URI download state and persists it to a private binary file. Readers return values or
 * copies under the map's lock. Writers change the entry under the lock, creating it on first use,
 * and call statusListener only after releasing it, so listener code never runs while the map is
 * locked. merge folds another map in and deletes duplicate downloads, save and load write and read
 * the whole map, and createFilePath picks a file name no other URI already uses.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: one CacheItem per original URI (status, progress, cached flag and file
 * path). The cache service reads it on the main thread and its sync task on a worker thread, so
 * every access is synchronized. The listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * A shared empty map that stands for "no map yet". Nothing writes to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * load rejects a file whose leading int differs from this value.
     */
    private static final int FILE_VERSION = 1;

    public interface CacheDeleteListener {
        void onDelete(String originalUri, String path, boolean success);
    }

    /**
     * Told of every status change (old status differs from the new one).
     */
    public volatile CacheStatusProvider.CacheStatusListener statusListener;

    /**
     * Told of each file this map deletes itself (a duplicate download dropped by merge).
     */
    public volatile CacheDeleteListener deleteListener;

    /**
     * Insertion order is kept, so save writes entries in the order they were first added and load
     * reads them back the same way.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the lock; a URI seen for the first time gets a new CacheItem, so the setters
     * never fail on an unknown URI.
     */
    private CacheItem entry(String originalUri) {
        CacheItem item = items.get(originalUri);
        if (item == null) {
            item = new CacheItem();
            items.put(originalUri, item);
        }
        return item;
    }

    private void statusChanged(String originalUri, CacheItem.CacheState oldStatus, CacheItem.CacheState status) {
        // The volatile field is read once, so a listener cleared by another thread between the
        // check and the call cannot cause a null dereference.
        CacheStatusProvider.CacheStatusListener listener = statusListener;
        if (oldStatus != status && listener != null)
            listener.onStatusChanged(originalUri, status);
    }

    public synchronized boolean contains(String originalUri) {
        return items.containsKey(originalUri);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when the URI has none. Later changes to the map
     * do not show in the copy.
     */
    public synchronized CacheItem getItem(String originalUri) {
        CacheItem item = items.get(originalUri);
        // Copying keeps callers from changing an entry without the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String originalUri) {
        CacheItem item = items.get(originalUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized int getProgress(String originalUri) {
        CacheItem item = items.get(originalUri);
        return item != null ? item.progress : -1;
    }

    public synchronized boolean isCached(String originalUri) {
        CacheItem item = items.get(originalUri);
        return item != null && item.cached;
    }

    /**
     * "" when the URI has no entry.
     */
    public synchronized String getFilePath(String originalUri) {
        CacheItem item = items.get(originalUri);
        return item != null ? item.filePath : "";
    }

    /**
     * Setting the same status again sends no notification, since statusChanged compares old and
     * new.
     */
    public void setStatus(String originalUri, CacheItem.CacheState status) {
        CacheItem.CacheState oldStatus;
        synchronized (this) {
            CacheItem item = entry(originalUri);
            oldStatus = item.state;
            item.state = status;
        }
        statusChanged(originalUri, oldStatus, status);
    }

    /**
     * Changes progress only and notifies no one; setProgressAndStatus is the call for changing
     * both.
     */
    public synchronized void setProgress(String originalUri, int progress) {
        entry(originalUri).progress = progress;
    }

    /**
     * Both fields change under one lock, so a reader never sees the new progress with the old
     * status.
     */
    public void setProgressAndStatus(String originalUri, int progress, CacheItem.CacheState status) {
        CacheItem.CacheState oldStatus;
        synchronized (this) {
            CacheItem item = entry(originalUri);
            oldStatus = item.state;
            item.progress = progress;
            item.state = status;
        }
        statusChanged(originalUri, oldStatus, status);
    }

    public synchronized void setCached(String originalUri, boolean cached) {
        entry(originalUri).cached = cached;
    }

    public synchronized void setFilePath(String originalUri, String path) {
        entry(originalUri).filePath = path;
    }

    /**
     * The folder downloads go to: the app's own Podcasts folder on external storage
     * (Android/data/PACKAGE/files/Podcasts), which needs no storage permission.
     */
    public String getDirectory() {
        // The package comes from this class rather than from a Context, so the path is the same
        // whichever Context calls it.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/"
                        + Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * The download path for a URI: the directory plus the URI's last path segment. If another
     * entry already uses that path, the URI's hash is put in front of the name, so two episodes
     * both named "audio.mp3" get different files.
     */
    public synchronized String createFilePath(String originalUri) {
        String name = Uri.parse(originalUri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        // Every other character becomes an underscore, so a segment ep 1:a.mp3 turns into
        // ep_1_a.mp3 and no separator reaches the directory.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = new File(getDirectory(), name).getAbsolutePath();
        // An entry of the same URI already holding this path is no clash, so asking again for a
        // URI returns its old path; only another URI's entry forces the hashed name.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (path.equals(e.getValue().filePath) && !originalUri.equals(e.getKey()))
                return new File(getDirectory(), Integer.toHexString(originalUri.hashCode()) + "_" + name).getAbsolutePath();
        }
        return path;
    }

    /**
     * Adds the other map's entries to this one. A URI only the other map holds is copied over.
     * For a URI both hold, this map's entry stays unless only the other one is cached; when both
     * are cached in different files, the other file is a duplicate and is deleted (deleteListener
     * is told). Status changes made here reach statusListener.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        List<String> changed = new ArrayList<>();
        List<CacheItem.CacheState> oldStatuses = new ArrayList<>();
        List<String> duplicateUris = new ArrayList<>();
        List<String> duplicatePaths = new ArrayList<>();
        Map<String, CacheItem> others = new LinkedHashMap<>();
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so no thread holds both and two maps merging into each other at once cannot
        // deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                others.put(e.getKey(), new CacheItem(e.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                String uri = e.getKey();
                CacheItem theirs = e.getValue();
                CacheItem mine = items.get(uri);
                // Example: mine uncached and theirs cached at /x/a.mp3, so theirs replaces mine
                // and its status is reported; mine cached and theirs not, so mine stays and
                // nothing is reported.
                if (mine == null || (!mine.cached && theirs.cached)) {
                    changed.add(uri);
                    oldStatuses.add(mine != null ? mine.state : CacheItem.CacheState.NONE);
                    items.put(uri, theirs);
                } else if (mine.cached && theirs.cached && theirs.filePath != null
                        && theirs.filePath.length() > 0 && !theirs.filePath.equals(mine.filePath)) {
                    // Both cached in different files: mine keeps its entry and the other map's
                    // file is queued for deletion; equal or empty paths delete nothing.
                    duplicateUris.add(uri);
                    duplicatePaths.add(theirs.filePath);
                }
            }
        }
        // Each change is reported with the status copied from the other map; statusChanged drops
        // it when that equals the old status.
        for (int i = 0; i < changed.size(); i++)
            statusChanged(changed.get(i), oldStatuses.get(i), others.get(changed.get(i)).state);
        for (int i = 0; i < duplicateUris.size(); i++) {
            File file = new File(duplicatePaths.get(i));
            // A duplicate file already gone is skipped without telling the listener.
            if (file.exists()) {
                boolean success = file.delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(duplicateUris.get(i), duplicatePaths.get(i), success);
            }
        }
    }

    /**
     * Writes every entry to the app's private file of that name: a version, the count, then per
     * entry the URI, status name, cached flag, file path and progress.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE truncates any earlier file; try-with-resources flushes and closes the
        // stream even when a write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                // A null path is stored as an empty string, so after load it reads back as "".
                out.writeUTF(item.filePath != null ? item.filePath : "");
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads what save wrote into this map, replacing entries of the same URI. A missing file
     * throws FileNotFoundException; a file of another version or with an unknown status throws
     * IOException; the map is then left unchanged.
     */
    public void load(Context context, String filename) throws IOException {
        // Parsing into this local map needs no lock, which keeps file I/O outside it; items
        // changes only at the end.
        Map<String, CacheItem> read = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int version = in.readInt();
            if (version != FILE_VERSION)
                throw new IOException("Unknown audio cache version " + version);
            int count = in.readInt();
            // A truncated file makes a read throw EOFException, an IOException, before any entry
            // reaches items.
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache state", e);
                }
                item.cached = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
                read.put(uri, item);
            }
        }
        synchronized (this) {
            // Entries go in without calling statusListener, so loaded statuses are never reported.
            items.putAll(read);
        }
    }
}
