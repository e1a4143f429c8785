/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread, and each outcome is reported to the app by a broadcast. The static
 * loadedPlaylist is the handoff between steps. A successful LOAD or EXPAND stores it, and EXPAND
 * and SAVE read it, so a load (or setLoadedPlaylist) must come first. Every status change is also
 * persisted to SharedPreferences, so other components can poll readStatus, isLoading, isSaving and
 * isExpanding. CANCEL is caught in onStartCommand on the main thread, which sets the cancelled
 * flag and stops the active loader or expander.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app822050.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app822050.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349951_PlaylistManager extends IntentService {

	// Preference file
	private static final String PREFS_FILE = "com.mivorio.dev710560.app822050.Audio349951.PlaylistManager";
	// Preference keys
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives any one service instance while the process lives; it is replaced only
	 * after a successful load or expansion.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set once a CANCEL action has been received
	private volatile boolean cancelled;

	public Audio349951_PlaylistManager() {
		super("Audio349951_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write in progress is not marked cancelled
		// when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if ((loader.isPending()) || (loader.isRunning())) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load
				final String filename = intent
						.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// Default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeInMilliSecs = intent
						.getLongExtra(
								"com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Cancellation is checked after loading, so a CANCEL that arrives mid-load
					// discards even a playlist that was read successfully.
					if (cancelled
							|| (((loader != null) && loader.isCancelled()) || ((expander != null) && expander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							i.putExtra(
									"com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(i);
						} else {
							// The STATUS extra carries the reason loadPlaylist left behind, such
							// as STALE, NOT_FOUND or ERROR_LOADING.
							Intent i = new Intent();
							i.setAction("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS",
									status.name());
							i.putExtra(
									"com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(i);
						}
					}
				}
			} else if ("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistToExpandId = playlistToExpand.id;
				Playlist expandedPlaylist = null;
				// All four resource ids default to 0 when absent, and every one of them is passed
				// to getStringArray, so callers must supply each of them.
				final int filesResId = intent
						.getIntExtra(
								"com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesResId = intent
						.getIntExtra(
								"com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptionsResId = intent
						.getIntExtra(
								"com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesResId = intent
						.getIntExtra(
								"com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				final String filename = intent
						.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// A missing filename passes this check (the result is true for null), so
				// SAVE_AFTER_EXPANDING with no filename leads savePlaylist to report ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename);
				saveAfterExpanding = saveAfterExpanding
						&& intent
								.getBooleanExtra(
										"com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
				if (cancelled) {
					// Status and error broadcast for this case are sent by the check below.
				} else if (playlistToExpand != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander copies the header fields of the loaded playlist and then
						// adds tracks from four parallel string arrays.
						expander = new PlaylistExpander(playlistToExpand.id,
								playlistToExpand.name);
						if (expander != null) {
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.author = playlistToExpand.author;
							expander.link = playlistToExpand.link;
							expandedPlaylist = expander
									.addTracks(res.getStringArray(filesResId),
											res.getStringArray(titlesResId),
											res.getStringArray(descriptionsResId),
											res.getStringArray(trackTypesResId))
									.build();
						}
					}
				}

				// Checked after the build, so a CANCEL during expansion discards the result
				// instead of broadcasting it.
				if (cancelled || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = expandedPlaylist;
							i.putExtra(
									"com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so receivers see the
						// expansion before any SAVED or ERROR broadcast from the save.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				}
			} else if ("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save
				final Playlist playlistToSave = loadedPlaylist;
				final String filename = intent
						.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent runs intents in order, so a queued
			// CANCEL would run only after the current job finished.
			if ("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper application) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = application.getSharedPreferences(PREFS_FILE,
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeInMilliSecs) {

		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A stored playlist older than the maximum age is not used
					long age = now - loader.timestamp;
					if ((maxAgeInMilliSecs > 0)
							&& ((age < 0) || (age > maxAgeInMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to the
		// ERROR_SAVING broadcast at the end.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reassigning loader to a writer means onDestroy and CANCEL act on this loader from
			// now on.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call from another component sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the current status, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper application) {
		PlaylistStatus status = readStatus(application);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expansion reads as busy to
	 * both checks.
	 */
	static boolean isLoading(ContextWrapper application) {
		PlaylistStatus status = readStatus(application);
		if ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper application) {
		PlaylistStatus status = readStatus(application);
		if ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
}
