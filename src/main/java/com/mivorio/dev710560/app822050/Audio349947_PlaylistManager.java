/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the loaded playlist with tracks from string-array resources, and
 * SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences under "STATUS", so the static helpers can report
 * progress to any ContextWrapper. The result is kept in the static loadedPlaylist, which EXPAND
 * and SAVE read, so a LOAD or setLoadedPlaylist must come first. Outcomes go out as broadcasts,
 * and a CANCEL intent is acted on in onStartCommand on the main thread, flagging the active loader
 * or expander, which the worker checks after its long steps.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349947_PlaylistManager extends IntentService {

	// While the playlist is being loaded this reference is set briefly so
	// the load process can be interrupted
	private volatile Playlist.PlaylistLoader loader;
	// While the playlist  is being expanded this reference is set briefly so
	// the expansion process can be interrupted
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread between steps, hence
	 * volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last value passed to setStatus; it supplies the STATUS extra of
	 * broadcasts and tells onDestroy whether a save is under way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * other components reach it through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audio349947_PlaylistManager() {
		super("Audio349947_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; setStatus always stores the enum's name(),
	 * which valueOf maps back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio349947_PlaylistManager.loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus saved = readStatus(context);
		return saved == PlaylistStatus.LOADING || saved == PlaylistStatus.EXPANDING;
	}

	/**
	 * An EXPAND intent can end in savePlaylist when SAVE_AFTER_EXPANDING is set, so EXPANDING
	 * counts here too.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus saved = readStatus(context);
		return saved == PlaylistStatus.SAVING || saved == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer created in savePlaylist, so it is left
		// alone; stop() is only called when isActive() is false, and either returning true marks
		// the loader CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isActive() || loader.stop()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isBusy()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so observers see the request
				// as started even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent
					.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename ends the request with ERROR_LOADING; broadcastError
				// omits the FILENAME extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Try to load playlist from disk
					Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, so a cancel during the
					// load wins over any result and the loaded playlist is discarded.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded == null) {
						// Couldn't load - broadcast PLAYLIST_NOT_LOADED
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason set inside loadPlaylist: STALE, NOT_FOUND,
						// ERROR_LOADING, FRESH when readPlaylist gave null, or still LOADING when
						// the loader stopped early after prepare.
						broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcastIntent);
					}else{
						if (loaded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers can fetch it through
							// getLoadedPlaylist; status stays FRESH.
							loadedPlaylist = loaded;
							broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
								filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.action.EXPAND"
				.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The loaded playlist is copied to a local, so a later change to the static field
				// doesn't affect this expansion.
				Playlist original = loadedPlaylist;
				if (original != null) {
					final String playlistId = original.id;
					Playlist expanded = null;
					final int filesResId;
					final int titlesResId;
					final int descResId;
					final int typesResId;
					final String filename;
					final boolean saveAfterExpanding;
					filesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
					descResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING after the expansion
					// succeeds.
					saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						expanded = null;
					} else {
						Resources r = this.getResources();
						if (r != null) {
							// The new playlist keeps the original's id, name, timestamp, locale,
							// description and title; the four resource arrays go to addTracks in
							// files, titles, descriptions, types order.
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descResId);
								String[] types = r.getStringArray(typesResId);
								expander.timestamp = original.timestamp;
								expander.locale = original.locale;
								expander.description = original.description;
								expander.title = original.title;
								expanded = expander.addTracks(files, titles, descriptions, types)
									.build();
							}
						}
					}
					// Checked after the build, so a cancel that arrives mid-expansion discards the
					// expanded playlist.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// and an optional save then moves the status on from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							loadedPlaylist = expanded;
							broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID",
								expanded.id);
							this.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no loaded playlist there is no filename or id to report, so the error
					// broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever loadedPlaylist holds now; savePlaylist turns a null playlist into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Runs on a separate thread that can be cancelled
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Kept in the field so onStartCommand and onDestroy, running on the main thread, can mark
		// it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before prepare, so time spent in prepare does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.prepare(this, filename);
				// If the loader was cancelled or finished during prepare, null is returned and the
				// status stays LOADING.
				if (loader.isCancelled() || loader.isFinished()) {
					return result;
				}
				long age = (now - loader.lastModified);
				// Example: with the 86400000 ms default and a file modified 25 hours ago, age is
				// 90000000, which is over the limit, so the file is STALE and not read; a negative
				// age also counts as stale, and maxAgeMillisecs of 0 or less disables the check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass,
				// giving NOT_FOUND its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL takes effect while the worker
		// is still busy; the intent is still queued by super, and onHandleIntent does nothing with
		// it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field is why onDestroy skips interrupting it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcastIntent);
				// Returning here skips the shared error path below, which handles both rejected
				// arguments and a failed write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the status before calling this method.
		broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(broadcastIntent);
	}
}
