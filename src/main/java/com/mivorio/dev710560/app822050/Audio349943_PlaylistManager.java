/*
 * Runs playlist load, expand and save requests from intents on the IntentService worker thread,
 * one request at a time, and reports each outcome as a broadcast. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * the static getStatus, isLoading, isSaving and isExpanding methods without a service instance.
 * The playlist that was loaded or expanded is kept in a static field that outlives the service.
 * EXPAND and SAVE act on that field, so a LOAD or a setCurrentPlaylist call must come first. A
 * CANCEL intent is handled early in onStartCommand, so it can stop a loader or expander that the
 * worker is still running.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349943_PlaylistManager extends IntentService {

    /**
     * Loader for the most recent load or save. It is volatile because onStartCommand and onDestroy
     * run on the main thread and mark it cancelled while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the status that setStatus last wrote; broadcastError and onDestroy read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread when a CANCEL intent arrives and read by the worker thread in
     * onHandleIntent between steps.
     */
    private volatile boolean cancelled;

    public Audio349943_PlaylistManager() {
        super("Audio349943_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load succeeds and the file is young enough; otherwise it
     * returns null and leaves a status that says why. For example, with maxAgeMillis 86400000 and
     * a file last modified 25 hours ago, delta is 90000000, which is more than the maximum, so the
     * status is STALE and null is returned. A maxAgeMillis of zero or less turns the age check
     * off, and a negative delta (a modification time ahead of the clock) counts as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the file's age is measured from when the
                // request began.
                long referenceTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // On cancel the status stays LOADING and null is returned; on failure the status
                // becomes ERROR_LOADING. The caller checks for cancellation itself.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long delta = referenceTime - playlistFile.lastModified;
                    if (maxAgeMillis <= 0 || (delta >= 0 && delta <= maxAgeMillis)) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException eFNF) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so that any component can query it; returns UNKNOWN when nothing
     * has been stored yet. valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String value = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(value);
        }
        if (playlistStatus == null) {
            playlistStatus = PlaylistStatus.UNKNOWN;
        }
        return playlistStatus;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename, or a null playlist, fails at once; the error broadcast
        // carries the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This runs after SAVING is set, so onDestroy sees SAVING and does not cancel this loader
        // in the middle of a write.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as an extra, so every caller sets the status before calling
     * this.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING counts as loading here, and in isSaving as well.
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled unless a save is in progress, so
        // an unfinished write is not cut short.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isStopping())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the checks, so even a bad request leaves a status trail.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A loader that was cancelled makes loadPlaylist return null with the status still
            // LOADING; this check turns that case, or a CANCEL flag, into CANCELLED_LOADING.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells receivers why nothing loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }
        } else if ("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // The shared playlist is copied to a local, so a setCurrentPlaylist call during
            // expansion cannot change the source.
            final Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = source.id;

            // Callers must pass all four array resource IDs; a missing extra stays 0, which
            // getStringArray cannot resolve.
            final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
            boolean save = false;
            // A null filename also passes this test, so the save flag can be true; savePlaylist
            // then reports ERROR_SAVING.
            if(!"".equals(filename)) {
                save = intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (source != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander takes the source's id, title and metadata, then builds a new
                    // playlist from the four parallel arrays.
                    playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = source.description;
                        playlistExpander.artwork = source.artwork;
                        playlistExpander.author = source.author;
                        playlistExpander.link = source.link;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expanding, because a CANCEL handled on the main thread can stop the
            // expander partway through.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(broadcastIntent);
                }
                // Saving happens only after the EXPANDED broadcast; savePlaylist then replaces
                // EXPANDED with its own statuses.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null current playlist ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev710560.app822050.Audio349943.PlaylistManager.action.CANCEL".equals(action)) {
            // No need to do anything here; the cancelled flag has been set in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev710560.app822050.Audio349943.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
