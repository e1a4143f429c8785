package com.mivorio.dev710560.app822050;

/** Another name of TrackInfoLoader, under which a screen holds the cache beside its connection. */
public interface CacheStateListener extends TrackInfoLoader {
}
