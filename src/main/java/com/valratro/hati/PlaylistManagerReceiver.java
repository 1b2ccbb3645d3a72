/*
 * Reacts to the playlist manager's broadcasts by updating the Podcast20360 activity. A loaded or
 * expanded playlist is shown and handed to the audio service, and a not-loaded one triggers
 * expansion. An expanding error only hides the refresh progress.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the broadcasts of the playlist manager for the Podcast20360 activity. */
public class PlaylistManagerReceiver extends BroadcastReceiver {

    final Podcast20360 activity;

    public PlaylistManagerReceiver(final Podcast20360 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Action strings must match the sender's exactly; both success actions read the manager's
        // current playlist, and the progress is hidden even when it is null.
        if ("com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                || "com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            Playlist p = Podcast20360_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.updateListAdapter(activity.getListView());
                activity.updateServicePlaylist(p);
            }
            activity.hideRefreshProgress();
        } else if ("com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("com.valratro.hati.Podcast20360.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.valratro.hati.PlaylistManager.extra.STATUS");
            // Other error statuses leave the refresh progress showing.
            if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                activity.hideRefreshProgress();
            }
        }
    }
}
