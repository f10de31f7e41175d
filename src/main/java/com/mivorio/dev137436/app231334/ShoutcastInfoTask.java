package com.mivorio.dev137436.app231334;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a Shoutcast station's status page and reads it into a ShoutcastInfo. The screens hand
 * it the station's stream URL; the status page is "7.html" beside it, so
 * "http://host:port/" asks "http://host:port/7.html" and "http://host:port/jazz/stream" asks
 * "http://host:port/jazz/7.html". The page body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {
    /** The page has no body: it is no status page. */
    private static final int NO_BODY = -1;
    /** The body is not the seven status values. */
    private static final int BAD_BODY = -3;

    public ShoutcastInfoTask(BackgroundTaskListener<ShoutcastInfo> listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        String url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // A Shoutcast server answers browsers with the page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
            return null;
        }
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return badPage(url, NO_BODY);
        }
        // The title is last and may itself hold commas.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length != 7) {
            return badPage(url, BAD_BODY);
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return badPage(url, BAD_BODY);
        }
    }

    /**
     * Reports the station URL through onError, then shows the station as one without data.
     */
    private ShoutcastInfo badPage(String url, int code) {
        errorUrl = url;
        errorCode = code;
        return ShoutcastInfo.empty();
    }
}
