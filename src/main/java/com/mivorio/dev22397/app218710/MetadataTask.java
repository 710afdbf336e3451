package com.mivorio.dev22397.app218710;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads a live stream's Shoutcast status page, "<stream URL>/7.html", into a StreamInfo. Its
 * body is one line: current listeners, status, peak, max and unique listeners, bitrate, title.
 */
public class MetadataTask extends LoadTask<String> {
    private static final int TIMEOUT_MILLIS = 15000;

    public MetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... streamUrls) {
        try {
            // Shoutcast serves the page to browsers only, and the stream itself to others.
            HttpURLConnection connection = HttpHelper.openConnection(streamUrls[0].replaceAll("/+$", "") + "/7.html",
                    null, "Mozilla/5.0", TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                String[] values = readBody(connection.getInputStream()).replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (values.length < 7) {
                    return null;
                }
                return new StreamInfo(values[0], Integer.parseInt(values[1]), values[2], values[3], values[4], values[5], values[6]);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, count);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
