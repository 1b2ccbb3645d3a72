/*
 * Forwards any broadcast it receives to the linked Audio132600 instance, which refreshes its track
 * list.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio132600$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Must be assigned before the first broadcast arrives, because onReceive uses it without a
	 * null check.
	 */
	Audio132600 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Refresh the track list.
		activity.updateTrackList();
	}
	
}
