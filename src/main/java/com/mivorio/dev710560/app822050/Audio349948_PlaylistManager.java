package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * step's status is persisted so other components can poll it through the static helpers, and each
 * outcome is reported by broadcast.
 */
public class Audio349948_PlaylistManager extends IntentService {

    // Static data for current playlist being processed.
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives this service instance. LOAD and EXPAND replace it, and SAVE
     * writes whatever it holds at that moment.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // For thread safety.
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Never cleared once set, so every later LOAD or EXPAND handled by this instance takes its
     * cancelled path.
     */
    private volatile boolean cancelled;

    // Current loading status; starting state is unknown.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Default constructor.
    public Audio349948_PlaylistManager() {
        super("Audio349948_PlaylistManager");
    }

    /**
     * A convenience method for peeking at the current (last set) status of a playlist's loading.
     * @param context The caller's context, used to access named persisted preferences.
     * @return The current status of the loader (as of when it last set it), or
     * PlaylistStatus.UNKNOWN if the status is not available.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Set up return value; starting state is unknown).
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        // Get current status (as of last time set).
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev710560.app822050.Audio349948.PlaylistManager", Context.MODE_PRIVATE);
        // A status that was never written leaves the result as UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored text is not a constant name. setStatus always stores
            // name(), so values it wrote parse back.
            currentStatus = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return currentStatus;
    }

    /**
     * A convenience method for quickly checking if a context is in the process of expanding a
     * playlist (as far as this class knows).
     * @param context The caller's context, used to access named persisted preferences.
     * @return true if the most recent prior status was EXPANDING; otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * A convenience method for quickly checking if a context is in the process of loading or
     * expanding a playlist (as far as this class knows).
     * @param context The caller's context, used to access named persisted preferences.
     * @return true if the most recent prior status was EXPANDING or LOADING; otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING || status == PlaylistStatus.LOADING);
    }

    /**
     * A convenience method for quickly checking if a context is in the process of saving or
     * expanding a playlist (as far as this class knows).
     * @param context The caller's context, used to access named persisted preferences.
     * @return true if the most recent prior status was EXPANDING or SAVING; otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING);
    }

    /**
     * Writes out a playlist and broadcasts the result.
     * @param playlist The playlist to save to local storage.
     * @param filename The name of the file on local storage where the saved playlist will be
     * written.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Sanity check.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Init if necessary.
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so a CANCEL can reach it. onDestroy leaves the loader alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                // Calling loader for saving.
                playlistLoader.save(this, filename);
                // SAVED is set before the broadcast, so a receiver calling readStatus already sees
                // it.
                setStatus(PlaylistStatus.SAVED);

                // Notify callers.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(broadcastIntent);

                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException. A null filename
        // is left out of the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Loads a playlist. This method wraps the loading process in try/catch clauses that map
     * various loading outcomes to an appropriate status/return value.
     * @param filename Name of file to be loaded from local storage.
     * @param maxAgeInMilliseconds The maximum age, in milliseconds, that the playlist data can
     * have in order to be considered "fresh" (i.e., not stale). If zero or less, any age is
     * accepted. If stale, no loading occurs.
     * @return The loaded playlist if fresh; otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {

            PlaylistStatus loadingStatus;
            // FileNotFoundException is caught before its superclass IOException; reversing the
            // order would report a missing file as ERROR_LOADING.
            try {
                // Capture load attempt time.
                long currentTimeMillis = System.currentTimeMillis();

                // Loading what's locally persisted.
                playlistLoader.load(this, filename);

                // Only use the result if the loader was neither cancelled nor failed.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // The time is captured before load() runs. With the default maxAge of 86400000
                    // ms, data stamped 90000000 ms earlier is STALE. A negative age, meaning a
                    // timestamp later than now, also counts as stale, but only when maxAge is
                    // above zero.
                    long taskRunningTime = currentTimeMillis - playlistLoader.timestamp;
                    if (maxAgeInMilliseconds > 0L && (taskRunningTime < 0L || taskRunningTime > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                // A failed loader sets ERROR_LOADING. A cancelled loader returns null without
                // touching the status, so it stays LOADING.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException fnfe) {
                // The file probably hasn't been written to local storage yet.
                loadingStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe) {
                // Default error status if other issue.
                ioe.printStackTrace();
                loadingStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Only NOT_FOUND and ERROR_LOADING get here. onHandleIntent later reads this status
            // into the NOT_LOADED broadcast.
            setStatus(loadingStatus);
        }
        return playlist;
    }

    /**
     * Stops on-going loading (unless saving) and on-going expanding, if any.
     */
    @Override
    public void onDestroy() {

        // Stop on-going loading, if any.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Skipped while saving so an in-progress write is not cut off.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Stop on-going expanding, if any.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService class provides a handler thread for running tasks sequentially.
     * @param intent The action in the intent specifies the kind of processing work to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Sanity check.
        if (intent == null) {
            // A null intent is ignored and the persisted status is left unchanged.
            return;
        }

        // Get action field.
        String action = intent.getAction();

        // Perform action.
        if ("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.action.LOAD"
                .equals(action)) {

            // Init if necessary.
            setStatus(PlaylistStatus.LOADING);

            // Get the name of the file which holds the playlist to load.
            String filename = intent.getStringExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
            // An absent extra defaults to 86400000 ms, which is 24 hours.
            long maxAgeInMilliseconds = intent.getLongExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load playlist.
            Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

            // Bail if cancelled.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                // Checked after loading, so even a successful load is discarded once any of the
                // three flags is set.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load succeeded.
            else if (playlist != null) {

                // Set current playlist static reference.
                if (playlist != null) {
                    // Notify callers.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set current playlist.
                    currentPlaylist = playlist;

                    // currentPlaylist is assigned before sendBroadcast, so receivers calling
                    // getCurrentPlaylist get the new playlist. The status stays FRESH as set by
                    // loadPlaylist.
                    broadcastIntent.putExtra(
                            "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                }
            }

            // Load failed.
            else {

                // Notify callers.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // This carries the reason the load failed: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(
                        "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS",
                        status.name());

                broadcastIntent.putExtra(
                        "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(broadcastIntent);
            }
        }
        else if ("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.action.EXPAND"
                .equals(action)) {

            // Init if necessary.
            setStatus(PlaylistStatus.EXPANDING);

            // A local snapshot, so reassigning the static field during expansion does not change
            // the source.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String currentPlaylistId = sourcePlaylist.id;
            // All four resource ids must name string arrays. An absent extra yields 0, and
            // getStringArray(0) throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
            // An empty filename disables saving. A null filename still passes this check, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

            // Expand playlist.
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                playlist = null;
                return;
            }
            else if (sourcePlaylist != null) {

                // Get resources for expansion.
                Resources resources = getResources();
                if (resources != null) {

                    // Expand the selected playlist.
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                            sourcePlaylist.name);
                    if (playlistExpander != null) {

                        // Read the track arrays from the given resources.
                        String[] filesArray = resources.getStringArray(filesResId);
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                        // Expand using the set resources.
                        Playlist.PlaylistExpander expander = playlistExpander;
                        // The expanded playlist keeps the source's artist, genre, album and image.
                        expander.artist = sourcePlaylist.artist;
                        expander.genre = sourcePlaylist.genre;
                        expander.album = sourcePlaylist.album;
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        playlist = expander
                                .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                    }
                    else {
                        playlist = null;
                    }
                }
            }

            // Bail if cancelled.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }

            // Expand succeeded.
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Set current playlist static reference, notify callers.
                if (playlist != null) {

                    // Notify callers.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set current playlist.
                    currentPlaylist = playlist;

                    // Receivers get the id of the new playlist, which is now also currentPlaylist.
                    broadcastIntent.putExtra(
                            "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    sendBroadcast(broadcastIntent);
                }

                // Optionally, save the expanded playlist.
                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast, moving the status on to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
            // Expand failed.
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        }
        else if ("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.action.SAVE"
                .equals(action)) {

            // Init if necessary.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
            // A null currentPlaylist ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if ("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.action.CANCEL"
                .equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Sets the processing status for the service and persists it in the named shared
     * preferences.
     * @param newStatus The new status to set.
     */
    private void setStatus(PlaylistStatus newStatus) {

        // Update status.
        this.status = newStatus;

        // Access named persisted private preferences.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app822050.Audio349948.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {

            // Get preferences editor.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so readStatus in another component sees the value
                // as soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts a playlist processing error (load, expand, save).
     * @param filename The file for which there was error.
     * @param currentPlaylistId The ID of the playlist for which there was an error.
     */
    private void broadcastError(String filename, String currentPlaylistId) {

        // Notify callers.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status as of this call, so callers must call setStatus first.
        broadcastIntent.putExtra(
                "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (currentPlaylistId != null) {
            broadcastIntent.putExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID",
                    currentPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Handles cancel requests right away, before the intent is queued for onHandleIntent():
     * flags the service as cancelled, stops on-going loading and expanding and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String stringExtra = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.action.CANCEL".equals(stringExtra)) {
                // This runs on the main thread, ahead of the queue, so it can reach work already
                // running on the worker thread.
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping the service also drops any intents still queued behind the current one.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
