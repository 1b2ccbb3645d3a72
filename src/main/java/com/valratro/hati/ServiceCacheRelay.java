package com.valratro.hati;

/** Tells the download cache's clients of each change in the cache's map. */
final class ServiceCacheRelay implements CacheListener {

    final AudioCacheService service;

    ServiceCacheRelay(final AudioCacheService audioCacheService) {
        service = audioCacheService;
    }

    @Override
    public final void onStatusChanged(final String uri, final DownloadState status) {
        service.broadcastStatusChange(uri, status);
    }
}
