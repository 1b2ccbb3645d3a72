package com.valratro.hati;

import android.content.Context;

/** The state of a track in the download cache, and of its playback on the episode screen. */
enum DownloadState {
    NONE(0), READY(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded), CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error),
    PLAYING(R.string.status_playing), STREAMING(R.string.status_streaming), PAUSED(R.string.status_paused),
    STOPPED(0);

    private final int nameResId;

    DownloadState(int nameResId) {
        this.nameResId = nameResId;
    }

    /** The status text shown for this state; empty for the states that show none. */
    String getDisplayName(Context context) {
        return nameResId != 0 ? context.getString(nameResId) : "";
    }
}
