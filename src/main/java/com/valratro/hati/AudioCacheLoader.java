/*
 * Loads the download cache from the private file named by the FILENAME extra and broadcasts it
 * within this package as LOADED, with the same file name. A missing file yields an empty map. A
 * file that cannot be read or decoded turns the broadcast into ERROR, which carries no cache.
 */
package com.valratro.hati;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads the AudioCacheMap saved by AudioCacheSaver in the app's private file FILENAME and broadcasts it. */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.valratro.hati.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        Intent result = new Intent("com.valratro.hati.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA + "FILENAME", fileName);
        // FileNotFoundException is caught before the general IOException, so a missing file is not
        // reported as an error.
        try {
            result.putExtra(EXTRA + "AUDIO_CACHE", read(fileName));
        } catch (FileNotFoundException e) {
            // First run: nothing saved yet
            result.putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | RuntimeException e) {
            // Unreadable or corrupt
            result.setAction("com.valratro.hati.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        }
        Parcel parcel = Parcel.obtain();
        try {
            // unmarshall leaves the read position at the end of the data, so it must be reset to 0
            // before the creator reads the entry count.
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so the pooled Parcel is returned even when decoding throws, for
            // example on an unknown status name.
            parcel.recycle();
        }
    }
}
