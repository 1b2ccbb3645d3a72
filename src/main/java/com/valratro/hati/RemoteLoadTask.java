/*
 * Reads artist, album and year from the audio at the URL given as the first parameter, then passes
 * the result, or null on failure, to the listener.
 */
package com.valratro.hati;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a URL. */
final class RemoteLoadTask extends TrackInfoLoader<String, TrackInfo> {

    private final TrackInfoListener listener;

    RemoteLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(params[0], new HashMap<String, String>());
                // extractMetadata() returns null for a tag the file lacks, so any field may be
                // null.
                return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } finally {
                // Released in every case so the retriever's resources are freed on failure too.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
