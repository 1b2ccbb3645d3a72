/*
 * Reacts to cache broadcasts by updating the episode screen that owns this receiver. onReceive
 * branches on the intent action. Apart from LOADED, which matches a fixed cache file name, each
 * branch acts only when the broadcast's URI equals episode.getCurrentUri(), so notices about other
 * downloads are ignored. Depending on the action it refreshes the download menu, sets or shows a
 * status, hides progress, schedules a status reset or shows a toast. For a finished download
 * flagged for autoplay, it starts AudioService.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// Receives notices from the AudioCacheService
public class Podcast20360_Episode$AudioCacheServiceReceiver extends
		BroadcastReceiver {

	/**
	 * Owning screen, set once in the constructor; all UI updates and status changes go through it.
	 */
	final Podcast20360_Episode episode;
	
	public Podcast20360_Episode$AudioCacheServiceReceiver(
			Podcast20360_Episode owner) {
		this.episode = owner;
	}  // ctor

	@Override public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if ("com.valratro.hati.AudioCache.broadcast.LOADED".equals(action)) {
			
			String fileName = intent.getStringExtra("com.valratro.hati.extra.FILENAME");
			// LOADED is matched by file name, not by URI, so it applies whichever episode is
			// current.
			if (fileName != null && fileName.equals("Podcast20360_cache.dat")) {
				episode.updateDownloadMenu();
			}
			
		} else if ("com.valratro.hati.AudioCache.broadcast.DOWNLOADING".equals(action)) {

			String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				// Only progress for the episode's current URI refreshes the menu; a null or empty
				// URI is ignored.
				if (fromUri.equals(episode.getCurrentUri())) {
					episode.updateDownloadMenu();
				}
			}
			
		} else if ("com.valratro.hati.AudioCache.broadcast.DOWNLOADED".equals(action) 
				|| "com.valratro.hati.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

			String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {

					// A fresh download and an already-cached file end the same way: progress
					// hidden, menu refreshed, then either playback or DOWNLOADED status.
					episode.hideDownloadProgress();
					
					episode.updateDownloadMenu();
					
					// AUTOPLAY defaults to false, so a broadcast without it just marks the episode
					// DOWNLOADED.
					if (intent.getBooleanExtra(
							"com.valratro.hati.extra.AUTOPLAY", false)) {

						Intent audioIntent = new Intent(
								"com.valratro.hati.audio.action.PLAY", null, 
								episode.getApplicationContext(), 
								AudioService.class);

						// Status is set to PLAYING before the service request is sent; the PLAY
						// intent carries the episode's current track index and player type 2.
						episode.setStatus(DownloadState.PLAYING);

						audioIntent.putExtra(
								"com.valratro.hati.extra.TRACK_INDEX", 
								episode.currentTrack);
						audioIntent.putExtra(
								"com.valratro.hati.extra.PLAYER_TYPE", 
								2);

						// Request the AudioService
						episode.startAudioService(audioIntent);
						
					} else {

						episode.setStatus(DownloadState.DOWNLOADED);

					}

				}
			}
			
		} else if ("com.valratro.hati.AudioCache.broadcast.DELETED".equals(action)) {
			
			String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					episode.showStatus(context.getString(R.string.status_deleted));
					// The reset via ClearStatusTask is scheduled only if the episode has a
					// handler; without one the deleted status stays shown. 4500L is 4.5 seconds.
					if (episode.handler != null) {
						episode.handler.postDelayed(new ClearStatusTask(this), 
								4500L);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), 
							Toast.LENGTH_LONG).show();
				}
			}
			
		} else if ("com.valratro.hati.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					episode.setStatus(DownloadState.CANCELLED);
					episode.updateDownloadMenu();
				}
			}
			
		} else if ("com.valratro.hati.AudioCache.broadcast.ERROR".equals(action)) {
			
			String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					String errorMessage = 
						intent.getStringExtra("com.valratro.hati.extra.ERROR_MESSAGE");
					// A non-empty error text is shown inside the error_message string; otherwise
					// the generic ERROR state is set. The menu is refreshed either way.
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.showStatus(context.getString(R.string.error_message, errorMessage));
					} else {
						episode.setStatus(DownloadState.ERROR);
					}
					episode.updateDownloadMenu();	
				}
			}
			
		} else if ("com.valratro.hati.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE names the file through the FILE extra instead of FROM_URI.
			String uri = intent.getStringExtra("com.valratro.hati.extra.FILE");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					String statusName = intent.getStringExtra("com.valratro.hati.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must be the exact name of a DownloadState constant;
						// valueOf throws IllegalArgumentException for any other string.
						DownloadState status = DownloadState.valueOf(statusName);
						episode.setStatus(status);
						episode.updateDownloadMenu();
					}
				}
			}
			
		}  // if..else
		
	}  // onReceive()

}  // AudioCacheServiceReceiver
