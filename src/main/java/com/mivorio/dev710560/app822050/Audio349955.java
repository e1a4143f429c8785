/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second bound AudioCacheService tracking downloaded copies of tracks. The playlist is either
 * built directly from resource arrays or loaded and expanded by the Audio349955_PlaylistManager
 * service. That service hands results back through a static pending or loaded playlist and a
 * broadcast, which PlaylistManagerReceiver turns into a new adapter and a synced service playlist.
 * Control buttons and context menu items send action intents to the player service, and
 * AudioServiceReceiver mirrors its broadcasts into the title, seek bar and play or pause buttons.
 * Shuffle and repeat modes persist in SharedPreferences and are copied into both the local and the
 * service playlist. Services are bound and receivers registered in onStart, and all are released
 * in onStop.
 */
package com.mivorio.dev710560.app822050;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item click and item long click listener, so the control buttons
 * and the PlaylistAdapter rows call straight back into onClick, onItemClick and onItemLongClick.
 */
public class Audio349955 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {

	/**
	 * Ids for the Activity-managed dialogs: the progress dialog (3) starts the tag or metadata
	 * fetch in onPrepareDialog, and its callback replaces it with the info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a parked ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Every context menu item uses the same order value, so items keep the order in which
	 * onItemLongClick adds them.
	 */
	private static final int CONTEXT_MENU_ITEM_ORDER = 0;
	/**
	 * The ringtone, notification and alarm group ids double as runtime permission request codes in
	 * ensureWritePermissionThenSet, and onRequestPermissionsResult switches on these same values,
	 * so they must stay distinct from any other request code this activity passes to
	 * requestPermissions.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Groups from here down are handled in onContextItemSelected for download, cancel, playback,
	 * position reset and cache deletion of the indexed track.
	 */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO_AUTOPLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_AUDIO = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_AUDIO = 14;
	private static final int CONTEXT_MENU_GROUP_RESTART_AUDIO = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_AUDIO = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_AUDIO = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_AUDIO = 19;

	/**
	 * Name of the SharedPreferences file holding PLAYLIST_MODE and REPEAT_MODE; list scroll
	 * position and player state go to getPreferences instead.
	 */
	private static final String PREFS = "com.mivorio.dev710560.app822050.AudioActivity";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev710560.app822050.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev710560.app822050.extra.PLAYER_TYPE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME";
	/**
	 * File name the playlist manager loads from and saves to, and the id stamped on every playlist
	 * this activity builds.
	 */
	private static final String PLAYLIST_FILENAME = "Audio349955_playlist.json";
	private static final String PLAYLIST_ID = "Audio349955/playlist_822050_710560_349955";

	private static String getEventName() {
		String type = "Audio";
		return type.toLowerCase() + "_event";
	}

	static private boolean enabled = true;
	/**
	 * Static, so one checker is shared by all instances of this activity.
	 */
	static private MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

