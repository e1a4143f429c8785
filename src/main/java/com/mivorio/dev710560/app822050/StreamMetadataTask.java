/*
 * Runs the tag lookup on a background thread and reports back on the main thread. doInBackground
 * keeps the address in url and reads the tags through ResultItem.fromTags. A RuntimeException
 * there becomes null, which onPostExecute passes to the callback as onError with code -2.
 */
package com.mivorio.dev710560.app822050;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file, executed with its address. */
public class StreamMetadataTask extends AsyncTask<String, Void, ResultItem> implements TrackInfoStatus, MetadataTask {
    private final ResultItemCallback callback;
    private String url;

    public StreamMetadataTask(ResultItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResultItem doInBackground(String... urls) {
        // Only the first address is used; url is kept for the error report.
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return ResultItem.fromTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // already released
            }
        }
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(url, -2);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so the callback hears only
        // one of the outcomes.
        callback.onCancelled();
    }
}
