package com.mivorio.dev710560.app822050;

import com.mivorio.dev710560.app822050.CacheItem.CacheState;

/**
 * The audio track cache: one CacheItem per track URI, with its state, its downloaded flag, its
 * progress and the path of its file in the cache folder. AudioCacheMap holds the items;
 * AudioCacheService hands every call on to its AudioCacheMap.
 */
public interface TrackInfoLoader {

    CacheItem getItem(String fromUri);

    String getCachePath();

    void setListener(StatusListener statusListener);

    void setProgress(String fromUri, int progress);

    void setProgressWithStatus(String fromUri, int progress, CacheState status);

    void setStatus(String fromUri, CacheState status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    String generateFilePath(String fromUri);

    /** {@link ResultItemCallback} under the name Audio349049 gives it. */
    interface Listener extends ResultItemCallback {
        void onTrackInfo(ResultItem trackInfo);

        @Override
        default void onResult(ResultItem result) {
            onTrackInfo(result);
        }
    }
}
