package com.torravex.iamyoustraykids.musickpop;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's figures from the SHOUTcast stats page of its server, /7.html, whose body
 * is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class StreamInfoLoader extends MetadataTask<String, StreamInfo> {

    interface TrackLoadCallback {
        void onStreamInfo(StreamInfo info);

        /**
         * The stream's address and why its page gave nothing: -1 it could not be fetched, -2 the
         * server answered with an error status, -3 it is not a stats page.
         */
        void onError(String uri, int code);
    }

    private static final int TIMEOUT_MS = 5000;
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackLoadCallback callback;
    private String address;
    private int errorCode;

    StreamInfoLoader(TrackLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        address = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(address);
            URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) stats.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 serves this page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -2;
                return null;
            }
            StreamInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = -3;
            }
            return info;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            callback.onStreamInfo(info);
        } else {
            callback.onError(address, errorCode);
            // The dialog opens all the same, without stream figures
            callback.onStreamInfo(StreamInfo.empty());
        }
    }

    private static String read(InputStream in) throws IOException {
        // The page comes without a charset; HTTP's default for text is ISO-8859-1
        try (Reader reader = new InputStreamReader(in, "ISO-8859-1")) {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        }
    }

    /**
     * The page's figures, or null when it is not in the stats page's form. The song title is the
     * rest of the body and may hold commas.
     */
    private static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int online = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            return new StreamInfo(online, currentListeners, uniqueListeners, peakListeners,
                    maxListeners, bitrate, fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
