/*
 * Carries the URI and file path of one deletion until its DeleteCacheTask ends, then reports the
 * outcome through the service.
 */
package com.valratro.hati;

/** Finishes AudioCacheService.deleteCache() for one URI once its DeleteCacheTask is done. */
final class DeleteFinishedCallback {

    private final AudioCacheService service;
    private final String uri;
    private final String filePath;

    DeleteFinishedCallback(AudioCacheService service, String uri, String filePath) {
        this.service = service;
        this.uri = uri;
        this.filePath = filePath;
    }

    void onDeleteFinished(boolean deleted) {
        // On success the entry becomes not playable and READY before clients hear of it; on
        // failure its state stays and only an error naming the file is broadcast.
        if (deleted) {
            service.setPlayable(uri, false);
            service.setStatus(uri, DownloadState.READY);
            service.broadcastDeleted(uri, filePath);
        } else {
            service.broadcastErrorMessage(uri, "Could not delete " + filePath);
        }
    }
}
