/*
 * Syncs an Audio125300 screen with the playback service when it binds. The connect callback stores
 * the service, sets serviceBound, refreshes the playback UI and starts progress updates if the
 * service is paused. It then makes both sides share one playlist, rewinding to index 0 at the
 * saved position whenever either side is replaced. Finally it runs any pending sync and updates
 * the mode icons.
 */
package com.valratro.hati;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {

    final Audio125300 audio;

    AudioServiceConnection(final Audio125300 context) {
        audio = context;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentname, final IBinder ibinder) {
        audio.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        audio.serviceBound = true;
        audio.updatePlaybackUi();
        audio.updatePlaybackUi();
        if (audio.audioService.getPlaybackState() == PlaybackState.Paused) {
            Audio125300.startProgress(audio);
        }
        if (audio.playlist != null && audio.audioService != null) {
            final Playlist live = audio.audioService.getPlaylist();
            // A non-empty service playlist wins: the screen takes it only when isDifferentFrom is
            // true, and the adapter, if set, is told about it.
            if (live != null && live.size() != 0) {
                if (audio.playlist.isDifferentFrom(live)) {
                    audio.playlist = live;
                    audio.audioService.setCurrentIndex(0);
                    audio.audioService.setStartPosition(Audio125300.getSavedPosition());
                    final PlaylistRowAdapter adapter = (PlaylistRowAdapter) audio.getListAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(live);
                }
            } else {
                // With no usable playlist in the service, the screen's playlist is pushed to it.
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.setCurrentIndex(0);
                audio.audioService.setStartPosition(Audio125300.getSavedPosition());
            }
            // syncPending is cleared before the first track is played; this branch needs a screen
            // playlist.
            if (audio.syncPending) {
                Audio125300.clearSyncPending(audio);
                Audio125300.playFirstTrack(audio);
            }
        }
        // Reached whether or not the playlist block ran.
        Audio125300.updateModeIcons(audio);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentname) {
        // The service reference is kept; only the bound flag drops.
        audio.serviceBound = false;
    }
}
