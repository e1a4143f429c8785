/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread in
 * response to action intents, and announces each outcome with a broadcast. The latest playlist
 * sits in a static field shared with other code in the package; expand and save both act on it, so
 * a load or setCurrentPlaylist must come first. Every step writes a PlaylistStatus to private
 * preferences, which lets the static helpers report progress even when the service is not running.
 * The loader and expander in use are kept in volatile fields so that onStartCommand and onDestroy,
 * on the main thread, can cancel them while onHandleIntent is still running.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349946_PlaylistManager extends IntentService
{
	/**
	 * Extra keys shared by the request intents and the result broadcasts; FILENAME_EXTRA and
	 * PLAYLIST_ID_EXTRA appear in both.
	 */
	public static final String FILENAME_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS";
    public static final String MAX_AGE_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
    /**
     * Actions handled by onHandleIntent, except CANCEL_ACTION, which onStartCommand acts on before
     * the intent is queued.
     */
    private static final String LOAD_ACTION = "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.action.CANCEL";
    
    /**
     * All result broadcasts carry CATEGORY_DEFAULT; ERROR_BROADCAST and
     * PLAYLIST_NOT_LOADED_BROADCAST also carry the status name in STATUS_EXTRA.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.ERROR";
    
    /**
     * Name of the private preferences file that stores the status under STATUS_PREF.
     */
    private static final String APP_NAME = "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    
    /**
     * It is replaced only after a successful load or expand, so a failed or cancelled attempt
     * leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist = null; 

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL_ACTION and never reset, so any later load or expand that this instance handles
     * is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static helpers
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Sets the current playlist
     * @param newPlaylist The current playlist
     */
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Reads the current status from the preferences. This can be used even while the service is 
     * not running.
     * 
     * @param context A context for accessing preferences.
     * @return The saved status.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Falls back to UNKNOWN when no status has been stored yet.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_PREF))
            {
                String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                value = PlaylistStatus.valueOf(statusName);
            }
        }
        return value;
    }

    /**
     * Determine if the service is in the process of expanding
     * @param context A context for accessing preferences.
     * @return True if service is in the process of expanding 
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if the service is in the process of loading or expanding
     * @param context A context for accessing preferences.
     * @return True if service is in the process of loading or expanding 
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // The check uses the stored status, so it reflects the most recent setStatus call even
        // when made from another component.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if the service is in the process of saving or expanding
     * @param context A context for accessing preferences.
     * @return True if service is in the process of saving or expanding 
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor and lifecycle
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    public Audio349946_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio349946_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // If this gets destroyed while loading / expanding, cancel the task
        if 
        (
            (status != PlaylistStatus.SAVING) // Do not interrupt saving an expanded Playlist
            && (loader != null)
            && (loader.isPending() || loader.isRunning())
        )
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if
        (
            (expander != null)
            && (expander.isPending() || expander.isRunning())
        )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers for setting status and broadcasting errors
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the current status and stores it in the preferences.
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first so that broadcastError, which reads this.status, reports the
        // new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new status.
                editor.commit();
            }
        }
    }
    
    /**
     * A null file name or id is left out of the broadcast; the status extra is whatever was set
     * just before the call.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null)
        {
            intent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(intent);
    }

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Loading and saving
    ///////////////////////////////////////////////////////////////////////////////////////////////

    
    /**
     * Loads the playlist from a file with the given file name, unless the saved file is older
     * than maxAge milliseconds (a maxAge of zero or less accepts any age). Sets the status
     * based on the outcome.
     * @param filename The file name
     * @param maxAge The maximum age in milliseconds
     * @return The loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before opening, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open leaves the status unchanged (LOADING when called from
                // onHandleIntent) and returns null.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long fileTime = loader.timestamp;
                    long age = now - fileTime;
                    // Example with the default maxAge of 86,400,000 ms: a file 3 h old has age
                    // 10,800,000, so it is read and marked FRESH. A file 30 h old is marked STALE
                    // and null is returned. A timestamp in the future gives a negative age, which
                    // counts as stale unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }                    
                }
            }
            catch (FileNotFoundException fe)
            {
                // A missing file returns null with NOT_FOUND, which onHandleIntent reports through
                // PLAYLIST_NOT_LOADED_BROADCAST.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves the given Playlist to a file with the given file name. Broadcasts intents based on 
     * outcome.
     * @param p The playlist to save
     * @param fileName The file name
     */
    private void savePlaylist(Playlist p, String fileName)
    {
        // A null playlist, or a null or empty name, is treated as a save error without touching
        // the loader field.
        if ((p != null) && (fileName != null) && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel now reaches the save loader, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(p); 
            if (loader != null)
            {
                IOException ioe = null;
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FILENAME_EXTRA, fileName);
                    sendBroadcast(broadcast);

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    ioe = e;
                }
                finally
                {
                    // ioe is non-null only when save threw; a successful save has already sent
                    // PLAYLIST_SAVED by this point.
                    if (ioe != null)
                    {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(fileName, null);
                    }
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Intent handling
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService hands intents to this method one at a time on its worker thread, so load,
        // expand and save requests never overlap within one instance.
        if (intent != null)
        {

            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action))
            {
                // Load playlist
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // The default maximum age is one day (24 * 60 * 60 * 1000 = 86,400,000 ms); pass
                // zero or less to accept a file of any age.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);
                if ((fileName != null) && !"".equals(fileName))
                {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // A cancel that arrives during or just after the load turns this into
                    // CANCELLED_LOADING with an error broadcast, even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&  (expander == null || !expander.isCancelled())) 
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // This success path is the only place a load replaces the shared
                                // playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(FILENAME_EXTRA, fileName);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Stale files, missing files and I/O errors end here, as does a failed
                            // open that leaves the status at LOADING; STATUS_EXTRA lets receivers
                            // tell these apart.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(STATUS_EXTRA, status.name());
                            broadcast.putExtra(FILENAME_EXTRA, fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else
                {
                    // A missing or empty file name is an error and never creates a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by the last successful load, the last
                // expand or setCurrentPlaylist; without one, the request ends in ERROR_EXPANDING.
                Playlist p = currentPlaylist;
                String id = null;
                if (p != null)
                {
                    id = p.id;
                    // Resource ids default to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that names no resource.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // A file name equal to the empty string turns off the save whatever
                    // SAVE_AFTER_EXTRA says; with no name extra at all a save is still tried, and
                    // savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = 
                        (!"".equals(fileName)) 
                        && intent.getBooleanExtra(SAVE_AFTER_EXTRA, false);
                    Playlist expanded = null;
                    if (!cancelled)
                    {
                        if (p != null)
                        {
                            Resources r = getResources();
                            if (r != null)
                            {
                                // The expander takes the id and name through its constructor and
                                // the other metadata field by field, then the four resource arrays
                                // through addTracks.
                                expander = new Playlist.PlaylistExpander(p.id, p.name);
                                if (expander != null)
                                {
                                    String files[] = r.getStringArray(filesResId);
                                    String titles[] = r.getStringArray(titlesResId);
                                    String descriptions[] = r.getStringArray(descriptionsResId);
                                    String trackTypes[] = r.getStringArray(trackTypesResId);
                                    expander.description = p.description;
                                    expander.imageUrl = p.imageUrl;
                                    expander.author = p.author;
                                    expander.link = p.link;
                                    // A null result from this chain is reported below as
                                    // ERROR_EXPANDING.
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).expand();
                                }
                            }
                        }                        
                    }
                    else
                    {
                        // A cancel seen before any work starts returns at once and skips the
                        // checks below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    
                    // An expander cancelled during expand(), from onStartCommand or onDestroy,
                    // ends in CANCELLED_EXPANDING even if a result came back.
                    if (expander == null || !expander.isCancelled())
                    {
                        if (expanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the expanded one.
                                currentPlaylist = expanded;
                                broadcast.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                                sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding)
                            {
                                // The save runs synchronously on this thread after the EXPANDED
                                // broadcast, moving the status through SAVING to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expanded, fileName);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (SAVE_ACTION.equals(action))
            {
                // Saves whatever currentPlaylist holds; if nothing is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(p, fileName);
            }        
        }
    }    
    
    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (CANCEL_ACTION.equals(intent.getAction()))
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
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it, so nothing happens there.
        return super.onStartCommand(intent, flags, startId);
    }
}
