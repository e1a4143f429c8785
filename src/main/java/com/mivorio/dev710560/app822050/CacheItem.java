package com.mivorio.dev710560.app822050;

/**
 * What the cache knows of one track, as AudioCacheService.getItem hands it out. An item does not
 * change: the cache replaces it on every update. {@code status} is another name of {@code state};
 * {@code cached} and {@code isDownloaded} are other names of {@code downloaded}.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public final CacheState state;
    public final CacheState status;
    public final boolean downloaded;
    public final boolean cached;
    public final boolean isDownloaded;
    public final int progress;
    public final String filePath;

    public CacheItem(CacheState state, boolean downloaded, int progress, String filePath) {
        this.state = state;
        this.status = state;
        this.downloaded = downloaded;
        this.cached = downloaded;
        this.isDownloaded = downloaded;
        this.progress = progress;
        this.filePath = filePath;
    }

    public static CacheItem empty() {
        return new CacheItem(CacheState.NONE, false, 0, "");
    }
}
