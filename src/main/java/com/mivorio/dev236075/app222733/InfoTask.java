package com.mivorio.dev236075.app222733;

import android.media.MediaMetadataRetriever;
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

    /**
     * Title, artist, album and year of the retriever's current source.
     */
    static StreamInfo readMetadata(MediaMetadataRetriever retriever) {
        StreamInfo info = new StreamInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
