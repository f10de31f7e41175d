package com.mivorio.dev137436.app231334;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for the file downloader: open a connection, check the response's content type and
 * copy the body into a file with progress reports.
 */
public final class HttpHelper {
    /**
     * Told of a transfer's size, asked for its buffer size, and told of the bytes copied after
     * each full buffer.
     */
    public interface TransferListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * @return true to stop the transfer
         */
        boolean onProgress(long progressBytes);
    }

    private HttpHelper() {
    }

    /**
     * Opens and connects an HTTP connection.
     *
     * @param url              The URL to fetch.
     * @param accept           The value of the Accept header, or null for none.
     * @param headers          Further request headers, or null.
     * @param connectTimeoutMs Connect timeout in milliseconds.
     * @param readTimeoutMs    Read timeout in milliseconds.
     * @throws IOException The URL is malformed or the server cannot be reached.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.connect();
        return connection;
    }

    /**
     * True when the response's MIME type (without parameters such as charset) is one of
     * mimeTypes, compared without case.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (contentType.equals(mimeType.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    /**
     * Copies the response body into file. The listener gets the content length first (-1 when
     * unknown), then gives the buffer size; after each filled buffer, and after the last part, it
     * is told the bytes copied so far. When it answers true the copy stops and this returns
     * normally, leaving the part copied in the file.
     *
     * @throws IOException The response is an error or the transfer failed.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, TransferListener listener)
            throws IOException {
        try {
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                while (true) {
                    int filled = 0;
                    int n = 0;
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += n;
                    }
                    if (filled > 0) {
                        out.write(buffer, 0, filled);
                        progress += filled;
                        if (listener.onProgress(progress)) break;
                    }
                    if (n < 0) break;
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
