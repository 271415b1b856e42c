package com.mivorio.dev236075.app222733;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a SHOUTcast-style stream server. For the stream
 * http://host:port/path the page is http://host:port/7.html, whose body holds
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class HttpInfoTask extends InfoTask<String> {
    private static final int TIMEOUT = 10000;

    public HttpInfoTask(StreamInfo.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return StreamInfo.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // The servers answer the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The page is a single short line; anything much longer is not a status page.
            while (!isCancelled() && out.size() < 16384 && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (Exception e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Splits the page text into its seven fields. The song title comes last and may itself
     * contain commas.
     */
    static StreamInfo parse(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.listenerLimit = info.maxListeners;
            info.bitRate = Integer.parseInt(fields[5].trim());
            info.title = fields[6].trim();
            info.description = info.title;
            return info;
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
