/*
 * Runs LOAD, EXPAND, SAVE and CANCEL intents for a playlist on the IntentService worker thread,
 * one at a time, and reports each outcome as a broadcast with the DEFAULT category. A playlist
 * produced by a load or an expansion goes into a static field, which other classes read and
 * replace through the static accessors. Every step goes through setStatus, which also stores the
 * status in shared preferences so the static helpers can check progress from any context.
 * Cancellation arrives in onStartCommand on the main thread; onHandleIntent checks it after
 * loading or expanding and reports the cancel instead of any result.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio348952_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of getCurrentPlaylist. It is replaced by a
	 * successful load, a successful expansion or setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns the loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never cleared, so after a CANCEL every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the last value from setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio348952_PlaylistManager() {
		super("Audio348952_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
	 * the file is young enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND
	 * or ERROR_LOADING, or left at the caller's LOADING when the loader ends cancelled or failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Read before the file is opened, so time spent opening does not count toward the
				// age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.openFile(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) ;
				else {
					final long ageMillis = currentTimeMillis - playlistLoader.playlistTimestamp;
					// A maxAgeMillis of zero or less turns the check off. With the default
					// 86400000, a file written 90000000 ms ago is STALE. A negative age, meaning a
					// timestamp ahead of the clock, is STALE too.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value setStatus last committed, so it works from any component with a context,
	 * even when the service is not running. It returns UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The preference name and mode must match those in setStatus, or the two never share a
		// value.
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio348952_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlistLoader field is replaced by a loader that wraps the
	 * playlist. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; an IOException
	 * sets ERROR_SAVING and broadcasts the error.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			// SAVING is stored before the write, so onDestroy leaves this loader alone while it
			// runs.
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.writePlaylist(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is written first so that broadcastError, called right after, sends the new status.
	 * commit writes synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Callers set the failure status first because its name goes into the status extra. Filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean expanding = false;
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Marks a pending or running loader cancelled unless a save is in progress, so a write is not
	 * flagged as a cancelled load. A pending or running expander is cancelled in every case.
	 */
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// The default age limit is 86400000 ms, which is 24 hours; a value of zero or less
				// accepts any age.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// A cancel seen after loading overrides the result: the loaded playlist is dropped
				// and currentPlaylist keeps its old value.
				if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory("android.intent.category.DEFAULT");
						// Stored before the broadcast, so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(loadedIntent);
					}
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the loader failed without an exception.
					notLoadedIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", this.status.name());
					notLoadedIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(notLoadedIntent);
				}
			} else if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static field, so a setCurrentPlaylist call during
				// expansion does not change the source.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.playlistId;
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist;
					if (this.cancelRequested) {
						expandedPlaylist = null;
					} else if (sourcePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.playlistName);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
								// Per-playlist settings are copied from the source so the expanded
								// playlist keeps them.
								playlistExpander.perPlaylistContentType = sourcePlaylist.perPlaylistContentType;
								playlistExpander.perPlaylistMusicProviderBitmap = sourcePlaylist.perPlaylistMusicProviderBitmap;
								playlistExpander.perPlaylistSetting = sourcePlaylist.perPlaylistSetting;
								playlistExpander.autoDetectStationChanges = sourcePlaylist.autoDetectStationChanges;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).getPlaylist();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// A cancel from onStartCommand before or during expansion takes priority over
					// any result.
					if (this.cancelRequested || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						// EXPANDED is stored before the broadcast. A save that follows moves the
						// status on to SAVING and then to SAVED or ERROR_SAVING.
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							// Replaces the static playlist before the broadcast, which carries the
							// expanded playlist's id.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
							this.sendBroadcast(expandedIntent);
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.CANCEL".equals(action)) ;
		}
	}

	/**
	 * Runs on the main thread as soon as an intent is delivered, while the worker may still be
	 * busy with an earlier one, so CANCEL reaches work in progress instead of waiting in the
	 * queue. Every intent, CANCEL included, still goes to super, which queues it for
	 * onHandleIntent.
	 */
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelRequested = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
