/*
 * Refreshes the Podcast20360 list when the audio service reports a state or track change while
 * that screen's playlist is the one playing; other broadcasts, or any sent while another playlist
 * plays, change nothing.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Receives the broadcasts of the audio service for the Podcast20360 activity: its list shows what plays. */
public class AudioServiceReceiver extends BroadcastReceiver {

    final Podcast20360 activity;

    public AudioServiceReceiver(final Podcast20360 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isCurrentPlaylistPlaying()
                && ("com.valratro.hati.broadcast.STATE_CHANGED".equals(action)
                || "com.valratro.hati.broadcast.TRACK_CHANGED".equals(action))) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            // The list may have no adapter yet, and then nothing is redrawn.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
