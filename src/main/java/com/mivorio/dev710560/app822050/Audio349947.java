/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives a bound AudioService by sending it action intents through
 * startService. When the playlist's resource arrays are not expandable, the playlist is built at
 * once from those arrays. Otherwise Audio349947_PlaylistManager loads, saves or expands it, and
 * PlaylistManagerReceiver swaps in the result and syncs it to the service. Playback state,
 * position and now-playing text come back as broadcasts to AudioServiceReceiver, which acts on
 * them only while the service holds this same playlist. Each row's context menu offers track info,
 * sharing, cache actions or setting a system sound through a write-settings then storage
 * permission chain. onStart binds both services and registers the receivers, and onStop undoes
 * each of these steps.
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

public class Audio349947 extends MivorioActivity implements View.OnClickListener,
														PlaylistAdapter.ItemClickListener,
														PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable is its only user and passes it the
	 * key "material".
	 */
	private static MivorioActivity.ParentActivityChecker activityHelper = new MivorioActivity.ParentActivityChecker();

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio349947_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Lowercases the fixed word, so the result is always "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Dispatches the music-control buttons by view id. Each transport action is an Intent built
	 * from the action string and class the service itself supplies, so the service handles it
	 * through its start command rather than through a direct method call.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Hands the service this activity's playlist and clears startIndex, so the service
				// starts from TRACK_INDEX: the playlist's current index, or 0 when there is no
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service is playing this same playlist, previous goes to the service.
			// Otherwise only the local cursor moves and the list redraws to mark the new current
			// row; nothing starts playing.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Same split as previous: the service advances only when it holds this playlist,
			// otherwise the local cursor advances with reason MANUAL and the rows redraw.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between two modes. Any mode other than SEQUENTIAL becomes SEQUENTIAL, and
			// the toast text follows the new mode.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				mode = Playlist.ShuffleMode.SHUFFLE;
			else mode = Playlist.ShuffleMode.SEQUENTIAL;

			setShuffleMode(mode, mode == Playlist.ShuffleMode.SHUFFLE
					? getString(R.string.audio_shuffle_is_on)
					: getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. setRepeatMode stores each
			// step in preferences, so the cycle resumes from the saved mode on the next launch.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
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

	/**
	 * Cleared in onCreate. When it is true, both onServiceConnected and setupTrackAdapter play
	 * track 0 and then clear it, so auto-start happens at most once.
	 */
	private boolean needsRefresh;

	/**
	 * Passed to AppNames.getName to build the fallback share text when no track text is available.
	 */
	int shareIndex = -1;

	/**
	 * Holds a RINGTONE, NOTIFICATION or ALARM request code while permission dialogs are open; -1
	 * means nothing is pending. It is saved in instance state, so it survives recreation during
	 * the settings round trip.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist index of the chosen track, because the context
	 * menu item id is that index; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;


	/**
	 * Returns from the system write-settings screen. If the grant was given, the stored request
	 * moves on to the storage-permission step; if not, both pending values are reset to -1 by the
	 * chained assignment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					checkPermissionThenSetRingtone(pendingRequestCode, pendingRingtoneType);
			}
			else pendingRequestCode = pendingRingtoneType = -1;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Each context menu item carries the playlist index as its item id and the action as its group
	 * id. A case that breaks out of the switch still reaches the final return true, so the item is
	 * reported as consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// With write-settings already granted, the code goes straight to the
			// storage-permission check. Otherwise it first asks for write-settings, and
			// onActivityResult resumes the request.
			case GROUP_RINGTONE:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						checkPermissionThenSetRingtone(RINGTONE_REQUEST, id);
					else requestWriteSettingsPermission(RINGTONE_REQUEST, id);
					return true;
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						checkPermissionThenSetRingtone(NOTIFICATION_REQUEST, id);
					else requestWriteSettingsPermission(NOTIFICATION_REQUEST, id);
					return true;
				}
				break;
			case GROUP_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						checkPermissionThenSetRingtone(ALARM_REQUEST, id);
					else requestWriteSettingsPermission(ALARM_REQUEST, id);
					return true;
				}
				break;
			// When buildNowPlayingText returns only the bare template, the item had no title and
			// no URI, so the app name is used instead.
			case GROUP_SHARE:
				if (shareAllowed)
				{
					Intent nextIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.itemAt(id);
						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.equals(getString(R.string.listening_to, "")))
								nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, shareIndex));

							nextIntent = new Intent(Intent.ACTION_SEND);
							nextIntent.setType("text/plain");
							nextIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (nextIntent != null)
					{
						startActivity(nextIntent);
						return true;
					}
				}
				break;
			// Only stores the item and opens the progress dialog. onPrepareDialog for that dialog
			// starts the fetch that pendingItem describes.
			case GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.itemAt(id);
					if (audioItem != null)
					{
						if (audioItem.type.isLiveStream())
						{
							pendingItem = audioItem;
						}
						else
						{
							pendingItem = audioItem;
						}
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case GROUP_CACHE_DOWNLOAD_AND_PLAY:
			case GROUP_CACHE_DOWNLOAD:
			{
				// Both download groups share this block; the only difference is whether the
				// download should start playback when it finishes.
				boolean autoPlay = item.getGroupId() == GROUP_CACHE_DOWNLOAD_AND_PLAY;
				AudioItem audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.itemAt(id);
					if (audioItem != null)
					{
						if (audioItem.isCacheable())
						{
							if (!audioItem.type.isLiveStream())
							{
								// The bound cache service is called directly. If it is not bound
								// yet, the same request is sent as a DOWNLOAD intent carrying the
								// URI and the autoplay flag. Live streams and non-cacheable items
								// fall through to the break.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, autoPlay);
								}
								else
								{
									Intent download = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
									download.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", autoPlay);
									startService(download);
								}

								if (autoPlay)
								{
									eventName();
									getActivityTitleForAnalytics();
								}
								return true;
							}
						}
					}
				}
			}
			break;
			// Cancel needs the bound cache service; unlike download and delete, it has no intent
			// fallback.
			case GROUP_CACHE_CANCEL:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.itemAt(id);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Delete works like download: a direct call when the cache service is bound, otherwise
			// a DELETE intent that starts the service.
			case GROUP_CACHE_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.itemAt(id);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteAudio(audioItem.uri);
							return true;
						}
						else
						{
							Intent delete = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
							startService(delete);
							return true;
						}
					}
				}
				break;
			// Both groups start playback of the indexed track.
			case GROUP_PLAY_TRACK:
			case GROUP_TRACK_NUMBER:
				playTrack(id);
				eventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the service holds this same playlist and the index is
			// playable, but the item is reported as consumed either way.
			case GROUP_PAUSE:
				if ((audioService != null) && (playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) &&
						(playlist.isPlayableIndex(id)))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent playNew = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playNew);
				}
				return true;
			case GROUP_STOP:
				if ((audioService != null) && (playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) &&
						(playlist.isPlayableIndex(id)))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent playNew = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playNew);
				}
				return true;
			// If the service is playing this playlist, the live playback also seeks to 0 as well
			// as zeroing the stored cache progress. Otherwise only the stored progress for that
			// URI is reset. The rows redraw so any progress display updates.
			case GROUP_RESET_PROGRESS:
				if ((audioService != null) && (playlist != null))
				{
					boolean reset = false;
					// Both the cache progress and the seek need the playlist to match the service;
					// with a different playlist only the cache entry is touched.
					if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayableIndex(id)))
					{
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUriAt(id), 0);
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUriAt(id), 0);
						reset = true;
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The order matters: inflate the controls, wire the buttons, set up the list, restore saved
	 * state, then choose where the playlist comes from. The restored showingTrackInfo and
	 * pendingItem decide the cache age passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio349947_activity_title);
		boolean restoringTrackInfo = false;

		// Replaces the stub with the music_controls layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its layout file.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are kept in fields because updatePlayPauseButtons later toggles their
		// visibility.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Item changes never resize the RecyclerView itself, which lets it skip relayout of its
		// parent.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Restores the track-info dialog contents, the pending fetch item, the status text, the
		// refresh-spinner flags and any pending permission request.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString(STATE_LAST_HTML);
			pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A saved pendingItem means a fetch was still running, so this also counts as
			// restoring track info.
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			progressActive = savedInstanceState.getBoolean(STATE_PROGRESS_ACTIVE);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
			pendingRequestCode = savedInstanceState.getInt(STATE_PENDING_PERMISSION_TYPE, -1);
			pendingRingtoneType = savedInstanceState.getInt(STATE_PENDING_PERMISSION_ITEM, -1);
		}

		// Used only when the manager service is idle; if it is busy loading or expanding, its
		// broadcast will deliver the playlist instead.
		needsRefresh = false;
		if (!Audio349947_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio349947_track_types, R.array.Audio349947_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMilliSeconds;		// milliseconds

				// While track info is shown or being restored, a max age of 0 is passed; otherwise
				// the saved file may be up to one day old.
				if (showingTrackInfo || restoringTrackInfo)
				{
					maxAgeMilliSeconds = 0;
				}
				else
				{
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in long because of the l
					// suffix.
					maxAgeMilliSeconds = 1000l*60*60*24;
				}
				loadPlaylist(maxAgeMilliSeconds);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays
				// with the stored shuffle and repeat modes, and the adapter is installed at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio349947/playlist_822050_710560_349947";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
								R.array.Audio349947_track_files,
								R.array.Audio349947_track_titles,
								R.array.Audio349947_track_descriptions,
								R.array.Audio349947_track_types
						);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				setupTrackAdapter();
			}
		}
		else
		{
			// A fresh start has no saved flags, so they are computed here. A recreated activity
			// already restored them from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio349947_track_types, R.array.Audio349947_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio349947_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation, which stays -1 if no default display is returned.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the two dialogs used by the track-info flow; onPrepareDialog fills them each time
	 * they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both OK and cancel clear the flag, so a recreated activity does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			// Indeterminate, because the fetch tasks report no progress.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and removes the dialog, so it is
						// created fresh the next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share item is pinned to the toolbar or removed outright. The refresh item is kept only
	 * for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Both show-as-action calls are made on the same non-null item; the second one also sets
		// the share icon.
		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// If a refresh started before the menu existed, startRefreshProgress left progressActive
		// set, so the spinner starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Services are unbound in onStop. Here only the outstanding metadata fetch is cancelled and
	 * the references are dropped.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Saves the list position and playback state before the expanded playlist replaces the
			// current one.
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Each repeat choice is applied only when a playlist exists; without one, the item
				// goes on to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Prefers the service's current title when it has a track, appending the item's URI
			// when the item shows it. Otherwise the playlist's current item is used. An empty
			// result, or the bare template, falls back to the app name.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getTitle();
					if (trackName != null && trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackName);
					}
                    // The URI is appended even when the title was empty or was the no-track text,
                    // in which case it stands alone.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.showsUri())
                        {
                            if (nowPlayingText.length() > 0)
								nowPlayingText += " ";
							nowPlayingText += audioItem.uri;
                        }
                    }
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Reached only when the service has no track and the local playlist has a
					// current index.
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Catches both an empty string and a template filled with nothing, for example
				// when the current item had neither title nor URI.
				if (nowPlayingText.length() == 0 || nowPlayingText.equals(getString(R.string.listening_to, "")))
					nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, shareIndex));

				Intent nextIntent = new Intent(Intent.ACTION_SEND);
				nextIntent.setType("text/plain");
				nextIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(nextIntent);

				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}

		return true;
	}

	/**
	 * Saves the scroll position and playback state on every pause, because the activity may be
	 * killed after this point.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();

		// Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
		// between a retain and the next pause.
		retainingInstance = false;
	}

	/**
	 * For the progress dialog, starts the fetch that matches the pending item. Live streams use
	 * MetadataFetchTask; assets use AssetInfoTask on a file descriptor; other URIs use
	 * StreamInfoTask. Every path ends in showTrackInfo or in a posted removal of the dialog with
	 * an error toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingItem != null)
				{
					// Captured as final so the listeners keep this item even after showTrackInfo
					// clears pendingItem.
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream())
					{
						// lastHtml guards against fetching the same stream page again
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							MetadataFetchTask.FetchListener listener = new MetadataFetchTask.FetchListener()
							{
								@Override
								public void onFetchFail()
								{
									showTrackInfo(item, TrackMetadata.empty());
								}

								@Override
								public void onFetchSuccess(TrackMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}
							};

							MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
                        // One listener serves both the asset task and the stream task. A failure
                        // clears the task and the pending item, then removes the dialog on the
                        // handler's thread.
                        MediaInfoTask.Listener listener = new MediaInfoTask.Listener()
                        {
                            @Override
                            public void onFail()
                            {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio349947.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

							@Override
							public void onSuccess(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
                        };

						// Assets need a file descriptor, which is opened here on the calling
						// thread; an IOException gets the same cleanup as a fetch failure.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;

							try {
								AssetFileDescriptor afd;
								String filename = item.uri;
								// With a playlist, its folder is used, and an empty or null folder
								// leaves the URI unchanged. For example, folder "Audio349947" with
								// URI "a.mp3" opens "Audio349947/a.mp3".
								String folder = playlist != null ? playlist.folder : "Audio349947";
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
								afd = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[] {afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Audio349947.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							// Any non-asset, non-live item is read by URI on the stream task.
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {item.uri});
						}
					}
				}
				else if (handler != null)
				{
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed and an error toast is shown.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio349947.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;

			// Fills the info dialog from the trackInfo fields. Each of artist, album, year,
			// shoutcast and description shows its heading, divider and text only when the text is
			// non-empty; otherwise all three are hidden.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or null title falls back to the no-title string, so the title
						// row is always filled.
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// showTrackInfo clears artist, album and year to "", so these sections stay
					// hidden for dialogs it opens.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutCastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutCastHeading != null)
							shoutCastHeading.setVisibility(View.VISIBLE);
						if (shoutCastLine != null)
							shoutCastLine.setVisibility(View.VISIBLE);
						if (shoutCastText != null)
						{
							shoutCastText.setText(trackInfoShoutcast);
							shoutCastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutCastHeading != null)
							shoutCastHeading.setVisibility(View.GONE);
						if (shoutCastLine != null)
							shoutCastLine.setVisibility(View.GONE);
						if (shoutCastText != null)
							shoutCastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout. Otherwise a scroll
							// before the text is measured would be clamped to zero.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// trackInfoScrollY is 0 for a new dialog and holds the saved
								// offset after recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	/**
	 * Ticks the submenu entries that match the stored modes each time the menu is shown, so the
	 * radio state follows changes made with the toolbar buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL ticks the "on" entry.
				menuItem =
						subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				Playlist.RepeatMode mode = getRepeatMode();
				// The default label shares the OFF branch, so an unknown mode ticks the off entry.
				switch (mode)
				{
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the storage-permission answer. The request code selects the sound type and
	 * pendingRingtoneType supplies the track index; an empty grant array, meaning cancelled, sets
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			case NOTIFICATION_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			case ALARM_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including those passed to super, so a stale request
		// never resumes later.
		pendingRequestCode = pendingRingtoneType = -1;
	}

	/**
	 * Re-syncs an expandable playlist after the activity returns from the background, based on the
	 * manager's last status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			// EXPANDED re-runs the expansion; SAVED reloads the file with the one-day age limit;
			// any other status leaves the playlist as it is.
			PlaylistStatus status = Audio349947_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(1000l*60*60*24);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration-change retention; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every restorable field. onCreate reads them back with the same keys and the defaults
	 * noted there.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		savedInstanceState.putString(STATE_LAST_HTML, lastHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_PROGRESS_ACTIVE, progressActive);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putInt(STATE_PENDING_PERMISSION_TYPE, pendingRequestCode);
		savedInstanceState.putInt(STATE_PENDING_PERMISSION_ITEM, pendingRingtoneType);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services and registers the three receivers; onStop reverses each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a preference change made elsewhere applies when the user
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// The two flags prevent a second bind while one is already bound or in flight. The START
		// intent carries player type 0.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, without a guard, and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so the next onStart registers it again.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// The service is usually not connected yet, so the seek bar starts disabled until
		// onServiceConnected calls this again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist, cancels the cache task, unbinds and unregisters, and drops
	 * cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, since that work
		// will write the file itself.
		if (playlistExpandable)
		{
			if (!Audio349947_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds only when a bind was made or requested, then clears both flags so onStart binds
		// again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache reference is dropped here as well as the flag, because onServiceDisconnected
		// keeps audioCacheService.
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these makes the next update look the views up again; a null seekBar also stops
		// progressUpdater from posting again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A swatch of -1 means no swatch color, so only the text color is applied; -1 as textColor
	 * makes applyThemeColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(textColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Negative indices are ignored; any other index starts playback of that row.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
			return;

		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Saved and restored with instance state and compared in isNewHtml; volatile so a write on one
	 * thread is seen by reads on another.
	 */
	volatile String lastHtml;

	/**
	 * Builds the per-row menu. The group id names the action and the item id is the row's playlist
	 * index, which onContextItemSelected decodes. With the initial flag values, only track info
	 * and share are offered.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.itemAt(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; otherwise the header falls
				// back to the generic title.
				menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone also requires a phone radio, matching the check in setRingtone.
			if (ringtoneAllowed && isTelephonyActive())
				menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A single reused toast, so rapid mode toggles replace its text instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Active tint, 0xDF alpha over white, used until applyThemeColors sets a theme or toolbar
	 * color.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Starts equal to activeColor; applyThemeColors derives the dimmer tint from the theme when
	 * one resolves.
	 */
	private int inactiveColor = activeColor;
	private int toolbarColor;
	/**
	 * serviceBound is set by the connection callback; serviceBinding is set as soon as bindService
	 * is called. Together they stop duplicate binds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean blinkOn = false;

	/**
	 * Context-menu group ids; onContextItemSelected switches on these values, so they must stay
	 * distinct.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_CACHE_DOWNLOAD = 12;
	private static final int GROUP_CACHE_CANCEL = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_TRACK_NUMBER = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_PROGRESS = 18;
	private static final int GROUP_CACHE_DELETE = 19;

	/**
	 * Used both as permission request codes and as the sound kind passed to
	 * checkPermissionThenSetRingtone; onRequestPermissionsResult maps each one to a
	 * RingtoneManager type.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	/**
	 * The activity-result code for the system write-settings screen; onActivityResult matches on
	 * it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys for instance state; onCreate and onSaveInstanceState must use the same strings.
	 */
	private static final String STATE_LAST_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_PENDING_PERMISSION_TYPE = "PendingPermissionType";
	private static final String STATE_PENDING_PERMISSION_ITEM = "PendingPermissionItem";

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	/**
	 * True only while the info dialog is meant to be open; both of its dismiss paths clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. It is non-null from the menu choice until
	 * showTrackInfo or a failure clears it.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask2 trackInfoTask;

	/**
	 * Contents of the info dialog, filled by showTrackInfo and carried through instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private TrackInfoTask cacheLoadTask;
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Looked up again on each updateSeekBar; nulled in onStop.
	 */
	private SeekBar seekBar;
	/**
	 * True when the playlist comes from the manager service rather than straight from resources;
	 * this decides load, save and refresh behavior.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh request made before the refresh menu item existed.
	 */
	private boolean progressActive;
	/**
	 * Whether the refresh action is kept in the options menu; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Null or empty text is ignored; any other text replaces whatever the shared toast was
	 * showing.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
			return;

		// Created once with empty text and reused for every later message.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	/**
	 * Tints the controls. Transport buttons, title and times get activeColor; shuffle and repeat
	 * get inactiveColor as a baseline until their indicator updates recolor them.
	 */
	private void applyThemeColors(int textColor)
	{
		// -1 means take the primary color of the toolbar theme; if that attribute does not
		// resolve, the previous activeColor stays.
		if (textColor == -1)
		{
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				themeResId = ThemeUtils.getThemeStyle(this, themeResId);
				activeColor = ThemeUtils.getPrimaryColor(themeResId);
			}
		}
		else {
			activeColor = textColor;
		}

		// Falls back to activeColor when the theme attribute is missing, so both tints stay valid.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			themeResId = ThemeUtils.getThemeStyle(this, themeResId);
			inactiveColor = ThemeUtils.getInactiveColor(themeResId, activeColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(activeColor);

		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null)
			timeTextView.setTextColor(activeColor);

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		// The indicators start dim; updateShuffleIndicator and updateRepeatIndicator raise them to
		// active when a mode is on.
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView totalTextView = (TextView)findViewById(R.id.time_total);
		if (totalTextView != null)
			totalTextView.setTextColor(activeColor);

	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	/**
	 * Also records statusText, which is saved across recreation and compared against the no-track
	 * string by the receiver.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Turns fetched metadata into the info dialog. The task and pending item are cleared on the
	 * calling thread; the dialog swap is posted to the handler.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Cleared before posting, so a cancel that arrives in between has no task left to cancel.
		trackInfoTask = null;
		pendingItem = null;

		if (handler == null)
			return;

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// TrackMetadata.empty() is compared by identity, so only that shared instance
				// counts as no metadata.
				if (metadata != null && metadata != TrackMetadata.empty())
				{
					String newline = System.getProperty("line.separator");
					// With now-playing text, the title gets a blank line and that text appended;
					// for example "Radio" plus "Song" gives "Radio", an empty line, then "Song".
					trackInfoTitle = metadata.getNowPlaying().length() > 0 ? item.title + newline + newline + metadata.getNowPlaying() : item.title;
					// Five lines, each ended by the line separator except the last: on- or offline
					// status, current and unique listeners, peak, maximum and bitrate.
					trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * Returns false for a null URI or one equal to lastHtml, and true for any other URI.
	 */
	private boolean isNewHtml(String uri)
	{
		if (uri == null)
			return false;

		if (uri.equals(lastHtml))
			return false;

		return true;
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when the caller asks for it and
	 * the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		// Another playlist playing in the service still shows the play button here.
		showPause = (showPause) && (isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shuffle on tints the icon active; any other mode resets the icon drawable and tints it
	 * inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int colorFilter;

			switch (shuffleMode) {
				case SHUFFLE:
					colorFilter = activeColor;
					indicator.setColorFilter(colorFilter, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					indicator.setColorFilter(colorFilter, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, stores the mode name under PLAYLIST_MODE and shows the message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String optionalMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service list is reshuffled only when hasSameTracks does not report it as the
		// activity's list, which was shuffled just above.
		Playlist list = audioService != null ? audioService.getPlaylist() : null;
		if (list != null)
		{
			list.shuffleMode = mode;
			if (list.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !list.hasSameTracks(playlist) : true))
				list.shuffle();
		}

		updateShuffleIndicator(mode);

		// commit writes synchronously, so getShuffleMode sees the new value immediately after this
		// call.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (optionalMessage != null && optionalMessage.length() > 0)
			showToast(optionalMessage);
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
	 * and differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int colorFilter;

			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					indicator.setColorFilter(colorFilter, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = activeColor;
					indicator.setColorFilter(colorFilter, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = activeColor;
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the icon, stores the name under
	 * REPEAT_MODE and shows the message if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * playTrack and onStop set this to null, which makes the next updateSeekBar fetch the title
	 * from the service again.
	 */
	private TextView titleView;

	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity on the main thread, so the Runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 when no default display was returned in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * On connect, the service instance is taken from the binder, the seek bar is refreshed and the
	 * blinker starts if playback is paused; then the playlists are reconciled.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				if (blinker != null)
					blinker.start();

			// Hand the current playlist to the service, or adopt the service's copy when it is the same list
			if (playlist != null && audioService != null)
			{
				Playlist loadedPlaylist = audioService.getPlaylist();

				// An empty service gets this playlist without auto-play, so playback waits for a
				// user action.
				if (loadedPlaylist == null || loadedPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				else if (playlist.isSameAs(loadedPlaylist))
				{
					// For the same list, the activity adopts the service's instance, so both share
					// one current index and state; the adapter is repointed to match.
					playlist = loadedPlaylist;
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(loadedPlaylist);
				}

				// If needsRefresh is set, track 0 is played once now that the service is
				// connected.
				if (needsRefresh)
				{
					playTrack(0);
					needsRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Clears only the bound flag; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to this activity's own cache file before any cache
	 * call is made.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchCache("Audio349947_cache.dat");
		}

		// The service reference is left in place here; onStop clears it.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, giving the paused
	 * blink; blinkOn holds the next state to apply.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Syncs the seek bar with the service. It is enabled only while the service holds this
	 * playlist, set to the duration and position, and polled every second while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// Another playlist, or no service, leaves the bar disabled without a listener, so user
		// drags do nothing.
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);

		if (!audioService.hasTrack())
		{
			seekBar.setProgress(0);
		}
		else
		{
			// Max and position come from the service in the same unit, so progress matches the
			// position directly.
			seekBar.setMax(audioService.getDuration());
			// Sets the title only when no view is cached, which after playTrack or onStop
			// refreshes it from the service.
			if (titleView == null)
				setTrackTitle(audioService.getTitle());

			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			String total = duration != -1 ?	TimeFormatter.format(duration) : "0:00";
			setTotalTime(total);
			// Starts the one-second polling loop in progressUpdater.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}

		// Only user drags seek, and only while the service still holds this playlist; the time
		// label follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (isPlayingThisPlaylist())
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// Done last, after the early returns, so it runs only when the service holds this
		// playlist.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing; it stops once playback stops or
	 * onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Not playing ends the loop; updateSeekBar restarts it when a Playing state
				// arrives.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private boolean canWriteSettings()
	{
		// Always allowed on pre-Marshmallow phones
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as active; otherwise any phone type except NONE does.
	 */
	private boolean isTelephonyActive()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return true;

		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One listener handles both OK and Cancel, so it branches on which; back or outside dismissal
	 * goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Second step of the chain. It stores the request, then asks for storage permission with an
	 * explanation first when Android wants a rationale, or sets the sound at once if permission is
	 * already granted.
	 */
	private void checkPermissionThenSetRingtone(int requestCode, int ringtoneType)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;

		// For example, a ringtone choice on row 3 arrives as (RINGTONE_REQUEST, 3) and, when
		// already granted, becomes setRingtone(3, TYPE_RINGTONE).
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code so onRequestPermissionsResult can
								// map it back to the sound type.
								ActivityCompat.requestPermissions(Audio349947.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission is granted
			switch (requestCode)
			{
				case RINGTONE_REQUEST:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared only on the granted path; the other paths clear it after the user answers.
			pendingRequestCode = pendingRingtoneType = -1;
		}
	}

	/**
	 * First step of the chain. After confirmation it opens the system screen for this package's
	 * write-settings grant; the answer returns through onActivityResult with
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The Uri names this package, so the screen opens directly on its toggle.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Checks run in order and each failure shows a toast and stops: external storage mounted, a
	 * playlist, a valid index, not a live stream, and a phone radio for the ringtone type. The
	 * copy itself is handed to SetRingtoneService.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// The index is checked first, so an out-of-range value gives the could-not-get-item toast
		// rather than a lookup.
		AudioItem item = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs telephony; notification and alarm sounds are allowed
		// without it.
		if (!isTelephonyActive() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, its folder and the RingtoneManager type are all the service needs to find and
		// register the file.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to display names for the toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Any other type throws; every caller in this class passes one of the three
				// constants.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Mirrors service broadcasts onto the controls. All of them are ignored unless the service
	 * holds this playlist, so another playlist's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only respond to broadcasts from player service that is the same as current playlist
			if (!isPlayingThisPlaylist())
				return;

			// STATE_CHANGED updates the buttons, the blink and the seek bar for the new state,
			// then redraws the rows so each row shows its state.
			if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for null or
				// an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Stopped resets the bar and time, shows the play button and stops blinking
					// with the time left visible. The title is cleared unless it already shows the
					// no-track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Preparing shows the service's title and the pause button and zeroes the
					// time.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Playing restarts position polling through updateSeekBar.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
				}
				// trackList is dereferenced without a check; it is set in onCreate before any
				// receiver is registered.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no-track string.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					// While stopped, real text is blanked unless the title is the no-track string,
					// matching the Stopped branch above.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 when it is absent.
					int position = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Hands a newly loaded playlist to the service. When the service's list differs but is the
	 * same list, the current track is carried over: by the service's index when it still points at
	 * the playing item, else by locating that item, then its URI, in the loaded list.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			// A service without a playlist skips all reconciliation and simply receives the loaded
			// one.
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.reset();
				// Callers assign playlist to the loaded list before calling, so this compares the
				// service's list with the loaded list itself.
				if (!servicePlaylist.matches(playlist))
				{
					// A different list entirely returns early, so the service keeps its own
					// playlist.
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// -1, or an index whose item is not the service's current item, means the
					// stored index cannot be trusted.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Matching by the item is tried first; matching by URI covers an item
							// that was rebuilt with different fields.
							index = loadedPlaylist.indexOf(currentItem);			// First see if item is on playlist
							if (index == -1)
								index = loadedPlaylist.indexOf(currentItem.uri);	// Use URI if item not found
						}
						else index = -1;
					}

					// Left unchanged when no match was found, so the loaded list keeps its own
					// current index.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}

				// Copies the playback state so the rows show play or pause correctly.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Runs for every case that did not return early; startIndex 0 lets the service use the
			// list's own current index.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reacts to the manager's results: LOADED and EXPANDED install the new playlist, NOT_LOADED
	 * falls back to expanding, and ERROR stops the spinner for expansion failures only.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because it compares the service's list
				// with the old one.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the playlist through a static slot, not through the intent;
				// null leaves everything unchanged.
				Playlist loadedPlaylist = Audio349947_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs after the stored modes are applied, so the service receives the user's
					// shuffle and repeat settings.
					syncServicePlaylist(playlist);

					setupTrackAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded playlist back with the current modes applied.
					savePlaylist();

					// The service, if updated here, gets the same instance it was just given by
					// syncServicePlaylist.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Restores the paused blink, which is otherwise started only by a Paused
					// broadcast or on connect.
					if (audioService !=  null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							if (blinker != null)
								blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved copy, the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same order as LOADED: the check runs before the swap. There is no save here,
				// since the expand request asked the manager to save after expanding.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio349947_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupTrackAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stops on every EXPANDED broadcast, even when no playlist was delivered.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise,
				// and a null status is skipped.
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only ERROR_EXPANDING has a visible effect; loading and saving errors are
					// silent here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Moves the cursor to the index and asks the service to play it. If the activity is not bound,
	 * it binds with the same intent and leaves the seek bar update to onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		// The item comes from the adapter. Without an adapter or a service nothing plays, though
		// the cursor has already moved.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulled so the next updateSeekBar takes the new title from the service.
			titleView = null;

			// The play intent was already sent; binding here only connects the activity so later
			// updates can reach the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateSeekBar();
		}
	}

	/**
	 * Reads the stored name with OFF as the default. valueOf throws on an unknown name, so only
	 * the stored constant names should be written there.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			String sharedPreference = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(sharedPreference);
		}

		// Reached only when preferences are unavailable; then the playlist, the service and OFF
		// are tried in that order.
		if (mode == null)
			mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;

		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode()
{
	Playlist.ShuffleMode shuffleMode = null;
	SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity",
			Context.MODE_PRIVATE);
	if (preferences != null)
	{
		String sharedPreference = preferences.getString("PLAYLIST_MODE",
			Playlist.ShuffleMode.SEQUENTIAL.name());
		// The stored name must be a ShuffleMode constant, which setShuffleMode guarantees by
		// writing mode.name().
		shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreference);
	}

	if (shuffleMode == null)
		shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() :
		Playlist.ShuffleMode.SEQUENTIAL;

	return shuffleMode;
}

	/**
	 * Stores the first fully visible row, the playback state and the current track in this
	 * activity's private preferences; setupTrackAdapter scrolls back to that row.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example on an empty list; it is saved as row
			// 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			// Activity-scoped preferences, separate from the shared file that holds the modes.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

/**
 * True only when both exist and the service's playlist is the same as this one. This single check
 * gates the broadcasts, seek bar, pause button and prev/next routing.
 */
private boolean isPlayingThisPlaylist()
{
	if (audioService == null || playlist == null) return false;

	return playlist.isSameAs(audioService.getPlaylist());
}

/**
 * Asks the manager to read the saved JSON file with the given age limit; PlaylistManagerReceiver
 * handles the outcome.
 */
private void loadPlaylist(long maxAgeMilliSeconds)
{
	Intent loadIntent = new Intent("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.action.LOAD", null, this, Audio349947_PlaylistManager.class);
	loadIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349947_playlist.json");
	loadIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
	startService(loadIntent);
}

/**
 * The playlist goes through the manager's static slot before the service starts, because the
 * intent carries only the file name.
 */
private void savePlaylist()
{
	Intent saveIntent = new Intent("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.action.SAVE", null, this, Audio349947_PlaylistManager.class);
	saveIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349947_playlist.json");
	// Set before startService so the manager finds the playlist when it handles SAVE.
	Audio349947_PlaylistManager.setLoadedPlaylist(playlist);
	startService(saveIntent);
}

/**
 * Seeds the manager with a playlist built from the expander's key, modes and class name, then
 * sends the resource array ids so the manager fills it and saves it afterward. The spinner runs
 * until EXPANDED or ERROR_EXPANDING arrives.
 */
private void expandPlaylist()
{
	Intent expandIntent = new Intent("com.mivorio.dev710560.app822050.Audio349947.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio349947_PlaylistManager.class);
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.key = "Audio349947/playlist_822050_710560_349947";
	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	expander.shuffleMode = getShuffleMode();
	expander.repeatMode = getRepeatMode();
	expander.className = getClass().getName();
	// The seed playlist must be in the slot before the EXPAND intent is handled.
	Audio349947_PlaylistManager.setLoadedPlaylist(expander.build());

	expandIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349947_track_files);
	expandIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349947_track_titles);
	expandIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349947_track_descriptions);
	expandIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349947_track_types);
	expandIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349947_playlist.json");
	// Tells the manager to write the file after expanding, so the next launch can load it.
	expandIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	startService(expandIntent);
	startRefreshProgress();
}

/**
 * Without a menu item yet, progressActive stays true and onCreateOptionsMenu starts the spinner
 * later; with one, the action view expands and the flag clears.
 */
private void startRefreshProgress()
{
	progressActive = true;
	if (refreshMenuItem != null)
	{
		progressActive = false;
		MenuItemCompat.expandActionView(refreshMenuItem);
	}
}

/**
 * Collapses the action view if the item exists and always clears the flag, so a later menu build
 * does not restart the spinner.
 */
private void stopRefreshProgress()
{
	if (refreshMenuItem != null)
		MenuItemCompat.collapseActionView(refreshMenuItem);
	progressActive = false;
}

/**
 * Installs the adapter on first use or points the existing one at the new playlist, restores the
 * saved scroll row and, if needsRefresh is set, starts track 0.
 */
private void setupTrackAdapter()
{
	if (trackList == null)
		return;

	// The activity serves as the adapter's context, click listener and context-menu listener.
	if (trackList.getAdapter() == null)
	{
		trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio349947));
	}
	else
	{
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		if (adapter != null)
			adapter.setPlaylist(playlist);
	}

	// listIndex comes from savePreferences and defaults to row 0.
	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	if (preferences != null)
	{
		int listIndex = preferences.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(listIndex);
	}

	// Auto-plays when the service is stopped, or paused on a different playlist; a pause on this
	// same list is left alone.
	if (needsRefresh && playlist != null && audioService != null)
	{
		boolean sameList = playlist.isSameAs(audioService.getPlaylist());

		if (audioService.isStopped() ||
			(audioService.isPaused() && !sameList))
			playTrack(0);
		needsRefresh = false;
	}
}

/**
 * Builds "title (album, artist, year)" using only the parts present, appends the URI when the item
 * shows it, and wraps the result in the listening_to template.
 */
private String buildNowPlayingText(AudioItem item)
{
	String nowPlayingText = "";
	if (item != null)
	{
		String playingTitle = item.title;
		if (playingTitle != null && playingTitle.length() > 0)
		{
			String playingAlbum = item.album;
			String playingArtist = item.artist;
			String playingYear = item.year;
			boolean album = playingAlbum != null && playingAlbum.length() > 0;
			boolean artist = playingArtist != null && playingArtist.length() > 0;
			boolean year = playingYear != null && playingYear.length() > 0;

			// Parts are joined with ", " inside one pair of parentheses; for example title "Song",
			// artist "Band" and year "1999" give "Song (Band, 1999)".
			if (album || artist || year)
			{
				playingTitle += " (";
				if (album) {
					playingTitle += playingAlbum;
					if (artist)
						playingTitle += (", " + playingArtist);
					if (year)
						playingTitle += (", " + playingYear);
				}
				else if (artist) {
					playingTitle += playingArtist;
					if (year)
						playingTitle += (", " + playingYear);
				}
				else {
					if (year)
						playingTitle += playingYear;
				}
				playingTitle += ")";
			}

			// The URI is added after the parenthesised part, separated by one space.
			if (item.showsUri())
			{
				if (playingTitle.length() > 0)
					playingTitle += " ";
				playingTitle += item.uri;
			}

			nowPlayingText = playingTitle;
		}
		else
		{
			String playingUri = item.uri;
			if (playingUri != null && playingUri.length() > 0)
			{
				playingUri = item.uri;
				nowPlayingText = playingUri;
			}
		}
	}

	// An item with neither title nor URI yields the template filled with "", which callers compare
	// against to detect that case.
	nowPlayingText = getString(R.string.listening_to, nowPlayingText);

	return nowPlayingText;
}

/**
 * Reconciles cache entries with disk and playback in the background. Entries marked downloaded
 * lose that mark when the file is missing or the cache is disabled. With a service, queued entries
 * are downloaded when auto-download is on, stale playing states become STOPPED and the current
 * track gets its live state. It returns whether anything changed.
 */
final class CacheRefreshTask extends AsyncTask<Object, Integer, Boolean>
{
	/**
	 * Must be assigned before execute, since doInBackground dereferences it at once.
	 */
	Audio349947 activity;

	@Override
	protected Boolean doInBackground(Object... params)
	{
		boolean changed = false;

		// Without a playlist or a cache service, nothing is checked and the task reports no
		// change.
		if (activity.playlist != null && activity.audioCacheService != null)
		{
			boolean cacheEnabled = CachePolicy.isCacheEnabled();
			boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

			if (activity.audioService != null)
			{
				boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// With another playlist in the service, the empty item is used, so no row matches
				// as current.
				AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int size = activity.playlist.size();
				for (int i = 0; i < size; i++)
				{
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.itemAt(i);
					if (item == null)
						continue;

					String itemUri = item.uri;
					// Computed once per row and reused by both the stale-state check and the
					// current-item update below.
					boolean currentItemMatch = item.isSameTrack(currentItem);

					// Handle cases where item has cache item
					if (activity.audioCacheService.hasItem(itemUri))
					{
						// Get cacheItem and fix if downloaded state is wrong
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
						// A missing file, or a disabled cache, clears the downloaded mark.
						if (cacheItem.downloaded)
						{
							boolean downloadExists = cacheEnabled && (activity.audioCacheService != null) && (itemUri != null) && (itemUri.length() > 0) &&
									(new File(activity.audioCacheService.getFilePath(itemUri)).exists());
							if (!downloadExists)
							{
								activity.audioCacheService.setDownloaded(itemUri, false);
								changed = true;
							}
						}

						// Fix this items state
						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued entries start downloading only when auto-download is on and the
						// item is cacheable and not live.
						if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
						{
							if (item.isCacheable() && !item.type.isLiveStream())
								activity.audioCacheService.download(item.uri, false, false);
						}
						else if (
								((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
								((!samePlaylist) || (!currentItemMatch)))
						{
							// PLAYING or STREAMING is left on a row that is not the service's
							// current track, so it is reset to STOPPED.
							activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// Fix currentItem state
					if (samePlaylist)
					{
						// The current row is set to STREAMING or PLAYING while playing and PAUSED
						// while paused; a stopped service leaves its state unchanged.
						if (currentItemMatch)
						{
							if (activity.audioService.isPlaying())
							{
								CacheItem.CacheState status = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setStatus(itemUri, status);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a service, only the downloaded marks are verified; play states are left
				// as they are.
				int size = activity.playlist.size();
				for (int i = 0; i < size; i++)
				{
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.itemAt(i);
					if (item == null)
						continue;
					String itemUri = item.uri;
					if (activity.audioCacheService.hasItem(itemUri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
						if (cacheItem.downloaded)
						{
							boolean downloadExists = cacheEnabled && (activity.audioCacheService != null) && (itemUri != null) && (itemUri.length() > 0) &&
									(new File(activity.audioCacheService.getFilePath(itemUri)).exists());
							if (!downloadExists)
							{
								activity.audioCacheService.setDownloaded(itemUri, false);
								changed = true;
							}
						}
					}
				}
			}
		}

		return new Boolean(changed);
	}

	/**
	 * Redraws the rows only when something changed and the task was not cancelled.
	 */
	@Override
	protected void onPostExecute(Boolean changed)
	{
		if (isCancelled())
			return;

		if (changed && activity.trackList != null)
		{
			RecyclerView.Adapter adapter = activity.trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCancelled()
	{
	}
}
}
