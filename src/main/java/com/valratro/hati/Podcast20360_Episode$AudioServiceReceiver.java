/*
 * Turns audio-service broadcasts into updates on the owning Podcast20360_Episode screen,
 * dispatching on the intent action. Playback state changes are applied only when the notice
 * matches the episode's loaded playlist and current track. Position, track and error notices
 * update the seek bar, the position cache, the shown track or the status.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives notices from the AudioService
public class Podcast20360_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast20360_Episode episode;
	
	public Podcast20360_Episode$AudioServiceReceiver(
			Podcast20360_Episode owner) {
		this.episode = owner;
	}  // ctor
	
	@Override public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if ("com.valratro.hati.broadcast.STATE_CHANGED".equals(action)) {

			String state = intent.getStringExtra("com.valratro.hati.extra.STATE");
			int type = 
					intent.getIntExtra("com.valratro.hati.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = 
					(AudioItem)intent.getParcelableExtra("com.valratro.hati.extra.CURRENT_ITEM");

			// The state is applied only for player type 2, and only when the service's current
			// item is the same as the playlist's current item at the episode's track; any other
			// combination is treated as belonging to other playback.
			if (type == 2
					&& episode.playlist != null     // playlist loaded
					&& currentItem != null          // current item not null
					&& episode.playlist.getCurrentIndex() == episode.currentTrack
					&& AudioItem.isSame(currentItem, episode.playlist.getCurrentItem())) {
				episode.onPlaybackStateChanged(PlaybackState.valueOf(state));

				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					episode.updateGotoMenu();
				}

			} else {

				// A notice about other playback puts the screen back to its idle play-button state
				// before progress updates resume.
				episode.resetProgress();
				episode.showPlayButton();
				episode.resumeProgress();

			}

		} else if ("com.valratro.hati.broadcast.POSITION_CHANGED".equals(action)) {

			// Only process this intent if it is for the episode currently
			// displayed on screen
			String file = intent.getStringExtra("com.valratro.hati.extra.FILE");
			if (episode.isCurrentUri(file)) {
				int position = intent.getIntExtra("com.valratro.hati.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(DisplayFormats.formatTime(position));
				}
				if (episode.audioCache != null) {
					// Remembers the reported position for this file so the cache matches what the
					// seek bar shows.
					episode.audioCache.setPosition(file, position);
				}
			}

		} else if ("com.valratro.hati.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			// Nothing to do

		} else if ("com.valratro.hati.broadcast.TRACK_CHANGED".equals(action)) {

			int position = 
					intent.getIntExtra("com.valratro.hati.extra.TRACK_INDEX", -1);
			// Skips showTrack when the reported index is already the one on screen.
			if (position != episode.currentTrack) {
				episode.showTrack(position);
			}

		} else if ("com.valratro.hati.broadcast.ERROR".equals(action)) {

			// The error status is set only while the episode holds an audio service reference.
			if (episode.audioService != null) {
				episode.setStatus(DownloadState.ERROR);
			}
		}

	}  // onReceive()

}  // AudioServiceReceiver
