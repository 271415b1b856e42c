package com.mivorio.dev236075.app222733;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP into local storage, reporting progress to a listener that may stop it.
 */
public final class HttpDownloader {

    /**
     * Follows one download. The file is read in chunks of getBufferSize() bytes, and onProgress is
     * called with the bytes read so far after each chunk; returning true stops the download.
     */
    public interface ProgressListener {
        boolean onProgress(long bytesRead);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private HttpDownloader() {
    }

    /**
     * Opens an HTTP connection without connecting yet.
     *
     * @param accept    The Accept header, or null for none
     * @param userAgent The User-Agent header, or null for the default one
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Connects if needed and tells whether the response's media type (without parameters) is one
     * of the given types, ignoring case.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int end = contentType.indexOf(';');
        String mediaType = (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. An HTTP error status throws IOException before the file
     * is touched. A stopped or failed download leaves no partial file behind.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                long bytesRead = 0;
                boolean end = false;
                while (!end) {
                    // Fill one chunk
                    int length = 0;
                    while (length < buffer.length) {
                        int count = in.read(buffer, length, buffer.length - length);
                        if (count < 0) {
                            end = true;
                            break;
                        }
                        length += count;
                    }
                    out.write(buffer, 0, length);
                    bytesRead += length;
                    if (listener.onProgress(bytesRead)) {
                        break;
                    }
                    complete = end;
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
