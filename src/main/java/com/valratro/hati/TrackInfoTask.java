/*
 * Background task for an Audio125300 that walks the screen's playlist and reconciles each entry's
 * cache record with storage and with the playback service. It returns a Boolean telling whether
 * any record changed, and onPostExecute then asks the list adapter to redraw. The audio field must
 * be set before execution, since both phases dereference it. Cancellation stops the loop between
 * items and skips the redraw.
 */
package com.valratro.hati;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class TrackInfoTask extends AsyncTask {

    /**
     * Not assigned in this class; the creator sets it before execute.
     */
    Audio125300 audio;

    // Brings the cache entries of the playlist in line with storage and playback state.
    @Override
    protected final Object doInBackground(final Object[] params) {
        boolean changed;
        // Without a playlist or a cache service nothing is checked and the result is false.
        if (audio.playlist != null && audio.audioCacheService != null) {
            // Storage state is read once per run, so a change during the loop is only seen on a
            // later run.
            final boolean storageMounted = StorageChecker.isMounted();
            final boolean storageWritable = StorageChecker.isWritable();
            if (audio.audioService != null) {
                // The service's current item is used only when it plays this same playlist;
                // otherwise AudioItem.empty() is compared against.
                final boolean samePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                final AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                final int count = audio.playlist.size();
                changed = false;
                // isCancelled is checked before each item, so a cancelled run stops early with the
                // changes made so far.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem audioItem = audio.playlist.getItem(i);
                    if (audioItem != null) {
                        final String id = audioItem.getUri();
                        final boolean isCurrent = AudioItem.isSame(audioItem, currentItem);
                        if (audio.audioCacheService.contains(id)) {
                            final CacheItem cacheItem = audio.audioCacheService.getItem(id);
                            // A cached entry becomes unplayable when storage is unmounted or
                            // isCached no longer finds it; e.g. mounted true and isCached false
                            // gives !(true && false), which is true.
                            if (cacheItem.isCached() && !(storageMounted && Audio125300.isCached(audio, id))) {
                                audio.audioCacheService.setPlayable(id, false);
                                changed = true;
                            }
                            final DownloadState cacheState = cacheItem.getState();
                            // With writable storage, a queued remote entry that is not cached
                            // starts a download; queued entries are skipped when storage is
                            // read-only, because the else branch only matches playback states.
                            if (storageWritable && cacheState == DownloadState.QUEUED) {
                                if (audioItem.isRemote() && !cacheItem.isCached()) {
                                    audio.audioCacheService.download(audioItem.getUri(), false, false);
                                }
                            } else if ((cacheState == DownloadState.PLAYING || cacheState == DownloadState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                // A record left in PLAYING or STREAMING is set to STOPPED unless
                                // it is the service's current item of this playlist.
                                audio.audioCacheService.setStatus(id, DownloadState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes the service's state: STREAMING or PLAYING while
                        // playing, PAUSED when paused, otherwise no change; this runs even when
                        // the cache service has no record for it.
                        if (samePlaylist && isCurrent) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(id, DownloadState.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setStatus(id, DownloadState.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(id, DownloadState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service, only the cached-file check runs and playback states
                // stay as they are.
                final int count = audio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem audioItem = audio.playlist.getItem(i);
                    if (audioItem != null) {
                        final String id = audioItem.getUri();
                        if (audio.audioCacheService.contains(id)
                                && audio.audioCacheService.getItem(id).isCached()
                                && !(storageMounted && Audio125300.isCached(audio, id))) {
                            audio.audioCacheService.setPlayable(id, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        // The boolean is autoboxed, and onPostExecute casts it back to Boolean.
        return changed;
    }

    /**
     * Empty, so a cancelled run leaves the list as it was drawn.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean changed = (Boolean) result;
        // A redraw needs both no cancellation and a true result; a null adapter skips it.
        if (!isCancelled() && changed.booleanValue()) {
            final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
