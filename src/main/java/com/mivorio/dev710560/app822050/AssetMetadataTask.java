/*
 * Runs the tag read off the main thread and hands the outcome back to the ResultItemCallback on
 * the main thread: the ResultItem built by ResultItem.fromTags on success, onError(null, -2) when
 * reading fails, or onCancelled when the task is cancelled.
 */
package com.mivorio.dev710560.app822050;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of an asset track, executed with its AssetFileDescriptor (which it closes). */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, ResultItem> implements TrackInfoStatus, MetadataTask {
    private final ResultItemCallback callback;

    public AssetMetadataTask(ResultItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResultItem doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read, and offset and length are passed along because
            // the track can lie inside a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return ResultItem.fromTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever can't read gives null, which onPostExecute turns into the -2
            // error.
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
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
            callback.onError(null, -2);
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
