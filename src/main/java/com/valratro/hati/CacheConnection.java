/*
 * Binds the episode screen to the download cache service: on connect it stores the service, sets
 * the bound flag, requests the cache from Podcast20360_cache.dat and, if a track is selected,
 * shows it; on disconnect it only clears the flag.
 */
package com.valratro.hati;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {

    final Podcast20360_Episode episode;

    CacheConnection(final Podcast20360_Episode context) {
        episode = context;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentname, final IBinder ibinder) {
        episode.audioCache = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        episode.cacheServiceBound = true;
        episode.audioCache.requestCache("Podcast20360_cache.dat");
        // A track is shown only when a playlist is loaded and currentTrack is not -1.
        if (episode.playlist != null && episode.currentTrack != -1) {
            episode.showTrack(episode.currentTrack);
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentname) {
        episode.cacheServiceBound = false;
    }
}
