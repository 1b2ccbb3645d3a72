package com.valratro.hati;

/** What the download cache holds for one URI. */
final class CacheItem {

    DownloadState status = DownloadState.NONE;
    int progress = -1;
    String filePath = "";
    boolean playable;
    int position;

    static CacheItem empty() {
        return new CacheItem();
    }

    DownloadState getState() {
        return status;
    }

    /** Whether the download finished, so that the file can be played. */
    boolean isCached() {
        return playable;
    }
}
