/*
 * Reads the artist, album and year tags of one asset track on a background thread, then passes the
 * result to the listener in onPostExecute.
 */
package com.valratro.hati;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packed in the app's assets; the descriptor is closed when done. */
final class AssetLoadTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; its start offset and length pick the track's bytes
        // out of the packed asset file.
        AssetFileDescriptor fd = params[0];
        try {
            // The inner finally releases the retriever before the outer one closes the descriptor
            // it reads from, and both run even when reading fails.
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                } finally {
                    retriever.release();
                }
            } finally {
                fd.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // trackInfo is null when the tags could not be read.
        listener.onTrackInfo(trackInfo);
    }
}
