package com.mivorio.dev137436.app231334;

import android.os.AsyncTask;

/**
 * A lookup that runs in the background and reports to its listener from onPostExecute, so every
 * callback arrives on the main thread. A cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final BackgroundTaskListener<Result> listener;

    /** Set in the background when the lookup could not be made. */
    protected volatile boolean failed;
    /** Set in the background with the URL whose page gave unusable HTML. */
    protected volatile String errorUrl;
    protected volatile int errorCode;
    /** Set in the background when the file carries no tags. */
    protected volatile boolean noMetadata;

    public MetadataTask(BackgroundTaskListener<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (failed) {
            listener.onFailure();
            return;
        }
        if (errorUrl != null) {
            listener.onError(errorUrl, errorCode);
        }
        if (noMetadata) {
            listener.onNoMetadata(true);
        }
        listener.onResult(result);
    }
}
