package com.fenvetor.maryland;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so that one field can hold whichever is running and
 * cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
