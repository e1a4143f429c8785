package com.mivorio.dev710560.app822050;

/**
 * {@link MetadataFetchTask.DownloadListener2} under the names Audio349949 gives the status lookup's
 * callback: a failed lookup hands on the empty result. The lookup is run with the track's address
 * alone and knows no item: the stream argument is null, and the screen shows the item the callback
 * was made for.
 */
public interface GetStreamInfoListener extends MetadataFetchTask.DownloadListener2 {
    void onStreamInfoAvailable(AudioItem stream, TrackMetadata trackInfo);

    @Override
    default void onMetadata(TrackMetadata metadata) {
        onStreamInfoAvailable(null, metadata);
    }

    @Override
    default void onError(String source, int code) {
    }
}
