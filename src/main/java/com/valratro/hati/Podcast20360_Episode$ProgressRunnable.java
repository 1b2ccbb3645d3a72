/*
 * Updates an episode screen's seek bar and time label from the audio service and reposts itself
 * each second while playing.
 */
package com.valratro.hati;

final class Podcast20360_Episode$ProgressRunnable implements Runnable {

    final Podcast20360_Episode episode;

    Podcast20360_Episode$ProgressRunnable(final Podcast20360_Episode context) {
        episode = context;
    }

    @Override
    public final void run() {
        if (episode.audioService != null && episode.seekBar != null) {
            final int position = episode.audioService.getPosition();
            // A position of -1 is skipped, leaving the bar and time as they were.
            if (position != -1) {
                episode.seekBar.setProgress(position);
                episode.setCurrentTime(DisplayFormats.formatTime(position));
            }
            if (episode.audioService.isPlaying()) {
                episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
            }
        }
    }
}
