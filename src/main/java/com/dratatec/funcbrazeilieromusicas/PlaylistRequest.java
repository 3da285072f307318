/*
 * Downloads a playlist on its own worker thread, collects its stream entries as absolute URLs and
 * hands the outcome to a listener through a Handler on the main looper. start() is the only entry
 * point, and fetch() runs entirely on the worker. The worker shares only the fixed url and
 * listener with the caller. Any IOException becomes an ERROR_FETCH message, and a body that yields
 * no URL becomes ERROR_PARSE. Both callbacks are posted together in one Runnable, so onMessage
 * always comes first and the two never interleave with other main-thread work.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a remote playlist (m3u or pls) over HTTP on a worker thread and parses its stream URLs.
 * The listener is called on the main thread: onMessage for an error, then always onResult.
 */
public class PlaylistRequest {
    public interface Listener {
        void onResult(PlaylistResult result);

        /**
         * The code is ERROR_FETCH or ERROR_PARSE from this class, and the message is the exception
         * text or the "No stream in" text built in fetch().
         */
        void onMessage(String message, int code);
    }

    /** The playlist could not be fetched. */
    public static final int ERROR_FETCH = -1;
    /** The playlist was fetched but holds no stream. */
    public static final int ERROR_PARSE = -3;

    private final String url;
    private final Listener listener;
    /**
     * Built at construction on the main looper, so every callback posted through it runs on the
     * main thread whatever thread called start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PlaylistRequest(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Each call starts a new thread and a new fetch, so calling it twice fetches twice and calls
     * the listener twice.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, "PlaylistRequest").start();
    }

    private void fetch() {
        final PlaylistResult result = new PlaylistResult();
        String message = null;
        int code = 0;
        try {
            final URL base = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                // Any status other than 200, such as 404, becomes an IOException reading "HTTP
                // 404: " followed by the url, which the catch below reports as ERROR_FETCH.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // pls: the FileN= entries, its other keys skipped; m3u: every line but comments.
                    if (line.matches("(?i)File\\d+=.*")) {
                        result.urls.add(new URL(base, line.substring(line.indexOf('=') + 1).trim()).toString());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !line.matches("\\w+=.*")) {
                        // A relative m3u line resolves the same way, so "ao_vivo?q=1" takes the
                        // playlist's host. A line that is no valid URL throws
                        // MalformedURLException, an IOException, which throws away everything
                        // collected so far.
                        result.urls.add(new URL(base, line).toString());
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            // This is reached only after a successful fetch, so an empty list means the body held
            // no entry, as with a pls of only "[playlist]" and "NumberOfEntries=0".
            if (result.urls.isEmpty()) {
                message = "No stream in " + url;
                code = ERROR_PARSE;
            }
        } catch (IOException e) {
            // Clearing here means a failed request always reports an empty result, even when some
            // lines were parsed before the error.
            result.urls.clear();
            // Some IOExceptions carry no message, and toString still gives at least the
            // exception's class name.
            message = e.getMessage() != null ? e.getMessage() : e.toString();
            code = ERROR_FETCH;
        }
        // Copied into final locals so the anonymous Runnable can capture them.
        final String finalMessage = message;
        final int finalCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finalMessage != null) {
                    listener.onMessage(finalMessage, finalCode);
                }
                listener.onResult(result);
            }
        });
    }
}
