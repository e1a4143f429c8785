/*
 * Runs as an IntentService that loads, expands and saves one process-wide playlist, handling LOAD,
 * EXPAND and SAVE intents one at a time on its worker thread. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static getStatus, isLoading, isSaving
 * and isExpanding helpers can check progress from any ContextWrapper. Each outcome is announced
 * with a broadcast carrying filename, playlist id or status extras. A successful load or expand
 * replaces the static playlist that getPlaylist returns. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the worker and cancels the active loader or
 * expander.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349040_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by package code through getPlaylist and setPlaylist; it holds
     * the last playlist that was loaded, expanded or set, and stays null until one exists.
     */
    private static Playlist playlist;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so once set it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelRequested;

    static Playlist getPlaylist() {
        return playlist;
    }

	/**
	 * Opens the file, rejects it as stale when it is older than maxAgeMillis, and otherwise reads
	 * it; it returns null whenever nothing was read. A maxAgeMillis of zero or less skips the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
                // The clock is read before open, so the age compares the file's lastModified with
                // the moment loading began.
                final long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				if(!(loader.isCancelled() || loader.isFinished())) {
                    if(maxAgeMillis > 0) {
                        final long age = startTime - loader.lastModified;
                        // Example: with the default one-day limit of 86,400,000 ms, a file
                        // modified 90,000,000 ms before startTime is stale, and a lastModified
                        // later than startTime gives a negative age and is stale too; either way
                        // it returns null without reading.
                        if(age < 0 || age > maxAgeMillis) {
                            status = PlaylistStatus.STALE;
                            setStatus(status);
                            return playlist;
                        }
                    }
					playlist = loader.read(this);
					status = PlaylistStatus.FRESH;
				} else {
					// stopped before reading: the stored status is left as it is
					return playlist;
				}
			} catch(FileNotFoundException fnfe) {
				// The FileNotFoundException catch has to stay ahead of IOException, its
				// superclass; a missing file is recorded as NOT_FOUND and other read errors as
				// ERROR_LOADING, with playlist null in both cases.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached after a successful read (FRESH) or after either exception; the stale and
			// stopped paths have already returned.
			setStatus(status);
		}
		return playlist;
	}

    /**
     * Reads the status that setStatus stored, or UNKNOWN when the key is absent. The stored string
     * must be the name of a PlaylistStatus constant, since valueOf throws IllegalArgumentException
     * for any other name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager", 0);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	static void setPlaylist(Playlist playlist) {
		Audio349040_PlaylistManager.playlist = playlist;
	}

    /**
     * Writes the playlist through a loader built from it, moving the status from SAVING to SAVED
     * and broadcasting PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast; the
     * success path returns before that point.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // Assigning the field lets onDestroy see this loader; because the status is SAVING
                // at that time, onDestroy leaves it running.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The status is kept in shared preferences so that other components can query it.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new value is stored before the caller goes
                // on to broadcast or return.
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is the current status field, so callers run setStatus first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId);                
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too, so during an
     * expand both return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio349040_PlaylistManager() {
        super("Audio349040_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is writing (status SAVING) is left alone; otherwise a pending or running
        // loader is marked CANCELLED by setting its state directly. An active expander is
        // cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isInProgress() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if(expander != null && (expander.isInProgress() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the IntentService worker thread, so LOAD, EXPAND
        // and SAVE never overlap within this service.
        if (intent != null) {
            Playlist newPlaylist = null;
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

                // A missing or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrives is discarded and reported as CANCELLED_LOADING.
                    if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(newPlaylist != null) {
                        if(newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success; every failure
                            // leaves the previous one in place.
                            Audio349040_PlaylistManager.playlist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist already held in the static field; when none
                // is held it ends as ERROR_EXPANDING with no ids in the broadcast.
                final Playlist playlist = getPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four resource ids defaults to 0 when its extra is absent, so
                    // callers must supply all four for getStringArray to resolve them.
                    final int sourceUrisResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
                    // Saves only when asked to and when the filename is not empty; a null filename
                    // still passes this test, and savePlaylist then ends as ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and name and copies its
                            // created and updated times, owner and source type before expand
                            // receives the four string arrays, so the built playlist starts from
                            // the same metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] sourceUris = resources.getStringArray(sourceUrisResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.createdTime = playlist.createdTime;
                                expander.updatedTime = playlist.updatedTime;
                                expander.ownerId = playlist.ownerId;
                                expander.sourceType = playlist.sourceType;
                                newPlaylist = expander.expand(sourceUris, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over any result it built, which is then
                    // dropped.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio349040_PlaylistManager.playlist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, and savePlaylist then replaces
                        // the EXPANDED status with SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds; if nothing is loaded, savePlaylist
                // records ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app822050.Audio349040.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * Runs on the main thread as each intent arrives, before the worker handles it, which lets a
     * CANCEL reach a load or expand already in progress. The intent is still passed to the
     * superclass afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.mivorio.dev710560.app822050.Audio349040.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
