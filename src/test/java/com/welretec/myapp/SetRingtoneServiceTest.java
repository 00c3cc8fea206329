/*
 * Tests the ringtone-setting service under Robolectric. A fake content provider registered under
 * MediaStore's authority records inserted rows, a local HTTP server serves one tone, and a local
 * broadcast receiver collects the action each run answers with. The run helper starts the service
 * directly with an audio item, folder and ringtone type, drains the main looper and takes the
 * oldest answer. One test drives the whole flow from the screen's context menu through the
 * write-settings and storage-permission prompts. The others cover URL and failing tracks, checking
 * the written file bytes, the inserted row and the default ringtone URI.
 */
package com.welretec.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** MediaStore's audio table as the device keeps it: rows by id, typed by their MIME_TYPE. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order, and a row's id is its index plus one, so the first
         * insert gets id 1. getType relies on this numbering.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so ids count from 1. The alarm test expects
            // EXTERNAL_CONTENT_URI with id 1 as the new default.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps the id back to an index by subtracting one, so an id with no row throws
            // IndexOutOfBoundsException. The result is null if the inserted values held no
            // MIME_TYPE.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Queries return no cursor, and delete and update change nothing, so inserts are the
            // only trace the service leaves here.
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Bytes the server returns for the bell tone; urlTrackIsFetchedOverHttp compares the written
     * file against them.
     */
    private static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3, 4};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions broadcast by the service, in arrival order; run removes the first each time.
     */
    private final List<String> answers = new ArrayList<>();
    private MediaProvider media;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh provider per test, so rows always start empty; resolver calls to MediaStore URIs
        // reach it.
        media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
        // Serves one tone; any other path answers 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The declared length equals TONE.length, and closing the exchange ends the response after
        // the bytes.
        server.createContext("/tones/bell.wav", exchange -> {
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // Lets broadcasts that carry the default category still match, since every category an
        // intent carries must be listed in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, which is why run idles it before
        // reading answers.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A zero delay stops the server at once, freeing its port between tests.
        server.stop(0);
    }

    /**
     * Builds the intent with the three extras and creates the service. It then runs its intent
     * handling on the test thread and destroys it. Returns the first collected answer, or throws
     * IndexOutOfBoundsException if none arrived.
     */
    private String run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // Without this the queued local broadcast would not yet have reached the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Removing rather than reading lets a second run in the same test see its own answer, as
        // unreadableTrackAnswersError does.
        return answers.remove(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void alarmMenuAsksForWriteSettingsThenStorageAndSetsTheAssetTrack() throws Exception {
        Host host = new Host();
        Application app = host.app;
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // As installed: write-settings not yet allowed (Settings.System.canWrite reads this app-op).
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        // External storage must read as mounted for this flow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio427146> controller = host.launch();
        Audio427146 screen = controller.get();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        MenuItem alarm = null;
        // If several items share group 3, the last one wins; it must have item id 0.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 3)
                alarm = menu.getItem(i);
        assertEquals(0, alarm.getItemId());
        // Selecting the item opens a confirmation dialog, and its positive button leads on to the
        // write-settings screen.
        screen.onContextItemSelected(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The app-op is switched to allowed before the result comes back, so
        // Settings.System.canWrite now passes and the screen asks for storage next.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is started until storage is granted.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 3 is the one the screen is expected to accept for the storage prompt.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.until(() -> answers.contains(SetRingtoneService.ACTION_RINGTONE_SET));
        host.stop();

        // The asset low_tone.wav from playlist_1 is copied into the public Alarms folder under its
        // own name and titled "Low tone".
        ContentValues row = media.rows.get(0);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "low_tone.wav");
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Low tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio427146/playlist_1/low_tone.wav")),
                Files.readAllBytes(file.toPath()));
        // Id 1 comes from the provider's first insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void urlTrackIsFetchedOverHttp() throws Exception {
        // An empty folder is passed for a URL track; the file is expected under the URL's last
        // path segment, bell.wav.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, run(new AudioItem(url("/tones/bell.wav"),
                "Bell", "", AudioItem.Kind.URL), "", RingtoneManager.TYPE_ALARM));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "bell.wav");
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unreadableTrackAnswersError() {
        // A missing asset and a URL that answers 404 (here with a null folder) must both answer
        // ACTION_ERROR.
        assertEquals(SetRingtoneService.ACTION_ERROR, run(new AudioItem("missing.wav", "Missing", "",
                AudioItem.Kind.ASSET), "playlist_1", RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(SetRingtoneService.ACTION_ERROR, run(new AudioItem(url("/tones/none.wav"), "None", "",
                AudioItem.Kind.URL), null, RingtoneManager.TYPE_NOTIFICATION));
        // Neither failing run may insert a row or set a notification default.
        assertEquals(0, media.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
