/*
 * Reads and writes a download cache keyed by URI: each entry's download status, progress, file
 * path, playability and saved playback position, plus the paths a download uses. AudioCacheMap
 * implements it over a map.
 */
package com.valratro.hati;

/** The download cache as the screens and their list adapters see it: its entries by URI. */
interface AudioCache {
    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, DownloadState status);

    void setStatus(String uri, DownloadState status);

    void setFilePath(String uri, String path);

    void setPlayable(String uri, boolean playable);

    boolean contains(String uri);

    boolean isCached(String uri);

    int getProgress(String uri);

    DownloadState getStatus(String uri);

    String getFilePath(String uri);

    String getPartialPath(String uri);

    String getTempPath(String uri);

    int getPosition(String uri);

    void setPosition(String uri, int position);
}
