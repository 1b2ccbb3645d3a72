/*
 * Connects an Audio132600 to its cache service. On connect it stores the service from the binder,
 * sets audioCacheBound and calls requestCache with the fixed name Audio132600_cache.dat. On
 * disconnect it clears the flag and calls clearAudioCache.
 */
package com.valratro.hati;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio132600 audio;

    CacheServiceConnection(final Audio132600 audioactivity) {
        audio = audioactivity;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentname, final IBinder ibinder) {
        // The binder must be a ServiceBinder returning an AudioCacheService, or the cast throws.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        audio.audioCacheBound = true;
        audio.audioCacheService.requestCache("Audio132600_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentname) {
        audio.audioCacheBound = false;
        Audio132600.clearAudioCache(audio);
    }
}
