package com.mivorio.dev710560.app822050;

/** {@link TrackInfoStatus} under the name several screens give a running track-info lookup. */
public interface TrackInfoTask extends TrackInfoStatus {

    /**
     * {@link ResultItemCallback} as Audio348952 hears a lookup: the result as a TrackMetadata, or
     * null with the address whose status page could not be read (null for a file).
     */
    interface Callback extends ResultItemCallback {
        void onResult(String htmlText, TrackMetadata result);

        @Override
        default void onResult(ResultItem result) {
            onResult(null, TrackMetadata.of(result));
        }

        @Override
        default void onError(String source, int code) {
            onResult(source, null);
        }
    }
}
