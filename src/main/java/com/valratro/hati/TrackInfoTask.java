package com.valratro.hati;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class TrackInfoTask extends AsyncTask {

    Audio125300 audio;

    // Brings the cache entries of the playlist in line with storage and playback state.
    @Override
    protected final Object doInBackground(final Object[] params) {
        boolean changed;
        if (audio.playlist != null && audio.audioCacheService != null) {
            final boolean storageMounted = StorageChecker.isMounted();
            final boolean storageWritable = StorageChecker.isWritable();
            if (audio.audioService != null) {
                final boolean samePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                final AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                final int count = audio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem audioItem = audio.playlist.getItem(i);
                    if (audioItem != null) {
                        final String id = audioItem.getId();
                        final boolean isCurrent = audioItem.isSameTrack(currentItem);
                        if (audio.audioCacheService.hasEntry(id)) {
                            final CacheItem cacheItem = audio.audioCacheService.getEntry(id);
                            if (cacheItem.isCached() && !(storageMounted && Audio125300.isTrackInUse(audio, id))) {
                                audio.audioCacheService.setKeepCached(id, false);
                                changed = true;
                            }
                            final CacheState cacheState = cacheItem.getState();
                            if (storageWritable && cacheState == CacheState.QUEUED) {
                                if (audioItem.needsDownload() && !audioItem.getCacheInfo().isCompleted()) {
                                    audio.audioCacheService.setQueued(audioItem.getId(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                audio.audioCacheService.setState(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (samePlaylist && isCurrent) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setState(id, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setState(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setState(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                final int count = audio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem audioItem = audio.playlist.getItem(i);
                    if (audioItem != null) {
                        final String id = audioItem.getId();
                        if (audio.audioCacheService.hasEntry(id)
                                && audio.audioCacheService.getEntry(id).isCached()
                                && !(storageMounted && Audio125300.isTrackInUse(audio, id))) {
                            audio.audioCacheService.setKeepCached(id, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            if (audio.playlist != null) {
                final AudioCacheService audiocacheservice = audio.audioCacheService;
            }
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean changed = (Boolean) result;
        if (!isCancelled() && changed.booleanValue()) {
            final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
