/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. All three
 * request types share one static in-memory playlist: a load sets it, an expansion reads it and
 * replaces it, and a save writes it, so expand and save need an earlier successful load. Every
 * status change is written synchronously to SharedPreferences, which lets the static getStatus
 * helpers answer without a service instance. Each outcome is reported as a broadcast carrying
 * CATEGORY_DEFAULT and, for errors, the status name.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio349954_PlaylistManager extends IntentService {
		
	// Shared prefs file and key used to persist the status across Service instances
	public static final String PREFS_NAME = "com.mivorio.dev710560.app822050.Audio349954.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
	
	/**
	 * onHandleIntent acts on the first three request actions; CANCEL_ACTION is acted on in
	 * onStartCommand instead.
	 */
	public static final String LOAD_ACTION = "com.mivorio.dev710560.app822050.Audio349954.PlaylistManager.action.LOAD";
    public static final String EXPAND_ACTION = "com.mivorio.dev710560.app822050.Audio349954.PlaylistManager.action.EXPAND";
    public static final String SAVE_ACTION = "com.mivorio.dev710560.app822050.Audio349954.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION = "com.mivorio.dev710560.app822050.Audio349954.PlaylistManager.action.CANCEL";

    /**
     * STATUS_EXTRA carries PlaylistStatus.name(), which receivers can turn back into the enum with
     * valueOf.
     */
    public static final String STATUS_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILENAME_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Each of these broadcasts is sent with CATEGORY_DEFAULT, so receivers must match that
     * category.
     */
    public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev710560.app822050.Audio349954.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev710560.app822050.Audio349954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev710560.app822050.Audio349954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev710560.app822050.Audio349954.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_ACTION = "com.mivorio.dev710560.app822050.Audio349954.PlaylistManager.broadcast.ERROR";

    /**
     * Used only when a load intent has no MAX_AGE_EXTRA (24 * 60 * 60 * 1000 ms); a supplied value
     * of 0 or less turns the age check off in loadPlaylist.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day

    // Only keep one playlist in memory
    private static Playlist loadedPlaylist;

    // If any action (other than cancel) is indicated on the intent, set this first
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These are volatile because the worker thread assigns them, while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a cancel intent and never cleared afterwards, so every later job that this
     * instance handles also reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio349954_PlaylistManager() {
        super("Audio349954_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
                // Rejects a missing or empty filename before touching storage; a null filename is
                // simply left off the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading returns, and it wins even over a
                    // successful load, in which case loadedPlaylist is not replaced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_LOADED_ACTION);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers can
                                // call getLoadedPlaylist as soon as they hear of it.
                                loadedPlaylist = p;
                                i.putExtra(FILENAME_EXTRA, filename);
                                sendBroadcast(i);
                            }
                        }
						else {
                            // Unable to load playlist
                            Intent i = new Intent();
                            // status.name() carries whatever loadPlaylist set, for example STALE
                            // when the file is too old, NOT_FOUND or ERROR_LOADING.
                            i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(STATUS_EXTRA, status.name());
                            i.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(i);
                        }
                    }
				}
			} else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist is in memory; if nothing has been loaded, it reports
                // ERROR_EXPANDING with no id.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // The id is captured here so that every error broadcast below can name the
                    // source playlist.
                    String statusPlaylistId = sourcePlaylist.id;

                    // Retrieve the parameters to expand the playlist from the intent extras
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    // All four ids must be supplied: each missing extra defaults to 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    int titleID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypeID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Only save if filename is set
                    boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Resources r;
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts returns here and leaves
                    // loadedPlaylist untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, statusPlaylistId);
                        return;
                    }
                    else if (sourcePlaylist != null && (r = getResources()) != null && (expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name)) != null) {
                        String[] userFiles = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titleID);
                        String[] descriptions = r.getStringArray(descriptionID);
                        String[] userTrackTypes = r.getStringArray(trackTypeID);

                        Playlist.Expander x = expander;
                        x.source = sourcePlaylist.source;
                        x.options = sourcePlaylist.options;
                        x.format = sourcePlaylist.format;
                        x.flags = sourcePlaylist.flags;
                        expandedPlaylist = x.setUserPlaylist(userFiles, titles, descriptions, userTrackTypes).expand();
                    }
                    // A cancel during expand() is seen only after it returns, and it discards any
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, statusPlaylistId);
                    }
                    else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, statusPlaylistId);
                        }
                        else {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_EXPANDED_ACTION);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later
                                // SAVE_ACTION writes the expanded version.
                                loadedPlaylist = expandedPlaylist;
                                i.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                                sendBroadcast(i);
                            }
                            // The save comes after the EXPANDED broadcast, so receivers hear of
                            // the expansion first and then PLAYLIST_SAVED or ERROR.
                            if (saveAfterExpand)
                                savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
			} else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever playlist is currently in memory; if there is none, or the
                // filename is missing or empty, the result is ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancel is handled in onStartCommand, nothing for Intent Service
                // to do
            }
        }
    }

    /**
     * The field is static, so these accessors read and replace the one playlist that every service
     * instance and caller in the package shares.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    // If using onStartCommand, be sure to call the implementation on the super class
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy, which is why a cancel can
        // interrupt a running job; the cancel intent still goes to super and is queued, and
        // onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.Storage.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load or expansion before the service goes away
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning()))
                loader.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }


    /**
     * Reads the persisted status so callers without a service instance can query it; a missing key
     * gives UNKNOWN, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String savedStatus = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(savedStatus);
		}
		return result;
	}

    /**
     * Each helper performs one fresh SharedPreferences read through getStatus.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == getStatus(cw);
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	// Keeps the status in memory and persists it so getStatus() can read it
    private void setStatus(PlaylistStatus status) {
		this.status = status;
        // commit() writes synchronously, so the new status is persisted before the next step or
        // broadcast.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
                e.putString(PREF_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * Reports status as it stands at the time of the call, which is why callers set the error
     * status first; filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            i.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        sendBroadcast(i);
    }

   private void savePlaylist(Playlist p, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field together with the SAVING status is what keeps onDestroy
            // from cancelling this save.
            loader = new Playlist.Storage(p);
            if (loader == null)
                return;
			try {
				loader.save(this, filename);
				// broadcast save succeeded
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(PLAYLIST_SAVED_ACTION);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(FILENAME_EXTRA, filename);
                sendBroadcast(i);
                // Returning here skips the ERROR_SAVING report below.
                return;
            } 
			catch (IOException e) {
	            // An IOException falls through to ERROR_SAVING.
	            e.printStackTrace();
	        }
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        if ((loader = new Playlist.Storage()) != null) {
            try {
                // The time is taken before open(), so a slow open does not make a file look older.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
				// A cancelled or invalid storage returns null without changing the status, so the
				// caller's not-loaded broadcast reports LOADING.
				if (loader.isCancelled() || loader.isInvalid())
					return result;
                long age = now - loader.timestamp;

				// Example: with maxAge 86400000 and a file written 90000000 ms ago, age exceeds
				// maxAge and the result is STALE with no playlist; a timestamp in the future gives
				// a negative age and is also STALE.
				if ((maxAgeMillis > 0L) && (age < 0L || age > maxAgeMillis)) {
                    // File is outside the allowed age
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    result = loader.load(this);
                    // FRESH is set only after load() returns without throwing.
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return result;
	}
}
