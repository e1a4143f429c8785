/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through a broadcast and through a status name committed to private
 * shared preferences, which other components can poll with readStatus and the isLoading,
 * isExpanding and isSaving helpers. A LOAD reads a file into the static loaded playlist. An EXPAND
 * rebuilds that playlist from string-array resources and can save it afterwards, and a SAVE writes
 * it out, so both depend on a prior LOAD or setLoadedPlaylist. CANCEL is caught in onStartCommand
 * before queueing, so it can flag the loader and expander while another intent is still being
 * handled.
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

public class Audio348979_PlaylistManager extends IntentService {

	
	/**
	 * Set by CANCEL on the main thread and read on the worker thread, hence volatile; nothing here
	 * resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save and kept so that CANCEL and onDestroy can mark whichever one
	 * is in flight as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance and is shared with getLoadedPlaylist callers;
	 * EXPAND and SAVE act on whatever it holds.
	 */
	private static Playlist loadedPlaylist;


	public Audio348979_PlaylistManager() {
		super("Audio348979_PlaylistManager");
	}


	
	static Playlist getLoadedPlaylist() {
		// Return the last loaded playlist
		return loadedPlaylist;
	}
	
	/**
	 * Opens the file, compares its timestamp with the cutoff and reads it only when it is fresh.
	 * It returns null for a stale, missing or unreadable file, with the reason left in status. If
	 * the loader reports cancelled or failed after opening, status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// The current time is taken before opening. With the default cutoff of 86400000
				// ms, a file stamped 90000000 ms ago gives STALE. A timestamp in the future gives
				// a negative age, which is also STALE unless the cutoff is zero or less.
				long fileDate = System.currentTimeMillis();
				loader.openFile(Audio348979_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A non-positive maximum age accepts any file
					long fileAge = fileDate - loader.fileTimestamp;
					if ((maxAgeInMilliseconds <= 0) || (fileAge >= 0 && fileAge <= maxAgeInMilliseconds)) {
						result = loader.readPlaylist(Audio348979_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	
	/**
	 * Returns UNKNOWN when no status has ever been committed under the key.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio348979_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
	 * broadcast. On success it broadcasts PLAYLIST_SAVED with the filename and returns early, so
	 * the error path below runs only on rejected input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !("".equals(filename))) { 
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.writeFile(Audio348979_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(result);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so a readStatus from another component sees the new
	 * value before any following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status as the reason; filename and playlist id extras are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) result.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) result.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(result);
	}	

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING is counted as loading here and as saving in isSaving, because an expansion can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left untouched so a write in progress is not marked
		// cancelled; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) { 
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to 86400000 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a CANCEL that arrived mid-load reports
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist);
							result.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(result);
						}
					}
					else {
						// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the open was cancelled or failed.
						Intent result = new Intent();
						result.setAction("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
						result.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(result);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if ("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				if (playlist != null) {
					String loadedPlaylistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing and is passed as is
					// to getStringArray.
					int filenames = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypes = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A missing filename extra is null, and "".equals(null) is false, so the flag
					// is still read; savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the loaded playlist's id, title and metadata and
							// builds a new playlist from the four resource arrays, which replaces
							// the local one.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filenamesArray = resources.getStringArray(filenames);
								String[] titlesArray = resources.getStringArray(titles);
								String[] descriptionsArray = resources.getStringArray(descriptions);
								String[] trackTypesArray = resources.getStringArray(trackTypes);
								expander.description = playlist.description;
								expander.artworkUrl = playlist.artworkUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;
								playlist = expander.expand(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// Catches a CANCEL that reached the expander while expand was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getLoadedPlaylist get the expanded playlist.
							setLoadedPlaylist(playlist);
							result.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(result);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if ("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is loaded; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getLoadedPlaylist();
				savePlaylist(playlist, filename);
			}

			else if ("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * intent is still running. The CANCEL intent still goes to super, reaches onHandleIntent later
	 * and does nothing there, and stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio348979.PlaylistManager.action.CANCEL".equals(action)) {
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
}
