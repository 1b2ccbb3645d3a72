/*
 * Binds Podcast20360 to the audio service: on connect it stores the service, sets the bound flag
 * and sends the screen's playlist; on disconnect it only clears the flag.
 */
package com.valratro.hati;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioConnection implements ServiceConnection {

    final Podcast20360 podcast;

    AudioConnection(final Podcast20360 context) {
        podcast = context;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentname, final IBinder ibinder) {
        // The binder must be a ServiceBinder holding an AudioService, or these casts throw.
        podcast.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        podcast.audioServiceBound = true;
        podcast.updateServicePlaylist(podcast.playlist);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentname) {
        podcast.audioServiceBound = false;
    }
}
