/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * by broadcast. onHandleIntent handles each request intent one at a time on the IntentService
 * worker thread. A cancel intent is acted on at once in onStartCommand, which flags the volatile
 * cancelled, loader and expander fields that the worker checks. The playlist being worked on is
 * held in a static field shared with callers. Every status change is written to private shared
 * preferences, so other components can poll it through readStatus and the is* helpers. An expand
 * can chain into a save of its result.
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

public class Audio349030_PlaylistManager extends IntentService {
    /**
     * Action names a client puts on the start intent; ACTION_CANCEL is acted on in onStartCommand,
     * not in the worker queue.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.action.CANCEL";

    public static final String ACTION_SAVE = "com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.action.EXPAND";

    public static final String ACTION_LOAD = "com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.action.LOAD";

    /**
     * Extra keys for request and broadcast intents; the four *_RES_ID extras must name
     * string-array resources, since EXPAND passes them to getStringArray.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME";

    /**
     * Outcome broadcasts, all sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS naming the
     * failed or cancelled status.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String STATE_STATUS = "STATUS";

    /**
     * Name of the private shared-preferences file that holds the persisted status under the
     * STATE_STATUS key.
     */
    private static final String STATE_XML = "com.mivorio.dev710560.app822050.Audio349030.PlaylistManager";

    /**
     * Static, so a playlist set by callers or produced by one handled intent is the one that a
     * later EXPAND or SAVE uses, even in a new service instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it is not cleared for this instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Holds the loader of the latest load or save so cancel and onDestroy can reach it;
     * loadPlaylist and savePlaylist each replace it.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio349030_PlaylistManager() {
        super("Audio349030_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string is always an enum name
     * written by setStatus, so valueOf maps it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATE_XML, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATE_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end in
     * a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load still pending or running is flagged
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24*60*60*1000 = 86,400,000 ms, one day; loadPlaylist shows how the
                // age is tested.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename fails at once with ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel seen after the load, by flag, loader or expander, discards the
                    // result and reports CANCELLED_LOADING instead.
                    if ((!cancelled && ((loader == null) || !loader.isCancelled())) && ((expander == null) || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending, so receivers of
                                // PLAYLIST_LOADED can fetch it with getCurrentPlaylist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
                            // receivers why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the shared current playlist; with none set, it fails with
                // ERROR_EXPANDING and no playlist id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks the save flag; a null filename still lets it
                    // through, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the work began skips creating the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is published in the field before work starts so a
                            // cancel can stop it; it takes the current playlist's dates, source
                            // and items, then addTracks adds tracks built from the four string
                            // arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                expander.createdAt = playlist.createdAt;
                                expander.lastUpdated = playlist.lastUpdated;
                                expander.source = playlist.source;
                                expander.items = playlist.items;
                                Playlist resultPlaylist = expander.addTracks(
                                        resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId)).toPlaylist();
                                expandedPlaylist = resultPlaylist;
                            }
                        }
                    }
                    // If no expander was built, for example because getResources returned null,
                    // expandedPlaylist stays null and the result is ERROR_EXPANDING.
                    if ((expander == null) || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before the
                                // broadcast and before any save, so a later SAVE also writes it.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // Status then moves from EXPANDED to SAVING, and on to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy instead of waiting its turn.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reuses the loader field for the save so that cancel and onDestroy can see it; every path
     * that misses the success return, including an IOException, ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * A null argument leaves its extra out; the current status is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // The loader is stored in the field before open so a cancel from onStartCommand can flag
        // it while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured against the moment the
                // load began.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // If open is cancelled, the status stays LOADING; if it fails, the status becomes
                // ERROR_LOADING. Either way null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp of 1,000 and a current time of 5,000 give an age of
                    // 4,000, accepted under the one-day default; a timestamp later than now gives
                    // a negative age, which is STALE unless maxAgeMillis is 0 or less.
                    long age = currentTimeMillis - loader.timestamp;
                    // a non-positive maximum age accepts a saved playlist of any age
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Updates the field first, then commit writes synchronously, so readStatus in another
     * component sees the new value as soon as this returns; commit's result is not checked.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        final SharedPreferences prefs = getSharedPreferences(STATE_XML, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }
}
