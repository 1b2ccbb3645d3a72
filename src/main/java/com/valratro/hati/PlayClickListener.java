/*
 * On click, plays the episode screen's track with its current playerType, so the tap streams or
 * downloads as that mode says.
 */
package com.valratro.hati;

import android.view.View;

final class PlayClickListener implements View.OnClickListener {

    final Podcast20360_Episode episode;

    PlayClickListener(final Podcast20360_Episode context) {
        episode = context;
    }

    @Override
    public final void onClick(final View view) {
        episode.playTrack(episode.playerType);
    }
}
