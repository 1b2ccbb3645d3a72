package com.valratro.hati;

import android.os.AsyncTask;

/** The common type of the background tasks that read a track's tags or a live stream's figures. */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
