package com.mivorio.dev710560.app822050;

/**
 * {@link ResultItemCallback} as Audio349951 takes the tags of a file: as text, the year "" when
 * unknown.
 */
public interface MetadataTaskCallback extends ResultItemCallback {
    void onResult(String title, String album, String artist, String year);

    @Override
    default void onResult(ResultItem result) {
        onResult(result.title, result.album, result.artist, result.year > 0 ? Integer.toString(result.year) : "");
    }
}
