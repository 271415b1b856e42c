/*
 * Reads a remote audio file's metadata in the background. The first URL goes to a
 * MediaMetadataRetriever, and the inherited readMetadata turns what that retriever reads into a
 * StreamInfo.
 */
package com.mivorio.dev236075.app222733;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote audio file through MediaMetadataRetriever.
 */
public class StreamInfoTask extends InfoTask<String> {

    public StreamInfoTask(StreamInfo.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return StreamInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // If setDataSource or the read fails, the task returns the shared empty info, and the
            // finally block still releases the retriever.
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
