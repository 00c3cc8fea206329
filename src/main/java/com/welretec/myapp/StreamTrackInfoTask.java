package com.welretec.myapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, {@code <stream url>/7.html}, and gives the
 * listener its TrackResult, or the stream URL with {@link TrackLoader#ERROR_FETCH} when the page
 * can't be fetched and {@link TrackLoader#ERROR_READ} when it can't be read, then the empty result.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackResult> {

    private final TrackLoader.LoadListener listener;
    private String streamUrl;
    private int error;

    public StreamTrackInfoTask(TrackLoader.LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    streamUrl + (streamUrl.endsWith("/") ? "" : "/") + "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer 7.html only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = TrackLoader.ERROR_FETCH;
                return null;
            }
        } catch (IOException e) {
            error = TrackLoader.ERROR_FETCH;
            if (connection != null)
                connection.disconnect();
            return null;
        }
        try {
            String body = read(connection.getInputStream());
            return parse(body.replaceAll("<[^>]*>", "").trim());
        } catch (IOException | RuntimeException e) {
            error = TrackLoader.ERROR_READ;
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /** Body: current, status, peak, max, unique listeners, bitrate, song title (may hold commas). */
    private static TrackResult parse(String body) {
        String[] fields = body.split(",", 7);
        if (fields.length < 7)
            throw new IllegalArgumentException("Not a Shoutcast status: " + body);
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++)
            numbers[i] = Integer.parseInt(fields[i].trim());
        return new TrackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            listener.onError(streamUrl, error);
            // As for a stream already known to fail: the info is shown without stream status.
            result = TrackResult.empty();
        }
        listener.onResult(result);
    }
}
