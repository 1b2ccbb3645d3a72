/*
 * Adapts a Playlist to list rows, inflating the given row layout and filling its title and
 * description views; setPlaylist() swaps the data and asks the list to redraw.
 */
package com.valratro.hati;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** The rows of an audio list screen: each track's title, the current one in bold, and its description. */
class PlaylistRowAdapter extends BaseAdapter {

    final LayoutInflater inflater;
    final int rowLayoutId;
    /**
     * May be null, in which case the list shows no rows.
     */
    Playlist playlist;

    PlaylistRowAdapter(final Context context, final Playlist tracks, final int layoutId) {
        inflater = LayoutInflater.from(context);
        playlist = tracks;
        rowLayoutId = layoutId;
    }

    void setPlaylist(final Playlist tracks) {
        playlist = tracks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they change when the playlist changes.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Reuses a recycled row when given one, so every view it holds is set below.
        final View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
        final AudioItem item = playlist.getItem(position);
        final TextView title = (TextView) row.findViewById(R.id.title_text);
        title.setText(item.getTitle());
        // The typeface and visibility are set in both cases so a recycled row does not keep the
        // bold or hidden state of its previous track.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        final TextView description = (TextView) row.findViewById(R.id.description_text);
        description.setText(item.getDescription());
        description.setVisibility(item.getDescription().length() > 0 ? View.VISIBLE : View.GONE);
        return row;
    }
}
