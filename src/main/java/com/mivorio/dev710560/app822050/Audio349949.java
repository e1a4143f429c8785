/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat actions to a bound AudioService, while a bound
 * AudioCacheService keeps download and progress records. onStart binds both services, registers
 * three broadcast receivers and sets up the seek bar, and onStop undoes all of this; the
 * broadcasts keep the rows, controls and title in step with the audio service, the playlist
 * manager service and the ringtone service. Shuffle and repeat modes are stored in shared
 * preferences and read back through getShuffleMode and getRepeatMode, so the stored value
 * overrides playlist or service state. Track info, sound setting, sharing and download actions
 * start from a row's context menu, and the pending permission and track-info fields carry their
 * state through dialogs, the settings screen and saved instance state.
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
 * Serves as the click listener for its own transport buttons and as the item-click and
 * context-menu listener of the PlaylistAdapter that refreshList creates. Row taps therefore reach
 * playTrack and long presses reach onCreateContextMenu, and both receive the row index.
 */
public class Audio349949 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isEnabled = true;
    /**
     * Read only when a share message has no track text, where it is passed to AppNames.getName to
     * build a fallback message naming the app.
     */
    int themeIndex = -1;

    /**
     * Shared by every instance and consulted only by isParentReachable.
     */
    private static MivorioActivity.ParentActivityChecker helper = new MivorioActivity.ParentActivityChecker();

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
     * path checks it for null first, because a click can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBinding becomes true when bindService is requested and is cleared only in onStop,
     * together with serviceBound. The guard in onStart therefore starts a new bind only after a
     * full stop, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Holds the request code 1, 2 or 3 (ringtone, notification, alarm) while a permission dialog,
     * the system settings screen or a runtime permission request is outstanding, and -1 otherwise.
     * It is saved and restored with the instance state so the request survives recreation.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist row the pending sound request applies to, or -1. It is always set and cleared
     * together with pendingPermissionRequest.
     */
    private int pendingItemIndex = -1;

    // Player type chosen in the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Cache for audio maintained by a background service
    private AudioCacheService cacheService;
    /**
     * True between the cache service connecting and onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or onDestroy can
     * cancel it. onPrepareDialog fills it with a MetadataFetchTask, an AssetInfoTask or a
     * StreamInfoTask, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * The row whose details are being fetched. onPrepareDialog reads it to start the fetch. It is
     * saved as a parcelable, so a recreated activity still has the item while its progress dialog
     * is shown again.
     */
    AudioItem trackInfoItem;
    /**
     * URL of the last live stream whose details came back with no metadata. isNewHtml compares
     * against it so the same stream is not queried again, and the value is saved across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo strings below are what the details dialog displays. fillTrackInfo writes them,
     * onPrepareDialog reads them, and they go through saved instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details dialog. It is read from the view when state is saved
     * and reapplied after the description is set.
     */
    int trackInfoScrollY;
    /**
     * True while the details dialog is open. The OK button and cancel clear it, and the saved
     * scroll offset depends on it.
     */
    boolean showingTrackInfo;
    /**
     * Managed dialog ids passed to showDialog and removeDialog. The progress dialog goes with the
     * metadata fetch, and the details dialog shows the result.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * These three flags decide both whether the sound entries are added in onCreateContextMenu and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share entry in the row context menu. shareMenuEnabled decides whether
     * the toolbar share item is pinned to the action bar or removed.
     */
    private boolean shareEnabled = true,
            shareMenuEnabled = true;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept, and null otherwise. The
     * refresh animation helpers check it for null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that a refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist
     * comes from expandable tracks.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * Whether the track resources hold expandable entries. When true, the playlist manager service
     * loads, expands and saves the playlist in onCreate, onRestart and onStop, instead of the
     * playlist being built directly from resources.
     */
    private boolean playlistExpandable;

    // Receiver to keep this activity in sync with the AudioService
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     * Dialog changes triggered from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();

    // Tasks to handle asynchronous operations
    private TrackInfoTask cacheLoadTask;

    /**
     * Cancelled and dropped in onStop. While it runs, its onPostExecute redraws the list only if
     * it was not cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the next service connection or list refresh plays track 0. onCreate resets it to
     * false.
     */
    private boolean pendingScroll;


    /**
     * The three controls below are looked up lazily, and seekBar is cleared in onStop so the next
     * updateSeekBar finds it again.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private android.widget.SeekBar seekBar;
    /**
     * Phase flag of the current-time blink, flipped on every blink tick.
     */
    private boolean blinkOn = false;
    /**
     * These two colors are overwritten by applyThemeColors before they are used. activeColor tints
     * enabled controls and text, and inactiveColor tints shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Display rotation recorded in onCreate and left at -1 if no default display is returned.
     */
    private int rotation = -1;

    private int toolbarColor;

    /**
     * The text last placed in the title view. It is saved with the instance state and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Inflated each time onCreateDialog builds the details dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The three receivers are non-null exactly while they are registered; onStart registers them
     * and onStop unregisters and nulls them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * One Toast is reused so that consecutive shuffle and repeat messages update a single toast.
     */
    private Toast toast = null;

    /**
     * The activity's playlist. After onServiceConnected it can be the same object the service
     * holds, so changing it also changes the service's state.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Cached text views. trackTitleView is nulled in playTrack and onStop so updateSeekBar pulls a
     * fresh title from the service.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Binding callback for AudioService. On connect it fills the seek bar, resumes blinking if
     * playback is paused, and reconciles the service's playlist with the activity's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // This is called when the connection with the service has been
            // established
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before updateSeekBar so the rest of the connection logic sees a bound service.
            serviceBound = true;

            updateSeekBar();

            // A paused service is shown by blinking the current time, the same as when a Paused
            // broadcast arrives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches ours, the
                // activity adopts the service's instance and gives it to the adapter, so both show
                // one current index and state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlaying(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service has no playlist, or an empty one, it receives ours with
                    // playback marked as not started.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlaying(false);
                }

                // A play request left for later (pendingScroll) is carried out now that a service
                // exists.
                if (pendingScroll) {
                    playTrack(0);
                    pendingScroll = false;
                }
            }

            // The icons are refreshed from the stored modes because adopting the service's
            // playlist may have replaced the object the icons were based on.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- the process crashed.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService, which records downloads and progress per URL.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // This is called when the connection with the service has been
            // established
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache data file as soon as it
            // connects.
            cacheService.setCacheFile("Audio349949_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- the process crashed.
            cacheBound = false;
            // Clearing cacheBound and cacheLoadTask leaves cacheService set; onStop nulls it.
            cacheLoadTask = null;
        }
    };

    // Toggles the visibility of the current time view
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick alternates the current-time view between visible and invisible. Callers
            // that stop the blinker set the view back to VISIBLE, because it may stop in the
            // invisible phase.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while audio plays. It reschedules itself through
     * seekBar.postDelayed and ends the loop as soon as isPlaying is false or the service or seek
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position yet, so the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Builds the share text for a row. It starts from the title and adds the artist, album and
     * year that are present in brackets, joined by ", ". For a remote item it then adds a space
     * and the URL. For example, title "Song", artist "A" and year "1999" with no album give "Song
     * (A, 1999)". Without a title the URL alone is used, and with neither the result is
     * listening_to with an empty argument, which callers detect and replace.
     */
    private String describeItem(AudioItem selectedItem) {

        String text = "";
        if (selectedItem != null) {
            if (selectedItem.title != null && selectedItem.title.length() > 0) {
                text = selectedItem.title;

                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (selectedItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + selectedItem.url;
                }
            } else if (selectedItem.url != null && selectedItem.url.length() > 0) {
                text = selectedItem.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Reports a phone radio unless the telephony service exists and reports PHONE_TYPE_NONE. A
     * missing TelephonyManager therefore counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Step two of setting a sound, after write-settings access is confirmed. It records the
     * request first so the rationale dialog and onRequestPermissionsResult can find the row. It
     * then asks for external storage write permission if needed, or starts the change at once and
     * clears the pending state. Codes 1, 2 and 3 map to ringtone, notification and alarm.
     */
    private void setSoundWithPermission(int requestCode, int index) {

        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(Audio349949.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio349949.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // again once the user confirms.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // Uses the stored pending code, which equals requestCode
                                        // here. The result is handled in
                                        // onRequestPermissionsResult under that same code.
                                        ActivityCompat.requestPermissions(Audio349949.this, permissions, pendingPermissionRequest);

                                        break;
                                    default:
                                        // Cancel, or any button other than OK, abandons the
                                        // request so a later settings result does not retry it.
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Audio349949.this, permissions, requestCode);
            }
        } else {
            // Permission is already granted, so the code maps straight to the RingtoneManager
            // type. Any other code does nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Gives the localized name used in error toasts. It throws for any type other than the three
     * RingtoneManager constants, which are the only values the callers here pass.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
     * a maximum age in milliseconds. 86400000 is one day. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.action.LOAD",
                null, this, Audio349949_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349949_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog strings from an item and its optional metadata. Only the shared
     * TrackMetadata.empty() instance (checked by identity) or null counts as no data. With data,
     * the title gets a blank line and the stream's song title when that is non-empty, and a
     * five-line server block is built: status, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are always reset to empty, which hides those dialog
     * sections.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                    item.title + newline + newline + trackInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.serverStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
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
     * Called from fetch callbacks, so it clears the task and item at once; a later save then does
     * not record a fetch that has ended. The dialog change is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog is shown, and
                    // removal also discards the managed instance so the next fetch builds a new
                    // one.
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0; // start at top
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A live stream that returned nothing is remembered in lastBadHtml. The next
                    // request for the same URL then goes straight to the details without querying
                    // the stream.
                    if (item.streamType.isLive()
                            && (trackInfo == null || trackInfo == TrackMetadata.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's playlist, reshuffling it when the mode is SHUFFLE, and then
     * on the service's playlist. The service copy is reshuffled only when it is missing from the
     * activity or sameTracks says it differs, which avoids shuffling twice when onServiceConnected
     * made the two the same object. The mode is then stored with a synchronous commit, and a toast
     * appears only for non-empty text.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {

            // Update the saved playlist
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {

            // Update current audioService playlist
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service (when bound) and on the activity's playlist, updates the
     * icon, and stores the mode name under REPEAT_MODE so getRepeatMode returns it from then on.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE);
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
     * ALL_TRACKS shows the repeat icon in the active color, ONE_TRACK shows the repeat-one icon in
     * the active color, and OFF shows the repeat icon in the inactive color. Any other value gets
     * the repeat icon in the inactive color and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        // Set correct "off" image if disabled
        ImageView repeatDisabled = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatDisabled != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatDisabled.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatDisabled.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatDisabled.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    repeatDisabled.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    repeatDisabled.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatDisabled.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatDisabled.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL, and any other value,
     * shows the shuffle drawable tinted inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        // Set correct "off" image if disabled
        ImageButton shuffleDisabled = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleDisabled != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleDisabled.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    shuffleDisabled.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleDisabled.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleDisabled.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created on first use with empty text and
     * then reused.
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

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a list screen rather than a detail screen for the base activity.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Picks the control colors. A swatchColor of -1 means there is no swatch, so the active color
     * comes from the contrast color of the toolbar theme, when one resolves. The inactive color
     * starts equal to the active one and becomes a tinted variant when a toolbar theme exists.
     * Transport buttons and texts get the active color, and shuffle and repeat get the inactive
     * color as a baseline that the icon update methods override.
     */
    private void applyThemeColors(int swatchColor) {

        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.contrastColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.tintColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
        }

        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Before Android 6.0 system settings need no runtime grant, so this returns true. From 6.0 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Step one of setting a sound when system-settings write access is missing. It records the
     * pending request, explains the need, and on OK opens the system write-settings screen for
     * this package with request code 50. onActivityResult then rechecks access and continues with
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {

        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;

        // Show an explanation to the user; the settings screen is opened
        // once the user confirms.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grant = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grant.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                                startActivityForResult(grant, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons. The listener tells them apart by its which
        // argument, so the negative button falls into its default branch and clears the pending
        // request.
        new android.support.v7.app.AlertDialog.Builder(Audio349949.this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in this order, and each failure shows a toast and stops: external storage is
     * mounted, a playlist exists, the index holds an item, the item is not a live stream, and, for
     * ringtones only, the device has a phone radio. Only then does SetRingtoneService receive the
     * item, the playlist folder and the type.
     */
    private void startSetRingtone(int index, int ringtoneType) {

        // A set is not do-able unless we have external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = playlist != null && playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {

                if (selectedItem.streamType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    // A ringtone can't be set on a device without a phone radio.
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Looks up the view lazily, because onStop does not clear it and the layout may not be
     * inflated yet.
     */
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
     * Puts the bar at 0 and the text at 0:00. Used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False when the cache service is not bound or the URL is empty. Otherwise it checks the file
     * at the path the cache service reports for that URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. When access is now granted and a row
        // is pending, the sound flow resumes at the storage permission step. Otherwise the request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the music controls, wires every button to onClick, sets up the list, restores saved
     * state, and then either asks the playlist manager service for the playlist or builds it from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio349949_activity_title);

        // With NO_ID the inflated view keeps the id from its own layout instead of taking one from
        // the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        // Set up our recycler view of tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip remeasuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the details dialog was open or a fetch was under way before recreation. It
        // only changes the maximum age of the playlist load below.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key names here must match those written in onSaveInstanceState, or the values
            // come back as null or their defaults.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            // Restores the title immediately, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
        } else {
            trackInfoPending = false;
        }

        pendingScroll = false;

        // If the playlist manager is not loading, check if the playlist is expandable, and if so
        // let the playlist manager load or expand it into a persistent form
        if (!Audio349949_PlaylistManager.isLoading(this)) {

            // Checks the track type and file resource arrays for entries that need the playlist
            // manager service to expand them.
            playlistExpandable = Playlist.hasExpandableTracks(Audio349949.this,
                    R.array.Audio349949_track_types, R.array.Audio349949_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A load normally accepts a saved playlist up to one day old. When track info was
                // showing or pending it passes 0 instead.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks are built directly from the resource arrays, with the
                // stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio349949/playlist_822050_710560_349949";
                expander = expander.withResources(Audio349949.this,
                        R.array.Audio349949_track_files,
                        R.array.Audio349949_track_titles,
                        R.array.Audio349949_track_descriptions,
                        R.array.Audio349949_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Load or expand is currently running. Without a saved instance state
            // the expandable flags still need to be set up.
            if (savedInstanceState == null) {
                // The manager service is busy and its broadcast will deliver the playlist. On a
                // fresh start the flags still need computing, so the refresh action appears.
                playlistExpandable = Playlist.hasExpandableTracks(Audio349949.this,
                        R.array.Audio349949_track_types, R.array.Audio349949_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio349949_PlaylistManager.isExpanding(this)) {
                // Keeps the refresh spinner consistent with an expansion already running.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) this
                .getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay
                    .getRotation();
        }

        // Uses theme colors until onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);
    }


    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the two managed dialogs. The details dialog inflates a new view each time it is
     * created and stores it in trackInfoView; OK and cancel both clear showingTrackInfo. The
     * indeterminate progress dialog cancels the running fetch when dismissed and removes itself,
     * so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case TRACK_INFO_DIALOG:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task is outstanding; if the result has already
                        // arrived, showTrackInfo has removed the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }


    /**
     * Shows the pause button only when playing is true and the service holds this screen's
     * playlist. In every other case the play button is shown, so playback from another playlist
     * never shows pause here.
     */
    private void updateControls(boolean playing) {
        boolean clockVisible = false;

        if (playing) {
            if (isCurrentPlaylistPlaying()) {
                clockVisible = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (clockVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (clockVisible) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {

        // Reloads the content ad into its layout after the base class reports a delayed ad load.
        super.onDelayedAdLoad();

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // Any metadata fetch is cancelled so its callback cannot show a dialog after destruction.
        // Unbinding has already happened in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Release our service if not already released
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {

            // This screen reports that there is no current track to go to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list contents.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                String msgText = "";

                // Sharing prefers the service's current title and URL, leaving out the placeholder
                // no_track title. Without a service track it describes this playlist's current
                // item. If neither gives text, a message naming the app is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msgText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null &&
                            currentItem.isRemote()) {
                        if (msgText.length() > 0) {
                            msgText = msgText + " ";
                        }
                        msgText = msgText + currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    msgText = describeItem(playlist.getCurrentItem());
                }

                if (msgText.length() == 0 || msgText.equals(getString(R.string.listening_to, ""))) {
                    msgText = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
                }

                // create intent to share the text
                Intent sendIntentText = new Intent(Intent.ACTION_SEND);
                sendIntentText.setType("text/plain");
                sendIntentText.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(sendIntentText);
                break;

            // Repeat changes from the menu need a playlist and report the item as not handled
            // without one.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled is reset to false after shuffle changes, so the item is also passed to
                // the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true; // We consumed the event
        }

        if (!super.onOptionsItemSelected(menuItem)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves scroll position, playback state and current index to the activity's preferences so
        // refreshList can return to the same row.
        savePlaylistPosition();

        configRetained = false;
    }

    /**
     * Runs on every showDialog. For the details dialog it fills each section from the trackInfo
     * strings and hides a section's heading, rule and text when its string is empty. For the
     * progress dialog it starts the right fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {

            // Nothing is filled unless the details dialog is meant to be open and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                } else {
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
                } else {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description is laid out.
                        // It restores the saved offset after recreation, or 0 when showTrackInfo
                        // has reset it.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
            }
        } else {
            if (id == GET_TRACK_INFO_DIALOG) {

                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried for metadata only if their URL is not the last one
                    // that returned nothing. A known-empty stream goes straight to the details
                    // with empty metadata.
                    if (item.streamType.isLive()) {

                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;

                            GetStreamInfoListener listener = new GetStreamInfoListener() {
                                @Override
                                public void onStreamInfoAvailable(AudioItem stream, TrackMetadata trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.url});
                        } else {
                            // Show the dialog without stream details
                            showTrackInfo(item, TrackMetadata.empty());

                        }
                    } else {

                        trackInfoItem = item;

                        GetAssetInfoListener listener = new GetAssetInfoListener() {

                            @Override
                            public void onStreamInfoAvailable(AudioItem stream, TrackMetadata trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onStreamInfoUnavailable(AudioItem stream) {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };

                        // Bundled assets are read through a file descriptor on a background task,
                        // and anything else is fetched by URL. Either listener reaches
                        // showTrackInfo, with empty metadata when the stream gives none.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.url;
                                // The asset path is the playlist folder, or "Audio349949" without
                                // a playlist, plus a slash and the item URL. For example, folder
                                // "Audio349949" and URL "a.mp3" give "Audio349949/a.mp3". A null
                                // or empty folder leaves the URL as it is.
                                String folder = playlist != null ? playlist.folder : "Audio349949";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                                params[0] = afd;

                                assetTask.execute(params);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            fillTrackInfo(item, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // No item to fetch, so the progress dialog is removed. The removal is posted
                    // because it is being shown at this moment.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the stored shuffle and repeat modes. Repeat
        // defaults to the off entry for any mode other than ALL_TRACKS or ONE_TRACK.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem selection = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem selection = submenu.findItem(resId);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The runtime result carries only the request code, so the row comes from pendingItemIndex.
     * Empty grantResults mean the user cancelled, and the sound is changed only when the first
     * result is a grant. Pending state is cleared afterwards for every code, including those
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to expand the resource tracks and then save the result. A
     * playlist built with the stored modes but without resources goes to the service through its
     * static setter, while the resource array ids travel in the intent. The PLAYLIST_EXPANDED or
     * ERROR broadcast later stops the spinner started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio349949_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio349949.this);
        expander.key = "Audio349949/playlist_822050_710560_349949";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio349949_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio349949_track_files);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio349949_track_titles);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio349949_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio349949_track_types);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349949_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    @Override
    protected void onRestart() {

        // Only expandable playlists are refreshed. An EXPANDED status leads to a new expansion,
        // and a SAVED status to a load accepting a playlist up to one day old (86400000 ms). Other
        // statuses leave the playlist as it is.
        super.onRestart();

        // Kick off an expansion or load
        if (playlistExpandable) {

            // Refresh my ad
            AdManager.refresh();

            PlaylistStatus status = Audio349949_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); // Actually re-expanding
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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
        // The flag stays true only until the next onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Writes the keys that onCreate reads back. The dialog scroll offset is read from the live
        // view only while the details dialog is showing; otherwise the key is not written and the
        // restore defaults to 0.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {

                final View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PendingPermissionType", pendingPermissionRequest);
        outState.putInt("PendingPermissionItem", pendingItemIndex);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Reads the player type from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when neither bound nor binding, and the START action
        // with player type 0 also makes the service start with that action when it is created.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, so the two calls
        // stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Create and register the broadcast receiver to get notification events
        // back from the AudioService to help us keep this UI in sync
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

        // Create and register the broadcast receiver to get notification events
        // back from the SetRingtoneService to help us keep this UI in sync
        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and register the broadcast receiver to get notification events
        // back from the playlist manager to help us keep this UI in sync
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Fills the seek bar now in case the service is already bound; otherwise
        // onServiceConnected fills it.
        updateSeekBar();
    }

    /**
     * Looks up the seek bar again, then enables it only when the service holds this screen's
     * playlist. It sets the maximum to the duration, shows position and total time (with 0:00 for
     * -1), pulls the title when no title view is cached, and starts the one-second progress loop
     * when playing. Otherwise it disables the bar.
     */
    private void updateSeekBar() {
        // Set up our seek bar
        seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // Update current title
                    if (trackTitleView == null) {
                        String currentTitle = audioService.getCurrentTitle();
                        setTrackTitle(currentTitle);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No service track loaded
                    seekBar.setProgress(0);
                }

                // Replaces any earlier listener each time. Only user drags seek, and only while
                // the service plays this playlist; the progress loop's own setProgress calls have
                // fromUser false and do not seek.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                    }
                });

                // Update play / pause controls
                updateControls(audioService.isPlaying());

            } else {
                // No current service track loaded
                seekBar.setEnabled(false);

            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is written back through the manager service unless a save is
        // already under way.
        if (playlistExpandable &&
                !Audio349949_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding tells the service this screen is no longer in front. Both flags are reset so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {

            // Unbind from the service. This signals to the service that this activity is no longer
            // in the foreground, and the service can respond accordingly.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // Cached views are dropped so that the next start looks them up again and refreshes the
        // title from the service.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Passes the current playlist to the manager service through its static setter before starting
     * the SAVE action, because the intent carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.action.SAVE",
                null, this, Audio349949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349949_playlist.json");

        Audio349949_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
        // A toolbar color of -1 leaves the controls background unchanged. The control color goes
        // to applyThemeColors, which treats -1 as "use the theme".
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }

        }

        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText always follows the last title set, so saved state and the no_track comparisons
     * see what is displayed.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity's content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            // Play gives this playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist. Nothing happens until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getStartAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // If the service holds this playlist, skip requests go to it. Otherwise only this
                // playlist's cursor moves and the list is redrawn to show the new current row.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio349949.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio349949.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Pressing repeat will cause cycling of repeat modes:
                //
                // Repeat none -> Repeat single track -> Repeat all tracks -> Repeat none
                Playlist.RepeatMode newMode = getRepeatMode();
                switch (newMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id is the row index;
     * onContextItemSelected reads both. Group 6 is track info, 1 to 3 are the sound types and 4 is
     * share. Nothing is added for an invalid index, and a row without an item gets a generic
     * header and no track-info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in startSetRingtone.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the row index taken from the item id; an item
     * id of -1 goes to the superclass. Besides the groups added in onCreateContextMenu it handles
     * 11 to 19 for download, cancel, play, pause, stop, reset progress and delete. Every handled
     * group reports the item as consumed, even when its conditions fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;
        Intent intent;

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: // track info
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.streamType.isLive();
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // trackInfoItem to choose and start the fetch.
                        trackInfoItem = selectedItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true; // We consumed the menu item.

            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Without system-settings write access the user is first sent to the settings
                    // screen, and the storage-permission step follows on return. With access, the
                    // flow starts at the storage step.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true; // We consumed the menu item.

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true; // We consumed the menu item.

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true; // We consumed the menu item.

            case 4: // share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {

                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {

                            String defaultMessage = describeItem(selectedItem);
                            // An item with no title or URL gives the bare listening_to text, which
                            // is replaced with a message naming the app.
                            if (defaultMessage.equals(getString(R.string.listening_to, ""))) {
                                defaultMessage = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
                            }

                            // create intent to share the text
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, defaultMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true; // We consumed the menu item.

            case 11: // download and play
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded. A bound cache service is
                    // called directly; otherwise the service is started with the DOWNLOAD action
                    // and the URL. The autoplay argument is true here and false for the plain
                    // download group.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.url, false, true);
                        } else {
                            intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true; // We consumed the menu item.

            case 12: // download
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.url, false, false);
                        } else {
                            intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true; // We consumed the menu item.

            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                return true; // We consumed the menu item.

            case 14:
            case 15: // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true; // We consumed the menu item.

            case 16: { // pause
                // Pause and stop act only when the service holds this playlist and the row is
                // playable. The service's start index and playing flag are reset before the action
                // is sent.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setPlaying(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true; // We consumed the menu item.
            }
            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setPlaying(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true; // We consumed the menu item.
            }
            case 18: { // reset track progress

                boolean anythingDone = false;

                if (audioService != null && playlist != null) {

                    // If the service holds this playlist and the row is playable, the player seeks
                    // to 0 and the cached progress is cleared. Otherwise only the cached progress
                    // is cleared, which needs a bound cache service. The list is redrawn only if
                    // something changed.
                    boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);

                    if (sameTrack) {
                        audioService.startIndex = 0;
                        audioService.setPlaying(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        anythingDone = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(index), 0);
                        anythingDone = true;
                    }

                    if (anythingDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true; // We consumed the menu item.
            }
            case 19: // delete download
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteAudio(selectedItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                return true; // We consumed the menu item.

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Moves this playlist's cursor to the row first, so the list shows the choice even when no
     * service is bound. It then hands the playlist to the service and sends the start action with
     * the row index. trackTitleView is cleared so the next updateSeekBar pulls the new title. If
     * the service is not yet bound, the same intent is used to bind; otherwise the seek bar is
     * refreshed at once.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        if (selectedItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlaying(false);

            Intent intent = new Intent(audioService.getStartAction(),
                    null, Audio349949.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            // Bind to the service
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int index) {

        // Negative indexes, such as a row that no longer has an adapter position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The first call creates the adapter with this activity as both listeners; later calls only
     * swap its playlist. The list then scrolls to the row saved by savePlaylistPosition, or row 0.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio349949.this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio349949));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = Audio349949.this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int seekPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(seekPosition);
            }
        }

        // A pending play is carried out only when the service is preparing, or paused on a
        // different playlist. Either way the flag is cleared.
        if (pendingScroll && playlist != null && audioService != null) {
            // Start playing the first track if the service is preparing, or paused
            // on a different playlist.
            boolean matchesService = playlist.matches(audioService.getPlaylist());

            if (audioService.isPreparing() ||
                    audioService.isPaused() && !matchesService) {
                playTrack(0);
            }
            pendingScroll = false;
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, plus the playback
     * state and current index, in this activity's private preferences. The commit is synchronous.
     */
    private void savePlaylistPosition() {

        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences prefs = Audio349949.this
                    .getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(
                            "listIndex",
                            firstCompletelyVisibleItemPosition);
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
     * When preferences are available, the stored name or SEQUENTIAL is returned; valueOf throws if
     * the stored name is not a ShuffleMode. The playlist, service and default fallbacks apply only
     * when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Works like getShuffleMode, with OFF as the default and the REPEAT_MODE key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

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
     * True only when a service is bound and its playlist matches this screen's. It does not check
     * whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * A null URL never counts as new, so it never starts a metadata fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Hands the new playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newQueue) {
        // The caller has already made newQueue the activity's playlist. When the service queue is
        // equalTo it, only the playback state is copied. When it is neither equal nor matching,
        // the service keeps its own queue and the method returns. When it matches, the current row
        // is kept if the service queue's row still holds the playing item; otherwise the playing
        // item is searched for in newQueue, first as an item and then by URL. For example, a stale
        // row 3 with the playing item found at row 5 sets row 5 as current.
        if (audioService != null && newQueue != null) {
            Playlist audioQueue = audioService.getPlaylist();
            if (audioQueue != null) {
                Playlist.resetState();

                if (!audioQueue.equalTo(playlist)) {
                    if (!audioQueue.matches(newQueue)) {
                        return;
                    }
                    // Migrate the audio queue to point to the new tracks
                    int rowIndex = audioQueue.currentIndex();
                    if (rowIndex == -1 || !AudioItem.isSameTrack(audioQueue.getItem(rowIndex), audioService.getCurrentItem())) {
                        // Try to find the current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            rowIndex = newQueue.indexOf(currentItem);
                            if (rowIndex == -1) {
                                rowIndex = newQueue.indexOf(currentItem.url);
                            }
                        } else {
                            rowIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newQueue's current index
                    // unchanged.
                    if (newQueue.isValidIndex(rowIndex)) {
                        newQueue.setCurrentIndex(rowIndex);
                    }
                }
                newQueue.playbackState = audioService.getState();
            }
            // Reached whenever the service queue is null, equal or matching. The service then
            // receives the new playlist with start index 0.
            audioService.setPlaylist(newQueue);
            audioService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, the flag stays true and onCreateOptionsMenu calls this again.
     */
    private void startRefreshAnimation() {
        // Without the menu item yet, the animation starts once the options menu is created.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Always clears the pending flag, so a later menu creation does not restart a spinner that has
     * been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when toolbar
        // sharing is off.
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

        // The refresh item is kept only for expandable playlists. Keeping it replays an animation
        // that was requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio349949_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent is available for "material".
        return helper.isAvailable(this, "material");
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED install the new playlist while
     * keeping the stored modes; NOT_LOADED starts an expansion; ERROR stops the spinner when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean sameQueue;
            if ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // sameQueue is computed before the playlist is replaced. It is false without a
                // service, and true when the service has no playlist or its playlist matches the
                // old one.
                sameQueue = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio349949_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Syncing first lets the service keep its current track, and afterwards the
                    // list and icons show the new playlist.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved again at once through the manager service.
                    savePlaylist();

                    // When the service was on the old version of this playlist, it is given the
                    // new one even if syncServicePlaylist returned without changing it.
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist is shown by blinking the current time.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Try to kick off an expansion / parse
                expandPlaylist();

            } else if ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                sameQueue = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio349949_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the spinner always stops when
                // expansion ends.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.ERROR".equals(action)) {

                String extraStatus = intent
                        .getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                    switch (status) {

                        case ERROR_EXPANDING:

                            // Error expanding playlist
                            stopRefreshAnimation();

                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Keeps the controls, seek bar and title in step with the audio service. Every broadcast is
     * ignored unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent
                        .getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlaybackState; valueOf throws for an
                // unknown or null name.
                AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(stateValue);
                switch (audioServiceState) {
                    // Paused shows the play button and starts the blink.
                    case Paused: {
                        updateControls(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible, and zeroes the progress before the new track's position
                    // arrives.
                    case Preparing: {
                        if (audioService != null) {
                            String currentTitle = audioService.getCurrentTitle();
                            setTrackTitle(currentTitle);
                        }
                        updateControls(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing goes through updateSeekBar, which sets the maximum and restarts the
                    // one-second progress loop.
                    case Playing: {

                        // The player may be in the middle of playback when connecting to the
                        // service, so update ui elements to show that playback is in progress.

                        updateSeekBar();
                        updateControls(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped zeroes the progress, shows play, and blanks the title unless it
                    // already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so each row's playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // A missing position extra counts as 0.
                    int newPosition = intent
                            .getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }

            } else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, new
                // text is blanked unless the title currently shows that placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {

                String message = intent
                        .getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                // Service errors replace the title text, and a null message leaves it unchanged.
                if (message != null) {
                    setTrackTitle(message);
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
     * Background pass that brings cache records in line with the playlist and the player. It reads
     * the activity's fields through activity, which must be set before execute, and returns
     * whether any record changed so onPostExecute can redraw the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio349949 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean anyChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // validateExistence comes from CachePolicy.canDelete and decides whether
                // downloaded flags can survive the file check. downloadAllowed comes from
                // CachePolicy.canQueue and lets queued entries start downloading.
                boolean validateExistence = CachePolicy.canDelete();
                boolean downloadAllowed = CachePolicy.canQueue();

                if (activity.audioService != null) {

                    boolean selected = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on a different playlist, no row can match the selection,
                    // because the comparison is made against AudioItem.empty().
                    AudioItem globallySelectedItem = selected ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nItems = activity.playlist.size();
                    // The loop checks isCancelled on every row, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < nItems && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String key = item.url;
                            boolean globalSelection = item.isSameAs(globallySelectedItem);

                            if (activity.cacheService.hasItem(key)) {

                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A download is only kept if its file can be checked and still exists
                                if (cacheItem.downloaded && !(validateExistence && activity.cachedFileExists(key))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    anyChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries start downloading only when queueing is allowed
                                // and the item is cacheable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable() && !item.streamType.isLive()) {
                                        activity.cacheService.download(item.url,
                                                false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) && (!selected || !globalSelection)) {

                                    // Not selected and previously playing
                                    activity.cacheService.setStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // If this is the selected item, update the status to reflect the global
                            // player
                            if (selected && globalSelection) {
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
                                activity.cacheService.setStatus(key, newState);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the downloaded flags are checked against the files.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String key = item.url;
                            if (activity.cacheService.hasItem(key)
                                    && activity.cacheService.getItem(key).downloaded
                                    && !(validateExistence && activity.cachedFileExists(key))) {
                                activity.cacheService.setDownloaded(key, false);
                                anyChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the pass was not cancelled and
         * changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;

            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
