package com.mivorio.dev710560.app822050;

/** {@link Downloader} (the status of a live stream) under the names some audio screens give it. */
public class MetadataFetchTask extends Downloader implements TrackInfoTask {

    public interface Listener extends ResultItemCallback {
        void onMetadataFetched(ResultItem metadata);

        @Override
        default void onResult(ResultItem result) {
            onMetadataFetched(result);
        }
    }

    public MetadataFetchTask(ResultItemCallback callback) {
        super(callback);
    }
}
