package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
	 * This is a subclass of BroadcastReceiver.  It receives the broadcasts
	 * of the class SetRingtoneService.
	 */
	public class Audio132600$SetRingtoneReceiver extends BroadcastReceiver {
		
		/**
		 * Constructs the receiver for use by the Audio132600 activity.
		 * @param activity A reference to the Audio132600 instance
		 * that the receiver is linked to.
		 */
		public Audio132600$SetRingtoneReceiver(final Audio132600 activity) {
			super();
			this.activity = activity;
		}
		
		final Audio132600 activity;
		
		@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.valratro.hati.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	}
        	else if ("com.valratro.hati.SetRingtoneService.ERROR".equals(action)) {
        	}
        }
		
	}
