package com.mivorio.dev710560.app822050;

/**
 * {@link ResultItemCallback} under the names Audio349949 gives the tag lookups' callback: a failed
 * lookup is onStreamInfoUnavailable. As with {@link GetStreamInfoListener}, the stream argument is
 * null.
 */
public interface GetAssetInfoListener extends ResultItemCallback {
    void onStreamInfoAvailable(AudioItem stream, TrackMetadata trackInfo);

    void onStreamInfoUnavailable(AudioItem stream);

    @Override
    default void onResult(ResultItem result) {
        onStreamInfoAvailable(null, TrackMetadata.of(result));
    }

    @Override
    default void onError(String source, int code) {
        onStreamInfoUnavailable(null);
    }
}
