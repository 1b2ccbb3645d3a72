/*
 * Forwards audio service broadcasts to the owning Audio132600 activity, and ignores them all
 * unless the activity shows the playlist being played. A state change updates the seek bar,
 * playback controls and track title, then redraws the track list. A position change moves the seek
 * bar and the elapsed time. A text change sets the track title, and an error message replaces it.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
	 * Receives and handles broadcasts sent by the audio service.
	 */
	public class Audio132600$AudioServiceReceiver extends BroadcastReceiver {
		
		public Audio132600$AudioServiceReceiver(final Audio132600 activity) {
			super();
			this.activity = activity;
		}
		
		final Audio132600 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if (activity.isPlayingThisPlaylist()) {
		    	if ("com.valratro.hati.broadcast.STATE_CHANGED".equals(action)) {
		    		String stateValue = intent.getStringExtra("com.valratro.hati.extra.STATE");
		    		// The STATE extra must hold the exact name of a PlaybackState constant, or
		    		// valueOf throws.
		    		PlaybackState state = PlaybackState.valueOf(stateValue);
		    		switch (state) {
		    			case Preparing:
		    				if (activity.audioService != null) {
			    				activity.setTrackTitle(activity.audioService.getNowPlayingText());
		    				}
		    				activity.enqueueSeekBarRunnable(true);
		    				activity.enqueueSetPlaybackControlsRunnable();
		    				if (activity.seekBar != null) {
		    					// Preparing starts the track at zero, so the bar and the time
		    					// label are both reset.
		    					activity.seekBar.setProgress(0);
		    				}
		    				activity.setCurrentTime("0:00");
		    				break;
		    			case Stopped:
		    				Audio132600.resetSeekBar(activity);
		    				activity.enqueueSeekBarRunnable(false);
		    				activity.enqueueSetPlaybackControlsRunnable();
		    		        // The title is cleared only when the status does not already show the
		    		        // no-track message.
		    		        if (activity.statusText != null && 
		    		        	!activity.statusText.equals(activity.getString(R.string.no_track))
		    		        ) {
		    		        	activity.setTrackTitle("");
		    		        }
		    				break;
		    			case Playing:
		    				// Playing and Paused mirror each other: Playing stops the progress
		    				// controller and enables the seek bar runnable, while Paused disables
		    				// it and starts the controller.
		    				Audio132600.stopProgressController(activity);
		    				activity.updatePlaybackUi();    				
		    				activity.enqueueSeekBarRunnable(true);
		    				activity.enqueueSetPlaybackControlsRunnable();
		    				break;
		    			case Paused:
		    				activity.enqueueSeekBarRunnable(false);
		    				Audio132600.startProgressController(activity);
		    				break;
		    			default:
		    				break;
		    		}
		    		//Notify the tracks listview adapter so it redraws the tracks.
		    		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
		    	}
		    	else if ("com.valratro.hati.broadcast.POSITION_CHANGED".equals(action))
		    	{
		    		//Update seekbar when the playback position has changed.
		          	if (activity.seekBar != null) {
		        		// The same value feeds the bar and formatTime, so it must use the unit
		        		// formatTime expects. It is 0 when the extra is missing.
		        		int seekPosition = intent.getIntExtra("com.valratro.hati.extra.SEEK_POSITION", 0);
		        		activity.seekBar.setProgress(seekPosition);
		        		activity.setCurrentTime(Audio132600.formatTime(seekPosition));
		          	}
		          	else {
		          		// Without a seek bar, a full UI refresh is done instead.
		          		activity.updatePlaybackUi();
		          	}
		    	}
		    	else if ("com.valratro.hati.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    		activity.enqueueSetPlayingTextRunnable();
		    		String nowPlayingText = intent.getStringExtra("com.valratro.hati.extra.NOW_PLAYING_TEXT");
		    		// Missing or empty text falls back to the no-track string. When playback is
		    		// stopped, the title is blanked instead, unless the status already shows that
		    		// string.
		    		if (nowPlayingText == null || nowPlayingText.length() == 0) {
		    			nowPlayingText = activity.getString(R.string.no_track);
		    		}
		    		else if (activity.audioService != null && activity.audioService.getPlaybackState() == PlaybackState.Stopped) {
		    		   String noTrackMessage = activity.getString(R.string.no_track);
		    		   if (activity.statusText != null &&
		    		       !activity.statusText.equals(noTrackMessage)
		    		   ) {
		    		   	  nowPlayingText = "";
		    		   }
		    		}
		    		activity.setTrackTitle(nowPlayingText);
		    	}
		    	else if ("com.valratro.hati.broadcast.TRACK_CHANGED".equals(action))
		    	{
		    	}
		    	//Handle audio service errors here.  The error message is shown as the track title.
		    	else if ("com.valratro.hati.broadcast.ERROR".equals(action)) {
		    		String errorMessage = intent.getStringExtra("com.valratro.hati.extra.ERROR_MESSAGE");
		    		if (errorMessage != null) {
		    			activity.setTrackTitle(errorMessage);
		    		}
		    	}
	    	}
    	}
	}
