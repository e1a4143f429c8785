package com.mivorio.dev710560.app822050;

/** {@link ResultItemCallback} under the names Audio348932 gives the status lookup's callback. */
public interface RequestCallback extends ResultItemCallback {
    void onBadRequest(String url);

    void onRequestComplete(ResultItem results);

    @Override
    default void onResult(ResultItem result) {
        onRequestComplete(result);
    }

    @Override
    default void onError(String source, int code) {
        onBadRequest(source);
        onRequestComplete(ResultItem.empty());
    }
}
