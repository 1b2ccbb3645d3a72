/*
 * Handles seek bar moves for an Audio132600. Only user changes act: they seek the service when
 * this screen's playlist is playing and always update the shown current time. Touch start and stop
 * do nothing.
 */
package com.valratro.hati;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    final Audio132600 audio;

    SeekListener(final Audio132600 context) {
        audio = context;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser) {
        // Changes made from code, or made while no service is set, are ignored.
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingThisPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            // The label follows the drag even when no seek happens, for example while another
            // playlist plays.
            audio.setCurrentTime(Audio132600.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekbar) {
    }
}
