/*
 * Reacts to the playlist manager's broadcasts for an Audio125300 screen. A loaded or expanded
 * playlist takes the screen's repeat and shuffle modes, replaces the screen's playlist, is shown
 * in its list, is handed to the playback service and ends the refresh progress. A not-loaded
 * playlist makes the screen expand it, and an expanding error ends the progress.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the broadcasts of the playlist manager for the Audio125300 activity. */
public class Audio125300$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio125300 activity;

    public Audio125300$PlaylistManagerReceiver(final Audio125300 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Audio125300_PlaylistManager.Broadcast.PLAYLIST_LOADED.equals(action)
                || Audio125300_PlaylistManager.Broadcast.PLAYLIST_EXPANDED.equals(action)) {
            Playlist p = Audio125300_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                // The modes are copied before showPlaylist and syncServicePlaylist, so the list
                // and the service get the playlist with the screen's current settings.
                p.setRepeatMode(activity.getRepeatMode());
                p.setPlaylistMode(activity.getShuffleMode());
                activity.playlist = p;
                Audio125300.showPlaylist(activity, activity.getListView());
                Audio125300.syncServicePlaylist(activity, p);
                activity.updatePlaybackUi();
            }
            // Runs even when there is no current playlist, so the progress indicator does not stay
            // up after an empty load.
            activity.hideRefreshProgress();
        } else if (Audio125300_PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED.equals(action)) {
            activity.expandPlaylist();
        } else if (Audio125300_PlaylistManager.Broadcast.ERROR.equals(action)) {
            String status = intent.getStringExtra(Audio125300_PlaylistManager.Extra.STATUS);
            // The status extra holds an enum constant's name, and any other error status leaves
            // the progress shown.
            if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                activity.hideRefreshProgress();
            }
        }
    }
}
