/*
 * doInBackground fetches the status page on a worker thread and hands the text to parse. Parse
 * reads the body into a ShoutcastInfo, with the values taken in the page's order. A bad URL,
 * failed connection, non-200 answer or malformed body all give the shared empty info.
 */
package com.brameto.lagujikustikoffline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a SHOUTcast v1 live stream from the server's 7.html page, at the stream's
 * host and port. Its body holds seven comma-separated values: current listeners, server status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title (which may itself
 * contain commas).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    /** Enough for the status page; a server that sends its stream instead is cut off here */
    private static final int MAX_PAGE_CHARS = 8192;

    ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            // The page is always asked for over http, on the stream's host and port. A stream URL
            // with no port gives getPort -1, which makes URL fall back to the default http port
            // 80.
            URL statusPage = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();

            try {
                // SHOUTcast v1 serves the status page to browsers only; other clients get the
                // stream
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Connecting and each read may each wait up to ten seconds before throwing
                // SocketTimeoutException.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // Any answer other than 200 is treated as no info, and its body is not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.empty();
                }

                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;

                // The length check runs before each read, so the page can end up to one buffer,
                // 1023 chars, past the limit. The loop also stops early when the task is
                // cancelled, and a cancelled task never reaches the listener.
                while (page.length() < MAX_PAGE_CHARS && !isCancelled() &&
                        (count = reader.read(buffer)) > 0) {
                    page.append(buffer, 0, count);
                }

                return parse(page.toString());
            } finally {
                // Runs after both the early return and the parse, so the connection is always
                // released.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
    }

    /**
     * The values in the page's body, or empty info when the body is not seven values with six
     * numbers first.
     */
    static ShoutcastInfo parse(String page) {
        // The tag search ignores case, so <BODY> is found too; the values are cut from the
        // original text, so the title keeps its case.
        String lowerCase = page.toLowerCase(Locale.US);
        int start = lowerCase.indexOf("<body>");
        // When start is -1, indexOf treats the negative start as 0; the check below rejects that
        // case anyway.
        int end = lowerCase.indexOf("</body>", start);

        if (start < 0 || end < 0) {
            return ShoutcastInfo.empty();
        }

        // The limit of 7 keeps commas inside the title: 12,1,40,100,9,128,Song, Live gives the
        // title "Song, Live", 12 current listeners, status 1, a peak of 40, a maximum of 100, 9
        // unique listeners and a bitrate of 128.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);

        // A body with fewer than six commas is not a status line.
        if (values.length < 7) {
            return ShoutcastInfo.empty();
        }

        ShoutcastInfo info = new ShoutcastInfo(values[6].trim());

        // Any value that is not a number discards the whole result, so partly filled info is never
        // returned.
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.serverStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }

        return info;
    }
}
