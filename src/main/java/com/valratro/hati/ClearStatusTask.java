package com.valratro.hati;

/** Replaces a passing status text on the episode screen with the episode's cache status. */
final class ClearStatusTask implements Runnable {

    final Podcast20360_Episode$AudioCacheServiceReceiver receiver;

    ClearStatusTask(final Podcast20360_Episode$AudioCacheServiceReceiver owner) {
        receiver = owner;
    }

    @Override
    public final void run() {
        // The URI is read when the task runs, so the status matches the episode shown at that
        // moment.
        receiver.episode.updateCacheStatus(receiver.episode.getCurrentUri());
    }
}
