package com.welretec.myapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (an asset or a remote audio file) into the shared Ringtones, Notifications or
 * Alarms folder, adds it to MediaStore as that kind of sound and makes it the default sound for
 * the type. Answers with the local broadcast RINGTONE_SET, or ERROR when anything fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.welretec.myapp.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.welretec.myapp.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.welretec.myapp.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.welretec.myapp.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.welretec.myapp.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            try {
                done = item != null && setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * @return True once the track is the default sound of the given RingtoneManager type
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kindColumn;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }

        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "track";
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);
        copy(open(item, folder), file);

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(kindColumn, true);

        // A track set before keeps one row: the old row for the same file is replaced.
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        Uri uri = resolver.insert(table, values);
        if (uri == null)
            return false;

        // The platform skips a uri whose type it can't read as audio, so the setting is checked.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * Opens the track: an asset from assets/folder/, a downloaded cache file, or a url track over
     * HTTP.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0
                    ? item.url : folder + '/' + item.url);
        }
        if (item.kind != AudioItem.Kind.URL)
            throw new IOException("Not an audio file: " + item.url);
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        if (map != null && map.isDownloaded(item.url))
            return new FileInputStream(map.getFilePath(item.url));
        // An HTTP error status makes getInputStream throw, so an error page is never copied.
        return new URL(item.url).openConnection().getInputStream();
    }

    /**
     * Copies the stream into the file and closes it; a partly written file is removed.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
    }
}
