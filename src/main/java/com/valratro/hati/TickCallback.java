package com.valratro.hati;

/** Shows the playing episode's time at each tick of the episode screen's progress ticker. */
final class TickCallback implements Runnable {

    final Podcast20360_Episode episode;

    TickCallback(final Podcast20360_Episode context) {
        episode = context;
    }

    @Override
    public final void run() {
        final AudioService service = episode.audioService;
        if (service != null && service.isPlaying() && service.getCurrentItem() != null
                && episode.isCurrentUri(service.getCurrentItem().getUri())) {
            episode.setCurrentTime(DisplayFormats.formatTime(service.getPosition()));
        }
    }
}
