/*
 * Loads the saved playlist file from a worker thread, then on the main thread stores the result on
 * the podcast screen and rebuilds its list.
 */
package com.valratro.hati;

import android.os.AsyncTask;

import java.io.IOException;

/** Reads the podcast list's saved playlist file in the background and shows it. */
final class PlaylistLoadTask extends AsyncTask<Void, Void, Playlist> {

    final Podcast20360 podcast;

    PlaylistLoadTask(final Podcast20360 context) {
        podcast = context;
    }

    @Override
    protected Playlist doInBackground(final Void... params) {
        final PlaylistFile file = new PlaylistFile();
        try {
            file.load(podcast, "Podcast20360_playlist.json");
            return file.toPlaylist(podcast);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final Playlist playlist) {
        // A failed read returns null, which leaves the screen's playlist and list as they were.
        if (playlist != null) {
            podcast.playlist = playlist;
            podcast.updateListAdapter(podcast.getListView());
        }
    }
}
