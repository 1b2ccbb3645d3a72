/*
 * Builds each row of the podcast list from the playlist item at that position. The date is shown
 * relative to now, and the status is read from the cache passed in, which can be swapped later.
 */
package com.valratro.hati;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/** The rows of the podcast list: each episode's title, its date, and its state in the download cache. */
final class PlaylistAdapter extends PlaylistRowAdapter {

    private final Context context;
    private AudioCache cache;

    PlaylistAdapter(final Context owner, final Playlist episodes, final AudioCache audioCache) {
        super(owner, episodes, R.layout.podcast_list_row_podcast20360);
        context = owner;
        cache = audioCache;
    }

    /**
     * Swapping in a cache redraws every row, so each status text is read again from the new cache.
     */
    void setCache(final AudioCache audioCache) {
        cache = audioCache;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
        final AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(R.id.title_text)).setText(item.getTitle());
        // An empty date skips parsing and hides the field. A date none of DateParser's formats
        // reads is shown as its raw text, and a parsed one as a relative span such as "2 days
        // ago".
        final Date date = item.getDate().length() > 0 ? DateParser.parse(item.getDate()) : null;
        final TextView dateText = (TextView) row.findViewById(R.id.date_text);
        dateText.setText(date != null ? DateUtils.getRelativeTimeSpanString(date.getTime()) : item.getDate());
        dateText.setVisibility(item.getDate().length() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.status_text)).setText(
                cache != null ? cache.getStatus(item.getUri()).getDisplayName(context) : "");
        return row;
    }
}
