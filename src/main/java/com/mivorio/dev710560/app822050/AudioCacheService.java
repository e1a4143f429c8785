/*
 * Keeps an in-memory map of audio items keyed by source URI, tracking each item's status, file
 * path, progress and downloaded flag, and hands the slow work to other services by startService
 * intents. FileDownloader fetches files, AudioCacheSaver writes the map to a named file, and
 * AudioCacheLoader reads one back. Their results come back as broadcasts to three inner receivers,
 * which update the map and re-announce the outcome as AudioCache broadcasts. The cache field is
 * replaced when a load finishes, and the loading, saving and pending file names order a cache
 * switch as save first, then load. onCreate must run before any result arrives, and onDestroy
 * unregisters the receivers, saves the loaded map under its name and drops it.
 */
package com.mivorio.dev710560.app822050;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev710560.app822050.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each TrackInfoLoader method forwards to the current map and falls back to a neutral value (an
 * empty item, empty string, false or NONE) when cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {

    /**
     * Name of the file whose contents are in cache. It stays empty until a LOADED reply matches
     * loadingFileName. switchCache uses it to decide between loading directly and saving first,
     * and onDestroy saves under it.
     */
    private String loadedFileName = "";
    /**
     * Starts as null and becomes empty in onCreate. Replies are matched against it with equals, so
     * only the answer to the latest load request is accepted.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * Cache file requested by switchCache while another one is loaded. It is loaded only after the
     * save of the loaded file ends, whatever the save's outcome.
     */
    private String pendingLoadFileName = "";
    private boolean isLoading;
    private boolean isSaving;
    /**
     * Declared as the interface, but saveCache and the LOADED handler cast it to AudioCacheMap, so
     * it must always hold that type.
     */
    private TrackInfoLoader cache = new AudioCacheMap();
    /**
     * Outside observer. It is told of each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();
    /**
     * Turns FileDownloader broadcasts into status changes on the map and into AudioCache
     * broadcasts. It acts only on URIs that the current map already holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Unlike the other branches this one does not return. The later checks cannot match
            // the same action, so nothing else runs.
            if ("com.mivorio.dev710560.app822050.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FROM_URI");

                // A null or empty URI, or one that the current map does not hold (for example
                // after the map was replaced by a load), is dropped without any broadcast.
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheState.DOWNLOADING);

                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.DOWNLOADING");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", fromUri);
                    msg.putExtra("com.mivorio.dev710560.app822050.extra.TO_PATH", filePath);
                    sendBroadcast(msg);
                }
            }

            if ("com.mivorio.dev710560.app822050.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.TO_PATH");

                    // The flag is set before the status. download() later treats an item as cached
                    // only when this flag is set and the file at its path exists.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);

                    // The autoplay request travels with the download and is handed back here,
                    // defaulting to false when the downloader omits it.
                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);

                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.DOWNLOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", fromUri);
                    msg.putExtra("com.mivorio.dev710560.app822050.extra.TO_PATH", filePath);
                    msg.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(msg);
                }

                return;
            }

            if ("com.mivorio.dev710560.app822050.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }

                return;
            }

            if ("com.mivorio.dev710560.app822050.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheState.ERROR);
                    // The downloader's message is forwarded in the FILE extra. Listeners of the
                    // AudioCache ERROR broadcast see either this text or the empty string that
                    // broadcastError sends.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent msg = new Intent();
                        msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.ERROR");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.mivorio.dev710560.app822050.extra.FILE", errorMessage);
                        sendBroadcast(msg);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Completes a save started by saveCache. Saved, cancelled and error all clear the saving state
     * and then start any pending load, so a switchCache goes ahead even when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev710560.app822050.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME");

                // Only the reply for the file currently being saved counts. A null name or a reply
                // for an earlier save is ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev710560.app822050.extra.FILENAME", fileName);
                    sendBroadcast(msg);

                    isSaving = false;
                    // Cleared before the pending load starts, so a later saveCache of the same
                    // name is not rejected as a duplicate.
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        // loadCache already clears the pending name when it starts that load. This
                        // line also covers its early returns (cache null, or the same name already
                        // loading), so the request is not retried later.
                        pendingLoadFileName = "";
                    }
                }

                return;
            }

            if ("com.mivorio.dev710560.app822050.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    isSaving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

                return;
            }

            if ("com.mivorio.dev710560.app822050.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies the result of a loadCache request. On success the loaded map replaces the current
     * one; on cancel or error the previous map and loadedFileName stay in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev710560.app822050.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The map is replaced wholesale. Changes made to the previous map and its
                    // listener are gone, which is why the listener is attached again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev710560.app822050.extra.AUDIO_CACHE");

                    // A pending switch to the very file that just loaded has been satisfied, so it
                    // is dropped.
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    // Same forwarding as in onCreate: each change becomes a STATUS_CHANGE
                    // broadcast and is then passed to the outside listener, if one is set.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String key, CacheState status) {
                            broadcastStatus(key, status);

                            if (null != listener) {
                                listener.onStatusChanged(key, status);
                            }
                        }
                    });

                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev710560.app822050.extra.FILENAME", fileName);
                    sendBroadcast(msg);

                    isLoading = false;
                    loadingFileName = "";
                }

                return;
            }

            if ("com.mivorio.dev710560.app822050.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME");

                // A cancelled load leaves cache and loadedFileName unchanged. Only the in-flight
                // name is cleared, so the same file can be requested again.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }

                return;
            }

            if ("com.mivorio.dev710560.app822050.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The flag argument exists from API level 33. RECEIVER_NOT_EXPORTED limits the receiver to
     * broadcasts from within the app, and older versions use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the current map to AudioCacheSaver, and the outcome arrives at
     * AudioCacheSaverReceiver. It does nothing for a null or empty name, for a null map, or while
     * the same name is already being saved.
     */
    private void saveCache(String fileName){
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        // A save under a different name overwrites savingFileName, so the reply for the earlier
        // save will then be ignored.
        if (cache == null || fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast holds for the map created in onCreate and for the one taken from a LOADED
        // reply.
        intent.putExtra("com.mivorio.dev710560.app822050.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.mivorio.dev710560.app822050.extra.FILENAME", fileName);
        isSaving = true;
        savingFileName = fileName;
        startService(intent);
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }

        return "";
    }

    @Override
    public final void setListener(StatusListener statusListener) {
        listener = statusListener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * Same as setProgress; the progress value doubles as the playback position.
     */
    public final void savePosition(String fromUri, int progress) {
        setProgress(fromUri, progress);
    }

    @Override
    public final void setProgressWithStatus(String fromUri, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressWithStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true when the request was handled, either because the file is already cached or
     * because FileDownloader was started. It returns false for a null map, an empty URI or
     * unavailable storage. Example: with overwrite false, an item flagged downloaded whose file
     * exists gets READY plus an ALREADY_IN_CACHE broadcast and no download. If the flag is set but
     * the file is gone, a new download starts.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() == 0) {
            return false;
        }

        if (!overwrite && cache.isDownloaded(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            File file = new File(filePath);

            if (file.exists()) {
                cache.setStatus(fromUri, CacheState.READY);
                Intent msg = new Intent();
                msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.ALREADY_IN_CACHE");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", fromUri);
                msg.putExtra("com.mivorio.dev710560.app822050.extra.TO_PATH", filePath);
                msg.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", autoPlay);
                sendBroadcast(msg);
                return true;
            }
        }

        if (!CachePolicy.isStorageAvailable()) {
            return false;
        }

        // QUEUED is set before the downloader starts. cancelDownload ignores this state, so
        // cancelling works only once the downloader reports DOWNLOADING.
        cache.setStatus(fromUri, CacheState.QUEUED);

        final String audioFolderPath = cache.getCachePath();
        File folder = new File(audioFolderPath);
        // Creates the cache folder when it is absent; an existing folder is left as it is.
        folder.mkdirs();
        // A fresh path is generated and stored on the item first. TO_PATH is then read back from
        // the map, so the intent and later getFilePath calls agree.
        String filePath = cache.generateFilePath(fromUri);
        cache.setFilePath(fromUri, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app822050.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.mivorio.dev710560.app822050.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.mivorio.dev710560.app822050.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev710560.app822050.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        return true;
    }

    /**
     * Generic error carrying an empty FILE extra, used when there is neither a message nor a file
     * name to report.
     */
    void broadcastError(){
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev710560.app822050.extra.FILE", "");
        sendBroadcast(msg);
    }

    /**
     * The status is sent as the enum constant's name, a String, together with the item's URI in
     * the FILE extra.
     */
    void broadcastStatus (final String fromUri, final CacheState status) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.STATUS_CHANGE");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev710560.app822050.extra.STATUS", status.name());
        msg.putExtra("com.mivorio.dev710560.app822050.extra.FILE", fromUri);
        sendBroadcast(msg);
    }

    @Override
    public final boolean hasItem(final String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }

        return false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }

        return false;
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        }

        return CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }

        return "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        if (cache != null) {
            return cache.getTempPath(fromUri);
        }

        return "";
    }

    @Override
    public final String generateFilePath(String fromUri) {
        if (cache != null) {
            return cache.generateFilePath(fromUri);
        }

        return "";
    }

    /**
     * Starts AudioCacheLoader for the named file, and the result arrives at
     * AudioCacheLoaderReceiver. It does not save the current map first; switchCache does that. A
     * second request for the name already loading is ignored.
     */
    void loadCache (String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        if (cache == null || fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev710560.app822050.extra.FILENAME", fileName);
        isLoading = true;
        loadingFileName = fileName;
        startService(intent);

        // The pending switch has now been started, so it is cleared here rather than when the load
        // finishes.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    // Saves the currently loaded cache first; the requested one is loaded once saving ends.
    public final void switchCache (String fileName) {
        // fileName must not be null, because its length is read directly. Example: with a.dat
        // loaded, switchCache("b.dat") sets pending to b.dat and saves a.dat. When the saver
        // reports on a.dat, b.dat is loaded. switchCache("a.dat") instead cancels any pending
        // switch, and an empty name does nothing.
        if (fileName.length() > 0) {
            // Nothing has been loaded yet, so there is no map under a name to save first.
            if (loadedFileName == null || loadedFileName.length() == 0){
                loadCache(fileName);
            }
            else {
                if (!fileName.equals(loadedFileName)) {
                    pendingLoadFileName = fileName;
                    saveCache(loadedFileName);
                }
                else {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL action sent to FileDownloader. The downloader's
     * CANCELLED broadcast then sets the status through FileDownloaderReceiver, and items in any
     * other status are left alone.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null) {
            return;
        }

        if (fromUri == null || fromUri.length() == 0) {
            return;
        }

        CacheState status = cache.getStatus(fromUri);

        if (status == CacheState.QUEUED) {
            // Can't cancel while in queue
        }
        else
            if (status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev710560.app822050.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", fromUri);
                startService(intent);
            }
    }

    /**
     * Returns false for a null map, an empty URI, unavailable storage or an item not flagged
     * downloaded, and true otherwise. A true result does not mean the file is gone yet: deletion
     * finishes later in the FileDeleteTask callback, which reports DELETED or ERROR.
     */
    public final boolean deleteAudio(final String fromUri) {
        if (cache == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() == 0) {
            return false;
        }

        if (!CachePolicy.isStorageAvailable()) {
            return false;
        }

        if (!cache.isDownloaded(fromUri)){
            return false;
        }

        final String path = cache.getFilePath(fromUri);

        // With an empty or null path the method still returns true and changes nothing.
        if (path != null && path.length() > 0) {
            File fd = new File(path);

            if(fd.exists()){

                final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean status) {
                        if (!status){
                            Intent msg = new Intent();
                            msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.ERROR");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Unlike broadcastError, this error carries a readable message naming
                            // the path, and puts the item's URI in FILE.
                            msg.putExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
                            msg.putExtra("com.mivorio.dev710560.app822050.extra.FILE", fromUri);
                            sendBroadcast(msg);
                        }
                        else {
                            // The item stays in the map but is marked not downloaded and READY, so
                            // a later download() fetches it again.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheState.READY);

                            Intent msg = new Intent();
                            msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.DELETED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", fromUri);
                            msg.putExtra("com.mivorio.dev710560.app822050.extra.TO_PATH", path);
                            sendBroadcast(msg);
                        }
                    }
                });

                deleteTask.execute(path);

            } else {
                // The file is already missing, so the flags are reset at once and no DELETED
                // broadcast is sent.
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Shared by the loader and saver receivers; the broadcast carries only the file name, not
     * which operation was cancelled.
     */
    void broadcastCancelled (final String fileName) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev710560.app822050.extra.FILENAME", fileName);
        sendBroadcast(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder built around this instance and can call its public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the map's listener and registers the three receivers. Each null check ensures a
     * receiver is registered at most once per instance, and onDestroy undoes the registrations.
     */
    @Override
    public void onCreate () {
        // Create the cache. Will be overwritten by load, if there is a saved cache.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change on the map is broadcast and then passed to the outside listener,
        // which may be set later through setListener.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheState status) {
                broadcastStatus(key, status);

                if (null != listener) {
                    listener.onStatusChanged(key, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app822050.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev710560.app822050.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app822050.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev710560.app822050.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app822050.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset when its receiver starts listening, so only saves
                // requested from now on can be matched.
                isSaving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app822050.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered and savingFileName is cleared before the final save. The
     * duplicate check therefore passes, but this instance never sees the reply. Setting cache to
     * null afterwards makes every getter return its fallback value.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }

        // If nothing was ever loaded, loadedFileName is empty and saveCache returns without
        // saving.
        saveCache (loadedFileName);

        if (cache != null) {
            cache.setListener (null);
        }

        cache = null;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is running,
     * and START_NOT_STICKY means the system does not restart the service after killing it without
     * pending intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev710560.app822050.AudioCache.action.START")) {
            // start
        }
        else if (action.equals("com.mivorio.dev710560.app822050.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                // Default file name used when the extra is absent or empty. LOAD_CACHE falls back
                // to the same name, so a default save and a default load use the same file.
                fileName = "com.mivorio.dev710560.app822050_cache.dat";
            }

            saveCache(fileName);
        }
        else if (action.equals("com.mivorio.dev710560.app822050.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev710560.app822050_cache.dat";
            }

            loadCache(fileName);
        }
        else if (action.equals("com.mivorio.dev710560.app822050.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FROM_URI");
            // Both flags default to false when the extras are missing.
            final boolean overrite = intent.getBooleanExtra("com.mivorio.dev710560.app822050.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
            download(fromUri, overrite, autoplay);
        }
        else if (action.equals("com.mivorio.dev710560.app822050.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FROM_URI");
            deleteAudio(fromUri);
        }

        return START_NOT_STICKY;
    }

    // The other names under which the screens call the members above.

    public final CacheItem getCacheItem(String fromUri) { return getItem(fromUri); }

    public final boolean contains(String fromUri) { return hasItem(fromUri); }

    public final void setPosition(String fromUri, int progress) { setProgress(fromUri, progress); }

    public final void setState(String fromUri, CacheState status) { setStatus(fromUri, status); }

    public final void setCached(String fromUri, boolean downloaded) { setDownloaded(fromUri, downloaded); }

    /**
     * Unlike the no-argument getCachePath, which gives the cache folder, this overload returns one
     * item's file path.
     */
    public final String getCachePath(String fromUri) { return getFilePath(fromUri); }

    public final String getCacheFilePath(String fromUri) { return getFilePath(fromUri); }

    public final String getCachedFilePath(String fromUri) { return getFilePath(fromUri); }

    public final boolean deleteCachedFile(String fromUri) { return deleteAudio(fromUri); }

    public final boolean delete(String fromUri) { return deleteAudio(fromUri); }

    /**
     * Both setters go through switchCache, so the loaded cache is saved before the new one loads.
     */
    public final void setCacheFileName(String fileName) { switchCache(fileName); }

    public final void setCacheFile(String fileName) { switchCache(fileName); }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
