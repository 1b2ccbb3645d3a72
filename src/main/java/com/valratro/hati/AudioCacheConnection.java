/*
 * Connects the bound download cache service to a Podcast20360 screen. On connect it stores the
 * service, marks it bound, asks it for the cache file Podcast20360_cache.dat and gives it to the
 * list adapter; on disconnect it only clears the bound flag.
 */
package com.valratro.hati;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection {

    final Podcast20360 podcast;

    AudioCacheConnection(final Podcast20360 context) {
        podcast = context;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentname, final IBinder ibinder) {
        podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        podcast.audioCacheBound = true;
        podcast.audioCacheService.requestCache("Podcast20360_cache.dat");
        final PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        // The adapter may not be set yet when the service connects, and then only the screen's
        // field holds the service.
        if (adapter != null) {
            adapter.setCache(podcast.audioCacheService);
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentname) {
        podcast.audioCacheBound = false;
    }
}
