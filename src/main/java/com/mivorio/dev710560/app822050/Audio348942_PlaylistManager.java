/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome by broadcast. Progress is kept as a PlaylistStatus in two places: a
 * volatile field and private SharedPreferences. Because of the stored copy, static helpers such as
 * readStatus can query it from any context, even when no service is running. The loaded or
 * expanded playlist lives in a static field that callers share through getCurrentPlaylist. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the active loader or
 * expander while onHandleIntent may still be busy with an earlier intent.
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

public class Audio348942_PlaylistManager extends IntentService {

    /**
     * Action strings are sent to this service; the broadcast strings are sent back by it, always
     * with CATEGORY_DEFAULT added.
     */
    static final String ACTION_LOAD = "com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.ERROR";
    /**
     * Intent extra keys shared by the request intents and the result broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * MANAGER is the SharedPreferences file name, and STATUS is the key inside it that holds the
     * PlaylistStatus name.
     */
    static final String MANAGER = "com.mivorio.dev710560.app822050.Audio348942.PlaylistManager";
    static final String STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance. Load and expand set it; expand and save
     * read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by the load and expand branches.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file opens, is not empty and is young enough. Every other
     * path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            PlaylistStatus newStatus;
            try {
                // The clock is read before opening, so age is measured from when this load began.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A failed or empty loader writes no status here, so the stored value stays
                // LOADING as set by onHandleIntent.
                if (!playlistLoader.isFailed()) {
                    if (!playlistLoader.isEmpty()) {
                        long age = now - playlistLoader.lastModified;
                        // A maxAgeMillis of zero or less turns off the age check. Example: a
                        // default of 86400000 and a file last modified 2 hours ago gives age
                        // 7200000, which is FRESH. A lastModified in the future gives a negative
                        // age, which is STALE.
                        if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
                            playlist = playlistLoader.read(this);
                            newStatus = PlaylistStatus.FRESH;
                        } else {
                            newStatus = PlaylistStatus.STALE;
                        }
                        writeStatus(newStatus);
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                writeStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                writeStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status, so the result reflects the last writeStatus call by any instance,
     * not whether work is running now.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(MANAGER, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String value = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // A stored string that names no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(value);
            }
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success broadcasts PLAYLIST_SAVED and
     * returns early; a failed guard or an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader lets onStartCommand and onDestroy see the save loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // filename may be null here, and broadcastError then omits that extra.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, so a broadcastError that follows reports this value. commit
     * writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(MANAGER, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers write the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio348942_PlaylistManager() {
        super("Audio348942_PlaylistManager");
    }

    /**
     * These helpers compare against the stored status, which can stay at LOADING, SAVING or
     * EXPANDING if the process ends mid-operation.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING. A running or pending expander is
        // cancelled either way.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = null;
        String playlistId = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before any checks, so listeners polling readStatus see work
                // in progress.
                writeStatus(PlaylistStatus.LOADING);
                final String param = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);  // Default is 1 day
                filename = param;

                // A null or empty filename is rejected with ERROR_LOADING before any loader is
                // created.
                if ((param != null) && !"".equals(param)) {
                    Playlist playlist = loadPlaylist(param, maxAge);
                    // Continues only if no cancel arrived, the loader did not fail, and no
                    // expander was cancelled. A failed loader therefore ends up as
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isFailed()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Audio348942_PlaylistManager.setCurrentPlaylist(playlist);
                            if (currentPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, param);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // EXTRA_STATUS carries the reason left by loadPlaylist: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING for an empty file.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, param);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field of the same name, which is why the
                // assignment further down qualifies it with the class name.
                final Playlist currentPlaylist = Audio348942_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each of the four resource id extras must name a string array. A missing one
                    // stays 0, which getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Check for cancellation
                    if (cancelled) {
                        // Returns before building, so no expander is created for this intent.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // The rebuilt playlist keeps the timestamps, source URL and
                                    // expiry of the current one.
                                    playlistExpander.createdAt = currentPlaylist.createdAt;
                                    playlistExpander.updatedAt = currentPlaylist.updatedAt;
                                    playlistExpander.sourceUrl = currentPlaylist.sourceUrl;
                                    playlistExpander.expiresAt = currentPlaylist.expiresAt;
                                    playlist = playlistExpander.withEntries(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrived during the build wins over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist get the expanded one.
                                Audio348942_PlaylistManager.currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(loadedIntent);
                                // Save the file here
                                if (saveAfterExpanding) {
                                    // Saving overwrites EXPANDED with SAVING, then SAVED or
                                    // ERROR_SAVING.
                                    savePlaylist(playlist, filename);
                                }
                            }
                        } else {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist nothing can be expanded, so the error broadcast
                    // carries neither filename nor id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again when its arguments pass the guard. A null
                // current playlist ends in ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                final String param = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio348942_PlaylistManager.getCurrentPlaylist(), param);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is busy, which is how a cancel
        // reaches work already in progress.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued through super, where onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
