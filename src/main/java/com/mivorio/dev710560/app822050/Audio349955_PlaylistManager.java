/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, driven by the LOAD,
 * EXPAND and SAVE intent actions, and reports each outcome by broadcast. The current playlist is
 * kept in a static field, so it outlives any one service instance and can be read or replaced
 * through the static getters and setters. Every status change goes both to a volatile field and to
 * private SharedPreferences, so the static status queries work from any ContextWrapper without a
 * running instance. CANCEL is acted on in onStartCommand, which can flag the loader or expander
 * that onHandleIntent is using and stop the service. EXPAND needs a current playlist, so a
 * successful LOAD or a setter call must come first, and SAVE writes whatever playlist is current.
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

public class Audio349955_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by all instances and kept after the service is destroyed; LOAD and
	 * EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError reports it and onDestroy checks it for
	 * SAVING.
	 */
	private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;
	
	public Audio349955_PlaylistManager() {
		super("Audio349955_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return getCurrentPlaylist();
	}
	
	/**
	 * Returns the stored playlist only if loading finished without cancel or failure and the file
	 * is young enough; otherwise returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left as the caller set it when the loader was cancelled or failed without
	 * throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {			
			try {
				// Taken before load so the time spent loading does not count toward the playlist's
				// age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistStaleMillis = nowMillis - loader.savedTimeMillis;
					// A maxStaleMillis of zero or less turns the age check off; a negative age
					// (saved time in the future) counts as stale. Example: saved 2 hours ago gives
					// 7,200,000 ms, within a one-day limit of 86,400,000 ms, so FRESH.
					if (maxStaleMillis <= 0 || (playlistStaleMillis >= 0  && playlistStaleMillis <= maxStaleMillis)) {
						// get the loaded playlist
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					} else {						
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last written by setStatus, which must use the same preferences name and
	 * "STATUS" key; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String playlistStatusStr = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
		}
		
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isInitialized(ContextWrapper contextWrapper) {
		return isLoadingOrExpanding(contextWrapper);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		return isSavingOrExpanding(contextWrapper);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static void setPendingPlaylist(Playlist playlist) {
		setCurrentPlaylist(playlist);
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and is reported as ERROR_SAVING;
	 * success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			saved = true;
			
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				saved = false;
			}
		}
		
		// filename may be null here; broadcastError then leaves the FILENAME extra out.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			Intent i = new Intent();
			i.setAction("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		
		// save the new status to persistent store
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", playlistStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the status at the time of the call, so every caller sets the status
	 * before broadcasting.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {		
		// cancel any loading or expanding that is still in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}				
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.action.LOAD".equals(action)) {				
				setStatus(PlaylistStatus.LOADING);
				
				// Default maximum age is one day: 24 × 3600 × 1000 = 86,400,000 ms.
				int MILLISECS_PER_DAY = 24 * 3600 * 1000;
				String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				long maxStaleness = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLISECS_PER_DAY);
				
				boolean success = false;
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxStaleness);
										
					// A cancel of this request's loader, or of any expander this instance has
					// created, turns the result into CANCELLED_LOADING whether or not a playlist
					// came back.
					if(!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {					
						// assume success if we have a playlist
						success = (playlist != null);
						
						if (success) {
							if (playlist != null) {
								// broadcast the playlist
								Intent i = new Intent();
								i.setAction("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// store it locally also
								currentPlaylist = playlist;

								i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds whatever loadPlaylist left, such as STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING if the loader ended cancelled
							// or failed without throwing.
							i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
						
					} else {
						// not successful
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
								
			} else if ("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.action.EXPAND".equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				
				int playlistResId = 0;
				int playlistId = 0;
				int metadataId = 0;
				String filename = "";				
				boolean saveAfterExpanding = false;
				Playlist newPlaylist = null;
				boolean cancelReported = false;
				
				// ensure we have an existing playlist
				if (currentPlaylist != null) {
					// Captured before expansion so error broadcasts name the playlist that was
					// being expanded, even though currentPlaylist is replaced on success.
					String currentPlaylistId = currentPlaylist.id;
														
					// FILES_RES_ID feeds the files array, TITLES_RES_ID the titles,
					// DESCRIPTIONS_RES_ID the metadata and TRACK_TYPES_RES_ID the types; each must
					// name a string-array resource.
					playlistId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
					playlistResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
					metadataId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);					
					filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
					// An empty filename forces saving off whatever the extra says; a null filename
					// still reads the extra.
					saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					// cancelReported stops the later branch from sending a second cancel broadcast
					// for this request.
					if (cancelled) {
						// cancelled before the expansion started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						cancelReported = true;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {			
							// create an expander
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								// get the resources
								String[] files		= res.getStringArray(playlistId);
								String[] titles		= res.getStringArray(playlistResId);
								String[] metadata	= res.getStringArray(metadataId);
								String[] types		= res.getStringArray(typesId);
								
								// pass settings to the expander
								expander.shuffleMode	= currentPlaylist.shuffleMode;
								expander.repeatMode		= currentPlaylist.repeatMode;
								expander.autoPlay	= currentPlaylist.autoPlay;
								expander.autoAdvance	= currentPlaylist.autoAdvance;
								
								// do the expansion
								newPlaylist = expander.expand(files, titles, metadata, types).getPlaylist();
								
							}
						}
					}
					
					// An expander that ended cancelled is reported as CANCELLED_EXPANDING even if
					// it returned a playlist.
					if (!cancelReported && (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// broadcast the expanded playlist
							if (newPlaylist != null) {						
								Intent i = new Intent();
								i.setAction("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// store it locally also
								currentPlaylist = newPlaylist;

								i.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								sendBroadcast(i);
							}
							
							// savePlaylist then moves the status on from EXPANDED to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {						
							// expansion error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					} else if (!cancelReported) {
						// expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					
				} else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.action.SAVE".equals(action)) {				
				// Saves the current playlist; if none has been loaded or set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.action.CANCEL".equals(action)) {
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
		
		// The superclass call still queues the intent, so CANCEL also reaches onHandleIntent,
		// which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
