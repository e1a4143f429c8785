package com.mivorio.dev710560.app822050;

/** {@link ResultItemCallback} under the names Audio348932 gives the tag lookups' callback. */
public interface MetadataCallback extends ResultItemCallback {
    void onTaskComplete(ResultItem results);

    void onTaskCanceled();

    @Override
    default void onResult(ResultItem result) {
        onTaskComplete(result);
    }

    @Override
    default void onCancelled() {
        onTaskCanceled();
    }
}
