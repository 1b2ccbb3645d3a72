/*
 * Syncs an Audio132600 screen with the playback service once it is bound. On connect the callback
 * keeps the service, sets serviceBound, refreshes the playback UI and starts the progress
 * controller if the service is paused. It then reconciles the two playlists: a non-empty service
 * playlist that differs replaces the screen's, and an absent or empty one receives the screen's.
 * Either replacement rewinds the service to index 0 at the saved position.
 */
package com.valratro.hati;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio132600$AudioServiceConnection implements ServiceConnection {
    final Audio132600 audio;

    Audio132600$AudioServiceConnection(final Audio132600 audioactivity) {
        audio = audioactivity;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentname, final IBinder ibinder) {
        audio.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        audio.serviceBound = true;
        audio.updatePlaybackUi();
        audio.updatePlaybackUi();
        if (audio.audioService.getPlaybackState() == PlaybackState.Paused) {
            Audio132600.startProgressController(audio);
        }
        if (audio.playlist != null && audio.audioService != null) {
            final Playlist livePlaylist = audio.audioService.getPlaylist();
            // When the service already has items, the screen adopts them only if isDifferentFrom
            // reports a change, and the list adapter is repointed when one is set; an equal
            // playlist leaves the service as it is.
            if (livePlaylist != null && livePlaylist.size() != 0) {
                if (audio.playlist.isDifferentFrom(livePlaylist)) {
                    audio.playlist = livePlaylist;
                    audio.audioService.setCurrentIndex(0);
                    audio.audioService.setStartPosition(Audio132600.getSavedPosition());
                    final PlaylistRowAdapter rowadapter = (PlaylistRowAdapter) audio.getListAdapter();
                    if (rowadapter != null) {
                        rowadapter.setPlaylist(livePlaylist);
                    }
                }
            } else {
                // A null or empty service playlist gets the screen's playlist, starting at index 0
                // at the saved position.
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.setCurrentIndex(0);
                audio.audioService.setStartPosition(Audio132600.getSavedPosition());
            }
            // A pending resume sync is cleared and then the first track played; this only happens
            // when the screen has a playlist.
            if (audio.needsResumeSync) {
                Audio132600.clearResumeSync(audio);
                Audio132600.playFirstTrack(audio);
            }
        }
        // Runs in every case, even when the screen has no playlist.
        Audio132600.updatePlaylistUi(audio);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentname) {
        // Only the flag is reset; audioService keeps its last reference.
        audio.serviceBound = false;
    }
}
