/*
 * Connects an Audio125300 to its cache service. On connect it stores the service taken from the
 * binder, sets audioCacheBound and passes the fixed name Audio125300_cache.dat to requestCache. On
 * disconnect it clears the flag and calls clearAudioCache.
 */
package com.valratro.hati;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio125300$CacheServiceConnection implements ServiceConnection {

    final Audio125300 audio;

    Audio125300$CacheServiceConnection(final Audio125300 context) {
        audio = context;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentname, final IBinder ibinder) {
        // The double cast expects a ServiceBinder that returns an AudioCacheService; any other
        // binder throws ClassCastException here.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        audio.audioCacheBound = true;
        audio.audioCacheService.requestCache("Audio125300_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentname) {
        audio.audioCacheBound = false;
        Audio125300.clearAudioCache(audio);
    }
}