	/**
	 * Delegates to the shared checker with the key "material"; the answer comes entirely from
	 * ParentActivityChecker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isActivityEnabled(this, "material");
	}

	@Override
	public String [] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio349955_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private int toolbarColor;
	private String statusText;
	/**
	 * Unwrapped from the binder in playerConnection and cleared in onDestroy; nearly every use
	 * null-checks it because broadcasts and clicks can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Reference to the cache service while bound; onStop nulls it, so cache actions fall back to
	 * starting the service with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop so a sync never outlives the bindings it reads.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset and texts for the track info dialog; filled by the tag or stream callbacks,
	 * read by onPrepareDialog and written to the saved state so the dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up, and saved as a
	 * Parcelable so a recreated activity knows a fetch was pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoStatus trackInfoTask;
	/**
	 * URI of the last live stream whose metadata came back null or empty; shouldFetchStreamInfo
	 * uses it to skip downloading the same stream's metadata again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expanding by the playlist manager; it gates the refresh
	 * menu item, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or adapter setup starts track 0; both places clear it
	 * after acting.
	 */
	private boolean pendingRefresh;
	/**
	 * Set while a non-configuration instance is being retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept in the options menu.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button and cancel
	 * listener.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AppNames.getDefaultName when building fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * Ringtone request parked across the permission prompts: the menu group id and playlist index,
	 * with -1 meaning nothing is pending; both are saved in the instance state.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint values replaced by applyControlColors before the indicators use them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding keeps onStart and playTrackAt from binding twice while a connection is in
	 * flight; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * With these starting values onItemLongClick offers track info and share, but not the
	 * ringtone, notification or alarm items.
	 */
	private boolean ringtoneMenu = false;
	private boolean notificationMenu = false;
	private boolean alarmMenu = false;
	private boolean shareTrackMenu = true;
	private boolean shareAction = true;
	/**
	 * Phase of the current-time flash, flipped on each blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the UI thread; background
	 * callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder service) {
			// The binder must be a BinderWrapper whose serviceReference holds an AudioService, or
			// the cast throws.
			audioService = (AudioService) ((BinderWrapper) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service makes the current-time label start flashing (stopBlinking starts
			// the blink controller).
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds an equivalent playlist, the activity adopts
					// the service's instance, so its current index and state drive the list rows.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// Resetting startIndex and turning play-on-load off keeps the playlist
						// handoff from starting playback.
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// No audio in the service yet. Hand it our playlist but don't play.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				// A refresh requested before the service was bound starts the first track now.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Update the shuffle and repeat indicators.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same unwrapping rule as the player connection; switchCache then points the service
			// at this activity's own cache file before any cache query runs.
			audioCacheService = (AudioCacheService) ((BinderWrapper) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio349955_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// The loader is dropped along with the binding.
			cacheTask = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; blinkVisible starts
	 * false, so the first tick hides it.
	 */
	private BlinkHelper blinkController = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player once a second and reschedules itself only while the service reports it is
	 * playing, so the loop ends by itself after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the player has none; the label then reads 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share or now-playing line: the title followed by whichever of artist, album and
	 * year are present in parentheses, plus the URI for remote items. For example, title "Song",
	 * artist "A", no album, year "2001" gives "Song (A, 2001)". A null item, or one with no title
	 * and no URI, yields the listening_to string around an empty string, which the share code
	 * compares against to detect that nothing was found.
	 */
	private String formatNowPlaying(AudioItem item) {
		String tagString = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one tag exists; a title with no tags
				// is used as is.
				if (hasArtist || hasAlbum || hasYear) {
					tagString = title;
					tagString += " (";
					if (hasArtist) {
						tagString += artist;
						if (hasAlbum) {
							tagString += ", " + album;
						}
						if (hasYear) {
							tagString += ", " + year;
						}
					} else {
						if (hasAlbum) {
							tagString += album;
							if (hasYear) {
								tagString += ", " + year;
							}
						} else if (hasYear) {
							tagString += year;
						}
					}
					tagString += ")";
				} else {
					tagString = title;
				}

				// Remote items append their URI after a space, so the shared text carries a
				// playable link.
				if (item.isRemote()) {
					if (tagString.length() > 0) {
						tagString += " ";
					}
					tagString += item.uri;
				}

			} else {
				// Without a title the URI alone is used; the local title variable is reused only
				// as a holder for the null or empty check.
				title = item.uri;
				if (title != null && title.length() > 0) {
					tagString = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, tagString);
	}

