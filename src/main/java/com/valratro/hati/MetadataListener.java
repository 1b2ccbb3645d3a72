package com.valratro.hati;

/** Told of what a live stream's status page says, or of why it could not be read. */
interface MetadataListener {
    /**
     * Called with the figures read from a stream's status page.
     */
    void onMetadataLoaded(StreamMetadata metadata);

    /** code: -1 the page could not be fetched, -3 the page does not hold the figures. */
    void onError(String url, int code);
}
