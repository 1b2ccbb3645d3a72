package com.valratro.hati;

/**
 * Polls the service position to move the seek bar and set the time text. It reschedules itself
 * through the activity's progressRunnable every second while playing; with no service it does
 * nothing.
 */
final class SeekProgressRunnable implements Runnable {

    final Audio125300 audio;

    SeekProgressRunnable(final Audio125300 context) {
        audio = context;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                final int pos = audio.audioService.getPosition();
                // For -1 the bar is set to -1 and the text reads "0:00"; any other value is
                // formatted by Audio125300.formatTime.
                if (pos != -1) {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTimeText(Audio125300.formatTime(pos));
                } else {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTimeText("0:00");
                }
                if (audio.audioService.isPlaying())
                    audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
            } else {
                audio.updatePlaybackUi();
            }
        }
    }
}
