/*
 * Updates the seek bar and the current-time label from the audio service's position. It reposts
 * itself every 1000 ms only while playing, so polling stops once playback stops.
 */
package com.valratro.hati;

final class ProgressRunnable implements Runnable {
    final Audio132600 audio;

    ProgressRunnable(final Audio132600 audioactivity) {
        audio = audioactivity;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                final int currentPosition = audio.audioService.getPosition();
                // A position of -1 still goes to the seek bar as -1, but the label shows "0:00"
                // instead of a formatted time.
                if (currentPosition != -1) {
                    audio.seekBar.setProgress(currentPosition);
                    audio.setCurrentTime(Audio132600.formatTime(currentPosition));
                } else {
                    audio.seekBar.setProgress(currentPosition);
                    audio.setCurrentTime("0:00");
                }
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
                }
            } else {
                // With a service but no seek bar, the full playback UI is refreshed instead and
                // nothing is rescheduled.
                audio.updatePlaybackUi();
            }
        }
    }
}
