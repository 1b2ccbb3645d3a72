/*
 * Seek bar listener for the audio screen: a user drag seeks the service's player while the
 * screen's playlist is the one playing, and updates the time text.
 */
package com.valratro.hati;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio125300 audio;

    SeekBarListener(final Audio125300 context) {
        audio = context;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser) {
        // Until the audio service is bound, a drag changes neither the playback nor the time text.
        if (fromUser && audio.audioService != null) {
            // When another playlist is playing, only the text follows the drag.
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTimeText(Audio125300.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekbar) {
    }
}
