/*
 * Turns a SHOUTcast stream url into its status record. On a background thread it builds the
 * /7.html url on the same host and port, fetches it with a browser User-Agent and parses the body
 * into a TrackMetadata. Every failure goes through fail, which records an error code and yields an
 * empty record. onPostExecute can then report the code with the url first and still always deliver
 * a result. The url and errorCode fields are written in doInBackground and read in onPostExecute,
 * so one instance serves one execution.
 */
package com.selvario.kou.faouzia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page (/7.html) of a SHOUTcast server from the url of one of its streams and
 * parses its seven fields: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title. The listener hears, on the main thread, about a failure first
 * (with the stream url it was given) and then always gets one result, {@link TrackMetadata#empty()}
 * after a failure.
 */
final class Downloader extends InfoTask<String, TrackMetadata> {
    /** No status page: the url is not http(s) or the server does not answer /7.html with 200. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The page could not be read (network error, timeout); worth trying again later. */
    static final int ERROR_IO = -2;
    /** The page was read but is not a 7.html record. */
    static final int ERROR_BAD_STATUS_PAGE = -3;

    /**
     * Used for both connect and read, so a silent server fails with ERROR_IO after about 15 s in
     * either phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    interface DownloadListener {
        void onTrackMetadata(TrackMetadata metadata);

        /** @param url the stream url whose status could not be had */
        default void onError(String url, int code) {
        }
    }

    private final DownloadListener listener;
    private String url;
    /**
     * Stays 0 on success; a non-zero value is the only sign onPostExecute has that the result is
     * the empty placeholder.
     */
    private int errorCode;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first url is used; any extra arguments are ignored.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            String protocol = stream.getProtocol();
            // Other schemes, such as a local file, have no status page to ask for.
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return fail(ERROR_NO_STATUS_PAGE);
            }
            URL status = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // A SHOUTcast v1 server sends the audio stream, not the page, to clients that are
                // not browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(ERROR_NO_STATUS_PAGE);
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs both on the early return and after the read, so no path leaves the
                // connection open.
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            // new URL throws this for an unknown or missing scheme, so such a url counts as having
            // no status page rather than as a network fault.
            return fail(ERROR_NO_STATUS_PAGE);
        } catch (IOException e) {
            return fail(ERROR_IO);
        }
        TrackMetadata metadata = parse(page);
        // A page that is served but does not parse is reported apart from a missing page.
        return metadata != null ? metadata : fail(ERROR_BAD_STATUS_PAGE);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onTrackMetadata(metadata);
    }

    private TrackMetadata fail(int code) {
        errorCode = code;
        return TrackMetadata.empty();
    }

    /** Parses the body of a 7.html page, or returns null when it is not one. */
    private static TrackMetadata parse(String page) {
        // Tags are found case-insensitively in a lowered copy. The indexes are then applied to the
        // original text, so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // When <body> is absent, start is -1 and this search begins at 0, but the start < 0 check
        // below rejects the page anyway.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The song title is the last field and may itself contain commas.
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        // A body with fewer than seven fields, such as a lone title, is not a status record.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // All six leading fields must be integers, in the order current, status, peak, max,
            // unique listeners and bitrate. One non-number rejects the whole page.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
