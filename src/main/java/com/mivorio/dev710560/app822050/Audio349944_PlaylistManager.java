/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in the
 * static currentPlaylist for other code to read, and reports each outcome as a broadcast. Each
 * status is written both to a volatile field and to SharedPreferences, so the static helpers can
 * read it through any ContextWrapper. LOAD reads a file through PlaylistLoader and rejects files
 * older than a maximum age. EXPAND builds a new playlist from currentPlaylist plus four
 * string-array resources and can then save it, and SAVE writes currentPlaylist. CANCEL is handled
 * in onStartCommand on the calling thread, so it can flag and stop a loader or expander while the
 * worker is still busy.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349944_PlaylistManager extends IntentService {

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader used for a load or a save, so that onDestroy and a CANCEL can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here, so later LOAD and EXPAND
	 * intents handled by this instance also see it.
	 */
	private volatile boolean cancelled;

	private static Playlist currentPlaylist;
	
	public Audio349944_PlaylistManager() {
		super("Audio349944_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load succeeds and the file is fresh, and returns null
	 * otherwise. If the loader ends cancelled without failing, no status is set and the caller's
	 * LOADING remains.
	 */
	private Playlist loadFromFile(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// The time is taken before loading, so the age runs from the file's timestamp to
				// the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns off the age check, and a timestamp in the
					// future counts as stale. For example, with the default of 86,400,000 ms and a
					// file saved 25 hours earlier, the age is 90,000,000 ms, which gives STALE and
					// a null result.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// too old
						setStatus(PlaylistStatus.STALE);
					} else {						
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);					
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING, with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// notify
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notifyIntent);					
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus from another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so setStatus must be called before this. Null
	 * filename or playlistId values are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager.broadcast.ERROR");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notifyIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			notifyIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId);			
		}
		sendBroadcast(notifyIntent);
	}	
	
	static boolean isExpanding(ContextWrapper ctxt) {
		return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running. Otherwise a pending or running
		// loader is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours, which is 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadFromFile(filename, maxAge);
					// This is checked after the load, so a CANCEL that arrives during loadFromFile
					// is reported as CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// notify
							if (playlist != null) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers can call getCurrentPlaylist straight away.
								currentPlaylist = playlist;
								notifyIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(notifyIntent);	
							}
						} else {
							// notify
							Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This can be STALE, NOT_FOUND or ERROR_LOADING. It is ERROR_LOADING
							// too if the loader failed without throwing.
							notifyIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
							notifyIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notifyIntent);						
						}
					}
				} else {
					// A missing or empty filename skips loading. The error broadcast then carries
					// no FILENAME extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// Each resource id defaults to 0 when the intent lacks the extra.
					int filesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Only an empty filename turns off the save. A null filename leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					Playlist playlist = null;
					// The flag is copied once, so a cancel that arrives before expansion is
					// reported here. A cancel that arrives during expansion is reported further
					// down through expander.isCancelled.
					boolean cancelledBeforeExpanding = cancelled;
					if (!cancelledBeforeExpanding) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The new playlist copies author, description, info and image from
								// the current one. Its tracks come from the four resource arrays.
								expander.author = source.author;
								expander.description = source.description;
								expander.info = source.info;
								expander.image = source.image;							
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
						
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					if (cancelledBeforeExpanding) {
						// already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					} else if (playlist != null) {
						// EXPANDED is set and broadcast before any save, so a requested save then
						// moves the status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// notify
						if (playlist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);								
							currentPlaylist = playlist;
							notifyIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(notifyIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// This is reached when getResources returned null, or when the expander
						// produced no playlist without being cancelled.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still working on an earlier intent. The CANCEL intent itself is still
		// queued and does nothing in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio349944.PlaylistManager.action.CANCEL".equals(action)) {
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
