package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives the broadcasts of the download cache for the Podcast20360 activity: the list shows each
 * episode's download state, and a download started with "download and play" plays once it is done.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {

    final Podcast20360 activity;

    public AudioCacheServiceReceiver(final Podcast20360 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (("com.valratro.hati.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.valratro.hati.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                && intent.getBooleanExtra("com.valratro.hati.extra.AUTOPLAY", false) && activity.playlist != null) {
            int index = activity.playlist.indexOfUri(intent.getStringExtra("com.valratro.hati.extra.FROM_URI"));
            if (index != -1) {
                activity.playTrack(index);
            }
        }
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
