package com.mivorio.dev710560.app822050;

/**
 * {@link ResultItemCallback} under the names Audio349949 gives the status lookup's callback. The
 * lookup is run with the track's address alone and knows no item: the stream argument is null, and
 * the screen shows the item the callback was made for.
 */
public interface GetStreamInfoListener extends ResultItemCallback {
    void onStreamInfoAvailable(AudioItem stream, TrackMetadata trackInfo);

    @Override
    default void onResult(ResultItem result) {
        onStreamInfoAvailable(null, (TrackMetadata) result);
    }
}
