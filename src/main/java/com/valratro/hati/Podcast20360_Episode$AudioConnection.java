/*
 * Binds a Podcast20360_Episode screen to the audio service. On connection it stores the service
 * and shows the current track if one is chosen; on disconnection only the bound flag is cleared.
 */
package com.valratro.hati;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Podcast20360_Episode$AudioConnection implements ServiceConnection {

    final Podcast20360_Episode episode;

    Podcast20360_Episode$AudioConnection(final Podcast20360_Episode context) {
        episode = context;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentname, final IBinder ibinder) {
        // The service's binder must be a ServiceBinder or this cast throws.
        episode.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        episode.audioBound = true;
        if (episode.playlist != null && episode.currentTrack != -1) {
            episode.showTrack(episode.currentTrack);
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentname) {
        episode.audioBound = false;
    }
}
