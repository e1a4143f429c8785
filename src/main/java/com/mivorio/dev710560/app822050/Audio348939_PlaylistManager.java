/*
 * An IntentService that loads, expands and saves one playlist, which is kept in a static field so
 * that it outlives any single service instance. LOAD, EXPAND and SAVE intents are handled one at a
 * time on the worker thread. Each step records its progress through setStatus, both in a volatile
 * field and in private SharedPreferences, so other components can poll the static readers.
 * Outcomes go out as broadcasts. CANCEL is acted on in onStartCommand on the main thread, because
 * a queued intent would reach onHandleIntent only after the current work ends.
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

public class Audio348939_PlaylistManager extends IntentService {

	/**
	 * LOAD sets this, EXPAND replaces it with the expanded copy, and SAVE writes it out.
	 */
	private static Playlist playlist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader from the most recent load or save, so a cancel or onDestroy may reach a
	 * save loader too.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Audio348939_PlaylistManager() {
		super("Audio348939_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio348939_PlaylistManager.playlist = playlist;
	}

	/**
	 * A missing preference yields UNKNOWN; a stored string that is not an enum name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so the status is on disk before any broadcast that follows, and
	 * receivers calling readStatus see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		this.status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// A null or empty name fails at once with ERROR_LOADING; a null name leaves the
			// FILENAME extra off the error broadcast.
			final String assetName = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 3600L * 1000L);
			if (assetName == null || "".equals(assetName)) {
				setStatus( PlaylistStatus.ERROR_LOADING);
				broadcastError(assetName, null);
				return;
			}
			// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself before returning.
			final Playlist playlist = loadPlaylist(assetName, maxAgeMillisecs);
			// Cancellation wins over success, so a playlist that finished loading at the moment of
			// a cancel is discarded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(assetName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent notify = new Intent();
					notify.setAction("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager.broadcast.PLAYLIST_LOADED");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					// The status stays FRESH from loadPlaylist, and the static field is replaced
					// before the broadcast goes out.
					this.playlist = playlist;
					notify.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", assetName);
					sendBroadcast(notify);
					return;
				}
			}
			else {
				final Intent notify = new Intent();
				notify.setAction("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notify.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers use this status to tell STALE from NOT_FOUND or ERROR_LOADING.
				notify.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", this.status.name());
				notify.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", assetName);
				sendBroadcast(notify);
			}
		}
		else if ("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works only on an already loaded playlist; with none, it reports
			// ERROR_EXPANDING with no ids.
			Playlist playlist = this.playlist;
			if (playlist != null) {
				final String sourceId = playlist.id;
				Playlist expandedPlaylist = null;
				// Each extra is a string-array resource id; the four arrays go to the expander in
				// the order files, titles, descriptions, track types.
				final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.sourceId);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The original's dates, author and title are copied so that the built
							// playlist keeps them.
							expander.created = playlist.created;
							expander.updated = playlist.updated;
							expander.author = playlist.author;
							expander.title = playlist.title;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// This is checked after expansion, so a cancel that arrives mid-expand discards
				// any built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						final Intent notify = new Intent();
						notify.setAction("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is swapped before sendBroadcast, so receivers
						// calling getPlaylist get the expanded version.
						this.playlist = expandedPlaylist;
						notify.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(notify);
					}
					if (saveAfterExpanding) {
						// Saving happens after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			}
			else {
				setStatus( PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String assetName = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
			// Saves whatever the static field holds; a null playlist or name yields ERROR_SAVING.
			savePlaylist(playlist, assetName);
		}
		else if ("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives. It cancels work that is still running, then
	 * passes the intent to super, which queues it; onHandleIntent treats CANCEL as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// A loader running a save is not cancelled while the status is SAVING, so the write can
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The time is captured before the load, so a slow load does not inflate the age. Example:
	 * maxAge 86,400,000, with savedAt two days earlier, gives age 172,800,000 > maxAge, so STALE
	 * and null. A savedAt later than now also counts as stale, and a maxAge of 0 or less skips the
	 * check. On cancel it returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String assetPath, long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, assetPath);
				if (loader.isCancelled()) {
					return null;
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long age = now - loader.savedAt;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus( PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String assetPath) {

		// Validation comes first so that no loader is created for bad input.
		if (playlist == null || assetPath == null || "".equals(assetPath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(assetPath, null);
			return;
		}

		// Also set here because the expand-then-save path reaches this without going through the
		// SAVE branch.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, assetPath);
				setStatus(PlaylistStatus.SAVED);
				final Intent notify = new Intent();
				notify.setAction("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager.broadcast.PLAYLIST_SAVED");
				notify.addCategory(Intent.CATEGORY_DEFAULT);
				notify.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", assetPath);
				sendBroadcast(notify);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(assetPath, null);
			}
		}
	}

	/**
	 * The status name is always included; the filename and the playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent notify = new Intent();
		notify.setAction("com.mivorio.dev710560.app822050.Audio348939.PlaylistManager.broadcast.ERROR");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notify.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			notify.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(notify);
	}
}
