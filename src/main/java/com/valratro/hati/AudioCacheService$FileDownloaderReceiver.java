/*
 * Receives download-progress broadcasts and mirrors them into the owning AudioCacheService's
 * cache, then re-announces them through that service. Each action reads the source URI extra and
 * acts only when that URI is non-empty and already tracked by the cache. Downloading and
 * downloaded updates also pass along the target path, while cancelled updates only change the
 * stored status.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Shared with the outer service; every branch reads and writes its cache through this
     * reference.
     */
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService audiocacheservice) {
        super();
        service = audiocacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.valratro.hati.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
            // Broadcasts with a missing or empty URI, or one the cache does not track, are dropped
            // without any status change or rebroadcast.
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                String toPath = intent.getStringExtra("com.valratro.hati.extra.TO_PATH");
                service.cache.setStatus(fromUri, DownloadState.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        if ("com.valratro.hati.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                String toPath = intent.getStringExtra("com.valratro.hati.extra.TO_PATH");

                // The entry is marked playable before its status becomes DOWNLOADED, so both are
                // set by the time listeners hear of it.
                service.cache.setPlayable(fromUri, true);
                service.cache.setStatus(fromUri, DownloadState.DOWNLOADED);
                // A missing AUTOPLAY extra counts as false.
                boolean autoPlay = intent.getBooleanExtra("com.valratro.hati.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoPlay);
            }
        } else if ("com.valratro.hati.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                // A cancellation is recorded in the cache only; nothing is rebroadcast.
                service.cache.setStatus(fromUri, DownloadState.CANCELLED);
            }
        } else if ("com.valratro.hati.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                service.cache.setStatus(fromUri, DownloadState.ERROR);
                String errorMessage = intent.getStringExtra("com.valratro.hati.extra.ERROR_MESSAGE");
                // A non-empty message goes out as a file error; a null or empty one falls back to
                // the generic error broadcast.
                if (errorMessage != null && errorMessage.length() > 0)
                    service.broadcastFileError(errorMessage);
                else
                    service.broadcastError();

            }
        }
    }
}
