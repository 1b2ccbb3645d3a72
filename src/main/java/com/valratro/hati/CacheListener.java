package com.valratro.hati;

/** Told of each change of a URI's state in the download cache. */
interface CacheListener {
    void onStatusChanged(String uri, DownloadState status);
}
