package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * handled in onStartCommand on the main thread, which is why the fields it touches are volatile.
 */
public class Audio348952_PlaylistManager extends IntentService {
	/**
	 * Shared with static callers. The service replaces it only after a successful load or
	 * expansion, and before the matching broadcast is sent.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	/**
	 * setStatus mirrors this into shared preferences. The static is* helpers read that stored
	 * copy, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio348952_PlaylistManager() {
		super("Audio348952_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed file. A cancelled or
	 * failed open sets no status, so the caller's status stays in place.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.openFile(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) ;
				else {
					// A maxAgeMillis of zero or less turns the age check off. A timestamp in the
					// future gives a negative age and counts as stale. Example: with a limit of
					// 86,400,000 and a file stamped 90,000,000 ms ago, the result is STALE and
					// null.
					final long n = currentTimeMillis - playlistLoader.playlistTimestamp;
					if (maxAgeMillis > 0L && (n < 0L || n > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex2) {
				ex2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. setStatus writes the same file and key. valueOf throws if the
		// stored name is not a PlaylistStatus constant.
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
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. The
	 * filename extra is left out when it is null.
	 */
	private void savePlaylist(final Playlist playlist, final String s) {
		if (playlist == null || s == null || "".equals(s)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(s, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.writePlaylist(this, s);
				// SAVED is stored before PLAYLIST_SAVED goes out, so receivers that read the
				// status see the final state.
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", s);
				this.sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(s, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so the static is* checks see the new status as soon as this
	 * returns.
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
	 * The STATUS extra is read from the field, so setStatus must be called first. A null argument
	 * leaves out its extra.
	 */
	private void broadcastError(final String s, final String s2) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", this.status.name());
		if (s != null) {
			intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", s);
		}
		if (s2 != null) {
			intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", s2);
		}
		this.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean b = false;
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			b = true;
		}
		return b;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus a = readStatus(contextWrapper);
		return a == PlaylistStatus.LOADING || a == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus a = readStatus(contextWrapper);
		return a == PlaylistStatus.SAVING || a == PlaylistStatus.EXPANDING;
	}

	public void onCreate() {
		super.onCreate();
	}

	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a write in progress can finish.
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
				// This is stored before the filename check, so isLoadingOrExpanding reports true
				// from the start of the request.
				this.setStatus(PlaylistStatus.LOADING);
				final String stringExtra = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long longExtra = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (stringExtra == null || "".equals(stringExtra)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(stringExtra, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
				// This is checked even when a playlist came back, so a cancel during loading wins
				// over the result.
				if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(stringExtra, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent intent2 = new Intent();
						intent2.setAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory("android.intent.category.DEFAULT");
						// This is set before the broadcast so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						intent2.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", stringExtra);
						this.sendBroadcast(intent2);
					}
				} else {
					final Intent intent3 = new Intent();
					intent3.setAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent3.addCategory("android.intent.category.DEFAULT");
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent3.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", this.status.name());
					intent3.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", stringExtra);
					this.sendBroadcast(intent3);
				}
			} else if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist2 = currentPlaylist;
				if (playlist2 != null) {
					// Captured before expansion so error broadcasts name the playlist that was
					// being expanded.
					final String playlistId = playlist2.playlistId;
					// All four array ids must be passed. A missing one defaults to 0, which is not
					// a valid resource id, and getStringArray then throws.
					final int intExtra = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
					final int intExtra2 = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int intExtra3 = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int intExtra4 = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String stringExtra2 = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist3;
					if (this.cancelRequested) {
						playlist3 = null;
					} else if (playlist2 != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(playlist2.playlistId, playlist2.playlistName);
							if (this.playlistExpander != null) {
								final String[] stringArray = resources.getStringArray(intExtra);
								final String[] stringArray2 = resources.getStringArray(intExtra2);
								final String[] stringArray3 = resources.getStringArray(intExtra3);
								final String[] types = resources.getStringArray(intExtra4);
								final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
								playlistExpander.perPlaylistContentType = playlist2.perPlaylistContentType;
								playlistExpander.perPlaylistMusicProviderBitmap = playlist2.perPlaylistMusicProviderBitmap;
								playlistExpander.perPlaylistSetting = playlist2.perPlaylistSetting;
								playlistExpander.autoDetectStationChanges = playlist2.autoDetectStationChanges;
								playlist3 = playlistExpander.expand(stringArray, stringArray2, stringArray3, types).getPlaylist();
							} else {
								playlist3 = null;
							}
						} else {
							playlist3 = null;
						}
					} else {
						playlist3 = null;
					}
					// A cancel from onStartCommand before or during expansion takes priority over
					// any result.
					if (this.cancelRequested || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (playlist3 != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
						if (playlist3 != null) {
							final Intent intent4 = new Intent();
							intent4.setAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent4.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist3;
							intent4.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlist3.playlistId);
							this.sendBroadcast(intent4);
							// Saving runs after PLAYLIST_EXPANDED is sent, so receivers hear of
							// the expansion before the save outcome.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist3, stringExtra2);
							}
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist either sets SAVING again or reports ERROR_SAVING for a null current
				// playlist or a missing filename.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.CANCEL".equals(action)) ;
		}
	}

	public int onStartCommand(final Intent intent, final int n, final int n2) {
		// This is handled here because onHandleIntent would only see CANCEL after the running
		// request finishes. The intent is still passed on and reaches onHandleIntent, where it
		// does nothing.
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
		return super.onStartCommand(intent, n, n2);
	}
}
