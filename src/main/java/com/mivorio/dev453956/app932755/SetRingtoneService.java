/*
 * Handles each request in turn on the IntentService worker thread. It reads the item, folder and
 * type extras and picks the public folder for the type. It then copies the track to a file,
 * registers that file with the media store and makes it the default sound for the type. copyItem
 * fills the file; insertScoped or the direct DATA insert creates the media row, and copy moves
 * bytes in both paths. Every failure ends in one ERROR broadcast and success in one RINGTONE_SET
 * broadcast.
 */
package com.mivorio.dev453956.app932755;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of RINGTONE_TYPE (1 ringtone, 2 notification, 4 alarm,
 * the RingtoneManager types). Answers RINGTONE_SET or ERROR (with ERROR_MESSAGE). From Android 10
 * on, the media store places the file itself: the track is copied to the cache folder first and
 * its bytes are written through the content resolver.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Set in onCreate, which runs before any onHandleIntent, so every broadcast has a manager.
     */
    LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the request without any broadcast.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app932755.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.mivorio.dev453956.app932755.SetRingtoneService.AUDIO_FOLDER");
        // A missing type reads as 0, which matches no case and leads to the invalid-parameters
        // error.
        int type = intent.getIntExtra("com.mivorio.dev453956.app932755.SetRingtoneService.RINGTONE_TYPE", 0);
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = null;
                break;
        }
        // Checked before any file is touched, so bad input gives one ERROR and no side effects.
        if (item == null || item.path == null || item.path.length() == 0 || directory == null) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        // Checked on every version, including Android 10 and later, where the first copy goes to
        // the cache folder.
        if (!StorageChecker.isAvailable()) {
            broadcastError(getString(R.string.error_external_storage_not_available));
            return;
        }
        String name = Uri.parse(item.path).getLastPathSegment();
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // Before Android 10 the copy goes straight to its final public folder. From Android 10 on
        // it is only a temporary file in the app's cache folder.
        File dir = scoped ? getCacheDir() : Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored. A folder that could not be made surfaces as an
        // IOException during the copy.
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            copyItem(item, audioFolder, file);
        } catch (IOException e) {
            e.printStackTrace();
            // The partial copy is removed so no truncated file stays behind.
            file.delete();
            broadcastError(e.getMessage());
            return;
        }

        // The extension is lowercased before the MIME lookup, and an unknown extension falls back
        // to audio/mpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension != null ? extension.toLowerCase() : "");
        ContentValues values = new ContentValues();
        // An item without a title is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of these three flags is true, the one matching type, and the row is not
        // marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // A refusal from the media store or the settings answers ERROR, as a failed copy does.
        try {
            if (scoped) {
                // The relative path is the public folder name plus a slash, such as "Ringtones/".
                uri = insertScoped(file, directory + "/", values);
            } else {
                // Before Android 10 the row points at the public file by its absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // An earlier copy of the same file is replaced, so setting one track twice works.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                // insert may return null, which is answered after the finally block as a separate
                // error.
                uri = getContentResolver().insert(contentUri, values);
            }
            // The default sound is only changed when a media row exists.
            if (uri != null)
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastError(e.getMessage());
            return;
        } finally {
            // finally also runs before the catch's return, so on Android 10 and later the cache
            // copy is deleted on success and on failure.
            if (scoped)
                file.delete();
        }
        // A missing row is reported with its own message rather than an exception text.
        if (uri == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        Intent result = new Intent("com.mivorio.dev453956.app932755.SetRingtoneService.RINGTONE_SET");
        // Receivers must list CATEGORY_DEFAULT in their filter to match this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * An asset path is read under the playlist's audio folder; a remote item is downloaded.
     */
    private void copyItem(AudioItem item, String audioFolder, File file) throws IOException {
        // Downloadable items are fetched over HTTP straight into the file. The other sources are
        // opened as a stream and copied.
        if (item.isDownloadable()) {
            HttpURLConnection connection = HttpUtils.openConnection(item.path, "audio/*", null, 30000, 60000);
            HttpUtils.downloadToFile(connection, file, null);
            return;
        }
        InputStream in;
        // Assets are looked up under audioFolder when one is given: folder "audio" and path
        // "a.mp3" open "audio/a.mp3". An absolute path is read as a file, and anything else is
        // opened as a content URI.
        if (item.isAsset())
            in = getAssets().open(audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.path : item.path);
        else if (item.path.startsWith("/"))
            in = new FileInputStream(item.path);
        else
            in = getContentResolver().openInputStream(Uri.parse(item.path));
        // openInputStream can return null. Throwing here sends that case through the same
        // delete-and-report path as other copy failures.
        if (in == null)
            throw new IOException(getString(R.string.error_could_not_get_selected_item));
        // copy closes both streams, including when reading or writing fails.
        copy(in, new BufferedOutputStream(new FileOutputStream(file)));
    }

    /**
     * Android 10 and later: the row names the file by its display name and relative path in the
     * external audio table, and the copy's bytes are written through the content resolver. A row
     * whose bytes could not be written is removed again.
     */
    private Uri insertScoped(File file, String relativePath, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // An earlier copy of the same file is replaced, so setting one track twice works.
        Cursor cursor = resolver.query(collection, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[] {file.getName(), relativePath}, null);
        // query may return null, and then no earlier rows are removed.
        if (cursor != null) {
            try {
                // Every earlier row with the same name and folder is deleted by its id, so two old
                // "ep12.mp3" rows in "Ringtones/" both go.
                while (cursor.moveToNext())
                    resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
            } finally {
                cursor.close();
            }
        }
        // DISPLAY_NAME and RELATIVE_PATH let the media store place the file in the public folder.
        // No DATA path is set on this branch.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri uri = resolver.insert(collection, values);
        // A null uri is returned unchanged for the caller to report.
        if (uri != null) {
            try {
                copy(new FileInputStream(file), resolver.openOutputStream(uri));
            } catch (IOException e) {
                // Removing the new row keeps an empty entry out of the media store before the
                // error is passed on.
                resolver.delete(uri, null, null);
                throw e;
            }
        }
        return uri;
    }

    /** Copies in to out and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8192-byte chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            // out is closed first, which flushes a BufferedOutputStream's remaining bytes to the
            // file.
            out.close();
            in.close();
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.mivorio.dev453956.app932755.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the cache service's message key. e.getMessage() can be null, so the extra may be
        // null.
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
