/*
 * Writes the AUDIO_CACHE map as Parcel bytes into the private file named by FILENAME, replacing
 * its contents. It then broadcasts SAVED, or ERROR when the write fails, within this package and
 * with the file name.
 */
package com.valratro.hati;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the AudioCacheMap AUDIO_CACHE into the app's private file FILENAME, for AudioCacheLoader. */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.valratro.hati.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        Intent result = new Intent("com.valratro.hati.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA + "FILENAME", fileName);
        Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            // These bytes follow the layout that AudioCacheMap.CREATOR reads back in
            // AudioCacheLoader.
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            result.setAction("com.valratro.hati.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        // The result is broadcast whether or not the write succeeded; only the action differs.
        sendBroadcast(result);
    }
}
