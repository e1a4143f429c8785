/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, chosen by the
 * intent action, and reports each outcome as a broadcast whose extras carry the file name,
 * playlist id or status. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static helpers can check progress from any context without a
 * service instance. A loaded or expanded playlist goes into the static currentPlaylist, which
 * later EXPAND and SAVE requests read as their input. CANCEL intents are caught in onStartCommand,
 * which sets flags on the service, loader and expander that the worker checks after its long
 * steps.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio348987_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
	 * name, so it must be set before those broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel the loader or expander while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so it is shared by every instance and by the static accessors. Load and expand
	 * replace it.
	 */
	private static Playlist currentPlaylist;

	private volatile boolean cancelled;

	public Audio348987_PlaylistManager() {
		super("Audio348987_PlaylistManager");

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING. If
	 * the loader reports cancelled or failed after open, it returns null and leaves the caller's
	 * LOADING status in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Reject playlists older than the allowed age.
					if (maxAgeMilliseconds > 0) {
						// Example: a timestamp of 1000 and a now of 5000 give an age of 4000,
						// which is rejected when the limit is 3000. A timestamp later than now
						// gives a negative age and is also rejected. A limit of zero or less skips
						// the check.
						long age = now - this.loader.timestamp;
						if (age < 0 || age > maxAgeMilliseconds) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = this.loader.load(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none is stored. The stored
	 * string must be a PlaylistStatus name, because valueOf throws IllegalArgumentException
	 * otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sets ERROR_SAVING and sends the error broadcast in three cases: the playlist is null, the
	 * filename is null or empty, or the save throws IOException. Otherwise it sends PLAYLIST_SAVED
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader held in the field. Because the status is SAVING, onDestroy
			// leaves this loader uncancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
						.putExtra(
								"com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}

		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}

	}

	/**
	 * The STATUS extra is always present. The filename and playlist id extras are added only when
	 * they are non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			broadcastIntent
					.putExtra(
							"com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			broadcastIntent
					.putExtra(
							"com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving below counts it as saving, whether or not the
	 * expand will go on to save.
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
		// While the status is SAVING the loader is left alone. In every other status a pending or
		// running loader is marked CANCELLED, and a pending or running expander is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
				final String filename = intent
						.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMilliseconds = intent
						.getLongExtra(
								"com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(errorStatus);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliseconds);

					// Checked after loading because a cancel can arrive from the main thread while
					// loadPlaylist is running.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Sets the shared playlist before the broadcast, so receivers of
							// PLAYLIST_LOADED find it through getCurrentPlaylist.
							Audio348987_PlaylistManager.this.currentPlaylist = playlist;
							broadcastIntent
									.putExtra(
											"com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcastIntent);
						}

					} else {
						// The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader reported failure without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
								.putExtra(
										"com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS",
										status.name());
						broadcastIntent
								.putExtra(
										"com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcastIntent);
						
					}
				}

			} else if ("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Read once, so the whole expand works on the same object even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing. The four arrays go
					// to expand in this order: files, titles, descriptions, track types.
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving after the expand. A null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = ("".equals(filename) ? false
							: intent
									.getBooleanExtra(
											"com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));
					// The do-while(false) is a breakable block: each break leaves with one final
					// status. Reaching the end of the block means no expanded playlist was
					// produced, which is reported as ERROR_EXPANDING.
					do {
						if (this.cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylist.id);
							break;
						} else if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.title);
								if (this.expander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// The constructor takes only the id and title, so the rest of
									// the metadata is copied from the source playlist by hand.
									this.expander.description = sourcePlaylist.description;
									this.expander.category = sourcePlaylist.category;
									this.expander.author = sourcePlaylist.author;
									this.expander.imageUrl = sourcePlaylist.imageUrl;
									expandedPlaylist = this.expander
											.expand(files, titles, descriptions,
													trackTypes).getPlaylist();
								}
							}
						}
						// A cancel made during expand is detected here and takes precedence over
						// any result that expand returned.
						if (this.expander != null && this.expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							break;
						}
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one, so a later SAVE
								// writes the expanded version.
								Audio348987_PlaylistManager.this.currentPlaylist = expandedPlaylist;
								broadcastIntent
										.putExtra(
												"com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID",
												expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// The save runs in this same call, so its status changes and
							// broadcasts come after PLAYLIST_EXPANDED.
							if (saveAfter) {
								savePlaylist(expandedPlaylist, filename);
							}
							break;
						}

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} while (false);

				}
			} else if ("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
				// Writes whatever currentPlaylist holds at this moment.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would only receive the CANCEL
			// after the running job had finished.
			if ("com.mivorio.dev710560.app822050.Audio348987.PlaylistManager.action.CANCEL"
					.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
