package com.mivorio.dev710560.app822050;

/** {@link Downloader} under the name Audio349010 gives the status lookup of a live stream. */
public class ShoutcastInfoTask extends Downloader {

    /** {@link ResultItemCallback} as Audio349010 hears the status lookup: null when it failed. */
    public interface Listener extends ResultItemCallback {
        void onShoutcastInfo(ShoutcastInfo info);

        @Override
        default void onResult(ResultItem result) {
            onShoutcastInfo(ShoutcastInfo.of(result));
        }

        @Override
        default void onError(String source, int code) {
            onShoutcastInfo(null);
        }
    }

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }
}
