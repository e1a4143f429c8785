/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, picking the job
 * from the intent action and reporting each outcome by broadcast. Progress is kept in two places:
 * the volatile status field, and the enum name under the STATUS key in a private SharedPreferences
 * file. Other components read that file through static helpers such as isLoading. The loaded or
 * expanded playlist sits in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist, so EXPAND and SAVE work on whatever LOAD or an outside setter left there.
 * CANCEL is handled in onStartCommand on the main thread and sets flags that the worker checks
 * after each long step.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app822050.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app822050.Playlist.PlaylistLoader;
import com.mivorio.dev710560.app822050.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio348957_PlaylistManager extends IntentService {
	public Audio348957_PlaylistManager() {
		super("Audio348957_PlaylistManager");
	}
	
	/**
	 * Mirrors the persisted status; broadcastError reads this field, so setStatus has to run
	 * before broadcastError for the STATUS extra to be current.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader or writer in flight so that onStartCommand and onDestroy can cancel it from
	 * another thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives each service instance, which stops itself between queued
	 * intents.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no value was ever written; a stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				result = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
			"com.mivorio.dev710560.app822050.Audio348957.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The path and playlistId extras are added only when non-null; the STATUS extra is always set
	 * from the current field.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", this.status.name());
		if (path != null) {
			broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", path);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(android.content.ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand job may end
	 * with a save.
	 */
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(android.content.ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			// NB don't stop saving.
			if (loader.isPending() || loader.isRunning()) {
				// Loader cancellation sets the state field directly, as onStartCommand does;
				// loadPlaylist sees it through isCancelled once load returns.
				loader.state = LoadState.CANCELLED;
			}
		}
		if ((expander != null)) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(android.content.Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default allows 86,400,000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(
					"com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				// A null or empty name is rejected before any loader is made, so it never reaches
				// loadPlaylist.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns, and it replaces
				// whatever status that call set, for example STALE, with CANCELLED_LOADING.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The STATUS extra carries the reason set in loadPlaylist: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING if the loader failed or was cancelled without
				// throwing.
				if ((p == null)) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcast);
				}
				else
				{
					if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist gets the new playlist.
						currentPlaylist = p;
						broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a setCurrentPlaylist call from another thread mid-job does not
				// change which playlist is expanded.
				Playlist currentPlaylist = Audio348957_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;
				Playlist p = null;
				// Each of the four array ids falls back to 0 when its extra is absent.
				int filesResId = intent.getIntExtra(
					"com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
					"com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
					"com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
					"com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String path = intent.getStringExtra(
						"com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// A null path passes this test (only "" is excluded); savePlaylist then rejects it
				// and reports ERROR_SAVING.
				boolean save = (!"".equals(path) &&
					intent.getBooleanExtra(
							"com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					if ((currentPlaylist != null)) {
						Resources r = this.getResources();
						if (r != null) {
							// Current index, repeat mode and shuffle mode are copied onto the
							// expander, so the built playlist keeps the old position and modes.
							expander = new PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if ((expander != null)) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.currentIndex = currentPlaylist.currentIndex;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								p = expander.
									addTracks(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}
				}
				// A CANCEL can arrive while build runs, so the expander is checked again before
				// success is reported.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if ((p != null)) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting; the optional save
							// that follows moves status on to SAVING and then SAVED or
							// ERROR_SAVING.
							Audio348957_PlaylistManager.currentPlaylist = p;
							broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", p.id);
							this.sendBroadcast(broadcast);
						}
						if (save) {
							savePlaylist(p, path);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
				}
			}
			else if ("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the shared playlist as it stands; a null playlist or a missing or empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(String path, long maxAge) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so load time does not add to the age. Example:
				// timestamp 1,000 and now 90,000,000 give an age of 89,999,000, which exceeds the
				// 86,400,000 default, so the result is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, path);
				
				// Returns without changing status, which leaves it at LOADING for the caller.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				long age = (now - loader.timestamp);
				
				// A zero or negative maxAge turns the age check off; a negative age, meaning a
				// timestamp ahead of now, also counts as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist p, String path) {
		if (p != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			// The writer reuses the loader field, so onDestroy's SAVING check keeps it from being
			// cancelled.
			loader = new PlaylistLoader(p);
			if ((loader == null)) { return; }
			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", path);
				this.sendBroadcast(broadcast);
				// Only a successful write returns here; any failed precondition or IOException
				// falls through to the error report below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int startMode, int startId) {
		// Runs on the main thread when the intent arrives, so CANCEL works while the worker is
		// busy; super still queues it, and onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which checks the loader and expander again.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, startMode, startId);
	}
}
