/*
 * Loads a playlist from a file, expands the current playlist with track data from string-array
 * resources, and saves it, reporting each outcome as a broadcast. Requests run one at a time on
 * the IntentService worker thread through onHandleIntent, while cancel requests are caught on the
 * main thread in onStartCommand and flag the running loader or expander. Each phase change goes
 * through setStatus into both a volatile field and shared preferences, so the static helpers can
 * check progress from any context. The loaded or expanded playlist lives in a static field shared
 * across instances, and expand works on whatever load or setCurrentPlaylist stored there, so a
 * playlist must be set before expanding.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349953_PlaylistManager extends IntentService
{
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app822050.Audio349953.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app822050.Audio349953.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app822050.Audio349953.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app822050.Audio349953.PlaylistManager.action.SAVE";

    /**
     * Used as the load source and the save target, and echoed back in broadcasts so receivers can
     * match a result to its request.
     */
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for a loaded playlist, read as a long. When absent it defaults to 86400000 ms (one
     * day). Zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays passed to the expander. Each reads as 0 when the
     * extra is missing.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the last status name, so other instances and components can read
     * it through readStatus.
     */
    public static final String PREFS_NAME =
        "com.mivorio.dev710560.app822050.Audio349953.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    public static final String EXTRA_STATUS =
        "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app822050.Audio349953.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app822050.Audio349953.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =  "com.mivorio.dev710560.app822050.Audio349953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app822050.Audio349953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app822050.Audio349953.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * These fields are volatile because onHandleIntent assigns them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and can be reached through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value given to setStatus. Error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio349953_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio349953_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    /**
     * Returns a playlist only when the load finished without cancel or error and its timestamp is
     * within maxAgeMilliSecs. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. On a cancel, or on a loader error without an exception, status keeps whatever
     * the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Time is captured before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( !loader.isCancelled() && !loader.hasError())
                {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 3600000 ms before now gives age
                    // 3600000, which is FRESH. A timestamp later than now gives a negative age,
                    // which is STALE.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN when no status has been written yet. Otherwise it turns the stored name back
     * into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper base)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = base.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * These predicates read the persisted status, not the instance field, so callers outside the
     * service see the latest committed phase.
     */
    static boolean isExpanding(ContextWrapper base)
    {
        PlaylistStatus status = readStatus(base);
        return (status == PlaylistStatus.EXPANDING) ? true : false;
    }
    static boolean isLoadingOrExpanding(ContextWrapper base)
    {
        PlaylistStatus status = readStatus(base);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper base)
    {
        PlaylistStatus status = readStatus(base);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. Every other path ends in ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        int err = -1;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            err = 0;
            // SAVING is set before the write, so isSavingOrExpanding reports true while the file
            // is written and onDestroy leaves the save running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with this saver, so a cancel during the save reaches this
            // object.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    err = -1;
                }
                if (err == 0)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    // Returns early so the success path skips the error status and broadcast
                    // below.
                    return;
                }
            }
            else
            {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * is sent.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // Store status in SharedPrefernces for this and other instance to check easily
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which phase failed (for example
     * CANCELLED_LOADING or ERROR_SAVING).
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect on the running job
     * at once instead of waiting in the queue behind it. The intent is still passed to super and
     * queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Never reset, so any later load or expand handled by this instance reports
                // cancelled.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while status is SAVING, so a save in progress can finish when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Runs on the worker thread, one intent at a time. An unknown action or a null intent does
        // nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Any cancel flag outweighs the result: even a loaded playlist is dropped and
                // CANCELLED_LOADING is reported instead.
                if (!cancelled &&
                     (loader == null || !loader.isCancelled()) &&
                     (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported an error
                        // without an exception.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on the shared playlist. When none is set, it fails with
                // ERROR_EXPANDING and no ids.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;

                // The id is kept apart so the error broadcasts below can name the playlist.
                String unexpandedPlaylistId = unexpanded.id;
                String filename = null;
                boolean saveAfter = false;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save flag is only read for a non-empty filename. A missing filename is null,
                // which passes this check, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel that arrived before expansion started stops here, before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                }
                else
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field so onStartCommand or onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Playlist-level metadata is copied from the unexpanded playlist, so
                            // the expanded one keeps it.
                            expander.creator = unexpanded.creator;
                            expander.info = unexpanded.info;
                            expander.annotation = unexpanded.annotation;
                            expander.image = unexpanded.image;

                            // The four arrays are passed in matching order. expanded stays null if
                            // resources or the expander were unavailable.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).getResult();
                        }
                    }
                }

                // A cancel during expansion outweighs any result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }

                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers and a
                        // following save see the expanded playlist.
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(broadcast);
                    }
                    // If Save after expanding is set in extras then save
                    // current playlist to file with name provided
                    if (saveAfter)
                    {
                        // Runs after the expanded broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the playlist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save currentPlaylist if there are no errors
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action))
            {
                // Do nothing
            }
        }
    }
}