	/**
	 * Second permission step for ringtone-type actions. The request is parked in pendingType and
	 * pendingIndex first, because the rationale dialog and onRequestPermissionsResult read it from
	 * there. Without storage permission it either shows the rationale (OK requests the permission,
	 * anything else drops the request) or requests directly, then returns; the outcome arrives in
	 * onRequestPermissionsResult. With permission already granted it sets the sound at once and
	 * clears the pending fields.
	 */
	private void ensureWritePermissionThenSet(int requestCode, int index) {
		pendingType = requestCode;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the menu group id, which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(Audio349955.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								return;
							default:
								pendingType = -1;
								pendingIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Any other code sets nothing, but the pending request is still cleared below.
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, accepting it only within
	 * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.action.LOAD", null,
				this, Audio349955_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. With metadata, the title becomes the item title,
	 * a blank line and the current song, and the stream section lists on-line status (non-zero
	 * status counts as online), current and unique listeners, peak, maximum and bitrate, one per
	 * line. Metadata that is null or the same object as ResultItem.empty() leaves only the title.
	 * Artist, album and year are always emptied so those sections hide.
	 */
	private void setStreamTrackInfo(AudioItem item, ResultItem metadata) {
		String shoutcastText;
		if (metadata != null && metadata != ResultItem.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from the Downloader callback, so the dialog work is posted to the handler.
	 * Task and item are cleared first so saved state no longer reports a pending fetch.
	 */
	private void showStreamTrackInfo(final AudioItem item, final ResultItem metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Remembering the URI of a stream with no metadata makes the next info request
					// for it skip the download and show the dialog straight away.
					if (metadata == null || metadata == ResultItem.empty()) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * SEQUENTIAL restores the plain shuffle icon with the inactive tint; SHUFFLE keeps the current
	 * icon and tints it active; any other value behaves like SEQUENTIAL but applies its tint and
	 * returns inside the switch.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling when
	 * switching to SHUFFLE. The service playlist is reshuffled only when the local playlist is
	 * null or does not have the same tracks. The mode name is committed synchronously to the PREFS
	 * file, which getShuffleMode reads back. A toast appears only for a non-empty message; the
	 * menu paths pass null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.sameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferenceEditor = preferences.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				preferenceEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
	 * tinted inactive, the other two active; any other value gets the plain icon and inactive
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and commits the
	 * mode name, mirroring setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferenceEditor = preferences.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("REPEAT_MODE", repeatMode.name());
				preferenceEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing with back or outside the dialog reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only when the service is playing and holds this activity's playlist; in every
	 * other case the play button shows. Button views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs a bound cache service and a non-empty URI, then checks that the file at the service's
	 * path for that URI exists.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for a null URL and for the stream that last returned no metadata.
	 */
	private boolean shouldFetchStreamInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * First permission step for ringtone-type actions on systems where writing settings needs user
	 * consent. OK opens the write-settings screen for this package; the result returns to
	 * onActivityResult with REQUEST_WRITE_SETTINGS, which resumes through
	 * ensureWritePermissionThenSet. Cancel or dismissal drops the parked request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingType = requestCode;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					}
					default:
						pendingType = -1;
						pendingIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
	 * At both call sites the field playlist already refers to newPlaylist, so the isSameAs test
	 * compares the service's playlist with the new one. A different service playlist that does not
	 * match the new one is left in place and nothing is handed over. When it matches, the current
	 * index is carried over, the playback state copied, and the new playlist set with startIndex
	 * 0. A service with no playlist simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Cached comparison results are cleared before the equality checks below.
				Playlist.clearCaches();
				if (!servicePlaylist.isSameAs((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Carry the current track over to the new playlist.
					int currentIndex = servicePlaylist.currentIndex();
					// The service playlist's own index is kept only if the item there is the one
					// actually playing; otherwise the playing item is searched in the new
					// playlist, first as an item and then by URI. For example, index 3 holding a
					// different track than the player's leads to a lookup, and a miss leaves -1,
					// which the validity check below ignores.
					if (currentIndex == -1
							|| !AudioItem.isSame(servicePlaylist.get(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast instance is reused, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means take the control color from the toolbar theme. The inactive color is
	 * derived from the active one through the same theme; without that theme attribute both stay
	 * equal. Play, pause, prev, next, title and times get the active tint, and the shuffle and
	 * repeat indicators the inactive tint until updateModeIndicators redraws them.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getControlColor(ThemeUtils.getTheme(this, themeResId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeResId), activeColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and for ringtones the device has a phone; each failure shows its
	 * own toast and stops. Work is handed to SetRingtoneService with the item, the playlist folder
	 * and the ringtone type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.get(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local cursor to index even if nothing is played. Playback starts only when the
	 * adapter has an item at index and the service is known. titleView is nulled so the next
	 * updateSeekBar fetches the new track's title from the service. When not yet bound, the play
	 * intent is also used to bind, and onServiceConnected updates the seek bar later.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * The text is also kept in statusText so onSaveInstanceState can restore the title after
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist template carrying this activity's id, persisted modes and class
	 * name, parks it with setPendingPlaylist, and asks the manager to fill it from the four
	 * resource arrays and save it afterwards. The result returns as PLAYLIST_EXPANDED, whose
	 * handler stops the progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio349955_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = PLAYLIST_ID;
		builder.expandMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio349955_PlaylistManager.setPendingPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio349955_track_files);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio349955_track_titles);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio349955_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio349955_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgressWhenReady();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaylistPosition (0 if none). A pending refresh plays the first track when
	 * the service is stopped, or paused on a different playlist (the && binds tighter than the
	 * ||); the flag is cleared either way once playlist and service both exist.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio349955));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (pendingRefresh && playlist != null && audioService != null) {
			boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying) {
				playTrackAt(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * The persisted mode wins; because getString supplies OFF as default, the playlist, service
	 * and OFF fallbacks run only when no preferences object is returned. An unknown stored name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (preferences != null) {
			String repeatText = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatText);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (preferences != null) {
			String shuffleText = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleText);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Records the first fully visible row (-1, when no row is fully visible, becomes 0) along with
	 * the playlist's playback state and current index in the activity's own preferences;
	 * setupAdapter reads listIndex back.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service holds a playlist matching ours; most controls use it to
	 * decide between driving the service and moving the local cursor.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no consent is needed, so it reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Ends the flashing: the blink controller is stopped and the current-time label forced visible
	 * so it is not left hidden mid-blink.
	 */
	private void startBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE hides
	 * the ringtone option.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows progress by expanding the refresh item's action view; if the menu is not built yet,
	 * progressWhenReady defers it to onCreateOptionsMenu.
	 */
	private void startProgressWhenReady() {
		boolean startLater;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		progressWhenReady = startLater;
	}

	private void stopProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar if it was dropped in onStop, then zeroes the bar and the current-time
	 * label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always re-finds the seek bar, since onStop drops the cached view. It is enabled only while
	 * the service plays our playlist; then max, position, title and both times come from the
	 * service and the one-second updater is scheduled while playing. User drags seek the service
	 * only for our playlist, but always update the time label. In every other case the bar is
	 * disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only when no title view is cached, which playTrackAt
					// and onStop arrange by nulling it.
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int seekPosition = audioService.getPosition();
					String currentTime;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Saving also goes through the static pending-playlist handoff; the manager answers with
	 * PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.action.SAVE", null,
				this, Audio349955_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio349955_PlaylistManager.setPendingPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts the blink controller so the current-time label flashes; used while playback is
	 * paused.
	 */
	private void stopBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions from the adapter are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// ====================================================================
	//   Context menu
	// ====================================================================

	@Override
	public final void onItemLongClick(ContextMenu menu, int index) {
		// Each item's id is the playlist index, which onContextItemSelected reads back with
		// getItemId. Track info is offered only when an item exists at that index; the other items
		// depend on the menu switches, and the ringtone item also on the device having a phone.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.get(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, CONTEXT_MENU_ITEM_ORDER,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenu && hasPhone()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, CONTEXT_MENU_ITEM_ORDER,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenu) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, CONTEXT_MENU_ITEM_ORDER,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenu) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, CONTEXT_MENU_ITEM_ORDER,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackMenu) {
				menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, index, CONTEXT_MENU_ITEM_ORDER,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The decision is made by asking canWriteSettings directly rather than reading resultCode; a
	 * granted permission moves a parked request on to the storage permission step, otherwise the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					ensureWritePermissionThenSet(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and starts at its current index (0 when there is no
	 * playlist). Prev and next go to the service only while it plays our playlist; otherwise they
	 * just move the local cursor and redraw the list without playing. Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					int requestedIndex = 0;
					if (playlist != null) {
						requestedIndex = playlist.currentIndex();
					}
					intent.putExtra(EXTRA_TRACK_INDEX, requestedIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getActionPrev(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					// Update the adapter.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio349955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Update the adapter.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio349955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggle shuffle mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycle through repeat modes.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Item ids are playlist indexes, so -1 marks an item this menu did not create and it goes to
	 * the base class. Ringtone-type groups first make sure settings can be written, then storage
	 * can be written, and only then set the sound; track info opens the progress dialog whose
	 * preparation starts the fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupResId = item.getGroupId();

		switch (groupResId) {
			case CONTEXT_MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.get(index);
					if (playlistItem != null) {
						playlistItem.type.isLive();
						trackInfoItem = playlistItem;
						// Showing the dialog runs onPrepareDialog, which starts the fetch for
						// trackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneMenu) {
					if (canWriteSettings()) {
						ensureWritePermissionThenSet(CONTEXT_MENU_GROUP_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
					}
				}
				return true;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationMenu) {
					if (canWriteSettings()) {
						ensureWritePermissionThenSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
					}
				}
				return true;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmMenu) {
					if (canWriteSettings()) {
						ensureWritePermissionThenSet(CONTEXT_MENU_GROUP_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, index);
					}
				}
				return true;
			case CONTEXT_MENU_GROUP_SHARE_TRACK:
				if (shareTrackMenu) {
					Intent intent = null;
					int errorMessageId;
					if (playlist != null) {
						AudioItem currentItem = playlist.get(index);
						if (currentItem != null) {
							String shareText = formatNowPlaying(currentItem);
							// When the formatted text equals the template around an empty string,
							// the app's name is shared instead.
							if (shareText.equals(getString(R.string.listening_to, ""))) {
								String defaultAppName = com.mivorio.dev710560.app822050.AppNames.getDefaultName(Audio349955.this, defaultColor);
								shareText = getString(R.string.listening_to, defaultAppName);
							}
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							errorMessageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(Audio349955.this, errorMessageId, Toast.LENGTH_LONG).show();
						}
					} else {
						errorMessageId = R.string.error_no_playlist;
						Toast.makeText(Audio349955.this, errorMessageId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Download requests go straight to a bound cache service; without a binding the
			// service is started with an intent carrying the URI and the autoplay flag. Live
			// streams and items that are not downloadable are skipped.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO_AUTOPLAY: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.get(index);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(playlistItem.uri, false, true);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", playlistItem.uri);
							cacheIntent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.get(index);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(playlistItem.uri, false, false);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", playlistItem.uri);
							cacheIntent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				return true;
			}
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_AUDIO: {
				if (playlist != null && audioCacheService != null) {
					AudioItem playlistItem = playlist.get(index);
					if (playlistItem != null) {
						audioCacheService.cancelDownload(playlistItem.uri);
					}
				}
				return true;
			}
			case CONTEXT_MENU_GROUP_PLAY_AUDIO:
			case CONTEXT_MENU_GROUP_RESTART_AUDIO: {
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case CONTEXT_MENU_GROUP_PAUSE_AUDIO: {
				// Pause and stop reach the service only when it plays our playlist and the indexed
				// item is enabled.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isEnabledAt(index)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent pauseIntent = new Intent(audioService.getActionPause(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			}
			case CONTEXT_MENU_GROUP_STOP_AUDIO: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isEnabledAt(index)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent stopIntent = new Intent(audioService.getActionStop(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}
			// For our playing playlist the player seeks to 0 and the cached progress is reset;
			// otherwise only the cached progress is reset, which needs a bound cache service. The
			// list is redrawn only when something was reset.
			case CONTEXT_MENU_GROUP_RESET_POSITION: {
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isEnabledAt(index)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case CONTEXT_MENU_GROUP_DELETE_CACHED_AUDIO: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.get(index);
					if (playlistItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteAudio(playlistItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", playlistItem.uri);
							startService(cacheIntent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the control bar, wires the buttons and list, and restores dialog, title, progress
	 * and pending-permission state from a saved bundle. If the playlist manager has not been
	 * initialized, an expandable playlist is loaded through the manager, with a maximum age of one
	 * day in milliseconds, while any other is built from resources and shown at once. Otherwise
	 * the expandable flag is recomputed on a fresh start, and progress resumes if the manager is
	 * still expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio349955_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID tells the stub not to replace the inflated root's own id.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// Keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a fetch was running when the activity went away, so it counts as
			// pending track info.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
		} else {
			trackInfoPending = false;
		}
		pendingRefresh = false;
		if (!Audio349955_PlaylistManager.isInitialized(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio349955_track_types,
					R.array.Audio349955_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Force a reload while track info is being shown or fetched.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Playlists that need no expanding are built synchronously from the resource
				// arrays and shown right away.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = PLAYLIST_ID;
				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio349955_track_files,
						R.array.Audio349955_track_titles,
						R.array.Audio349955_track_descriptions,
						R.array.Audio349955_track_types);
				resourceBuilder.expandMode = Playlist.UpdateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		} else {
			// After a recreation the restored expandable and refresh flags are kept instead of
			// recomputing them.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio349955_track_types,
						R.array.Audio349955_track_files);
			}
			if (Audio349955_PlaylistManager.isExpanding(this)) {
				startProgressWhenReady();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyControlColors derive the colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyControlColors(-1);
	}

	/**
	 * The Activity caches each dialog by id until removeDialog, so the info view is inflated only
	 * when its dialog is created and is refilled in onPrepareDialog on every show. Cancelling the
	 * progress dialog cancels a running fetch and removes the dialog so the next request builds it
	 * fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share action.
		if (shareAction) {
			// The share action is forced onto the toolbar with its share icon.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh action.
		if (needRefresh) {
			// The refresh item exists only when needRefresh is set, and a deferred progress
			// request is replayed as soon as it does.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startProgressWhenReady();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// A late-loading ad is placed into the content ad layout again.
		AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels an info fetch so its callback cannot show dialogs on a destroyed activity, and
		// drops the service reference.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handled items return true; the two shuffle items are applied but not marked handled, so they
	 * also reach the base class. Sharing prefers the service's current track title, ignoring the
	 * no-track placeholder and appending the URI of remote items, then the playlist's current
	 * item, and finally the app's name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// This item always reports that there is no current track.
				Toast.makeText(Audio349955.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.share: {
				Intent sendIntent;
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					shareText = formatNowPlaying(playlist.current());
				}

				if (shareText.length() == 0 || shareText.equals(getString(R.string.listening_to, ""))) {
					String defaultAppName = com.mivorio.dev710560.app822050.AppNames.getDefaultName(Audio349955.this, defaultColor);
					shareText = getString(R.string.listening_to, defaultAppName);
				}
				sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item) ? true : false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll row and playback state are saved on every pause so setupAdapter can restore them
		// later.
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when its field
	 * is non-empty; an empty title falls back to the track_has_no_title string. For the progress
	 * dialog, the fetch is chosen by item kind: live streams download stream metadata unless that
	 * URI failed before, assets read tags through an AssetFileDescriptor, and everything else is
	 * read remotely by URI. With no item the progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless the dialog is meant to be showing and its view was
			// inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A stream that returned no metadata before is shown at once with empty
					// metadata instead of downloading again.
					if (shouldFetchStreamInfo(item.uri)) {
						trackInfoItem = item;
						Downloader streamTask = new Downloader(new ResultItemCallback() {
							@Override
							public void onResult(ResultItem metadata) {
								showStreamTrackInfo(item, metadata);
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showStreamTrackInfo(item, ResultItem.empty());
					return;
				}
				trackInfoItem = item;
				// Shared by the asset and remote tag tasks: it clears the pending fetch, removes
				// the progress dialog and shows the info dialog. The tag title wins over the item
				// title when non-empty, and a year of 0 or less becomes an empty string.
				ResultItemCallback tagListener = new ResultItemCallback() {
					@Override
					public void onResult(ResultItem result) {
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = result.title != null && result.title.length() > 0 ? result.title : item.title;
						trackInfoAlbum = result.album;
						trackInfoArtist = result.artist;
						trackInfoYear = result.year > 0 ? Integer.toString(result.year) : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						// The asset path is folder/uri, for example folder "Audio349955" and uri
						// "a.mp3" give "Audio349955/a.mp3"; a null or empty folder leaves the URI
						// alone.
						String folder = playlist != null ? playlist.folder : "Audio349955";
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		// Checks the shuffle and repeat submenu entries matching the persisted modes each time the
		// menu is shown.
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuOption = subMenu.findItem(itemId);
				if (shuffleMenuOption != null) {
					shuffleMenuOption.setChecked(true);
				}
			}
		}

		// Repeat mode.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatMenuOption = subMenu.findItem(itemResId);
				if (repeatMenuOption != null) {
					repeatMenuOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the ringtone-type menu groups; a grant sets the parked item's sound, a
	 * denial does nothing, and any other code goes to the base class. The parked request is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on restart: an EXPANDED status expands again, and
		// SAVED reloads the file if it is at most one day old.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio349955_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that an instance is being retained; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
	 * is stored and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("PendingPermissionType", pendingType);
		outState.putInt("PendingPermissionItem", pendingIndex);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless already bound or binding, binds the cache
	 * service unconditionally, and registers each receiver once. The seek bar is then refreshed,
	 * and it stays disabled until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// This unconditional bind is paired with the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, filter);
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio349955_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache binding is released unconditionally to match onStart, and the cache reference
		// is dropped so later cache actions fall back to intents.
		unbindService(cacheConnection);
		cacheServiceBound = false;
		audioCacheService = null;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start finds them again and fetches a fresh title.
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	/**
	 * A background of -1 leaves the control bar's color unchanged; the text color drives the
	 * control tints, with -1 falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(textColor);
	}

	/**
	 * Empty override, so the base class's handling of this callback does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	// ====================================================================
	//   Broadcast receivers
	// ====================================================================

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from the playlist manager service. LOADED and EXPANDED install the loaded
	 * playlist with the persisted modes, sync it into the service, rebuild the adapter and redraw
	 * the indicators. LOADED also saves the playlist back and refreshes the seek bar, while
	 * EXPANDED stops the refresh progress. NOT_LOADED falls back to expanding from resources, and
	 * an ERROR with status ERROR_EXPANDING stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncService = true;
			if ("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so the direct service update below
				// happens only when the service is bound and either holds no playlist or matches
				// the previous local one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio349955_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						stopBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio349955_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopProgress();
				return;
			}
			if (!"com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app822050.Audio349955.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing our playlist. State changes update the
	 * title, buttons, seek bar and blinking, then redraw the list. Position changes move the bar,
	 * now-playing text replaces the title, and an error message is shown as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The STATE extra must hold a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlinking();
						// Stopping clears the title, unless it already reads as the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						stopBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track placeholder instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// Keep the title cleared while the service is stopped.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist and the player on a background
	 * thread, and needs activity set before execute. An item keeps its downloaded flag only while
	 * on Wi-Fi with its file present. Queued items download when auto-download is on, playing or
	 * streaming records for tracks other than the current one become STOPPED, and the current
	 * track's record follows the player. The returned Boolean says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		Audio349955 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean check = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				final boolean isOnWiFi = NetworkState.isWifi();
				final boolean autoDownloadEnabled = NetworkState.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is not playing our playlist, the current item is
					// AudioItem.empty(), so isCurrentItem is meant to stay false for every row.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Example: a downloaded item while off Wi-Fi has its flag cleared
								// even if the file exists; on Wi-Fi it is cleared only when the
								// file is missing.
								if (cacheItem.downloaded && !(isOnWiFi && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									check = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.type.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistPlaying || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									check = true;
								}
							}

							if (playlistPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming()
												? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									check = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									check = true;
								}
							}
						}
					}
				} else {
					// Without a player only the downloaded flags are reconciled; playback states
					// are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(isOnWiFi && activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								check = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(check);
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean refresh = (Boolean) object;
			// The list is redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
