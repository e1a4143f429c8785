package com.mivorio.dev710560.app822050;

/** {@link TrackInfoStatus} under the name Audio349030 gives a running track-info lookup. */
public interface MediaInfoTask extends TrackInfoStatus {

    /** {@link ResultItemCallback} of the tag lookups under the names Audio349947 gives it. */
    interface Listener extends ResultItemCallback {
        void onFail();

        void onSuccess(TrackMetadata metadata);

        @Override
        default void onResult(ResultItem result) {
            onSuccess(TrackMetadata.of(result));
        }

        @Override
        default void onError(String source, int code) {
            onFail();
        }
    }
}
