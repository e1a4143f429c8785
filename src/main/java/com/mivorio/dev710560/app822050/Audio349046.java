/*
 * Shows a list of audio tracks with playback controls and drives a bound AudioService by sending
 * it start-service intents for play, pause, stop, previous and next. It also binds an
 * AudioCacheService, which handles downloads and the per-track cache state. The playlist is either
 * built in place from resource arrays or loaded, expanded and saved through the playlist manager
 * service. The manager's answers arrive as broadcasts in PlaylistManagerReceiver, and
 * AudioServiceReceiver keeps the controls in step with the player. Shuffle and repeat modes live
 * in shared preferences and are pushed to both the local and the service playlist. onStart binds
 * the services and registers the receivers and onStop undoes that, so audioService, cacheService
 * and the cached views are valid only between those two calls.
 */
package com.mivorio.dev710560.app822050;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import com.mivorio.dev710560.app822050.ResultItemCallback.MetadataListener;

/**
 * Acts as the click listener for the control buttons and as both row listeners of the
 * PlaylistAdapter; refreshList passes this same instance to the adapter for each role.
 */
public class Audio349046 extends MivorioActivity
	implements View.OnClickListener,
			   PlaylistAdapter.OnItemClickListener,
			   PlaylistAdapter.OnItemLongClickListener
{
	/**
	 * Ids for the managed dialogs. Showing DLG_GETTING_TRACK_INFO makes onPrepareDialog start the
	 * metadata fetch, and the fetch result then opens DLG_TRACK_INFO through showTrackInfo.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code of the system write-settings screen, matched in onActivityResult; it is kept
	 * apart from the values 1 to 3 below, which serve as runtime-permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The three sound types are also used as permission request codes: setSoundWithPermission
	 * passes the type to requestPermissions, so onRequestPermissionsResult can tell from the code
	 * alone which sound to set.
	 */
	private static final int REQUEST_WRITE_RINGTONE = 1;
	private static final int REQUEST_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_ALARM = 3;

	/**
	 * Context-menu group ids. onItemLongClick puts the row position in the item id, and
	 * onContextItemSelected switches on the group id to choose the action.
	 */
	private static final int MNU_RINGTONE = 1;
	private static final int MNU_NOTIFICATION_SOUND = 2;
	private static final int MNU_ALARM_SOUND = 3;
	private static final int MNU_SHARE = 4;
	private static final int MNU_TRACK_INFO = 6;
	private static final int MNU_DOWNLOAD = 11;
	private static final int MNU_SAVE = 12;
	private static final int MNU_CANCEL_DOWNLOAD = 13;
	private static final int MNU_PLAY = 14;
	private static final int MNU_JUMP_TO_TRACK = 15;
	private static final int MNU_PAUSE = 16;
	private static final int MNU_STOP = 17;
	private static final int MNU_RESET_PROGRESS = 18;
	private static final int MNU_DELETE_FROM_CACHE = 19;

	private static boolean s_bFirstRun = true;

	/**
	 * Shared by all instances and used only by isParentReachable, with the "material" argument.
	 */
	private static ParentActivityChecker s_themeChecker = new ParentActivityChecker();

	/**
	 * Passed to AppNames.getName to produce the fallback share text when a track yields no text of
	 * its own.
	 */
	int defaultStringId = -1;

	private Playlist playlist;

	/**
	 * Sound type and row that wait on a permission dialog, the settings screen or a permission
	 * request; -1 in both means nothing is pending. Both are written to the saved instance state,
	 * so the flow can resume after the activity is recreated.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused, so a new message replaces the text of the same
	 * toast rather than adding another one.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Both colors start out the same and are replaced by applyToolbarColors, which runs at the end
	 * of onCreate and again from onToolbarSwatchReady.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is set whenever bindService
	 * is called and is cleared only in onStop. Together they keep onStart and playTrack from
	 * binding a second time while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the track context menu. onItemLongClick checks them before adding an
	 * entry, and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Controls only the share item of the options menu; when it is false, onCreateOptionsMenu
	 * removes that item.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Set only when onCreateOptionsMenu keeps the refresh item. Until then showRefreshItem records
	 * the request in progressWhenReady.
	 */
	private MenuItem refreshItem;

	/**
	 * Taken from the BinderWrapper in the two ServiceConnections. audioService is nulled in
	 * onDestroy and cacheService in onStop, so callers check both for null.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each receiver is registered in onStart only while its field is null, and is unregistered and
	 * nulled in onStop, which keeps registrations one-to-one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean blinkOn = false;
	/**
	 * When playlistPending is true, refreshList or onServiceConnected starts track 0 once both the
	 * playlist and the service exist. playlistExpandable selects the playlist-manager path over
	 * building the list in place and is kept across recreation.
	 */
	private boolean cacheBound, playlistPending, playlistExpandable;
	/**
	 * progressWhenReady records a spinner request made before the refresh menu item existed.
	 * refreshNeeded decides whether the options menu keeps the refresh item. retainingInstance is
	 * set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean progressWhenReady, refreshNeeded, retainingInstance;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Blinks the elapsed-time label while playback is paused. startBlink is called on the Paused
	 * state, and each stopBlink call is followed by setting the label visible so that it does not
	 * stay hidden.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			// Toggles the visibility of the current time text.
			if (currentTimeView != null)
			{
				// The view takes the current flag before the flip, so the ticks alternate visible
				// and invisible starting from whatever the flag held.
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn; // flip for next time
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Polls the service position about once a second. It reposts itself only while the service
	 * reports playing, so the chain ends on the first tick after a pause or stop; updateSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int nPos = audioService.getPosition();
					// A position of -1 stands for no known position, and the label then shows 0:00
					// instead of a formatted time.
					if (nPos != -1) {
						seekBar.setProgress(nPos);
						setCurrentTime(TimeFormatter.format(nPos));
					}
					else {
						seekBar.setProgress(nPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isProgressTimerRunning();
			}
		}
	};

	/**
	 * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * they pass through the saved instance state so an open dialog can be rebuilt after rotation.
	 */
	private TrackInfoLoader statusLoader;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;

	/**
	 * Source of the last live stream for which no metadata came back. hasNewHtml compares against
	 * it so that the same stream is not queried again; it is written from a handler runnable and
	 * kept in the instance state.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * The track whose info is being fetched. It is restored in onCreate, and when it is non-null
	 * there, the saved playlist age passed to loadPlaylistService becomes 0.
	 */
	AudioItem pendingTrack;
	private String statusText;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoStatus trackInfoTask;

	private int rotation = -1;

	/**
	 * Name of the cache file that the cache service is switched to as soon as it connects.
	 */
	private static final String CACHE_FILENAME = "Audio349046_cache.dat";

	private static boolean shouldUpdateSeekBar() {
		return true;
	}

	private static boolean shouldUpdateNowPlayingText() {
		return true;
	}

	private static boolean isProgressTimerRunning() {
		return false;
	}

	private static boolean checkCacheState() {
		return false;
	}

	/**
	 * Lowercases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one track. Title, artist, album and year give for example "Intro
	 * (Band, 2001)"; a title with only a year gives "Intro (2001)"; a remote item also gets its
	 * source appended; with no title the source is used alone; a null item gives an empty text.
	 * The result is wrapped in the listening_to string, and callers detect an empty track by
	 * comparing it with listening_to formatted with "".
	 */
	private String buildNowPlayingText (AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parenthesised part is built only when at least one of artist, album or year
				// is non-empty, and it uses ", " between the parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				else {
					text = title;
				}
				// Remote items get their source appended after a space, e.g. "Intro (Band)" then a
				// space then the source.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.source;
				}
			}
			else {
				String source = item.source;
				if (source != null && source.length() > 0) {
					text = item.source;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of setting a sound, after the settings permission: it checks storage write
	 * access. When the permission is granted it dispatches straight away. Otherwise it either
	 * shows a rationale dialog or asks the system directly, and the answer arrives in
	 * onRequestPermissionsResult with the sound type as the request code. The pending fields are
	 * stored first so that every one of these paths can find the track again.
	 */
	private void setSoundWithPermission(final int sound_type, final int trackIndex) {
		pendingSoundType = sound_type;
		pendingTrackIndex = trackIndex;
		// Copying the audio file requires the WRITE_EXTERNAL_STORAGE permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// True after the user has refused the permission once; the dialog then explains the
			// need, and OK asks again with the stored pending type as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask for permission again
								ActivityCompat.requestPermissions(Audio349046.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
								break;
							// Cancel, or any other button, drops the pending request, so a later
							// result callback finds -1 and sets nothing.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
				// Stops here; the sound is set later by onRequestPermissionsResult, which reads
				// pendingTrackIndex.
				return;
			}
			else {
				ActivityCompat.requestPermissions(Audio349046.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						sound_type);
				return;
			}
		}

		// Maps each request code to its RingtoneManager type; any other value does nothing, but
		// the pending fields are still cleared below.
		switch (sound_type) {
			case REQUEST_WRITE_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the stored JSON playlist if it is no older than
	 * maxAgeMillis. PlaylistManagerReceiver handles the PLAYLIST_LOADED broadcast by adopting the
	 * list and PLAYLIST_NOT_LOADED by calling expandPlaylist. Callers pass 86400000 ms, which is
	 * 24 × 60 × 60 × 1000, or 0.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		// Start the service--it will load the existing playlist
		Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.action.LOAD", null,
				this, Audio349046_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349046_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives the outcome of a metadata fetch from the listener callbacks. It clears the task
	 * references at once, then posts the dialog work to the handler, which was created with the
	 * activity and so runs it on the main thread. Error callbacks pass ResultItem.empty(), and
	 * that object is compared by reference here to mean "no metadata".
	 */
	private void showTrackInfo(final AudioItem item, final ResultItem metadata) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					String s = "", shoutcast;
					if (metadata != null && metadata != ResultItem.empty()) {
						String line_separator = System.getProperty("line.separator");
						if (metadata.getTitle().length() > 0) {
							// With stream metadata the title block is the item title, a blank
							// line, then the stream title, for example "Intro", two separators,
							// then "Live Show".
							s = item.title + line_separator + line_separator + metadata.getTitle();
						} else {
							s = item.title;
						}
						// Builds five lines: the online or offline state, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, separated by
						// the platform line separator.
						shoutcast = getString((metadata.online != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ line_separator
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ line_separator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ line_separator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ line_separator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);

					} else {
						s = item.title;
						shoutcast = "";
					}
					trackInfoTitle = s;
					trackInfoShoutcast = shoutcast;
					// Cleared so that onPrepareDialog hides the artist, album and year sections,
					// because it hides any section whose text is empty.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields above must be set first: showDialog runs onPrepareDialog, which
					// copies them into the dialog views.
					showDialog(DLG_TRACK_INFO);
					// A live stream that gave no metadata is recorded, so the next info request
					// for the same source skips the fetch and opens the dialog straight away.
					if (item.playerType.isLive() && (metadata == null || metadata == ResultItem.empty())) {
						lastBadHtml = item.source;
					}
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, shuffling it when the mode is SHUFFLE, and
	 * then to the service playlist. The service list is shuffled only when there is no local list
	 * or contains() reports that it does not hold the local one. It then updates the indicator,
	 * stores the mode and shows the message when one is given; the options-menu paths pass null
	 * and show no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		Playlist localPlaylist = playlist;
		if (localPlaylist != null) {
			localPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				localPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (localPlaylist == null || !servicePlaylist.contains(localPlaylist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Save the shuffle mode to the preferences.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon and tints it inactive; SHUFFLE keeps the current drawable
	 * and tints it active; any other mode falls back to the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch(mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					// Unknown mode: show the button as inactive.
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null)
		{
			int color;
			switch(mode)
			{
				case OFF:
					// Change the image AND the color
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					// Change the image AND the color
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					// Unknown mode: show the button as inactive.
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist, then updates the indicator,
	 * stores the enum name under REPEAT_MODE for getRepeatMode and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Save the repeat mode to the preferences.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart through its which argument;
	 * dismissing with back or an outside touch reaches only cancelListener, so both listeners must
	 * reset any pending state.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setMessage(msg);
		dlgBuilder.setPositiveButton(android.R.string.ok, listener);
		dlgBuilder.setNegativeButton(android.R.string.cancel, listener);
		dlgBuilder.setOnCancelListener(cancelListener);
		AlertDialog dlg = dlgBuilder.create();
		dlg.show();
	}

	/**
	 * The pause button is shown only while the service is playing this activity's playlist; in
	 * every other case the play button is shown instead. Both buttons are looked up lazily because
	 * onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean bPlaying) {
		boolean showPaused = bPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPaused) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPaused) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needs a bound cache service and a non-empty source, and then checks for the file at the path
	 * the cache service gives for that source.
	 */
	private boolean isCachedFilePresent(String source) {
		return cacheService != null && source != null && source.length() > 0 &&
				new File(cacheService.getFilePath(source)).exists();
	}

	/**
	 * A null source gives false. A source equal to the last source that failed gives false, so no
	 * new fetch is started; any other source gives true, including any source while lastBadHtml is
	 * still null.
	 */
	private boolean hasNewHtml(String sLastSourceTried) {
		return (sLastSourceTried != null && !sLastSourceTried.equals(lastBadHtml));
	}

	/**
	 * First step of setting a sound on devices that need the settings permission. It stores the
	 * request, and OK opens the system write-settings screen for this package; onActivityResult
	 * then resumes with the storage step using the stored values.
	 */
	private void requestWriteSettings(int sound_type, int trackIndex) {
		pendingSoundType = sound_type;
		pendingTrackIndex = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Ask for permission via the WRITE_SETTINGS activity
							Intent intent = new Intent(
									android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package name in the URI must be this app's, or the settings
							// screen would open for a different package.
							intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Null or empty messages are ignored.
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

	private void setTotalTime(String sTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(sTime);
		}
	}

	/**
	 * Recolors the controls. An argument of -1 takes the accent of the toolbar theme, and if no
	 * toolbar theme resolves, activeColor keeps its earlier value. inactiveColor is derived from
	 * activeColor through the toolbar theme, or equals it when there is none. The shuffle and
	 * repeat icons are reset to the inactive color here, and updateShuffleIndicator and
	 * updateRepeatIndicator recolor them on their next call.
	 */
	private void applyToolbarColors(int dividerColor) {
		// -1 means: take the accent color from the toolbar theme.
		if (dividerColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				dividerColor = ThemeUtils.accentOf(ThemeUtils.withTheme(this, toolbarThemeId));
				activeColor = dividerColor;
			}
		}
		else {
			activeColor = dividerColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.adjustFor(ThemeUtils.withTheme(this, themeId), activeColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = ((TextView) findViewById(R.id.track_title));
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = ((TextView) findViewById(R.id.time_current));
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = ((TextView) findViewById(R.id.time_total));
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Hands one track to SetRingtoneService. The conditions are: external storage is mounted, a
	 * playlist exists, the index is valid, and the track is not a live stream. A ringtone
	 * additionally needs a phone, while notification and alarm sounds do not. Each failed
	 * condition shows its own long toast.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		boolean hasStorage = false;
		// Is the external storage accessible?
		if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
			hasStorage = true;
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) :
						null;
				if (item != null) {
					if (!item.playerType.isLive()) {
						if (hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		// Reached with hasStorage false only when the storage was not mounted; every other failure
		// above has already shown its message.
		if(!hasStorage)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes the row current in the local playlist, hands the playlist to the service and sends a
	 * play action with the track index. The item is looked up through the adapter, so refreshList
	 * must have set the adapter first. Without a bound service the same intent is also used to
	 * bind; with one, the seek bar is refreshed straight away.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// startIndex is reset and autoplay turned off before each hand-over, as in the other
			// places that give the service a playlist.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forces the title view to be found again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String sTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(sTime);
		}
	}

	/**
	 * Used only for message text; any value other than the three RingtoneManager types throws
	 * IllegalArgumentException, so callers pass one of those constants.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText survives recreation through the instance state, and the receiver compares it with
	 * the no_track string to decide whether the title should be blanked when playback stops.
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
	 * Rebuilds the playlist through the manager from four parallel resource arrays: files, titles,
	 * descriptions and track types. An expander carrying the stored modes and this class name is
	 * registered with the manager before the service is started. The manager is asked to save
	 * after expanding, and the PLAYLIST_EXPANDED broadcast hides the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio349046_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		// Same key as the expander that onCreate builds for the in-place playlist.
		expander.key = "Audio349046/playlist_822050_710560_349046";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio349046_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio349046_track_files);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio349046_track_titles);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio349046_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio349046_track_types);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
				"Audio349046_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the progress indicator while expanding
		showRefreshItem();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It restores the
	 * scroll row that savePosition stored under "listIndex". When a start is pending, it starts
	 * track 0 if the service is loading, or is paused on a different list, and then clears the
	 * pending flag.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio349046));
		}
		else {
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences positionData = getPreferences(Context.MODE_PRIVATE);
		if(positionData != null)
		{
			int nIndex = positionData.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(nIndex);
			}
		}
		if (playlistPending && playlist != null && audioService != null) {
			boolean sameList =
					playlist.matches(audioService.getPlaylist());
			if (audioService.isLoading() || (audioService.isPaused() && !sameList)) {
				playTrack(0);
			}
			playlistPending = false;
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Each tap moves the repeat mode one step through the cycle OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, with a toast for the new mode.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					switch(mode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
					}
					break;
				}
				// A tap sets SHUFFLE when the current mode is SEQUENTIAL, and SEQUENTIAL for any
				// other mode.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode mode = getShuffleMode();
					if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(
								Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(
								Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Plays the playlist's current row, or index 0 when there is no playlist, after
				// giving the service this playlist.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;
				}
				// When the service plays this playlist, the service steps back. Otherwise only the
				// local cursor moves and the list is redrawn so the current-row marker follows;
				// nothing starts playing.
				case R.id.prev: {
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null,
								this, audioService.getClass()));
					}
					else if (playlist != null) {
						playlist.previous();
						// Make sure the "current track" indicator is updated.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null,
								this, audioService.getClass()));
					}
					else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						// Make sure the "current track" indicator is updated.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		}
	}

	/**
	 * Reacts only to drags by the user, since the progress updates made by the code itself would
	 * otherwise seek too. It seeks only when the service is on this playlist, but moves the time
	 * label whenever a service exists.
	 */
	private SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(fromUser) {
				if (audioService != null) {
					// Only seek when the service is playing this playlist.
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
		}

	};

	/**
	 * Holds the binding to the player. On connect it marks the binding, refreshes the seek bar,
	 * blinks the time if the service is paused, and reconciles playlists. A non-empty service list
	 * that matches this one is adopted, so the activity, the adapter and the service share one
	 * object; an empty or missing service list receives this activity's list. A pending start then
	 * plays track 0, and the indicators are redrawn from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((BinderWrapper) iBinder).reference.get();
			serviceBound = true;
			updateSeekBar();
			isProgressTimerRunning();
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinkTimer != null)
				{
					blinkTimer.startBlink();
				}
			}
			// Either adopt the service's playlist when it matches this one,
			// or hand this activity's playlist to the service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that does not match is left untouched, so
				// isPlayingPlaylist stays false and the controls here stay passive.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(checkCacheState());
						checkCacheState();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(checkCacheState());
				}
				checkCacheState();
				if (playlistPending) {
					playTrack(0);
					playlistPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Registers the current playlist instance with the manager and then sends the SAVE action with
	 * the shared JSON file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.action.SAVE", null,
				this, Audio349046_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349046_playlist.json");
		// Hand the current playlist instance to the playlist manager.
		Audio349046_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Brings the cache entries of every playlist row in line with the network state and the
	 * player, off the main thread. The activity field must be set before execute because
	 * doInBackground reads it. The result is a Boolean telling whether any entry changed, and
	 * onPostExecute redraws the list only then and only if not cancelled. Cancellation is checked
	 * before each row.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio349046 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			// Bring the cache states in line with the playlist and the player.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// The network state is read once before the loop, so all rows are judged against
				// the same snapshot.
				final boolean bWifiOnly = NetworkState.isWifiOnly();
				final boolean bConnected = NetworkState.isConnected();
				if (activity.audioService != null) {
					final boolean isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is used, so no row
					// counts as the current track.
					AudioItem item = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nSize = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < nSize) && (!isCancelled()); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String source = audioItem.source;
							boolean bSameItem = audioItem.isSameTrack(item);
							if (activity.cacheService.hasItem(source)) {
								CacheItem cacheItem = activity.cacheService.getItem(source);

								// Downloaded flag without a usable file: clear it.
								if (cacheItem.downloaded && !(bWifiOnly && activity.isCachedFilePresent(source))) {
									activity.cacheService.setDownloaded(source, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// A queued row starts downloading once a connection exists, with
								// the same arguments as the save action, but live streams and rows
								// that are not downloadable are skipped.
								if (bConnected && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.playerType.isLive()) {
										activity.cacheService.download(audioItem.source, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!isSameList || !bSameItem)) {
									// Not the item being played: mark it as stopped.
									activity.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The row the service is on gets STREAMING or PLAYING while playing,
							// and PAUSED while paused; in any other player state the row keeps its
							// entry and is not counted as a change.
							if (isSameList && bSameItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(source, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound player only the downloaded flags are checked, by the same
					// rule as above.
					int nSize = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < nSize) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.source;
							if (activity.cacheService.hasItem(source) &&
									activity.cacheService.getItem(source).downloaded &&
									!(bWifiOnly && activity.isCachedFilePresent(source))) {
								activity.cacheService.setDownloaded(source, false);
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean)o;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			checkCacheState();
		}
	}

	// Keeps the player controls in line with the broadcasts of the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Does nothing unless the service is playing this activity's playlist, so broadcasts
			// about another list leave the controls alone.
			String event = intent.getAction();

			boolean isPlaylistPlayer = isPlayingPlaylist();
			if (!isPlaylistPlayer) {
				return;
			}

			if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(event)) {
				String state = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; a missing or unknown name
				// makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is loading: the title is taken from the service, the pause
					// button is shown, the blink stops with the label visible, and the progress is
					// reset to the start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stopBlink();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The seek bar is looked up again because onStop clears the field. The title
					// is blanked unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if(blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stopBlink();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing: {
						shouldUpdateSeekBar();
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stopBlink();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);

						if(blinkTimer != null)
						{
							blinkTimer.startBlink();
						}
						break;
					}
					default:
						break;
				}
				// Redrawn after every state change so the per-row state markers match the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(event)) {
				if (seekBar != null) {
					// The position comes in the broadcast itself, with 0 when the extra is
					// missing.
					int since = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(since);
					setCurrentTime(TimeFormatter.format(since));
				}
				else {
					isProgressTimerRunning();
				}
			}
			else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
				shouldUpdateNowPlayingText();
				// Update just the textView that shows what is currently playing.
				String title = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if (!"com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(event)
					&& "com.mivorio.dev710560.app822050.broadcast.ERROR".equals(event)) {
				// Only ERROR is handled in this branch; TRACK_CHANGED and unknown actions change
				// nothing.
				String error = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			if(!"com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(sAction)) {
				"com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(sAction);
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist, give it
	 * the stored shuffle and repeat modes, sync it with the service and refresh the list; LOADED
	 * also saves it back. NOT_LOADED triggers an expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sameList = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Worked out before the playlist field is replaced, so the comparison is
					// against the previous local list; a service without a list counts as the same
					// list. It can be true only with a bound service, which the later dereference
					// relies on.
					sameList = (servicePlaylist == null) || servicePlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio349046_PlaylistManager.getPlaylist();
				if (pl != null) {
					playlist = pl;
					// The loaded playlist gets the stored settings.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// sync runs before refreshList because it copies the service's current row and
					// playback state into the new list, which the adapter then shows.
					sync(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldUpdateSeekBar();
					updateSeekBar();
					isProgressTimerRunning();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinkTimer != null)
						{
							blinkTimer.startBlink();
						}
					}
					checkCacheState();
				}
			}
			else if ("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The playlist doesn't exist yet, so expand it.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean sameList = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					sameList = (servicePlaylist == null) || servicePlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio349046_PlaylistManager.getPlaylist();
				if (pl != null) {
					playlist = pl;
					// The expanded playlist gets the stored settings.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					sync(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					checkCacheState();
				}
				// Hide the progress icon once the playlist is expanded.
				hideRefreshItem();
			}
			else if (!"com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.ERROR".equals(action)) {
				String sStatus = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
					switch (PlaylistStatus.valueOf(sStatus)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemLongClick(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MNU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(MNU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MNU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MNU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MNU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if the permission is now granted, the stored
		// request goes on to the storage step. Otherwise it is dropped. The stored values survive
		// recreation through the instance state.
		switch(requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				}
				else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if(position != -1) {
			int groupId = item.getGroupId();
			if (groupId == MNU_TRACK_INFO) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.playerType.isLive();
						// Only stores the track and shows the progress dialog; onPrepareDialog
						// starts the fetch for pendingTrack.
						pendingTrack = audioItem;
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			switch(groupId) {
				case MNU_RINGTONE:
					// Where the settings permission is missing, the flow first passes through the
					// settings screen and then through the storage permission; otherwise it goes
					// straight to the storage step.
					if(ringtoneEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(REQUEST_WRITE_RINGTONE, position);
						}
						else
						{
							requestWriteSettings(REQUEST_WRITE_RINGTONE, position);
						}
						return true;
					}
					break;
				case MNU_NOTIFICATION_SOUND:
					if(notificationEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(REQUEST_WRITE_NOTIFICATION, position);
						}
						else
						{
							requestWriteSettings(REQUEST_WRITE_NOTIFICATION, position);
						}
						return true;
					}
					break;
				case MNU_ALARM_SOUND:
					if(alarmEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(REQUEST_WRITE_ALARM, position);
						}
						else
						{
							requestWriteSettings(REQUEST_WRITE_ALARM, position);
						}
						return true;
					}
					break;
				case MNU_SHARE:
					if(shareEnabled)
					{
						Intent shareIntent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null)
							{
								String text = buildNowPlayingText(audioItem);
								// A track with neither title nor source gives listening_to with an
								// empty argument, so the app name is shared instead.
								if(text.equals(getString(R.string.listening_to, "")))
								{
									text = getString(R.string.listening_to,
											AppNames.getName(this, defaultStringId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				// Download and save differ only in autoplay: download passes true as the third
				// argument or the AUTOPLAY extra, and save passes false. When the cache service is
				// not bound, it is started with an intent that carries the source.
				case MNU_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && (audioItem.isDownloadable() && !audioItem.playerType.isLive())) {
							if (cacheService != null) {
								cacheService.download(audioItem.source, false, true);
							}
							else {
								// Start the service with a download request
								Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.source);
								intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					return true;
				case MNU_SAVE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && (audioItem.isDownloadable() && !audioItem.playerType.isLive())) {
							if (cacheService != null) {
								cacheService.download(audioItem.source, false, false);
							}
							else {
								// Start the service with a download request
								Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.source);
								intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				case MNU_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.source);
						}
					}
					return true;
				case MNU_PLAY:
				case MNU_JUMP_TO_TRACK: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				// Acts only when the service holds this playlist and the row is playable; the
				// pause then applies to whatever the service is playing, which need not be the
				// pressed row.
				case MNU_PAUSE: {
					if(audioService != null && playlist != null) {
						boolean allSet = playlist.matches(audioService.getPlaylist());
						boolean playable = allSet && playlist.isPlayable(position);
						if(playable)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				}
				case MNU_STOP: {
					if(audioService != null && playlist != null) {
						boolean allSet = playlist.matches(audioService.getPlaylist());
						boolean playable = allSet && playlist.isPlayable(position);
						if(playable)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				}
				// On the playing list the service seeks to 0 and the stored progress of the row is
				// cleared. Otherwise only the stored progress is cleared, which needs a bound
				// cache service. The list is redrawn when something was reset.
				case MNU_RESET_PROGRESS: {
					if(audioService != null && playlist != null)
					{
						boolean reset = false;
						boolean allSet = playlist.matches(audioService.getPlaylist());
						boolean playable = allSet && playlist.isPlayable(position);
						if(playable)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null)
							{
								cacheService.setProgress(playlist.getSource(position), 0);
							}
							reset = true;
						}
						else if(cacheService != null)
						{
							cacheService.setProgress(playlist.getSource(position), 0);
							reset = true;
						}
						if(reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				// With the cache service unbound, the service is started with a DELETE intent that
				// carries the source.
				case MNU_DELETE_FROM_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteAudio(audioItem.source);
							}
							else {
								// Start the service with a delete request
								Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.source);
								startService(intent);
							}
						}
					}
					return true;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the screen in this order: the controls stub and its listeners, the recycler, the
	 * restored instance state, the playlist source, the volume stream, the ads, the rotation and
	 * the colors. When the manager is not running, an expandable list is loaded through the
	 * manager, and any other list is built directly from the track arrays. When the manager is
	 * running, a fresh start only works out again whether the list is expandable and shows the
	 * spinner if the manager reports an expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio349046_activity_title);
		final int res = R.layout.music_controls;
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(res);
			// With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
			// looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		{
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

			ImageButton button = (ImageButton) findViewById(R.id.prev);
			if (button != null) {
				button.setOnClickListener(this);
			}
			button = (ImageButton) findViewById(R.id.next);
			if (button != null) {
				button.setOnClickListener(this);
			}
			button = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (button != null) {
				button.setOnClickListener(this);
			}
			button = (ImageButton) findViewById(R.id.indicator_repeat);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key read here must match the key written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml =
				savedInstanceState.getString("LastBad7Html");
			pendingTrack =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrack != null);
			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
				savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingSoundType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
		}
		// Reset on every creation, so a pending start never survives recreation.
		playlistPending = false;
		if(!Audio349046_PlaylistManager.isRunning(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio349046_track_types,
				R.array.Audio349046_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				// Accept a saved playlist up to a day old unless track info is being shown.
				loadPlaylistService(
					(!showingTrackInfo && !gettingTrackInfo) ?
						86400000L : 0L);
			}
			else {
				// Build a playlist from the internal list of local files.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.key = "Audio349046/playlist_822050_710560_349046";
				Playlist.PlaylistExpander withTracks = expander.withTracks(this,
						R.array.Audio349046_track_files,
						R.array.Audio349046_track_titles,
						R.array.Audio349046_track_descriptions,
						R.array.Audio349046_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.className = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio349046_track_types,
					R.array.Audio349046_track_files);
				// Only a fresh start works these out again; after recreation the saved values
				// stay.
				refreshNeeded = playlistExpandable;
			}
			if(Audio349046_PlaylistManager.isExpanded(this))
			{
				showRefreshItem();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads, if they are enabled.
		Context         context         = this;
		LinearLayout    content         = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(context, content);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder dlgBuilder;
		ProgressDialog progress;
		switch(id) {
			case DLG_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);
				dlgBuilder = new AlertDialog.Builder(this);
				dlgBuilder.setTitle(R.string.track_info_dialog_title);
				dlgBuilder.setView(trackInfoView);
				dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = dlgBuilder.create();
				return dialog;
			case DLG_GETTING_TRACK_INFO:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// Restore the progress indicator if it was pending.
			if(progressWhenReady)
			{
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Show ads, if they are enabled.

		Context         context         = this;
		LinearLayout    content         = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(context, content);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				processed = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
			{
				// Prefers what the service plays: its title unless that is no_track, plus the
				// source when the item is remote. Without a service track it uses the playlist's
				// current row, and it falls back to the app name when that leaves no text.
				String text = "";
				// Share what the service is playing, or else the playlist's current item.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.source;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0 || text.equals(getString(R.string.listening_to, ""))) {
					text = getString(R.string.listening_to, AppNames.getName(this, defaultStringId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				processed = true;
				break;
			}
		}
		if(!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DLG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posted so that the scroll happens after the new text has been
								// laid out, since scrolling before layout would be limited to the
								// old content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DLG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrack;
				if(item != null) {
					if(item.playerType.isLive()) {
						final String sUrl = item.source;
						if(hasNewHtml(sUrl)) {
							pendingTrack = item;
							// Fetch the stream status in the background.
							MetadataListener listener = new MetadataListener() {
								public void onCompleted(ResultItem quickLook) {
									showTrackInfo(item, quickLook);
								}

								public void onError(String statusText) {
									showTrackInfo(item, ResultItem.empty());
								}

								public void onError(int errorId) {
									showTrackInfo(item, ResultItem.empty());
								}

								public void onError(int errorId, String msg) {
									showTrackInfo(item, ResultItem.empty());
								}
							};
							trackInfoTask = new Downloader(listener);
							((Downloader) trackInfoTask).execute(new String[]{sUrl});
						}
						else {
							showTrackInfo(item, ResultItem.empty());
						}
					}
					else {
						pendingTrack = item;
						MetadataListener listener = new MetadataListener() {
							public void onCompleted(ResultItem quickLook) {
								showTrackInfo(item, quickLook);
							}

							public void onError(String statusText) {
								showTrackInfo(item, ResultItem.empty());
							}

							public void onError(int errorId) {
								showTrackInfo(item, ResultItem.empty());
							}

							public void onError(int errorId, String msg) {
								showTrackInfo(item, ResultItem.empty());
							}
						};
						// Assets are read from the APK, everything else as a stream.
						if (item.isAsset()) {
							trackInfoTask = new AssetMetadataTask(listener);
							try {
								String fileName = item.source;
								// The asset path is the folder, a slash and the source, for
								// example "Audio349046/a.mp3"; a null or empty folder leaves the
								// bare source.
								String folder = playlist != null ? playlist.folder : "Audio349046";
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								((AssetMetadataTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DLG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							trackInfoTask = new StreamMetadataTask(listener);
							((StreamMetadataTask) trackInfoTask).execute(new String[]{item.source});
						}
					}
				}
				else {
					// Nothing to fetch: just close the progress dialog.
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DLG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int item;
		MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = (groupItem != null ? groupItem.getSubMenu() : null);
		if (subMenu != null) {
			item = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
			MenuItem menuItem = subMenu.findItem(item);
			if(menuItem != null) {
				menuItem.setChecked(true);
			}
		}
		groupItem = menu.findItem(R.id.repeat_mode);
		subMenu = (groupItem != null ? groupItem.getSubMenu() : null);
		if (subMenu != null) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch(mode) {
				case ONE_TRACK:
					item = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					item = R.id.repeat_mode_all;
					break;
				default:
					item = R.id.repeat_mode_off;
					break;
			}
			MenuItem menuItem = subMenu.findItem(item);
			if(menuItem != null) {
				menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantedResults) {
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE: {
				// If request is cancelled, the result arrays are empty
				if (grantedResults.length > 0 &&
						grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty
				if (grantedResults.length > 0 &&
						grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_ALARM: {
				// If request is cancelled, the result arrays are empty
				if (grantedResults.length > 0 &&
						grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
				break;
			}
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed: a manager in the EXPANDED state expands
		// again, and a SAVED one reloads the file with a one-day age limit.
		if(playlistExpandable) {
			AdHelper.refresh();
			// Check the playlist manager's status.
			PlaylistStatus status = Audio349046_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				// Load the saved list, accepting one up to a day old.
				loadPlaylistService(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("PendingPermissionType", pendingSoundType);
		outState.putInt("PendingPermissionItem", pendingTrackIndex);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service unless a binding is already in progress.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev710560.app822050.Audio349046.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio349046_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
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
		// onStart binds the cache service on every start, so it is unbound here each time to keep
		// the calls paired.
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;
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
		// Views are looked up again on the next start.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int originalColor, int accentColor) {
		if (originalColor != -1) {
			toolbarColor = originalColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean canWriteSettings() {
		// From API 23 the permission is asked of the system; earlier versions are treated as
		// allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasCellularPhone() {
		boolean hasPhone = false;
		// A device without a telephony manager is treated as a phone.
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device that reports PHONE_TYPE_NONE, such as a tablet without a modem, counts as
		// having no phone.
		hasPhone = telephonyManager == null ||
				   telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhone;
    }

	/**
	 * With a menu item present, the spinner is shown through its action view; without one, the
	 * request is kept in progressWhenReady until onCreateOptionsMenu can replay it.
	 */
	private void showRefreshItem() {
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		// Remember to show it once the menu item exists.
		progressWhenReady = (refreshItem == null);
	}

	private void hideRefreshItem() {
		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().
			getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio349046_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" argument.
		return s_themeChecker.check(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Enables the seek bar only while the service plays this playlist. With a track it sets the
	 * maximum to the duration, fills the elapsed and total times (0:00 for an unknown -1), sets
	 * the title when no title view is cached, and starts progressUpdater while playing. It then
	 * attaches the seek listener and updates the play and pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				boolean playing = false;
				int nPos = audioService.getPosition();
				String elapsedTime = "0:00";
				if (nPos != -1) {
					seekBar.setProgress(nPos);
					elapsedTime = TimeFormatter.format(nPos);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTime(elapsedTime);
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				}
				else {
					setTotalTime("0:00");
				}
				playing = audioService.isPlaying();
				if (playing) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(listener);
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Records the first fully visible row, or 0 when there is none, under "listIndex" for
	 * refreshList, together with the playlist's playback state name and current row.
	 */
	private void savePosition() {
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences preferences =
				getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					if(playlist != null)
					{
						editor.putString("playerState",
							playlist.playbackState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate for most player actions: true only when a service is bound, a playlist exists and the
	 * two playlists match.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

    /**
     * Reads the stored mode, with SEQUENTIAL when nothing is stored. The playlist or the service
     * supplies the mode only when no preference object can be had. A stored name that is no longer
     * a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode preference = null;
		{
			SharedPreferences preferences =
					getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				preference =
						Playlist.ShuffleMode.valueOf(
								preferences.getString("PLAYLIST_MODE",
										Playlist.ShuffleMode.SEQUENTIAL.name()));
			}
			if (preference == null)
			{
				return (playlist != null) ?
				playlist.shuffleMode :
				(audioService != null) ?
				audioService.getShuffleMode() :
				Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return preference;
	}

    /**
     * Same rules as getShuffleMode, with OFF as the default and the REPEAT_MODE key.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode preference = null;
		{
			SharedPreferences preferences =
					getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				preference =
						Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
								Playlist.RepeatMode.OFF.name()));
			}
			if(preference == null)
			{
				return (playlist != null) ?
				playlist.repeatMode :
				(audioService != null) ?
					audioService.getRepeatMode() :
					Playlist.RepeatMode.OFF;
			}
		}
		return preference;
	}

	// Takes over the current track and playback state from the service's playlist
	// and hands the new playlist to the service.
	private void sync(Playlist newPlaylist) {
		// Does nothing without a service or a new list. When the service's list is neither the
		// current local instance nor a match for the new list, the method returns without touching
		// the service.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service already holds the current local list, its row is not copied and
				// only the playback state is carried over.
				if(!servicePlaylist.isSameAs((Object) playlist))
				{
					if(!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int nIndex = servicePlaylist.getCurrentIndex();
					// The service's row counts only when it points at the item the service is
					// actually playing; otherwise that item is found in the new list, first by
					// item and then by source.
					if(nIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(nIndex), audioService.getCurrentItem()))
					{
						AudioItem selectedItem = audioService.getCurrentItem();
						if(selectedItem != null) {
							nIndex = newPlaylist.indexOf(selectedItem);
							if(nIndex == -1)
							{
								nIndex = newPlaylist.indexOf(selectedItem.source);
							}
						}
						else {
							nIndex = -1;
						}
					}

					// A row that is not found stays -1 and fails this check, so the new list keeps
					// its own current row.
					if(newPlaylist.isValidIndex(nIndex))
					{
						newPlaylist.setCurrentIndex(nIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Switches the cache service to this activity's cache file right after connecting, so that
		// the state lookups that follow use that file.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((BinderWrapper) service).reference.get();
			cacheBound = true;
			cacheService.switchCache(CACHE_FILENAME);
			checkCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			statusLoader = null;
			checkCacheState();
		}
	};
}
