/*
 * Static aliases that pass each question straight to CachePolicy and keep no state of their own;
 * the methods fall into two groups by which CachePolicy check answers them.
 */
package com.mivorio.dev710560.app822050;

/** The names under which some screens ask CachePolicy's two questions. */
public class NetworkState {

    /**
     * This and the next four names, isWifi included, all return CachePolicy.isStorageReadable(),
     * so they answer alike.
     */
    public static boolean shouldKeepCached() { return CachePolicy.isStorageReadable(); }

    public static boolean isStorageReady() { return CachePolicy.isStorageReadable(); }

    public static boolean isWifiOnly() { return CachePolicy.isStorageReadable(); }

    public static boolean canVerifyCache() { return CachePolicy.isStorageReadable(); }

    public static boolean isWifi() { return CachePolicy.isStorageReadable(); }

    /**
     * From here to the end every name returns CachePolicy.isStorageAvailable(); isConnected and
     * isWifiConnected check no network here.
     */
    public static boolean isStorageAvailable() { return CachePolicy.isStorageAvailable(); }

    public static boolean allowsAutoDownload() { return CachePolicy.isStorageAvailable(); }

    public static boolean isConnected() { return CachePolicy.isStorageAvailable(); }

    public static boolean isWifiConnected() { return CachePolicy.isStorageAvailable(); }

    public static boolean isAutoCacheEnabled() { return CachePolicy.isStorageAvailable(); }

    public static boolean isAutoDownloadEnabled() { return CachePolicy.isStorageAvailable(); }

    public static boolean canDownloadQueued() { return CachePolicy.isStorageAvailable(); }
}
