package com.mivorio.dev236075.app222733;

import android.os.AsyncTask;

/**
 * Base of the background tasks that read information about a track. The result goes to the
 * listener when the task completes; a cancelled task reports nothing.
 *
 * @param <Params> what the task reads from: a URL or an asset file descriptor
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    protected final StreamInfo.Listener listener;

    protected InfoTask(StreamInfo.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (listener != null && !isCancelled()) {
            listener.onInfo(info != null ? info : StreamInfo.empty());
        }
    }
}
