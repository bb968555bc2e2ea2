package com.selvario.kou.faouzia;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks. A screen keeps the running one in a field so that it can
 * cancel it; a cancelled task reports nothing.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
