/*
 * Runs a screen that lists one audio playlist in a RecyclerView above a music control bar, and
 * drives playback by sending action intents to a bound AudioService while reading its state back.
 * The playlist comes either from a background playlist manager service, loaded from a saved JSON
 * file or expanded from resource arrays and reported through broadcasts, or is built at once from
 * those arrays when it cannot be expanded. Receivers registered in onStart and unregistered in
 * onStop keep the seek bar, play/pause buttons, title and rows in step with the service, but only
 * while the service holds this activity's playlist. Shuffle and repeat choices are stored in
 * shared preferences and pushed to both the local and the service copy of the playlist. Long-press
 * entries route through permission prompts to set tracks as system sounds, share them, manage
 * their cache through AudioCacheService, or show a track info dialog filled by background metadata
 * tasks.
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
import android.graphics.Color;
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

/**
 * The activity is its own listener for the control-bar buttons and for row clicks and long-presses
 * from PlaylistAdapter, so onClick, onItemClick and onItemLongClick below are the entry points for
 * all user actions on the list and controls.
 */
public class Audio348969 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemLongClickListener {
    /**
     * Passed to AppNames.getAppName when a share message would otherwise be empty, so the shared
     * text names the app instead; -1 is its starting value here.
     */
    int appId = -1;

    private static boolean enabled = true;
    /**
     * Request code for the system write-settings screen; it is kept apart from the 1 to 3 sound
     * request codes so onActivityResult can tell the return from that screen apart from other
     * results.
     */
    private final static int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * These three codes serve twice: as runtime-permission request codes handed to ActivityCompat,
     * and as the selector stored in pendingRequestCode that decides which RingtoneManager type
     * setAsRingtone receives.
     */
    private final static int RINGTONE_REQUEST = 1;
    private final static int NOTIFICATION_REQUEST = 2;
    private final static int ALARM_REQUEST = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on the group id and treats the menu
     * item id as the playlist position of the long-pressed track.
     */
    private final static int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private final static int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private final static int CONTEXT_MENU_GROUP_ALARM = 3;
    private final static int CONTEXT_MENU_GROUP_SHARE = 4;
    private final static int CONTEXT_MENU_GROUP_TEXT = 6;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_GROUP_PLAY = 14;
    private final static int CONTEXT_MENU_GROUP_PLAY_FOCUS = 15;
    private final static int CONTEXT_MENU_GROUP_PLAY_PAUSE = 16;
    private final static int CONTEXT_MENU_GROUP_STOP = 17;
    private final static int CONTEXT_MENU_GROUP_RESET = 18;
    private final static int CONTEXT_MENU_GROUP_REMOVE_CACHE = 19;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent can be reached.
     */
    private static MivorioActivity.ParentActivityChecker parentActivityChecker =
            new MivorioActivity.ParentActivityChecker();
    /**
     * Holds the request code and track index of a sound assignment that is waiting on a dialog,
     * the write-settings screen or a permission callback, because those callbacks do not carry the
     * track index; -1 in either means nothing is pending, and both are written to and read from
     * the saved instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused so quick repeated taps on shuffle or repeat replace the visible
     * message instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Control and indicator tints start at this value and are replaced by applyToolbarColors,
     * first from onCreate and later whenever a toolbar swatch is ready.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called. onStart and playTrack check both so a second bind is not started
     * while one is in flight, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Last text handed to setTrackTitleText; the receiver compares it with the no_track string to
     * decide whether a stopped state should blank the title, and it is saved across recreation.
     */
    private String statusText;
    private AudioService audioService;

