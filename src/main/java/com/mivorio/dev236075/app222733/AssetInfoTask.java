/*
 * Given one asset descriptor, points a MediaMetadataRetriever at its byte range and turns what it
 * reads into StreamInfo, giving an empty result when no descriptor arrives or reading fails.
 */
package com.mivorio.dev236075.app222733;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an audio file bundled in the assets. The descriptor is closed when done.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(StreamInfo.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; any others are ignored and stay open.
        if (fds == null || fds.length == 0 || fds[0] == null) {
            return StreamInfo.empty();
        }
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor may cover only a slice of a
            // larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // Runs after the return value is computed, so both retriever and descriptor are
            // released on success and failure alike.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
