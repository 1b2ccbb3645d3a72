package com.valratro.hati;

/** Tells the download cache's clients of each change in a map loaded from its file. */
final class LoadedCacheRelay implements CacheListener {

    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    LoadedCacheRelay(final AudioCacheService$AudioCacheLoaderReceiver loaderReceiver) {
        receiver = loaderReceiver;
    }

    @Override
    public final void onStatusChanged(final String uri, final DownloadState status) {
        receiver.service.broadcastStatusChange(uri, status);
    }
}
