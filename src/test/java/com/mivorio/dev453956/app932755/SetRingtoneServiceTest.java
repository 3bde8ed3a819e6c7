/*
 * Runs SetRingtoneService against Robolectric's media store and system settings, with a local HTTP
 * server standing in for a remote track. Each call to set builds one intent, runs onHandleIntent
 * on the test thread and drains the main looper, so the service's local broadcast reaches the
 * receiver before the assertions. The receiver keeps the last part of each broadcast action, and
 * assertDefault reads back the title and bytes behind the default sound of a type.
 */
package com.mivorio.dev453956.app932755;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService against the host's own media store and settings. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The five bytes served for the remote track and written to the local one; assertDefault
     * compares the stored sound with them.
     */
    private static final byte[] BELL = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The greedy pattern drops everything up to the last dot, so a RINGTONE_SET action is
            // stored as "RINGTONE_SET".
            answers.add(intent.getAction().replaceAll(".*\\.", ""));
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding to port 0 takes a free port; base is built from the port actually chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, BELL.length);
            exchange.getResponseBody().write(BELL);
            exchange.close();
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app932755.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev453956.app932755.SetRingtoneService.ERROR");
        // Intents must have every one of their categories in the filter, so the category is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void set(String path, String title, int type) {
        // Only the path and title are set; the title is what the stored media row must show.
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.path = path;
        builder.title = title;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev453956.app932755.SetRingtoneService.AUDIO_ITEM", builder.build())
                .putExtra("com.mivorio.dev453956.app932755.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts arrive through the main looper, so it is drained before answers is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default sound of the type is a media row of that title holding the track's bytes. */
    private void assertDefault(int type, String title) throws Exception {
        // The default sound of the type must point to a media row whose title is the track's title
        // and whose content holds the track's bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(title, cursor.getString(0));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The content is copied in 64-byte reads until read returns -1, so contents of any
            // length are compared in full.
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
        }
        assertArrayEquals(BELL, bytes.toByteArray());
    }

    @Test
    public void remoteAndLocalTracksBecomeTheDefaultOfTheirType() throws Exception {
        set(base + "/bell.mp3", "Remote bell", RingtoneManager.TYPE_RINGTONE);
        assertDefault(RingtoneManager.TYPE_RINGTONE, "Remote bell");

        // The same bytes are written to a private file, so a plain path is tested as well as a
        // URL.
        File track = new File(app.getFilesDir(), "chime.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(BELL);
        }
        set(track.getAbsolutePath(), "Chime", RingtoneManager.TYPE_NOTIFICATION);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Chime");
        set(track.getAbsolutePath(), "Wake up", RingtoneManager.TYPE_ALARM);
        assertDefault(RingtoneManager.TYPE_ALARM, "Wake up");
        // Three successful sets give three RINGTONE_SET answers and no ERROR.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
    }

    @Test
    public void aTrackThatCannotBeFetchedAnswersErrorAndChangesNoDefault() {
        set(base + "/missing.mp3", "Missing", RingtoneManager.TYPE_RINGTONE);
        // A 404 gives a single ERROR answer, and the ringtone default stays null because no
        // earlier step in this test set it.
        assertEquals(List.of("ERROR"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
