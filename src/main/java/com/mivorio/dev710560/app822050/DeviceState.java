package com.mivorio.dev710560.app822050;

/** The names under which a screen asks CachePolicy's two questions. */
public class DeviceState {

    public static boolean isStorageReady() { return CachePolicy.isStorageReadable(); }

    public static boolean canDownload() { return CachePolicy.isStorageAvailable(); }
}
