package com.mivorio.dev137436.app310992;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details, which the screen can cancel.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {}
