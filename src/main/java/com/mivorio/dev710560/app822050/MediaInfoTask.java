package com.mivorio.dev710560.app822050;

/** {@link TrackInfoStatus} under another name the screens keep a running lookup by. */
public interface MediaInfoTask extends TrackInfoStatus {

    /** {@link ResultItemCallback} of the tag lookups under the names Audio349947 gives it. */
    interface Listener extends ResultItemCallback {
        void onFail();

        void onSuccess(TrackMetadata metadata);

        @Override
        default void onResult(ResultItem result) {
            onSuccess((TrackMetadata) result);
        }

        @Override
        default void onError(String source, int code) {
            onFail();
        }
    }
}
