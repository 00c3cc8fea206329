package com.welretec.myapp;

import android.os.AsyncTask;

/**
 * A background fetch of track info for the track info dialog. The activity keeps the running one
 * and cancels it when the dialog is cancelled or the activity goes away; a cancelled task
 * delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
