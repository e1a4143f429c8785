/*
 * Background service that loads, expands and saves a playlist one request at a time. It reports
 * progress through a status kept in shared preferences and reports results through broadcasts.
 * onHandleIntent runs the LOAD, EXPAND and SAVE actions on the worker thread. CANCEL is caught
 * earlier, in onStartCommand, so it can interrupt work already in progress. The playlist produced
 * by a load or expand is held in a static field that later EXPAND and SAVE requests read, so a
 * load normally has to come before them. Each step records its outcome with setStatus before
 * sending a broadcast, so broadcasts carry the current status name.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349010_PlaylistManager extends IntentService {
    /**
     * Latest status held in memory; setStatus also persists it, and broadcastError and the
     * not-loaded broadcast copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread, hence volatile;
     * once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the current expansion, kept in a field for the same reason, so a CANCEL can call
     * its cancel method mid-expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by every instance in the process; written after a successful load or expand, and read
     * by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return getCurrentPlaylist();
    }

    static void setPlaylist(Playlist playlist) {
        setCurrentPlaylist(playlist);
    }

    /**
     * Reads the persisted status, so it works from any component with a context, not only from the
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Delegates to isLoadingOrExpanding, so it is true only while the stored status is LOADING or
     * EXPANDING.
     */
    static boolean hasPlaylist(ContextWrapper contextWrapper) {
        return isLoadingOrExpanding(contextWrapper);
    }

    /**
     * Delegates to isExpanding, so it is true only in the EXPANDING state.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        return isExpanding(contextWrapper);
    }

    /**
     * Delegates to isSavingOrExpanding, so it is true while SAVING or EXPANDING and false once the
     * status is SAVED.
     */
    static boolean isSaved(ContextWrapper contextWrapper) {
        return isSavingOrExpanding(contextWrapper);
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise valueOf turns the stored enum
     * constant name, written by setStatus, back into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is private mode, and the file name matches the one setStatus writes to.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager", 0);
        return sharedPreferences != null && sharedPreferences.contains("STATUS") ?
                PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
                playlistStatus;
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio349010_PlaylistManager() {
        super("Audio349010_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a save
        // started before destroy is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one at a time on a worker thread, so
        // CANCEL is handled here on the main thread to reach the task that is already running.
        if (intent != null && "com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which repeats the cancellation of any pending loader or
            // expander.
            stopSelf();
        }
        // The CANCEL intent is still passed on, so it is also queued and reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are read, so isLoadingOrExpanding reports it
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is one day; a value of 0 or less turns off the
                // staleness check in loadPlaylistFile.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // Cancellation wins even if a playlist came back: the playlist is dropped and
                    // an error broadcast is sent with status CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // On success the status is already FRESH from loadPlaylistFile, and the
                    // playlist becomes the shared current playlist before the LOADED broadcast is
                    // sent.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        // loadPlaylistFile returned null and has already set NOT_FOUND, STALE or
                        // ERROR_LOADING; that status goes into the extra so receivers can tell
                        // these cases apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a fuller playlist from the current one plus four string-array
                // resources whose IDs come in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works on one snapshot even
                // if the field changes meanwhile.
                Playlist soFar = currentPlaylist;
                if (soFar != null) {
                    String playlistID = soFar.id;
                    int filesResID = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename leaves the flag as sent,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ?
                            false :
                            intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // A CANCEL that arrived before this point stops the request here, before any
                    // expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, soFar.id);
                        expandedPlaylist = null;
                        return;
                    } else if (soFar != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id, title, creator, image, annotation and info
                            // from the current playlist; expand then consumes the four arrays, and
                            // getPlaylist returns the result.
                            expander = new Playlist.PlaylistExpander(soFar.id, soFar.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.creator = soFar.creator;
                                playlistExpander.image = soFar.image;
                                playlistExpander.annotation = soFar.annotation;
                                playlistExpander.info = soFar.info;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after expand returns, because a CANCEL may have called
                    // expander.cancel from the main thread during the expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    // EXPANDED is stored and the result replaces the shared current playlist
                    // before the broadcast, so receivers that call getCurrentPlaylist see the new
                    // playlist.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // savePlaylist then moves the status on to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    // A null result means resources were unavailable or the expansion produced
                    // nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                // There is no current playlist to expand, so the error broadcast carries neither a
                // filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if that
                // playlist is null or the filename is null or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    // Returns null if loading failed, was cancelled or the file is stale
    private Playlist loadPlaylistFile(String filename, long validityMillis) {
        // The new loader is stored in the field before loading starts, so a CANCEL can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // The time is taken before loading, so the measured age does not include the load
            // time.
            long timeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled())
                return null;
            else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with the default one-day limit and loader.lastModified 25 hours before now,
            // elapsedMillis is 90000000, which exceeds 86400000, so the status is STALE; a
            // modification time later than now gives a negative age and is also STALE.
            long elapsedMillis = timeMillis - loader.lastModified;
            if (validityMillis > 0L && (elapsedMillis < 0L || elapsedMillis > validityMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is written only after getPlaylist returns.
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return playlist;
        } catch (FileNotFoundException fileNotFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException iOException) {
            iOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every failure path, including a null playlist, a null or empty filename and an I/O
        // error, falls through to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save runs through a loader built around the playlist and stored in the field;
            // onDestroy can see it, but leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                // SAVED is written only after save returns without throwing.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The volatile field serves this instance, while the preference copy lets the static getStatus
     * read the status from other components.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager", 0);
        if (sharedPreferences == null)
            return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null)
            return;
        editor.putString("STATUS", playlistStatus.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows
        // this call.
        editor.commit();
    }

    /**
     * Filename and playlist ID extras are added only when non-null; the status extra is always
     * present and carries the status set just before the call.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", fileName);
        if (playlistID != null)
            intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(intent);
    }
}
