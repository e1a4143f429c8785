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
import android.text.TextUtils;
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
 * Listens for clicks on its own control buttons and receives row clicks and context-menu requests
 * from PlaylistAdapter, which is constructed with this activity as both listeners. Every handler
 * keys off the playlist index the adapter reports, so the adapter's positions and the playlist's
 * indexes must stay in step.
 */
public class Audio348952 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The same file name goes into the load, save and expand intents sent to the playlist manager,
     * so all three operations read and write one playlist file.
     */
    public static final String PLAYLIST_FILE_NAME = "Audio348952_playlist.json";
    /**
     * Assigned as the expander key both when onCreate builds the list directly and when
     * expandPlaylist builds the placeholder list, so both paths produce lists with the same key.
     */
    public static final String FULL_KEY = "Audio348952/playlist_822050_710560_348952";

    /**
     * Named preferences file that holds only the shuffle and repeat modes. The list scroll index,
     * current track and player state are written by savePlaylistState to getPreferences, the
     * activity's default file, not to this one.
     */
    private static final String STATE_PREFERENCES = "com.mivorio.dev710560.app822050" + ".AudioActivity";
    private static final String STATE_PROP_LIST_INDEX = "listIndex";
    private static final String STATE_PROP_CURRENT_TRACK = "currentTrack";
    private static final String STATE_PROP_PLAYER_STATE = "playerState";
    private static final String STATE_PROP_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_PROP_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate; a renamed key silently loses that value across recreation.
     */
    private static final String PROP_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PROP_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String PROP_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PROP_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PROP_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PROP_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PROP_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PROP_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PROP_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PROP_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String PROP_START_PROGRESS_AFTER_RECREATE = "StartProgressWhenActionReady";
    private static final String PROP_REFRESH_ACTION_AFTER_RECREATE = "NeedRefreshAction";
    private static final String PROP_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PROP_STATUS_TEXT = "StatusText";
    private static final String PROP_PENDING_PERMISSION_TYPE = "PendingPermissionType";
    private static final String PROP_PENDING_PERMISSION_ITEM = "PendingPermissionItem";

    /**
     * Handed to the cache service's switchCache each time the cache connection comes up.
     */
    public static final String CACHE_FILE_NAME = "Audio348952_cache.dat";

    /**
     * These codes serve three roles: the runtime permission request code, the value kept in
     * pendingRequestCode, and the selector requestStorageThenSet uses to pick the ringtone type.
     * They must stay distinct from REQUEST_WRITE_SETTINGS, which is the activity-result code for
     * the system settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A context menu item's group id names the action and its item id carries the playlist index.
     * onCreateContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups; the download, retry, cache, pause, stop, restart and delete groups are also handled
     * by onContextItemSelected whenever a menu item carries them.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_START_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_START_DOWNLOAD = 12;
    private static final int GROUP_ID_PAUSE_DOWNLOAD = 13;
    private static final int GROUP_ID_RETRY = 14;
    private static final int GROUP_ID_PLAY_FROM_CACHE = 15;
    private static final int GROUP_ID_PAUSE_IF_PLAYING = 16;
    private static final int GROUP_ID_STOP_IF_PLAYING = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE_AUDIO = 19;

    private static boolean enabled = true;
    /**
     * Shared by all instances and consulted only by isParentReachable.
     */
    private static ParentActivityChecker parentChecker = new ParentActivityChecker();
    /**
     * Builds the lower-cased group name followed by "_event": "Audio" becomes "audio" and the
     * result is "audio_event".
     */
    private static String buildEventName() {
        String eventGroup = "Audio".toLowerCase();
        return eventGroup + "_" + "event";
    }

    /**
     * Holds the muted swatch color last applied to the controls bar in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Passed to AppNames.getName when a share message would otherwise carry no track text.
     */
    int shareSourceIndex = -1;
    /**
     * Remembers which sound action (a REQUEST_SET_* code) and which playlist index wait on a
     * permission step. -1 in either means nothing is pending. Both are saved in the bundle so a
     * pending request survives recreation while the system permission or settings screen is open.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing so it can
     * be saved in the bundle, and it is compared against the no_track string to decide whether a
     * stopped player blanks the title.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * One Toast is reused by showToast so a new message replaces the old one instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * White placeholders until applyThemeColors derives real colors from the theme or the toolbar
     * swatch.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Set in onServiceConnected and cleared in onDestroy; most handlers test it for null before
     * use. bindRequested is raised before bindService returns a connection, so onStart does not
     * bind twice and onStop still unbinds a binding whose connection has not arrived yet.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Bound in every onStart and unbound in every onStop. While it is null, the download and
     * delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so a running update does not outlive the visible activity.
     */
    private CacheUpdateTask cacheTask;
    private CacheHelper cacheHelper;

    /**
     * These flags gate both the creation of the matching context menu entries and their handling
     * when selected. Ringtone, notification and alarm start disabled; share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean showShareAction = true;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Current phase of the blink cycle; the blinker's runnable flips it after each visibility
     * change.
     */
    private boolean blinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver is registered in onStart only while its field is null and unregistered and
     * nulled in onStop, so the field doubles as a registered flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Task callbacks
     * post through it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * When true, refreshRecycler and onServiceConnected start playback at track 0 and then clear
     * the flag.
     */
    private boolean loadPending;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is available. It is also saved in the bundle so
     * the animation resumes after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track resource arrays describe a list the playlist manager must expand. It
     * controls whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared on each
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Values shown by the track info dialog. They are filled by showTrackInfo, read by
     * onPrepareDialog and saved in the bundle so a rotated activity can redraw an open dialog.
     * trackInfoScrollY restores the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity
     * reopens the progress dialog and restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the text from the last fetch that returned text but no metadata. hasNewHtml returns
     * false for a uri equal to it, and onPrepareDialog then shows the dialog with empty metadata
     * instead of fetching again. Declared volatile so a write from a task callback is seen by
     * other threads.
     */
    volatile String lastBadHtml;

    // Toggles the visibility of the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The runnable does nothing until setCurrentTimeText has looked the view up. Starting
            // from blinkOn false, the first run hides the time, the next shows it, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored. valueOf throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant. The fallback to the
     * playlist's mode, then the service's mode, then SEQUENTIAL is used only when no mode was
     * obtained from preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString(STATE_PROP_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.shuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's current playlist, updates
     * the indicator and persists the mode. A null or empty toast message makes the change silent,
     * which the options menu path uses.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the list immediately. Turning it off only changes
                // the mode field and leaves the current order as shuffle left it.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.currentPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list matches the activity's list, it is not shuffled a second
                // time; a different service list is shuffled on its own.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a following loadShuffleMode or a recreated
                // activity sees the new mode.
                editor.putString(STATE_PROP_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary color. SHUFFLE keeps the current drawable
     * and tints it with the accent color. Any other mode resets the icon with the secondary color
     * and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int filterColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = secondaryColor;
                    break;
                case SHUFFLE:
                    filterColor = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mirrors loadShuffleMode for the repeat mode, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString(STATE_PROP_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            else if (audioService != null) {
                return audioService.repeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Pushes the mode to the service first, then to the activity's playlist, redraws the indicator
     * and persists the mode with commit. A null message keeps the change silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_PROP_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
     * in the accent color, and ALL_TRACKS shows the plain icon in the accent color. The final
     * setColorFilter applies the tint for the first three cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int filterColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    filterColor = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener handles OK and Cancel, so it must tell them apart by the button constant
     * it receives. The cancel listener covers dismissing with back or an outside tap, where no
     * button is pressed.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Creates the Toast lazily with empty text and then only changes its text, so rapid messages
     * replace each other. A null or empty message shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime settings grant, so the method returns true. From M on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having a phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasCellular = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasCellular;
    }

    /**
     * Stores the action and index, then either runs the action at once when storage write is
     * granted or asks for the permission. The grant result arrives in onRequestPermissionsResult
     * under the same request code, which reads the index back from pendingRequestIndex, so these
     * fields must be set before any request is made.
     */
    private void requestStorageThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        // When a rationale is due, the request is made only after the user presses OK. Cancel,
        // dismiss or any other button clears the pending values so a later result cannot act on
        // stale ones.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code rather than the parameter, because the
                                // listener runs later; both hold the same value unless another
                                // request overwrote it in between.
                                ActivityCompat.requestPermissions(Audio348952.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Already granted: maps the code to the RingtoneManager type and sets the sound
            // directly. An unknown code does nothing, and the pending values are cleared in either
            // case.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist file, passing the given age limit in
     * milliseconds. The outcome returns through PlaylistManagerReceiver as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void requestPlaylistLoad(long maxExpiryTimeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.LOAD", null, this, Audio348952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiryTimeMillisecs);
        startService(intent);
    }

    /**
     * Completes a track info fetch: clears the pending task and item, then posts the dialog work
     * to the handler so it runs on the main thread whatever thread the callback ran on. Artist,
     * album and year are cleared so onPrepareDialog hides those sections; only title, server
     * details and description can show.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutCastDetails = "";
                // The comparison is by reference, so only the shared empty instance, or null,
                // counts as no metadata.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (metadata.summary().length() > 0) {
                        // A non-empty summary is placed below the title after a blank line; for
                        // title "Track" and summary "S" the text is "Track", two line separators,
                        // then "S".
                        trackInfoTitle = item.title + newline + newline + metadata.summary();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Five lines: online or offline (any non-zero online value counts as online),
                    // current and unique listeners, peak listeners, maximum listeners and bitrate,
                    // each from a formatted string resource.
                    shoutCastDetails = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutCastDetails;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Showing the dialog triggers onPrepareDialog, which reads the fields assigned
                // above, so those assignments must come first.
                showDialog(DIALOG_TRACK_INFO);
                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * False for a null uri or one equal to the stored lastBadHtml; true otherwise. A null
     * lastBadHtml therefore lets every non-null uri through.
     */
    private boolean hasNewHtml(String uri) {
        boolean retVal = uri != null && !uri.equals(lastBadHtml);
        return retVal;
    }

    /**
     * A swatch of -1 means no swatch: the accent comes from the toolbar theme, and if that theme
     * id resolves to 0 the previous accent is kept. The secondary color starts equal to the accent
     * and is derived from the toolbar theme when one resolves. Primary controls take the accent;
     * the shuffle and repeat indicators take the secondary color.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getThemeColor(ThemeUtils.loadTheme(this, themeId));
            }
        }
        else {
            accentColor = swatchColor;
        }
        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.deriveColor(ThemeUtils.loadTheme(this, themeId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Builds the share text for a playlist item and wraps it in the listening_to format. For title
     * "Song", no artist, album "Live", year "2001" the text is "Song (Live, 2001)"; with an artist
     * it becomes "Song (Artist, Live, 2001)". A null item yields the format with an empty
     * argument, which callers compare against to detect that no text was available.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // An item that is not remote gets its uri appended after the title.
                if (!item.isRemote()) {
                    // Only items whose isRemote is false stop at the decorated title.
                    msg = trackTitle;
                } else {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    // A remote item gets a space and then its uri after the decorated title, for
                    // example "Song (Live, 2001) " followed by the uri.
                    msg = trackTitle + item.uri;
                }
            } else {
                // With no title the uri alone is used; with neither, the message stays empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    path = item.uri;
                    msg = path;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Looks the seek bar up again on every call because onStop clears the field. The bar is
     * enabled only when the service holds this activity's playlist. Its maximum is the service
     * duration and its progress the current position, with -1 treated as the start. While playing,
     * progressRunnable is scheduled to tick every 1000 ms.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasMedia()) {
                    int secs = audioService.duration();
                    String timeText;
                    seekBar.setMax(secs);
                    // The title is set from the service only when the title view has not been
                    // looked up yet, such as right after playTrackAt clears it.
                    if (titleView == null) {
                        setTrackTitle(audioService.currentTitle());
                    }
                    int position = audioService.position();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalSecs = audioService.duration();
                    if (totalSecs != -1) {
                        timeText = TimeFormatter.format(totalSecs);
                    }
                    else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the previous one on each call. Only user drags react:
                // the service seeks only while it still plays this playlist, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // The buttons are synced here because this runs both on service connection and
                // after state changes.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the view up lazily and caches it; the blinker reads the same field, so blinking needs
     * this method to have run at least once.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * True when bound and the service's current playlist is the same as this activity's by sameAs.
     * It does not check whether audio is playing, only whose list the service holds.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean retVal = audioService != null && playlist != null && playlist.sameAs(audioService.currentPlaylist());
        return retVal;
    }

    /**
     * Each run copies the service position to the seek bar and time label, then reschedules itself
     * after 1000 ms only while the service is playing, so pausing or stopping ends the loop.
     * Clearing seekBar in onStop also stops it on the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.position();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.format(position);
                        setCurrentTimeText(timeStr);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The first call creates the adapter with this activity as click and context-menu listener;
     * later calls only swap the playlist into the existing adapter. The scroll position saved by
     * savePlaylistState is restored from the activity's default preferences.
     */
    private void refreshRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio348952.this, this, this, playlist, R.layout.audio_list_row_audio348952);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int firstVisiblePosition = 0;
        if (prefs != null) {
            firstVisiblePosition = prefs.getInt(STATE_PROP_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        if (loadPending && playlist != null && audioService != null) {
            boolean isPlaylistSame = playlist.sameAs(audioService.currentPlaylist());
            // With a load pending, playback starts at track 0 only when the service is stopped, or
            // paused on a different playlist; otherwise the running playback is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
                playTrackAt(0);
            }
            loadPending = false;
        }
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
     * service is bound. recyclerView must already exist. Play goes through an intent carrying the
     * index so the service handles it like any other start request.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle or updateSeekBar look it up
            // again and refresh the title.
            titleView = null;
            // If the service is not bound yet, binding with the same intent makes
            // onServiceConnected refresh the seek bar; otherwise it is refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is stored before the view check so the text survives in the bundle even when the
     * view is not found.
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
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this activity's playlist, so playback of another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only when the layout manager exists. It stores the first fully visible row, using 0
     * when none is fully visible, plus the playlist's playback state name and current index in the
     * activity's default preferences; refreshRecycler restores the row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition =  layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_PROP_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(STATE_PROP_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_PROP_CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the ringtone, notification and alarm types map to labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live stream, and
     * a phone when the type is a ringtone. The first failing check shows a long toast. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the type; its outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.stream.isLive()) {
                        if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio348952.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist index becomes each menu item's id, which onContextItemSelected reads back. An
     * invalid index produces no menu at all, and the track info entry appears only when the item
     * is non-null.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a phone, matching the phone check
        // setRingtoneOrSound makes before setting a ringtone.
        if (ringtoneAllowed && hasCellularPhone()) {
            contextMenu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(GROUP_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(GROUP_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id selects the action and the item id is the playlist index. Items with id -1 and
     * unknown groups go to the superclass; every known group returns true even when its guard
     * stops it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent = null;
        int menuItemId = menuItem.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int itemId = menuItem.getGroupId();
        AudioItem item;
        boolean doNotify;
        switch (itemId) {
            case GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(menuItemId);
                    if (infoItem != null) {
                        infoItem.stream.isLive();
                        // Only records the item and shows the progress dialog; the fetch itself
                        // starts in onPrepareDialog, which runs when the dialog is shown.
                        pendingItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_ID_RINGTONE:
                if (ringtoneAllowed) {
                    // Each sound action runs up to three steps: the system write-settings screen
                    // when that grant is missing, then the storage permission, then the actual
                    // set. Pending code and index carry the request across each step.
                    if (canWriteSettings()) {
                        requestStorageThenSet(REQUEST_SET_RINGTONE, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, menuItemId);
                    }
                }
                break;
            case GROUP_ID_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(REQUEST_SET_NOTIFICATION_SOUND, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, menuItemId);
                    }
                }
                break;
            case GROUP_ID_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(REQUEST_SET_ALARM_SOUND, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, menuItemId);
                    }
                }
                break;
            case GROUP_ID_SHARE:
                if (shareAllowed) {
                    item = null;
                    if (playlist != null) {
                        item = playlist.getItem(menuItemId);
                        if (item != null) {
                            String msg = buildNowPlayingText(item);
                            // An item with neither title nor uri yields the format with an empty
                            // argument, so the message falls back to the app name.
                            if (msg.equals(getString(R.string.listening_to, ""))) {
                                msg = getString(R.string.listening_to, AppNames.getName(this, shareSourceIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GROUP_ID_START_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(menuItemId);
                    // Only cacheable, non-live items download. With the cache service bound the
                    // call is direct; otherwise an intent carries the uri and the autoplay flag.
                    // The third download argument is false here and true for download-and-play,
                    // matching the AUTOPLAY extra.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.stream.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_ID_START_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(menuItemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.stream.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                }
                break;
            case GROUP_ID_PAUSE_DOWNLOAD:
                // Pausing a download needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem downloadItem = playlist.getItem(menuItemId);
                    if (downloadItem != null) {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            case GROUP_ID_DELETE_AUDIO:
                item = null;
                if (playlist != null) {
                    item = playlist.getItem(menuItemId);
                    if (item != null) {
                        // Deletion goes to the bound service when connected, else through a DELETE
                        // intent carrying the item uri.
                        if (cacheService != null) {
                            cacheService.deleteAudio(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Retry and play-from-cache both restart playback of the chosen row through
            // playTrackAt.
            case GROUP_ID_RETRY:
            case GROUP_ID_PLAY_FROM_CACHE:
                playTrackAt(menuItemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_ID_RESTART:
                doNotify = false;
                // If the row is the service's current track, playback seeks to 0 and its cache
                // progress is reset. Otherwise only the cache progress is reset, and only with a
                // bound cache service. The rows are redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    if (isCurrentPlaylistPlaying() && playlist.isCurrent(menuItemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemId), 0);
                        }
                        doNotify = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(menuItemId), 0);
                        doNotify = true;
                    }
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_ID_PAUSE_IF_PLAYING:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so these entries never touch playback of another list.
                if (audioService != null && playlist != null && isCurrentPlaylistPlaying() && playlist.isCurrent(menuItemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_ID_STOP_IF_PLAYING:
                if (audioService != null && playlist != null && isCurrentPlaylistPlaying() && playlist.isCurrent(menuItemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Call this if we don't have permission to write settings.  We will need to ask them for permission,
     * then come back here.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestIndex) {
        // The pending values must be stored before the screen opens, because onActivityResult
        // reads them on return to continue with the storage step.
        pendingRequestCode = requestCode;
        pendingRequestIndex = requestIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings grant. The
                        // pending values stay set until onActivityResult handles
                        // REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * A negative index, such as -1 for a row without a position, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, the recycler and
     * layout manager exist before refreshRecycler can run, saved state is restored before choosing
     * how to obtain the playlist, and theme colors are applied last, once every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio348952_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        boolean pendingAutoOpen = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restores dialog, refresh and permission state. A saved pendingItem means a track info
        // fetch was interrupted, which affects the load age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PROP_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PROP_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PROP_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                pendingAutoOpen = true;
            }
            trackInfoTitle = savedInstanceState.getString(PROP_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PROP_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PROP_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PROP_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PROP_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PROP_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PROP_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(PROP_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(PROP_START_PROGRESS_AFTER_RECREATE);
            needRefresh = savedInstanceState.getBoolean(PROP_REFRESH_ACTION_AFTER_RECREATE);
            playlistExpandable = savedInstanceState.getBoolean(PROP_PLAYLIST_IS_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt(PROP_PENDING_PERMISSION_TYPE, -1);
            pendingRequestIndex = savedInstanceState.getInt(PROP_PENDING_PERMISSION_ITEM, -1);
        }
        loadPending = false;
        // When the manager is idle, an expandable list is loaded from the playlist file and a
        // plain list is built directly from the resource arrays and shown at once. When the
        // manager is already loading or expanding, a fresh start only recomputes the flags and
        // shows the refresh animation while it expands; the outcome then arrives through
        // PlaylistManagerReceiver.
        if (!Audio348952_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio348952_track_types, R.array.Audio348952_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long expiryTime = 0;
                if (!showingTrackInfo && !pendingAutoOpen) {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day. It stays 0 when the track info
                    // dialog is showing or a fetch was pending.
                    expiryTime = 86400000L;
                }
                requestPlaylistLoad(expiryTime);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = FULL_KEY;
                expander = expander.withResources(this, R.array.Audio348952_track_files, R.array.Audio348952_track_titles, R.array.Audio348952_track_descriptions, R.array.Audio348952_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshRecycler();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio348952_track_types, R.array.Audio348952_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio348952_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Play hands the playlist to the service and asks it to start at the playlist's current index
     * (0 without a playlist); pause and stop only send actions. Prev and next go to the service
     * when it holds this playlist, otherwise they move the local cursor and redraw the rows.
     * Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.currentIndex() : 0;
                intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.previousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = loadRepeatMode();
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
            }
        }
    }

    /**
     * Every result clears the pending values, including codes passed to the superclass. An empty
     * grantResults array, as when the request is interrupted, counts as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * On return from the settings screen the grant is checked again rather than relying on the
     * result code. If granted, the stored request moves on to the storage step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingRequestIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Supplies the layout this activity's views are looked up in.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, which is why the
     * progress dialog is removed after each fetch. trackInfoView is kept because onPrepareDialog
     * fills sections inside it rather than in the activity layout.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops only a running task; it also clears the
                // pending item and removes the dialog so the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs before every showing. For the info dialog it fills the title and shows or hides each
     * optional section by whether its text is empty. For the progress dialog it starts the fetch,
     * so each showing of that dialog begins a new request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView lineText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setText(trackInfoArtist);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    lineText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setText(trackInfoAlbum);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    lineText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setText(trackInfoYear);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    lineText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setText(trackInfoShoutcast);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    lineText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setText(trackInfoDescription);
                            lineText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view has been laid out with
                                // the new text; scrolling earlier would be clamped to the old
                                // content height.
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
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams use MetadataFetchTask unless the uri matches lastBadHtml, in which
                // case the dialog opens with empty metadata and no fetch. Other items use
                // AssetInfoTask for packaged assets and StreamInfoTask otherwise. Every callback
                // ends in showTrackInfo, which closes the progress dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.stream.isLive()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onResult(String htmlText, TrackMetadata result) {
                                    // Text that came back without metadata is remembered so
                                    // hasNewHtml can compare against it later.
                                    if (!TextUtils.isEmpty(htmlText) && result == null) {
                                        lastBadHtml = htmlText;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onResult(String htmlText, TrackMetadata result) {
                                if (!TextUtils.isEmpty(htmlText) && result == null) {
                                    lastBadHtml = htmlText;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String filePath = item.uri;
                                // The asset path is the playlist folder, or "Audio348952" without
                                // a playlist, then a slash and the item uri; an empty folder
                                // leaves the uri unprefixed. For folder "Audio348952" and uri
                                // "a.mp3" the path is "Audio348952/a.mp3".
                                String assetFolderPath = playlist != null ? playlist.folder : "Audio348952";
                                if (assetFolderPath != null && !"".equals(assetFolderPath)) {
                                    filePath = assetFolderPath + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String title;
                                            if (item != null && item.title != null && item.title.length() > 0) {
                                                title = item.title;
                                            } else {
                                                title = getString(R.string.title_unknown);
                                            }
                                            Toast toast = Toast.makeText(Audio348952.this, getString(R.string.track_info_failed_open) + ": " + title, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast toast = Toast.makeText(Audio348952.this, getString(R.string.track_info_not_allowed), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Pins the share action to the toolbar or removes it. The refresh item is kept only when
     * needRefresh is set, and its reference is stored so the refresh animation can expand it. A
     * start deferred by startRefreshAnimation runs now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unrecognised
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int shuffleItemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(shuffleItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(repeatItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false, so they also reach the superclass. Repeat choices apply
     * only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
            case R.id.refresh:
                // Saving first keeps the scroll position and current track, because the expanded
                // list will replace the adapter contents.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String msg = "";
                // Prefers what the service plays: its title unless empty or the no_track text,
                // plus the uri of a remote item. Without media it uses the playlist's current
                // item; with neither, or an empty result, it falls back to the app name.
                if (audioService != null && audioService.hasMedia()) {
                    String title = audioService.currentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.currentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.currentIndex();
                    if (currentIndex != -1) {
                        AudioItem item2 = playlist.currentItem();
                        msg = buildNowPlayingText(item2);
                    }
                }
                if (msg.length() == 0 || msg.equals(getString(R.string.listening_to, ""))) {
                    msg = getString(R.string.listening_to, AppNames.getName(this, shareSourceIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels a running fetch so it is not left pending and drops the service reference; the
     * binding itself is released in onStop.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist is stored in the manager's holder before the save intent is sent, so the
     * service finds it when the intent is handled.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.SAVE", null, this, Audio348952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio348952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only expandable lists are rechecked on return. An EXPANDED status re-runs the expansion; a
     * SAVED status reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio348952_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs every time the activity leaves the foreground, so the scroll position and current track
     * are stored even when it is later destroyed without onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Saves an expandable list only while the manager is not already saving or expanding, then
     * cancels the cache task and unbinds both services. The cache connection is unbound
     * unconditionally, matching the unconditional bind in onStart. Receivers are unregistered and
     * cached views dropped so the next start looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio348952_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Binds the playback service with a START action and player type 0 unless a binding already
     * exists or is pending, binds the cache service, and registers the three receivers once.
     * updateSeekBar here usually finds no service yet and disables the bar until
     * onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT means broadcasts must match this category as well as one of
            // the actions to be delivered.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * On connection the seek bar is refreshed, a paused player starts the blink, and the service
     * receives this playlist if it holds none or an empty one. If it already holds the same list,
     * the activity adopts the service's instance so both share current index and state. The
     * indicators are redrawn from the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.currentPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.sameAs(servicePlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so cursor moves on either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (loadPending) {
                    playTrackAt(0);
                    loadPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The cache file is selected on every connection, so each new binding works against this
     * activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // This call needs the cast service to be non-null; a binder carrying no service would
            // throw here.
            cacheService.switchCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the
     * current track and playback state when the service already plays an equivalent list.
     */
    private void syncServicePlaylist(Playlist savePlaylist) {
        if (audioService != null && savePlaylist != null) {
            Playlist servicePlaylist = audioService.currentPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the loaded list to the playlist field before calling, so this
                // compares the service's list with the loaded one. A service list that is neither
                // the same nor sameAs-equal is left alone.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.sameAs(savePlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it points at the service's current item.
                    // Otherwise the loaded list is searched by item, then by uri. An index that is
                    // not valid in the loaded list leaves its own current index unchanged.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.currentItem())) {
                        AudioItem audioItem = audioService.currentItem();
                        if (audioItem != null) {
                            index = savePlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = savePlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (savePlaylist.isValidIndex(index)) {
                        savePlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied for any service list that passed the checks above;
                // a service with no list skips this and just receives the loaded list.
                savePlaylist.playbackState = audioService.playbackState();
            }
            audioService.setPlaylist(savePlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast while the service holds a different playlist. STATE_CHANGED resets
     * or refreshes the controls and redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.currentTitle());
                        }
                        // Preparing shows the pause button, stops the blink and resets the bar and
                        // time to zero before audio starts.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.startBlinking();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setCurrentTimeText(timeStr);
                }
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. When the service is stopped and the
                // title shows something other than no_track, non-empty text is replaced by an
                // empty title.
                String title = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.playbackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Loaded and expanded lists take the stored shuffle and repeat modes, are synced to the
     * service, shown and their indicators redrawn. PLAYLIST_NOT_LOADED falls back to expanding
     * from resources. An ERROR for a failed expansion stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list that was shown before the load; with no service bound it is
                // false.
                boolean autoStart = audioService != null && (audioService.currentPlaylist() == null || audioService.currentPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedList = Audio348952_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecycler();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is written back to the file after the stored modes are
                    // applied to it.
                    savePlaylistToFile();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the bar against the new list, then restarts the blink if the
                    // service is paused on it.
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoStart = audioService != null && (audioService.currentPlaylist() == null || audioService.currentPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedList = Audio348952_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecycler();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
                    switch (enumStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds a placeholder list with the stored modes and parks it in the manager's holder, then
     * sends the resource array ids and the file name so the service can expand the list and save
     * it afterwards. The result returns as PLAYLIST_EXPANDED or ERROR. The application context
     * keeps the intent independent of this activity instance.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348952.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio348952_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = FULL_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist tempPlaylist = expander.build();
        Audio348952_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio348952_track_files);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio348952_track_titles);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio348952_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio348952_track_types);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private MenuItem refreshMenuItem;

    /**
     * With the menu item present the action view expands now and no deferral is recorded. Without
     * it the request is remembered in startProgressWhenReady for onCreateOptionsMenu and the
     * bundle.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapsing only works once the menu exists; clearing the flag stops a deferred start from
     * running later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The dialog scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the previous offset is not written. pendingItem is stored only when a fetch is
     * pending, so a null read in onCreate means none was.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(PROP_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(PROP_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(PROP_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(PROP_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(PROP_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PROP_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PROP_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PROP_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PROP_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PROP_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROP_START_PROGRESS_AFTER_RECREATE, startProgressWhenReady);
        outState.putBoolean(PROP_REFRESH_ACTION_AFTER_RECREATE, needRefresh);
        outState.putBoolean(PROP_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putInt(PROP_PENDING_PERMISSION_TYPE, pendingRequestCode);
        outState.putInt(PROP_PENDING_PERMISSION_ITEM, pendingRequestIndex);
        outState.putString(PROP_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // it again.
        retainingConfig = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A muted color of -1 leaves the controls bar background unchanged. The vibrant color is
     * passed on as is, and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio348952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Background task that brings the cache state of each playlist entry in line
     * with the files on disk and the current playback state.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be assigned before the task runs, because doInBackground reads the activity's
         * playlist and services from the background thread through it.
         */
        Audio348952 activity;
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updated = false;
            // Without a playlist or a bound cache service the task changes nothing and reports
            // false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null && activity.cacheService == null) {
                }
            }
            else {
                // A downloaded entry counts as present only when keepDownloads is on and its file
                // exists. With keepDownloads off, every downloaded entry is marked not downloaded.
                boolean keepDownloads = CachePolicy.keepDownloads();
                boolean autoDownload = CachePolicy.autoDownload();
                // Without a playback service only the downloaded flags are checked; playback
                // states are left as they are.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepDownloads
                                            && activity.cacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && (new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    boolean isCurrentPlaylist = activity.playlist.sameAs(activity.audioService.currentPlaylist());
                    // When the service plays another list, the empty item stands in as current, so
                    // no row matches and any playing or streaming row is reset.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.currentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepDownloads
                                            && activity.cacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && (new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued cacheable, non-live entry is
                                // downloaded without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row takes STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its state unchanged.
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.cacheService.setStatus(uri, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Reports whether any cache entry changed so onPostExecute redraws the rows only when
            // needed.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task skips the redraw; rows are redrawn only when an entry changed and
            // the recycler still exists.
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
