package com.mivorio.dev710560.app822050;

import com.mivorio.dev710560.app822050.CacheItem.CacheState;

/**
 * Told of every change of a cache item's state. AudioCacheService sets one on its cache to turn
 * the changes into STATUS_CHANGE broadcasts.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheState status);
}
