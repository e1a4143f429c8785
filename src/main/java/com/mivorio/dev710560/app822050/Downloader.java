/*
 * Fetches a stream server's status page in the background and hands the parsed result to the
 * callback on the main thread. doInBackground records the address and an error code in fields, and
 * onPostExecute reads them to choose between onResult and onError: -3 for a non-200 answer, -2 for
 * a failed connection or read, -1 for a page that parseStatus rejects.
 */
package com.mivorio.dev710560.app822050;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live SHOUTcast stream: executed with the stream's address, it fetches the
 * server's /7.html page and hands its status line on as a {@link ResultItem}, or reports an error
 * (see {@link ResultItemCallback#onError}).
 */
public class Downloader extends AsyncTask<String, Void, ResultItem> implements TrackInfoStatus, MetadataTask {

    /** {@link ResultItemCallback} as Audio348942 names it: an error hands nothing on. */
    public interface Listener extends ResultItemCallback {
        void onError();

        @Override
        default void onError(String source, int code) {
            onError();
        }
    }

    private final ResultItemCallback callback;
    private String url;
    private int errorCode;

    public Downloader(ResultItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResultItem doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops at the end of the stream, on cancel, or once the page holds 64
                // KiB; the size is checked before each write, so up to 4095 bytes more may get in.
                for (int n = in.read(buffer); n != -1 && page.size() < 65536 && !isCancelled(); n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
            }
            ResultItem result = ResultItem.parseStatus(page.toString("UTF-8"));
            errorCode = result == null ? -1 : 0;
            return result;
        } catch (IOException | RuntimeException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            // errorCode stays 0 only when a result came back, so a null result always carries a
            // negative code.
            callback.onError(url, errorCode);
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task skips onPostExecute, so this is the callback's only notice.
        callback.onCancelled();
    }
}
