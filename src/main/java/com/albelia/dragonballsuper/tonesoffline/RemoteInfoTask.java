/*
 * The task is run with the stream URL. doInBackground fetches and parses the status page, keeping
 * url and errorCode in fields, and onPostExecute then reads those fields to report to the
 * listener. On success only onLoadResult is called; on failure onLoadError comes first.
 */
package com.albelia.dragonballsuper.tonesoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, scheme://host:port/7.html, whose body holds one line
 * "current,status,peak,max,unique,bitrate,song title". A page that can't be parsed is reported
 * with code -1, a server without the page with -3 and a network failure with -2; every failure
 * then ends with MetadataInfo.empty() as the result.
 */
public class RemoteInfoTask extends MetadataTask<String, MetadataInfo> {
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    public interface LoadListener {
        void onLoadResult(MetadataInfo info);

        void onLoadError(String url, int code);
    }

    private final LoadListener listener;
    private String url;
    /**
     * This is only meaningful when the result is null. Any non-404 HTTP code is passed on as it
     * is, for example 500.
     */
    private int errorCode;

    public RemoteInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                errorCode = -3;
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                errorCode = code;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                // The whole body is read into memory before any parsing.
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            MetadataInfo info = parse(bytes.toString("UTF-8"));
            if (info == null) {
                errorCode = -1;
            }
            return info;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static MetadataInfo parse(String html) {
        // Everything up to the body start tag and from the body end tag is removed, then any
        // remaining tags. A page without body tags keeps all of its text.
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "")
                .replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title, so "3,1,10,100,5,128,Artist, Song"
        // gives "Artist, Song" as the last part.
        String[] parts = body.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            // The six numbers are trimmed before parsing, but the title is kept exactly as sent.
            return new MetadataInfo(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()), parts[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(MetadataInfo info) {
        // Listeners get the error and then still receive a non-null result.
        if (info == null) {
            listener.onLoadError(url, errorCode);
            info = MetadataInfo.empty();
        }
        listener.onLoadResult(info);
    }
}
