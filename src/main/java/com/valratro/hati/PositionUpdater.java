/*
 * Moves a Podcast20360 screen's seek bar to the service's position every second while playing; a
 * negative position is shown as 0, and the chain stops once playback stops.
 */
package com.valratro.hati;

final class PositionUpdater implements Runnable {

    final Podcast20360 podcast;

    PositionUpdater(final Podcast20360 context) {
        podcast = context;
    }

    @Override
    public final void run() {
        if (podcast.audioService != null && podcast.seekBar != null) {
            podcast.seekBar.setProgress(Math.max(podcast.audioService.getPosition(), 0));
            if (podcast.audioService.isPlaying()) {
                podcast.seekBar.postDelayed(podcast.positionUpdater, 1000L);
            }
        }
    }
}
