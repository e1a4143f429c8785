package com.mivorio.dev710560.app822050;

/** {@link TrackInfoStatus} under the name Audio348942 gives a running track-info lookup. */
public interface MetadataTask extends TrackInfoStatus {

    /** {@link ResultItemCallback} as Audio348942 hears the tags of a file: four texts, "" when absent. */
    interface Listener extends ResultItemCallback {
        void onMetadataReceived(String title, String artist, String album, String year);

        @Override
        default void onResult(ResultItem result) {
            onMetadataReceived(result.title, result.artist, result.album, result.year != 0 ? String.valueOf(result.year) : "");
        }
    }
}
