/*
 * Seek bar listener for the episode screen; its progress is in milliseconds.
 */
package com.valratro.hati;

import android.widget.SeekBar;

final class Podcast20360_Episode$SeekListener implements SeekBar.OnSeekBarChangeListener {

    final Podcast20360_Episode episode;

    Podcast20360_Episode$SeekListener(final Podcast20360_Episode context) {
        episode = context;
    }

    // A drag moves the playback of the episode shown when it is the one playing.
    @Override
    public final void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser) {
        // Only drags by the user act; progress set by code is ignored.
        if (fromUser) {
            // With no bound service, no current item, or another episode playing, there is no
            // seek, and only the time text follows the drag.
            if (episode.audioService != null && episode.audioService.getCurrentItem() != null
                    && episode.isCurrentUri(episode.audioService.getCurrentItem().getUri())) {
                episode.audioService.seekTo(progress);
            }
            // For example, 75000 ms shows as "1:15".
            episode.setCurrentTime(DisplayFormats.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekbar) {
    }
}
