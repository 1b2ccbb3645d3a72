/*
 * Reads the track, folder and sound type from the intent, then opens the track from assets, a
 * local file or a URL. It then replaces any earlier media store entry of the same name and folder
 * with a new one, copies the bytes into it, and makes it the default sound. Any IOException along
 * this path becomes an ERROR broadcast that carries its text.
 */
package com.valratro.hati;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the shared ringtone, notification or alarm folder and makes it the default sound of that type,
 * then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.valratro.hati.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.valratro.hati.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.valratro.hati.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.valratro.hati.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The source is opened before any media store change, so a track that cannot be opened
            // leaves the store as it was.
            InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
            try {
                // The file name is the URI's last segment; a URI ending in /sounds/bell.mp3 gives
                // "bell.mp3".
                Uri uri = addToMediaStore(Uri.parse(item.getUri()).getLastPathSegment(), item.getTitle(), type);
                copy(in, getContentResolver().openOutputStream(uri));
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                in.close();
            }
            // RINGTONE_SET carries the type, so a receiver can tell which default changed.
            result = new Intent("com.valratro.hati.SetRingtoneService.RINGTONE_SET")
                    .putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException e) {
            result = new Intent("com.valratro.hati.SetRingtoneService.ERROR")
                    .putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Both results get the default category and are kept to this app's package.
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }

    /** Copies the track into the media store's file for it. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        String uri = item.getUri();
        // An asset is looked up under the folder when one is given: folder "bells" and URI "a.mp3"
        // open "bells/a.mp3".
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? uri : folder + "/" + uri);
        }
        return item.isLocalFile() ? new FileInputStream(uri) : new URL(uri).openStream();
    }

    /**
     * Enters a file of that name in the shared folder for the sound type into the media store as a sound of that
     * type, replacing an earlier entry for it.
     */
    private Uri addToMediaStore(String name, String title, int type) throws IOException {
        // Notification and alarm types pick their own shared folders; every other type goes to
        // Ringtones. A slash is added, as RELATIVE_PATH wants.
        String folder = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES) + "/";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag that matches the type is true, and IS_MUSIC is false, so the file is not
        // offered as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Each earlier row with the same name and folder is deleted, so repeating the same choice
        // does not leave duplicate entries.
        Cursor earlier = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{name, folder}, null);
        if (earlier != null) {
            while (earlier.moveToNext()) {
                getContentResolver().delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
            }
            earlier.close();
        }
        // A null from insert means the store refused the row; the IOException turns this into an
        // ERROR broadcast.
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + folder + name);
        }
        return uri;
    }
}
