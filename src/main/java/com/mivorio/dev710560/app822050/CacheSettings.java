package com.mivorio.dev710560.app822050;

/** The names under which some screens ask CachePolicy's two questions. */
public class CacheSettings {

    public static boolean isCachingEnabled() { return CachePolicy.isStorageReadable(); }

    public static boolean isCacheEnabled() { return CachePolicy.isStorageReadable(); }

    public static boolean isAutoDownloadEnabled() { return CachePolicy.isStorageAvailable(); }
}
