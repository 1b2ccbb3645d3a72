/*
 * Receives the cache loader's outcome broadcasts and applies them to the owning service's state. A
 * message is acted on only when its file name equals service.loadingFileName, so replies for a
 * file the service is no longer loading are dropped. Each accepted outcome sends the matching
 * service broadcast and then clears loading and loadingFileName; this is what lets loadCache start
 * that same file again, because loadCache refuses a name equal to loadingFileName.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audiocacheservice)
    {
        super();
        service = audiocacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.valratro.hati.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.valratro.hati.extra.FILENAME");
            // A missing FILENAME extra, or a stale reply for an earlier load, changes nothing.
            if (fileName != null && fileName.equals(service.loadingFileName))
            {
                service.loadedFileName = fileName;
                // The parcelled map replaces the whole cache, so entries held before the load are
                // gone.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.valratro.hati.extra.AUDIO_CACHE");
                // Clearing the pending name here keeps a later save reply from loading this file a
                // second time.
                if(fileName.equals(service.pendingFileName))
                    service.pendingFileName = "";
                // The relay is built from this receiver, not from the service.
                service.cache.setListener(new LoadedCacheRelay(this));
                service.broadcastLoaded(fileName);
                // The flags are cleared only after LOADED is sent.
                service.loading = false;
                service.loadingFileName = "";
            }
        } else
        if ("com.valratro.hati.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.valratro.hati.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFileName))
            {
                // On cancel, cache and loadedFileName stay as they were before the load began.
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else
        if ("com.valratro.hati.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.valratro.hati.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFileName))
            {
                // The map in use replaces the unreadable file when it is saved, unless it holds another file's cache
                if (service.loadedFileName == null || service.loadedFileName.length() == 0)
                    service.loadedFileName = fileName;
                // The error broadcast carries an empty FILE extra, so listeners cannot tell which
                // file failed.
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
