/*
 * Updates the Audio125300 screen from the audio service's broadcasts while that screen's playlist
 * is the one playing. State changes adjust the seek bar, progress display, play/pause button and
 * title, then refresh the list. Position changes move the seek bar and time text. Now-playing text
 * and error broadcasts replace the track title.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Receives and handles broadcasts sent by the audio service, for the Audio125300 activity. */
public class Audio125300$AudioServiceReceiver extends BroadcastReceiver {

    final Audio125300 activity;

    public Audio125300$AudioServiceReceiver(final Audio125300 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts arriving while another playlist plays are dropped, so this screen's controls
        // only follow its own list.
        if (!activity.isPlayingPlaylist()) {
            return;
        }
        if ("com.valratro.hati.broadcast.STATE_CHANGED".equals(action)) {
            // valueOf throws when the STATE extra is missing or names no PlaybackState constant,
            // so the sender must always put a constant's exact name.
            switch (PlaybackState.valueOf(intent.getStringExtra("com.valratro.hati.extra.STATE"))) {
                case Preparing:
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    Audio125300.resetSeekBar(activity);
                    break;
                case Playing:
                    Audio125300.stopProgress(activity);
                    activity.updatePlaybackUi();
                    break;
                case Paused:
                    Audio125300.startProgress(activity);
                    Audio125300.showPlayPause(activity, false);
                    break;
                case Stopped:
                    Audio125300.stopProgress(activity);
                    Audio125300.resetSeekBar(activity);
                    Audio125300.showPlayPause(activity, false);
                    activity.setTrackTitle("");
                    break;
                default:
                    break;
            }
            // Runs after every state change, whichever case matched, so the list rows redraw with
            // the new state; a list with no adapter yet is skipped.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.valratro.hati.broadcast.POSITION_CHANGED".equals(action)) {
            // Without a seek bar, the whole playback UI is redrawn instead.
            if (activity.seekBar != null) {
                // A missing extra gives position 0; the same value sets the seek bar and,
                // formatted by formatTime, the current time text.
                int seekPosition = intent.getIntExtra("com.valratro.hati.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(seekPosition);
                activity.setCurrentTimeText(Audio125300.formatTime(seekPosition));
            } else {
                activity.updatePlaybackUi();
            }
        } else if ("com.valratro.hati.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.valratro.hati.extra.NOW_PLAYING_TEXT");
            // A missing or empty text becomes the no-track string, so this branch never sets a
            // blank title.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
                nowPlayingText = activity.getString(R.string.no_track);
            }
            activity.setTrackTitle(nowPlayingText);
        } else if ("com.valratro.hati.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.valratro.hati.extra.ERROR_MESSAGE");
            // A broadcast without a message leaves the current title as it is.
            if (errorMessage != null) {
                activity.setTrackTitle(errorMessage);
            }
        }
    }
}
