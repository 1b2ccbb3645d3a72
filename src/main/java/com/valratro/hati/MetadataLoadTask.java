package com.valratro.hati;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's figures from its SHOUTcast server's status page (7.html). */
final class MetadataLoadTask extends TrackInfoLoader<String, StreamMetadata> {

    private final MetadataListener listener;
    private String url;
    // The MetadataListener error code when no metadata was read.
    private int error;

    MetadataLoadTask(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Runs off the main thread. It leaves url and error in fields for onPostExecute, which reports
     * on the main thread.
     */
    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            // The page sits at 7.html under the given address, and a trailing slash is not
            // doubled: both "host/" and "host" give "host/7.html".
            page = fetch(url.endsWith("/") ? url + "7.html" : url + "/7.html");
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // current, status, peak, max and unique listeners, bitrate, then the song title, which may hold commas
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // For "3,1,10,100,5,128,A, B" the limit of 7 gives six figures and the title "A, B". Fewer
        // than seven fields fall through to -3.
        if (fields.length == 7) {
            try {
                int[] figures = new int[6];
                for (int i = 0; i < figures.length; i++) {
                    // Spaces around a figure are allowed. A figure that is not a number ends in
                    // -3.
                    figures[i] = Integer.parseInt(fields[i].trim());
                }
                return new StreamMetadata(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], fields[6]);
            } catch (NumberFormatException e) {
                // reported below, as a page of the wrong shape
            }
        }
        error = -3;
        return null;
    }

    /**
     * Reads the whole body as UTF-8. The connection is dropped whether the read succeeds or not.
     */
    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // SHOUTcast sends the stream itself, not the page, to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // getInputStream throws an IOException for an HTTP error status.
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onMetadataLoaded(metadata);
        } else {
            // url is the address as given, without 7.html.
            listener.onError(url, error);
        }
    }
}
