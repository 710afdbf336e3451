package com.mivorio.dev22397.app218710;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads into files.
 */
public final class HttpHelper {
    private HttpHelper() {
    }

    /**
     * Told of a transfer's size and progress; onProgress returns true to stop the transfer.
     */
    public interface TransferCallback {
        int getBufferSize();

        boolean onProgress(long bytesTransferred);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens url, asking for the accept type and the user agent where they are given.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * True when the response's MIME type, without its parameters, is one of contentTypes.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        return contentTypes.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the response into file, one buffer of the callback's size at a time, and reports the
     * bytes so far after each. The bytes go to a part file beside file, which becomes file only
     * once complete: a stopped or failed transfer leaves no file behind.
     */
    public static void writeToFile(HttpURLConnection connection, File file, TransferCallback callback)
            throws IOException {
        callback.setTotalBytes(Math.max(0, connection.getContentLength()));
        File partFile = new File(file.getPath() + ".part");
        byte[] buffer = new byte[callback.getBufferSize()];
        long transferred = 0;
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
            boolean stopped = false;
            int filled = buffer.length;
            while (filled == buffer.length && !stopped) {
                filled = 0;
                int read;
                while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += read;
                }
                out.write(buffer, 0, filled);
                transferred += filled;
                stopped = callback.onProgress(transferred);
            }
            complete = !stopped;
        } finally {
            connection.disconnect();
            if (!complete) partFile.delete();
        }
        if (complete && !partFile.renameTo(file)) throw new IOException("Unable to write " + file);
    }
}
