package com.raldebex.monaco.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask for network calls, kept off the main thread.
 */
public abstract class AsyncTaskNetwork<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
