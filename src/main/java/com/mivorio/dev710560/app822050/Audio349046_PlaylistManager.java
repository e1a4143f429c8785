/*
 * A background service that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and saves it back, reporting each outcome through broadcasts.
 * Intents arrive through onStartCommand on the main thread. onHandleIntent then handles them one
 * at a time on the IntentService worker thread, except CANCEL, which takes effect at once in
 * onStartCommand by flagging the running loader or expander. Every step writes its PlaylistStatus
 * to private shared preferences, so the static getters can report progress to other components
 * that hold only a context. The loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE read as their input, so a prior LOAD, EXPAND or setPlaylist call must put one there
 * first.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349046_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last persisted status for this instance. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread, and broadcastError copies its
     * name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with the static accessors; it
     * lives only in memory, unlike the persisted status, so it is gone once the process ends.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Both the expander and the loader are assigned on the worker thread and read on the main
     * thread by onStartCommand and onDestroy to cancel running work, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a CANCEL intent in onStartCommand, it stays set for the rest of this instance's
     * life, so any LOAD or EXPAND this instance handles afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio349046_PlaylistManager()
    {
        super("Audio349046_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @SuppressWarnings("WeakerAccess")
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * with a context. With no stored value it yields UNKNOWN, and Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static void setPlaylist(Playlist playlist)
    {
        setCurrentPlaylist(playlist);
    }

    static Playlist getPlaylist()
    {
        return getCurrentPlaylist();
    }

    static boolean isRunning(ContextWrapper context)
    {
        return isLoadingOrExpanding(context);
    }

    static boolean isExpanded(ContextWrapper context)
    {
        return isExpanding(context);
    }

    static boolean isSaving(ContextWrapper context)
    {
        return isSavingOrExpanding(context);
    }

    /**
     * Example: a stored EXPANDING makes both this method and isSavingOrExpanding return true,
     * while LOADING makes only this one true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Load the specified playlist.
     *
     * @param filename Filename of the playlist to load.
     * @param maxAgeMS Maximum age in ms for the playlist; an older playlist, or one whose age can not be determined, is not parsed. Zero or less disables the check.
     * @return Playlist loaded or null if it's not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before the file is read, so time spent reading does not count
                // toward the computed age.
                long now = System.currentTimeMillis();

                loader.read(this, filename);

                // Nothing is parsed if reading was cancelled or failed; the caller checks for cancellation.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Worked example with the default limit of 86400000 ms: a file stamped 3600000
                    // ms before now has age 3600000 and is parsed as FRESH. One stamped 90000000
                    // ms before now, or stamped after now (negative age), is marked STALE and null
                    // is returned.
                    long age = now - loader.timestamp;
                    // If max age is not specified, or it's no older than the max age, then parse it.
                    if ((maxAgeMS <= 0) || ((age >= 0) && (age <= maxAgeMS)))
                    {
                        playlist = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loader.isCancelled())
                {
                    // A cancelled read leaves the status at LOADING, so onHandleIntent can set
                    // CANCELLED_LOADING itself.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because it is a subclass of it. A missing file gets
                // its own NOT_FOUND status, which the caller's PLAYLIST_NOT_LOADED broadcast then
                // carries.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it. It then reports either SAVED with a
     * PLAYLIST_SAVED broadcast carrying the filename, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, in which case the broadcast carries no FILENAME extra.
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this save's loader; onDestroy skips
            // cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first and then commits synchronously, so a broadcast sent right after this
     * call, and any getStatus reader, sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Must be called after setStatus, because the STATUS extra is taken from the current field;
     * the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null)
        {
            i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(i);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Cancels work left running when the service is torn down, by setting the loader's state
        // directly and calling cancel on the expander. The loader is left alone while a save is
        // under way.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent would reach this intent only
            // after the current job finished. The worker checks the flags set here once
            // loadPlaylist or the expansion returns.
            if ("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then repeats the cancellation checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Load the specified playlist.
            if ("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.action.LOAD".equals(action))
            {
                // Marks LOADING before any check, so getStatus reflects the request even if it
                // fails at once.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours; zero or less turns off the age check
                // in loadPlaylist.
                long maxAgeMS = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMS);

                    // Cancellation wins over any result: even a playlist that was read is dropped,
                    // and currentPlaylist stays unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        // If the loading operation was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // If the playlist was successfully loaded.
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so receivers that call
                            // getPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                        else
                        {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expansion builds on the playlist kept by an earlier LOAD, EXPAND or setPlaylist;
                // without one the request ends as ERROR_EXPANDING below.
                Playlist origPlaylist = getCurrentPlaylist();
                if (origPlaylist != null)
                {
                    String playlistID = origPlaylist.id;
                    int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    int filesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
                    // A missing filename extra is null, which passes the empty-string test. With
                    // the flag set the save then still runs, and savePlaylist reports
                    // ERROR_SAVING; only an empty string turns saving off.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Catches a CANCEL that arrived before expansion began and reports it under
                    // the original playlist's id.
                    if (cancelled)
                    {
                        // If the expanding operation was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                    }
                    else
                    {
                        if (origPlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // noinspection ConstantConditions
                                expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                                if (expander != null)
                                {
                                    // The four arrays come from resource ids passed in the intent,
                                    // each 0 if its extra is missing, and are handed together to
                                    // addTracks.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.creator = origPlaylist.creator;
                                    expander.image = origPlaylist.image;
                                    expander.info = origPlaylist.info;
                                    expander.annotation = origPlaylist.annotation;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // If the expanding operation was cancelled.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Already reported as cancelled above.
                    }
                    else if ((expander != null) && expander.isCancelled())
                    {
                        // The expander was flagged through cancel() from onStartCommand or
                        // onDestroy. The error is reported under the id captured before expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else
                    {
                        // If the expansion was successfull.
                        if (playlist != null)
                        {
                            // EXPANDED is set and broadcast before any save, so after a save the
                            // persisted status moves on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // If we have an expanded playlist.
                            if (playlist != null)
                            {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the shared playlist before the broadcast, as LOAD does.
                                currentPlaylist = playlist;

                                i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(i);
                            }

                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            // Reached when resources were unavailable or build returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
                else
                {
                    // No current playlist exists, so the error broadcast carries only the status,
                    // with neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
                // no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
}