    /**
     * Gates for the long-press entries; ringtone, notification and alarm start disabled and
     * sharing enabled, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Receives the audio service's state, position, now-playing text, track and error broadcasts
     * while the activity is started, and applies them to the control bar and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while the service holds a different playlist, so another
            // screen's playback never moves this screen's seek bar, buttons or title.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
            // throws if the extra is missing or does not match a constant name.
            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button ahead of actual playback and rewinds the
                    // seek bar and time text to zero for the new track, taking the title from the
                    // service when it is connected.
                    case Preparing:
                        // Update "Now Playing" display
                        if (Audio348969.this.audioService != null) {
                            setTrackTitleText(Audio348969.this.audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopProgressBlink();

                        // Update progress to 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing re-reads duration and position through updateSeekBar, which also
                    // restarts the one-second progressUpdater loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // Paused leaves the seek bar where it is and starts blinking the current-time
                    // text as the paused cue.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    // Stopped rewinds the progress display; the title is blanked unless it already
                    // shows the no_track text, so that placeholder survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // All rows are rebound after any state change because the adapter may draw per-row
                // playback state that changed with this broadcast.
                RecyclerView.Adapter adapter = Audio348969.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio348969.this.seekBar != null) {
                    // The seek position arrives in the same units the seek bar's max was set from
                    // (the service's duration), so it can be applied directly and formatted for
                    // the time label.
                    int progress = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
                    Audio348969.this.seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String showText = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                if (showText == null || showText.length() == 0) {
                    showText = getString(R.string.no_track);
                } else if (Audio348969.this.audioService != null) {
                    AudioService.PlaybackState playbackState = Audio348969.this.audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            showText = "";
                        }
                    }
                }
                setTrackTitleText(showText);
            } else if ("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action)) {
                ;       // No action needed for this one
            } else if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here
            if ("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results for load, expand, save and error, and installs a
     * delivered playlist into this activity and, where appropriate, into the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true and is cleared only when the service is missing or holds a different
            // non-null playlist; && binds tighter than ||, so a connected service with no playlist
            // still counts as playing ours and receives the new one.
            boolean wasPlaying = true;

            // Load result: the manager found a saved playlist file fresh enough to use.
            if ("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Audio348969.this.playlist)) {
                    wasPlaying = false;
                }
                // Modes are read from preferences before the delivered playlist is installed,
                // because the assignments below overwrite whatever modes the loaded playlist
                // carried with the user's stored choice.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();      // Save current settings
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands the playlist over through a static slot rather than in the
                // broadcast; null there means nothing usable was delivered and the whole update is
                // skipped.
                final Playlist newPlaylist = Audio348969_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // Restore saved settings
                    Audio348969.this.playlist = newPlaylist;
                    Audio348969.this.playlist.repeatMode = repeatMode;
                    Audio348969.this.playlist.shuffleMode = shuffleMode;

                    // Synchronizing before the list is redrawn lets the new playlist take over the
                    // service's current index and playback state, so the row being played is
                    // marked correctly on first draw.
                    syncWithServicePlaylist(Audio348969.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the restored modes, is written back
                    // through the manager's SAVE action.
                    savePlaylist();

                    // wasPlaying is only true here when audioService is non-null, so these calls
                    // cannot run on a missing service; the service gets this playlist and its
                    // startIndex is reset to 0.
                    if (wasPlaying) {
                        audioService.setPlaylist(Audio348969.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the time text resumes blinking,
                    // since updateSeekBar alone does not start it.
                    if (Audio348969.this.audioService != null && isCurrentPlaylistPlaying()
                            && Audio348969.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No expanded playlist file; expand on the fly
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expand result: same install sequence as a load, without the explicit save
                // because the EXPAND request already asks the manager to save afterwards.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Audio348969.this.playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();      // Save current settings
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist newPlaylist = Audio348969_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // Restore saved settings
                    Audio348969.this.playlist = newPlaylist;
                    Audio348969.this.playlist.repeatMode = repeatMode;
                    Audio348969.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio348969.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(Audio348969.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops whether or not a playlist was delivered, so a failed
                // hand-over does not leave it spinning.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                ;   // No action needed for this one
            } else if ("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name; only an expansion error
                // changes the screen, by stopping the refresh spinner started in expandPlaylist.
                String status = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so registration stays paired across start/stop cycles.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in cacheServiceConnection and cleared in onStop; context menu cache actions fall back to
     * sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Cancelled and dropped in onStop so a background pass over the cache does not outlive the
     * started state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection for the bound AudioService; it is used both by the bind in onStart and by the
     * bind in playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a BinderWrapper whose reference yields the service
            // instance; any other binder type would fail this cast.
            audioService = (AudioService) ((BinderWrapper) iBinder).reference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that was already paused when the screen binds shows the blinking time at
            // once instead of waiting for the next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches ours replaces the local object, so the
                // activity and service share one copy and its current index and modes; a non-empty
                // service playlist that does not match is left in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds this playlist; adopt its copy
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's copy keeps the row highlight and the playing
                        // track consistent; autoResume is switched off and the adapter is pointed
                        // at the same object.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service doesn't have a playlist; give it ours
                    audioService.setPlaylist(playlist);
                    // The service had no playlist or an empty one, so this activity's playlist is
                    // handed over without starting playback.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // A pending refresh starts the first track once the service is connected, then
                // clears the flag so it fires only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Get the playlist settings out of preferences, with fallback to using the playlists
            // themselves to restore settings.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; switching the cache store right after connecting means
     * every later cache lookup from this screen uses the Audio348969_cache.dat store.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((BinderWrapper) iBinder).reference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio348969_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // On disconnect the track info loader is dropped along with the bound flag.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; BlinkHelper repeats the
     * runnable while started, giving the paused-state blink, and stopProgressBlink forces the
     * label back to visible.
     */
    private BlinkHelper progressToggler = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink step hides the label and the next one shows it.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Created during field initialization, so it is tied to the thread that builds the activity;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing, so the loop ends on its own at pause or stop and is restarted by updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the time label then
                    // shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lowercases the literal "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: title, then artist, album and year in parentheses
     * separated by commas, then the link if the item has one, all wrapped in the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String mediaText = "";

