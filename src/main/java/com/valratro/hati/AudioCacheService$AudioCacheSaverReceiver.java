/*
 * Receives the cache saver's outcome broadcasts for the owning service. Only messages whose file
 * name equals service.savingFileName are handled. Saved, cancelled and error all end the same way:
 * send the matching service broadcast, clear saving and savingFileName, then start loading any
 * pendingFileName that requestCache queued while the old map was being saved. So a requested
 * switch of cache file goes ahead even when the save failed or was cancelled.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audiocacheservice)
    {
        super();
        service = audiocacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.valratro.hati.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String fileName = intent.getStringExtra("com.valratro.hati.extra.FILENAME");
            // A reply for a name that a later saveCache call has replaced is ignored.
            if (fileName != null && fileName.equals(service.savingFileName))
            {
                service.broadcastSaved(fileName);
                service.saving = false;
                // Cleared before loadCache so the saving state is already reset when the next load
                // starts.
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    // Cleared here as well because loadCache leaves the pending name set when it
                    // refuses it, for example when that file is already loading.
                    service.pendingFileName = "";
                }
            }
        } else
        if ("com.valratro.hati.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.valratro.hati.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFileName))
            {
                // Cancelled uses the same service broadcast as a cancelled load.
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else
        if ("com.valratro.hati.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.valratro.hati.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFileName))
            {
                // After an error the pending file is still loaded, so the unsaved contents of the
                // old map are replaced.
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
