package com.mivorio.dev710560.app822050;

import android.os.Environment;

/**
 * When the track cache may be used. Downloaded tracks live on the shared (external) storage, so
 * downloading needs it mounted writable, and a downloaded file counts only while the storage can
 * be read. The other names are those under which the screens ask the same two questions.
 */
public class CachePolicy {

    /** True when the storage is mounted writable: files can be downloaded into the cache. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the storage can be read: a downloaded file still counts. */
    public static boolean isStorageReadable() {
        return isStorageAvailable() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    public static boolean keepDownloads() { return isStorageReadable(); }

    public static boolean isCacheEnabled() { return isStorageReadable(); }

    public static boolean canDelete() { return isStorageReadable(); }

    public static boolean isAutoDeleteEnabled() { return isStorageReadable(); }

    public static boolean autoDownload() { return isStorageAvailable(); }

    public static boolean isAutoDownload() { return isStorageAvailable(); }

    public static boolean isAutoDownloadEnabled() { return isStorageAvailable(); }

    public static boolean isDownloadAllowed() { return isStorageAvailable(); }

    public static boolean isQueuedDownloadEnabled() { return isStorageAvailable(); }

    public static boolean canQueue() { return isStorageAvailable(); }
}