        // A null item leaves mediaText empty, so the result is listening_to formatted with "",
        // which callers compare against to fall back to the app name.
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Worked examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)";
                // title "Song" with only album "B" gives "Song (B)"; title alone gives "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    mediaText = trackTitle + " (";
                    if (hasArtist) {
                        mediaText = mediaText + artist;
                        if (hasAlbum) {
                            mediaText = mediaText + ", " + album;
                        }
                        if (hasYear) {
                            mediaText = mediaText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        mediaText = mediaText + album;
                        if (hasYear) {
                            mediaText = mediaText + ", " + year;
                        }
                    } else if (hasYear) {
                        mediaText = mediaText + year;
                    }
                    mediaText = mediaText + ")";
                } else {
                    mediaText = trackTitle;
                }
                // The link is appended after a single space, e.g. "Song (A) " followed by the
                // item's uri.
                if (item.hasLink()) {
                    if (mediaText.length() > 0) {
                        mediaText += " ";
                    }
                    mediaText += item.uri;
                }
            } else {
                // Without a title the item's uri stands in as the whole text; with neither, the
                // text stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    mediaText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, mediaText);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; only the ringtone, notification
     * and alarm types are accepted.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Any other type is rejected here, so callers must pass one of the three
                // RingtoneManager constants above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check only applies from
     * Marshmallow on, where Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of assigning a track as a system sound: makes sure WRITE_EXTERNAL_STORAGE is
     * granted, then calls setAsRingtone for the stored request code and track index.
     */
    private void applyWithStoragePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // The request code and index are stored first because every branch below may finish later,
        // in a dialog listener or in onRequestPermissionsResult, which cannot see these
        // parameters.
        if (ContextCompat
                    .checkSelfPermission(Audio348969.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees an explanation
            // dialog; OK goes on to the runtime request, and Cancel, any other button or a
            // cancelled dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request reuses the stored code, so
                                        // onRequestPermissionsResult can pick the sound type from
                                        // it.
                                        ActivityCompat.requestPermissions(Audio348969.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the system prompt is shown right away with the same request
                // code.
                ActivityCompat.requestPermissions(Audio348969.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the sound is set at once and the pending pair is
            // cleared, since no callback will follow; an unknown code sets nothing but still
            // clears it.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands the item at index to SetRingtoneService for the given RingtoneManager type after a
     * chain of checks, each failure ending with its own long toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // External storage must be mounted before anything else is checked; otherwise the toast
        // names the sound type through getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused because there is no finite file to assign as a
                    // sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type requires telephony; notification and alarm sounds are
                    // still allowed on devices that report no phone.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item itself, the playlist folder and the type; its
                    // outcome comes back as the RINGTONE_SET or ERROR broadcast.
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
        // Reached only when external storage is not mounted.
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The permission callback carries the request code but not the track, so the index comes from
     * pendingTrackIndex stored by applyWithStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was cancelled; in that case, or when the grant
        // is denied, no sound is set.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than the three sound requests are handed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every branch, including the superclass one, so a later
        // callback cannot reuse a stale index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the grant is now present and both pending values are set, the flow continues into the
        // storage-permission step; if still refused, the pending pair is dropped.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when the app cannot write system settings: stores the pending request and
     * explains the need in a confirm dialog before opening the system screen.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package; the
                                // result lands in onActivityResult under
                                // PERMISSION_WRITE_SETTINGS.
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            // Cancel, any other button and dismissing the dialog all clear the
                            // pending pair, so nothing is applied later.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Reports whether the device has telephony; it defaults to true when no TelephonyManager is
     * available, and only a device reporting PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasService;
    }

    /**
     * Both buttons share one click listener, so every listener passed here must switch on the
     * which argument to tell OK from Cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder alertBuilder =
                new AlertDialog.Builder(this);
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        final AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Null or empty messages are ignored; otherwise the one shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio348969.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the dimmer indicatorColor; SHUFFLE keeps the current
     * drawable and uses the brighter controlColor; any other mode resets to the dim plain icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon in controlColor;
     * ALL_TRACKS shows the plain icon, and after the switch it is tinted controlColor by the
     * shared SRC_IN filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(Audio348969.this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                // Modes outside the three handled ones fall back to the dim plain icon and return
                // before the shared tint below.
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * indicator, saves the choice and optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the local playlist at once; switching to SEQUENTIAL only
            // changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's copy is reshuffled only if its order differs from the freshly shuffled
        // local list, so a shared copy is not shuffled twice; with no local playlist it is always
        // reshuffled.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save new shuffle mode to preferences to ensure the settings are preserved across
        // restarts.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        // The mode is stored under PLAYLIST_MODE, the key getSavedShuffleMode reads; commit writes
        // synchronously, so a restart right after still sees it.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and skip the toast; the control-bar indicator passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, refreshes the
     * indicator and stores the mode under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save new repeat mode to preferences to ensure the settings are preserved across
        // restarts.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Chooses the foreground colors for everything drawn on the control bar: controlColor for
     * buttons and texts, and a secondary indicatorColor for the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int inColor) {
        // Set the foreground colors for all the stuff we put on top of the background.
        // Start with the music controls play/pause buttons.
        if (inColor == Color.WHITE) {
            // WHITE acts as a "use the theme" value: the control color then comes from the toolbar
            // theme's foreground, and if the theme attribute is absent controlColor keeps its
            // previous value; any other color is used as is.
            int toolbarTheme = ThemeUtils.getResourceId(Audio348969.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            controlColor = inColor;
        }

        // indicatorColor falls back to controlColor, and is replaced by the toolbar theme's
        // secondary color derived from controlColor when that theme exists.
        indicatorColor = controlColor;
        int toolbarTheme = ThemeUtils.getResourceId(Audio348969.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), controlColor);
        }
        // Each control is looked up and tinted separately, and missing views are skipped, so
        // layouts that omit a control still work.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text can still be
     * saved with the instance state and restored; the view is looked up lazily and cached.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playback is on and the service holds
     * this playlist, e.g. playing=true while the service plays another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingOurTrack = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOurTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOurTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the seek bar from the service: enabled only while the service holds this playlist,
     * max and labels from the service's duration and position, a seek listener, and the one-second
     * progress loop while playing.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Until the service is prepared the bar just sits at 0, because duration and
                // position are not yet available.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack nulls trackTitleView before calling here, so the title is
                    // refreshed from the service right after a new track is started.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this playlist; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio348969.this.audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag, filtered again by
                // updatePlayPauseButtons to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Despite its name this only compares playlists: it is true whenever the service holds the
     * same playlist as this screen, whether playing, paused or stopped, and false if either side
     * is null.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isSame = false;

        // If the audio service is playing a different playlist, the user is
        // overriding that, so don't update UI to reflect this Activity's playlist.
        if (audioService != null && playlist != null) {
            isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isSame;
    }

    private void startProgressBlink() {
        if (progressToggler != null) {
            progressToggler.start();
        }
    }

    /**
     * Stopping only happens once the time view has been cached by setCurrentTimeText; the label is
     * then forced visible so the blink never ends in the hidden phase.
     */
    private void stopProgressBlink() {
        if (progressToggler != null && currentTimeView != null) {
            progressToggler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rewinds the seek bar and shows 0:00, looking the bar up if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Indicators reflect the stored preferences, not either playlist object, so they match what
     * the user last chose.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and the cache file the
     * service maps that uri to exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * Carries the service's playback position into a newly loaded playlist so both refer to the
     * same current track, then installs the new playlist in the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist-wide caches are cleared before the comparisons below so they work on
                // fresh data.
                Playlist.clearCaches();
                // When the service's list is identical to the activity's present playlist field,
                // the index search is skipped and only the playback state is carried over.
                if (!serviceList.isIdentical(playlist)) {
                    // If the service is playing an unrelated playlist, nothing is changed and the
                    // new playlist is not pushed to it.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // See if the service's current index still points at the playing track
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is still the
                    // item it is playing; otherwise the playing item is searched in the new
                    // playlist by identity and then by uri.
                    if (index == -1
                            || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        // No, look through the playlist for the currently playing track
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // Falling back to the uri finds the track when the reloaded
                                // playlist holds a new AudioItem object for the same source; a
                                // miss leaves -1.
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1 when the playing track is gone from the new
                    // list, leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows drawn from the new playlist reflect what
                // the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached with no service playlist as well, in which case the new playlist is
            // installed without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Spins the refresh action by expanding its action view; before the options menu exists,
     * refreshAnimating records that the spin should start once onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            // Start it once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh action if present and always clears the deferred-start flag, so a
     * later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum accepted age
     * in milliseconds; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        final Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.action.LOAD", null,
                Audio348969.this, Audio348969_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
                "Audio348969_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and save it
     * afterwards; the reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio348969_PlaylistManager.class);
        // The seed playlist carries the key, the AUTOMATIC expand mode, the stored shuffle and
        // repeat modes and this class's name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio348969.this);
        expander.key = "Audio348969/playlist_822050_710560_348969";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();

        expander.className = Audio348969.this.getClass().getName();
        // The seed is placed in the manager's static slot before the intent is sent; the resource
        // ids below tell the manager where the track files, titles, descriptions and types are.
        Audio348969_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio348969_track_files);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio348969_track_titles);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio348969_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio348969_track_types);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio348969_playlist.json");
        // Saving after expansion means a later start can use the cheaper load path in
        // loadPlaylist.
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the manager replies with PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    /**
     * Writes the current playlist through the manager: the playlist goes into the static slot
     * first, then the SAVE intent names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.action.SAVE", null,
                this, Audio348969_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio348969_playlist.json");
        Audio348969_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is saved; Enum.valueOf throws if
     * the stored text is not a constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        // The fallback chain of local playlist, then service, then OFF is used only when no
        // preferences object was obtained.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle counterpart of getSavedRepeatMode: stored PLAYLIST_MODE, default SEQUENTIAL, same
     * fallback chain when there are no preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Remembers the scroll position and playback position in the activity's private preferences so
     * the list can be restored later; nothing is written without a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0 so restoring
            // scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences uses a file private to this activity, separate from the shared
            // AudioActivity file that holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored only
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and swapping its playlist
     * afterwards, then restores the saved scroll position.
     */
    private void refreshPlaylistView() {
        int listIndex = 0;

        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity for both its click and long-click listeners, plus the
        // row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(Audio348969.this, this, this,
                            playlist, R.layout.audio_list_row_audio348969));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending refresh starts the first track when the service is stopped, or paused on
        // another playlist; a paused service on this playlist is not restarted. The flag is
        // cleared either way.
        if (refreshPending && playlist != null && audioService != null) {
            boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean shouldPlay = false;
            if (audioService.isStopped()) {
                shouldPlay = true;
            } else if (audioService.isPaused()) {
                if (!isOurs) {
                    shouldPlay = true;
                }
            }
            if (shouldPlay) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Starts the track at index: marks it current locally, hands the playlist to the service and
     * sends the play action with the index, then binds or refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, and nothing is started when the adapter has no item
        // at that index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                // The playlist is pushed to the service before the play intent so the TRACK_INDEX
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio348969.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar reload the title for the new
                // track.
                trackTitleView = null;
                // If the service is not yet bound, the play intent is reused to bind; the controls
                // then update in onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set only in onCreateOptionsMenu, and null when the refresh action is removed from the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the options menu; true only for expandable playlists.
     */
    private boolean refreshActionNeeded;
    /**
     * Whether the track resources describe a playlist that must be expanded by the manager; it
     * decides between the manager path and the static build, and between saving or not in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both a playlist and the service are available, via
     * refreshPlaylistView or onServiceConnected.
     */
    private boolean refreshPending;
    private Playlist playlist;

    /**
     * Protected so subclasses and the inner CacheSyncTask can reach the list and its layout
     * manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio348969_activity_title);
    }

    /**
     * Routes the control-bar buttons: transport actions go to the service as intents, while
     * shuffle and repeat change stored modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play gives the service this playlist and asks it to play the playlist's current
            // index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio348969.this, audioService.getClass());
                    // With a playlist whose current index is -1, that -1 is sent as the track
                    // index.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio348969.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio348969.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they just move the local playlist's cursor and rebind the rows, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio348969.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio348969.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio348969.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio348969.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes based on the stored mode, not the playlist
                // field, and shows a toast.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemLongClick(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The track info entry appears only when the row has an item; a missing item
                    // still gets a generic header.
                    menu.add(CONTEXT_MENU_GROUP_TEXT, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry is offered only on devices with telephony, matching the
                    // check in setAsRingtone.
                    if (hasPhoneService()) {
                        menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds the options menu from the shared resource and adjusts the share and refresh actions
     * to this screen's flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share action is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable playlists; a spin requested before the
        // menu existed is started now.
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The false argument tells the superclass not to add its own share menu.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false); // false means don't create share menu
        return result;
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus from the stored modes each time
     * the menu opens, so the menu always matches the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleId = R.id.shuffle_mode_on;
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items this method does not mark as handled go on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text is built from the service when it is prepared: listening_to with
                // the now-playing text unless it is the no_track placeholder, then the current
                // item's link after a space.
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item supplies the text
                    // through buildNowPlayingText, provided a current index is set.
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result, or one equal to listening_to with an empty argument, falls back
                // to listening_to with the app's name, so the shared text is never blank.
                if (shareMessage.length() == 0 || shareMessage.equals(getString(R.string.listening_to, ""))) {
                    shareMessage = getString(R.string.listening_to,
                            AppNames.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            // This entry only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio348969.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries change the mode without a toast and leave handled false, so the
            // item is also offered to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries take effect and count as handled only when a playlist is loaded.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio348969.this, audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh stores the list position first, so it can be restored after the manager's
            // expansion rebuilds the list.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Dispatches long-press menu actions by group id, using the item id as the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 carries no track index, so it is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups that break out of the switch still return true at the end, so the event counts as
        // consumed even when nothing was done.
        switch (item.getGroupId()) {
            // Track info opens the progress dialog; onPrepareDialog then reads pendingItem and
            // starts the metadata fetch.
            case CONTEXT_MENU_GROUP_TEXT: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_CONTACT_PUBLISHER);
                    }
                }
                break;
            }
            // Each sound assignment first needs write-settings access and then storage permission;
            // returning true here marks the selection handled even though the work may finish in a
            // later callback.
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(RINGTONE_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);
                    }
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(NOTIFICATION_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemId);
                    }
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(ALARM_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST, itemId);
                    }
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    int msg = 0;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String extraText = buildNowPlayingText(selected);
                            // When the item yields no text, the app name is shared instead; a
                            // missing item or playlist produces an error toast and no share.
                            if (extraText.equals(getString(R.string.listening_to, ""))) {
                                extraText = getString(R.string.listening_to,
                                        AppNames.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            msg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else if (msg != 0) {
                        Toast.makeText(Audio348969.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Both play groups simply start that track.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_FOCUS:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_GROUP_PLAY_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the
                    // selected row is its current track; otherwise nothing is sent.
                    boolean selectedTrackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (selectedTrackIsCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio348969.this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean selectedTrackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (selectedTrackIsCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio348969.this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Reset rewinds a track: the current track is also seeked to 0 in the service, and the
            // cached progress is zeroed for any track when the cache service is connected.
            case CONTEXT_MENU_GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean selectedTrackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    boolean wasReset = false;
                    if (selectedTrackIsCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // Rows are rebound only after something was reset, so the stored
                            // progress shown per row updates.
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        wasReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            wasReset = true;
                        }
                    }
                    if (wasReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Removing a cached file uses the bound cache service if connected, otherwise a DELETE
            // intent to AudioCacheService.
            case CONTEXT_MENU_GROUP_REMOVE_CACHE: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(selected.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Downloads are allowed only for downloadable items that are not live streams; the two
            // flags passed to download differ only in the last one, true for download-and-play.
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            // Same as DOWNLOAD but with autoplay set, both through the bound service and through
            // the fallback intent.
            case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancel needs the bound cache service; without it the selection falls through as a
            // no-op.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups not listed above belong to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Wires the control bar and list, restores saved state, and chooses where the playlist comes
     * from: a running manager, a background load from file, or a synchronous build from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoreState = false;

        super.onCreate(savedInstanceState);

        // Set the title of the Activity in the titlebar at the top
        setToolbarTitle(R.string.Audio348969_activity_title);

        // The control bar is inflated from a stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // With -1, which is View.NO_ID, the inflated root keeps the id from its own layout
            // instead of taking one from the stub.
            musicControlStub.setInflatedId(-1);
            View layout = musicControlStub.inflate();
            if (layout == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; it is used without a null check here and in
        // later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the track info dialog fields, pending permission pair, refresh flags and title
        // text saved by onSaveInstanceState; a pending track info fetch also counts as state to
        // restore.
        if (savedInstanceState != null) {
            restoreState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreState = true;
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
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
        }
        // Nothing is set up here to auto-play after a refresh.
        refreshPending = false;
        boolean stateIsValid = false;

        // If the playlist manager is already running, keep the playlist it holds.
        if (Audio348969_PlaylistManager.isRunning(this)) {
            // A running manager still holds or is producing the playlist, which will arrive by
            // broadcast; expandability is computed here only on a fresh start, because saved state
            // already restored it otherwise.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio348969_track_types,
                        R.array.Audio348969_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // If the manager is mid-expansion, the spinner is started, deferred until the menu
            // exists.
            if (Audio348969_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // The running manager counts as a valid source, so none of the loading below is
            // repeated.
            stateIsValid = true;
        }

        if (!stateIsValid) {
            // Expandability is decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio348969_track_types,
                    R.array.Audio348969_track_files);

            if (playlistExpandable) {
                // Start fetching playlist in the background
                refreshActionNeeded = true;
                // A normal start accepts a saved playlist up to 86,400,000 ms old, which is 24
                // hours; when a track info dialog is being restored, 0 is passed instead.
                final long expiry = (showingTrackInfo || restoreState) ?
                        0 : 86400000L;
                loadPlaylist(expiry);
            } else {
                // Use static playlist settings
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio348969.this);
                // Non-expandable playlists are built right away from the same resource arrays and
                // shown without involving the manager.
                expander.key = "Audio348969/playlist_822050_710560_348969";
                Playlist.PlaylistExpander loaded = expander.loadTracks(Audio348969.this,
                        R.array.Audio348969_track_files,
                        R.array.Audio348969_track_titles,
                        R.array.Audio348969_track_descriptions,
                        R.array.Audio348969_track_types);
                // The static playlist carries the same expand mode, stored modes and class name as
                // the seed in expandPlaylist.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();

                loaded.className = Audio348969.this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }

        // Allow the user to change the volume with the volume control buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init content ad
        AdHelper.loadContentAd(Audio348969.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize the last saved display orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is stored in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme-derived tints are applied at once; onToolbarSwatchReady may replace them later
        // with swatch colors.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * After the superclass's delayed ad step, the content ad is loaded into the same layout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Init content ad
        AdHelper.loadContentAd(Audio348969.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog ids for the managed dialog API: the track info sheet and the progress dialog shown
     * while metadata is fetched.
     */
    protected final static int DIALOG_TRACK_INFO = 2;
    protected final static int DIALOG_CONTACT_PUBLISHER = 3;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The track info fields are filled by showTrackInfo, read by onPrepareDialog and saved and
     * restored across recreation so an open dialog reappears with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be shown; both closing paths of the dialog clear it.
     */
    boolean showingTrackInfo;

    /**
     * Creates the two managed dialogs; contents are not filled here but in onPrepareDialog, which
     * runs on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(Audio348969.this).inflate(
                        R.layout.audio_track_info, null);
                final AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(Audio348969.this);
                alertBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so the dialog is not recreated
                                // after a configuration change.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                final AlertDialog alert = alertBuilder.create();
                return alert;
            }
            case DIALOG_CONTACT_PUBLISHER: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task and drops the
                // dialog, so the task's result can no longer open the info sheet; with no task,
                // cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_CONTACT_PUBLISHER);
                        }
                    }
                });
                return progressDialog;
            }
        }
        // Unknown ids go to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Item whose metadata is being fetched; it is saved as a Parcelable so the fetch can be
     * restarted after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoStatus pendingTask;

    /**
     * Fills the track info sheet from the stored fields, or starts the metadata fetch when the
     * progress dialog is being shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the sheet is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                // An empty title shows the track_has_no_title string.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String displayTitle = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        displayTitle = trackInfoTitle;
                    }
                    titleView.setText(displayTitle);
                }
                // Each section follows one rule: heading, divider line and text are shown together
                // when the value is non-empty and hidden together otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the view
                        // has been laid out, since scrolling before layout would have no effect.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts fetching metadata for pendingItem; every path ends in showTrackInfo, which
            // swaps the progress dialog for the info sheet.
            case DIALOG_CONTACT_PUBLISHER: {
                final AudioItem item = pendingItem;
                // With no item the progress dialog is removed in a posted runnable rather than
                // directly while it is being prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_CONTACT_PUBLISHER);
                            }
                        });
                    }
                    break;
                }
                // Live streams are fetched with Downloader only when their uri differs from the
                // last one whose fetch returned nothing; a repeat of that uri shows the basic info
                // at once.
                if (item.type.isLiveStream()) {
                    String newHtml = item.uri;
                    boolean needFetch = isNewErrorHtml(newHtml);
                    if (needFetch) {
                        pendingItem = item;
                        ResultItemCallback callback = new ResultItemCallback() {
                            @Override
                            public void onResult(ResultItem result) {
                                showTrackInfo(item, result);
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        pendingTask = downloader;
                        downloader.execute(new String[]{newHtml});
                    } else {
                        showTrackInfo(item, ResultItem.empty());
                    }
                } else {
                    // Non-stream items are read by AssetMetadataTask when packaged as assets and
                    // by StreamMetadataTask otherwise.
                    pendingItem = item;
                    ResultItemCallback callback = new ResultItemCallback() {
                        @Override
                        public void onResult(ResultItem result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetOnlyTask = new AssetMetadataTask(callback);
                        pendingTask = assetOnlyTask;
                        try {
                            String metadataPath = item.uri;
                            // The asset path is the item uri under the playlist folder, or under
                            // "Audio348969" when there is no playlist; an empty folder leaves the
                            // uri as is.
                            String folder = playlist != null ? playlist.folder : "Audio348969";
                            if (folder != null && !"".equals(folder)) {
                                metadataPath = folder + "/" + metadataPath;
                            }
                            AssetFileDescriptor descriptor = Audio348969.this.getAssets().openFd(metadataPath);
                            assetOnlyTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // sheet is shown with only the item's own title and description.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_CONTACT_PUBLISHER);
                                        showTrackInfo(item, ResultItem.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask streamOnlyTask = new StreamMetadataTask(callback);
                        pendingTask = streamOnlyTask;
                        streamOnlyTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    /**
     * Uri of the last live stream whose metadata came back empty; volatile because it is written
     * from a posted runnable and may be read from other threads, and it is saved with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri never counts as new.
     */
    private boolean isNewErrorHtml(String newHtml) {
        boolean isNew = false;

        if (newHtml != null) {
            isNew = !newHtml.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Turns a metadata result into the track info fields and shows the sheet; the work is posted
     * to the handler because callers include background task callbacks.
     */
    private void showTrackInfo(final AudioItem item, final ResultItem trackInfo) {
        // The pending task and item are cleared before the post, so a cancel arriving in between
        // finds nothing to cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_CONTACT_PUBLISHER);
                    // A real result adds the stream's song title after a blank line, e.g. "Item" +
                    // two line separators + "Song", and builds the status block from stream
                    // status, listener counts and bitrate.
                    if (trackInfo != null && trackInfo != ResultItem.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so those sections stay hidden;
                    // the description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result for a live stream records its uri in lastBadHtml, so the
                    // next request for that stream skips the network fetch.
                    if ((trackInfo == null || trackInfo == ResultItem.empty())
                            && item.type.isLiveStream() && isNewErrorHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean configChanging;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * List position and playback index are saved on every pause, which covers both leaving the
     * screen and recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        configChanging = false;
    }

    /**
     * Undoes what onStart set up, in the reverse direction: saves an expandable playlist, cancels
     * the cache sync, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving, so two saves are not
        // started at once.
        if (playlistExpandable) {
            if (!Audio348969_PlaylistManager.isSaving(Audio348969.this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when either flag is set also covers a bind that was started but not yet
        // connected.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound without a check because onStart always binds it.
        unbindService(cacheServiceConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views cached by lazy lookups are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Binds the audio and cache services and registers the three receivers, then syncs the seek
     * bar with whatever service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio348969.this);
        // Binding is skipped if it is already bound or in progress, which avoids a second
        // connection when playTrack started one.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, Audio348969.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Always bound here, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        // Each receiver is created only if absent, so a start without a matching stop does not
        // register a second copy.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                Audio348969.this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                Audio348969.this.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                Audio348969.this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Until the service connects this only disables the seek bar; onServiceConnected then
        // calls it again.
        updateSeekBar();
    }

    /**
     * The screen uses the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of the parent screen is checked through the shared static checker for the
     * "material" variant.
     */
    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.isReachable(Audio348969.this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * On return to an expandable playlist, the playlist is refreshed according to the manager's
     * last status: expanded means expand again, saved means reload with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio348969_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A still-running metadata task is cancelled and the service reference dropped, so nothing
     * calls into it after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * A background of -1 means no swatch color; otherwise the control bar gets the toolbar's
     * color, and the foreground color always goes through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Overridden with an empty body, so the superclass version does not run when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the state that onCreate restores; the keys must match those read there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a fetch is running, so a restored activity can prompt the
        // fetch again.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open sheet, so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The pending permission pair survives recreation, so the grant callback after a rotation
        // still knows which sound and track to set.
        savedInstanceState.putInt("PendingPermissionType", pendingRequestCode);
        savedInstanceState.putInt("PendingPermissionItem", pendingTrackIndex);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Only the superclass restore runs here; onCreate reads this class's saved state itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 until onCreate records the display's rotation.
     */
    private int displayRotation = -1;

    // Brings the cache state of each playlist item in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity; its fields, services and playlist are read from the background
         * thread.
         */
        Audio348969 activity;

        /**
         * Walks the playlist and corrects each item's cache record: stale cached flags are
         * cleared, queued items are downloaded when auto-download is on, and play states are set
         * to match the service; returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is done without both a playlist and a connected cache service; the result is
            // then false.
            if (playlist != null && activity.audioCacheService != null) {
                // A cached flag is kept only when caching is enabled and the file still exists,
                // e.g. with caching disabled every item marked cached is cleared.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isOurs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in for the
                    // current one, so no item of this playlist counts as current.
                    AudioItem current = isOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks for cancellation on every item, so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams start downloading without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isOurs || !isCurrent)) {
                                    // An item recorded as playing or streaming that is not the
                                    // service's current track of this playlist is marked stopped.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and is left unchanged when the service is
                            // neither.
                            if (isOurs && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the stale cached flags are cleared; play states are
                    // left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getCacheItem(uri).cached
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result tells onPostExecute whether a rebind is needed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are rebound on the main thread only if the task was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
