package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
	 * This is a subclass of BroadcastReceiver.  It receives the broadcasts
	 * of the playlist manager.
	 */
	public class Audio132600$PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * Constructs the receiver for use by the Audio132600 activity.
		 * @param activity A reference to the Audio132600 instance
		 * that the receiver is linked to.
		 */
		public Audio132600$PlaylistManagerReceiver(final Audio132600 activity) {
			super();
			this.activity = activity;
		}
		
		final Audio132600 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This is computed before activity.playlist is replaced, so matches compares against
			// the old playlist. A service with no playlist counts as playing this one.
			if ("com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				//Find out whether the audio service is playing this playlist.
				boolean isPlayingThisPlaylist = (activity.audioService != null &&
						(activity.audioService.getPlaylist() == null || 
						 activity.audioService.getPlaylist().matches(activity.playlist))
					);
				// The current modes are read first and applied to the loaded playlist, so the
				// user's repeat and playlist settings carry over.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist p = Audio132600_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					activity.playlist = p;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.setPlaylistAdapter(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.savePlaylist();
					Audio132600.syncServicePlaylist(activity, activity.playlist);
					//If the loaded playlist is being played, hand it to the audio service
					//and continue from its first track.
					if (isPlayingThisPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						// The service restarts at index 0 because track positions in the new
						// playlist may differ.
						activity.audioService.setCurrentIndex(0);
					}
					Audio132600.stopProgressController(activity);
					activity.updatePlaybackUi();
					activity.updatePlaybackUi();
					if (activity.audioService != null &&
						activity.isPlayingThisPlaylist() && 
						activity.audioService.getPlaybackState() == PlaybackState.Paused) {
						Audio132600.startProgressController(activity);
					}
					activity.updateTrackList();
				}
			}
			else if ("com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// A stale, missing or unreadable file is rebuilt from resources.
				activity.expandPlaylist();
			}
			else if ("com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = (activity.audioService != null &&
						(activity.audioService.getPlaylist() == null || 
						 activity.audioService.getPlaylist().matches(activity.playlist))
					);
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist p = Audio132600_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					activity.playlist = p;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.setPlaylistAdapter(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.savePlaylist();
					//If the expanded playlist is being played, hand it to the audio service
					//and continue from its first track.
					if (isPlayingThisPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.setCurrentIndex(0);
					}
					activity.updateTrackList();
				}
				// This runs even when there is no current playlist, so the refresh indicator never
				// stays visible.
				activity.hideRefreshProgress();
			}
			else if ("com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.valratro.hati.Audio132600.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.valratro.hati.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusName != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw.
					status = PlaylistStatus.valueOf(statusName);
				}
				if (status != null) {
					// Only ERROR_EXPANDING ends the refresh indicator. Other error statuses are
					// ignored here.
					switch (status) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
					}
				}
			}
		}
		
	}
