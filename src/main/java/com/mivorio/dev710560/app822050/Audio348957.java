/*
 * Runs an audio player screen: a list of tracks with play, pause, previous, next, seek, shuffle
 * and repeat controls, while a bound AudioService does the playing and a bound AudioCacheService
 * keeps records of downloaded copies. The playlist is either built at once from string-array
 * resources or, when those resources name expandable entries, loaded, expanded and saved in the
 * background by Audio348957_PlaylistManager, which reports back through broadcasts caught by
 * PlaylistManagerReceiver. Services are bound and receivers registered in onStart and released in
 * onStop, so code that touches audioService or audioCacheService checks them for null first.
 * Shuffle and repeat modes persist in a named SharedPreferences file and are pushed into both the
 * local playlist and the service's. A long press on a row opens a context menu whose group id
 * picks the action (ringtone, share, track info, download) and whose item id carries the track
 * index.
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
 * Acts as its own click listener for the control bar and as the PlaylistAdapter's row click and
 * long-click listener, so onClick, onItemClick and onItemLongClick below receive those events.
 */
public class Audio348957
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemLongClickListener {
    private static boolean firstRun = true;

    // Checks whether the parent screen can be reached
    private static ParentActivityChecker helper
            = new ParentActivityChecker();

    /**
     * Also used as the analytics activity type and as the base of eventName() and PREFS_NAME, so
     * changing it moves the stored shuffle and repeat modes to a different preferences file.
     */
    private final static String LOG_TAG = "Audio";

    /**
     * With LOG_TAG "Audio" this becomes "com.mivorio.dev710560.app822050.AudioActivity". The
     * shuffle and repeat modes live in this file. The list scroll position lives in the separate
     * getPreferences file.
     */
    private final static String PREFS_NAME = "com.mivorio.dev710560.app822050." + LOG_TAG + "Activity";
    /**
     * Both keys hold an enum constant's name(), which getShuffleMode and getRepeatMode turn back
     * into a constant with valueOf.
     */
    private final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved under
     * StatusText so a recreated screen shows the same title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; onStop unbinds without clearing it,
     * so a non-null value alone does not mean the binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Marks a bindService call that has not yet been undone. onStart checks it together with
     * serviceBound so a second start before the connection callback does not bind twice, and
     * onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * Receives the AudioService binding. On connect it refreshes the controls and then reconciles
     * this activity's playlist with whatever list the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            BinderWrapper wrapper = (BinderWrapper) service;
            audioService = (AudioService) wrapper.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            AudioService.PlaybackState playerState = audioService.getState();
            // A track that is already paused when the screen binds gets its elapsed time blinking,
            // the same cue the Paused broadcast gives.
            if (playerState == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's list. Otherwise the service's list is
                // adopted only when isSameList matches, so the adapter and controls follow the
                // very object the service advances, along with its current index and state. A
                // service holding a different list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setSyncEnabled(false);
                } else {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setSyncEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A start that was deferred until the service became reachable plays track 0 now,
                // and the flag is cleared so it happens once.
                if (refreshPending) {
                    seekToPosition(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences, not from the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Binds AudioCacheService and points it at this screen's cache file, CACHE_FILENAME, as soon
     * as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            BinderWrapper wrapper = (BinderWrapper) service;
            audioCacheService = (AudioCacheService) wrapper.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoTaskHolder = null;
        }
    };

    /**
     * Contents of the track info dialog. showTrackInfo fills them or onCreate restores them,
     * onPrepareDialog reads them, and onSaveInstanceState saves them so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured from the live view when
     * state is saved and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
     * fills nothing while it is false, and onCreate reloads the playlist with a zero age limit
     * when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Inflated body of the info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    private TrackInfoLoader trackInfoTaskHolder;

    /**
     * The metadata lookup running behind the progress dialog, kept so the dialog's cancel and
     * onDestroy can cancel it.
     */
    TrackInfoStatus infoTask;
    /**
     * Item whose info is being fetched. It is saved in the state bundle, so a recreated activity
     * whose progress dialog is shown again starts the lookup anew from onPrepareDialog.
     */
    AudioItem pendingItem;

    /**
     * Compared with a live stream's uri in isNewHtml; an equal uri gets the empty result without a
     * MetadataFetchTask being started. Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    // Set if the current playlist is one of the expanding kinds
    private boolean playlistExpandable;

    /**
     * Set when the framework asks for a non-configuration instance; the next onPause clears it.
     */
    private boolean retainingConfig;

    /**
     * Background reconciliation of cache records; onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    private int toolbarColor;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Replaced as a whole when the playlist manager reports a load or an expansion. After
     * onServiceConnected adopts the service's list, it may be the same object the service holds.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When set, the next point that can reach the service plays track 0. onCreate clears it, and
     * both refreshPlaylistView and onServiceConnected clear it after acting on it.
     */
    private boolean refreshPending;
    /**
     * Passed to AppNames.getName to build the share text when no track text is available.
     */
    int lastLocation = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * then shows it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * These flags gate both the context menu entries added in onItemLongClick and the matching
     * handlers in onContextItemSelected. With ringtone, notification and alarm off, only track
     * info and share appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, the share item is removed from the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility that the next blink step applies. It starts false, so the first run hides the
     * elapsed time, and each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Tint for active controls, and for the shuffle and repeat indicators when their mode is off.
     * applyThemeColors replaces both defaults from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Request code and track index of a ringtone request that is waiting on a permission; -1 means
     * none. Both survive recreation through the saved state and are reset after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Name handed to AudioCacheService.switchCache when the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio348957_cache.dat";

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as the
     * one in showTrackInfo, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Its runnable toggles the elapsed time view. The blinker is started for paused playback, and
     * the handlers for Preparing, Playing and Stopped stop it and force the view visible again,
     * since the last step may have hidden it.
     */
    private BlinkHelper blinker = new BlinkHelper(
            new Runnable() {
                @Override
                public void run() {
                    // The view is found lazily by setCurrentTimeText, so a blink step before that
                    // happens does nothing.
                    if (currentTimeView == null) {
                        return;
                    }
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
    );

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis through as
     * the age limit. onCreate and onRestart pass 86,400,000 (one day), and onCreate passes 0 while
     * track info is shown or being fetched. The outcome arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.action.LOAD", null,
                Audio348957.this, Audio348957_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private static final String PLAYLIST_FILENAME = "Audio348957_playlist.json";

    /**
     * Refreshes the seek bar and elapsed time once, then posts itself again after 1000 ms only
     * while the service reports playing, so it stops on its own after a pause or stop. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Receives a lookup result. It clears the task and the item first, then builds the dialog text
     * on the main thread through handler. A non-empty result adds the stream's song title below
     * the item title after a blank line, plus a status block with online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. A null or empty result leaves the status
     * blank, so that section hides. The status dialog is removed before the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final ResultItem info) {
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_STATUS);
                String status;
                if (info != null && info != ResultItem.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // online is an int flag; any non-zero value picks the online string.
                    status = getString(info.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline
                    )
                            + newline
                            + getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners
                    )
                            + newline
                            + getString(R.string.metadata_peak_listeners,
                            info.peakListeners
                    )
                            + newline
                            + getString(R.string.metadata_max_listeners,
                            info.maxListeners
                    )
                            + newline
                            + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    status = "";
                }
                trackInfoShoutcast = status;
                // Artist, album and year are blanked so that sections left over from an earlier
                // result do not show.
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

    // The steps that showTrackInfo takes around a result, under the names that the joined
    // track-info callbacks (Audio348957$17, $18) call them by.

    /** The finished lookup is dropped, so the progress dialog's cancel no longer reaches it. */
    void removePlayerUI() {
        infoTask = null;
    }

    /** Its item is dropped, so a recreate does not start the lookup again. */
    void removeInvalidTracksUI() {
        pendingItem = null;
    }

    /** The info dialog of a new result opens scrolled to the top. */
    void createTitleView() {
        trackInfoScrollY = 0;
    }

    /**
     * A null lastBadHtml equals no uri, so every non-null uri counts as new until one is recorded.
     */
    private boolean isNewHtml(String newHtml) {
        if (newHtml == null || newHtml.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the share line for an item, formatted into R.string.listening_to. With a title, any
     * non-empty artist, album and year follow in parentheses, joined by commas, and a remote
     * item's uri is appended after a space. With no title, the uri stands alone. For title Song,
     * artist A, no album, year 1999 and remote uri u, the argument is Song (A, 1999) u. A null
     * item gives the format with an empty argument, which callers treat as no item.
     */
    private String getListeningText(AudioItem item) {
        String resultString = "";
        if (item == null) {
            return getString(
                    R.string.listening_to,
                    resultString
            );
        }
        resultString = item.title;
        if (resultString == null || resultString.length() <= 0) {
            resultString = "";
            String path = item.uri;
            if (path != null && path.length() > 0) {
                resultString = item.uri;
            }
        } else {
            // Track title
            boolean hasartist = false;
            boolean hasalbum = false;
            boolean hasyear = false;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (artist != null && artist.length() > 0) {
                hasartist = true;
            }
            if (album != null && album.length() > 0) {
                hasalbum = true;
            }
            if (year != null && year.length() > 0) {
                hasyear = true;
            }
            if (hasartist == true || hasalbum == true || hasyear == true) {
                resultString += " (";
                if (hasartist == true) {
                    resultString += artist;
                    if (hasalbum == true) {
                        resultString += ", " + album;
                    }
                    if (hasyear == true) {
                        resultString += ", " + year;
                    }
                } else if (hasalbum == true) {
                    resultString += album;
                    if (hasyear == true) {
                        resultString += ", " + year;
                    }
                } else if (hasyear == true) {
                    resultString += year;
                }
                resultString += ")";
            }
            // Append the item's address
            if (item.isRemote()) {
                if (resultString.length() > 0) {
                    resultString += " ";
                }
                resultString += item.uri;
            }
        }
        return getString(
                R.string.listening_to,
                resultString
        );
    }

    /**
     * Request codes 1 to 3 each stand for one RingtoneManager type, and 50 marks the return from
     * the system write-settings screen in onActivityResult. The dialog ids 2 and 3 are a separate
     * namespace used with showDialog.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS = 50;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_STATUS = 3;

    /**
     * Starts or finishes a ringtone request. Its second argument is the track index passed in from
     * onContextItemSelected, later given to setRingtone as the selected item. Without storage
     * permission it asks for it, first through an explanation dialog when the system suggests one,
     * and the answer arrives in onRequestPermissionsResult. With permission already granted, it
     * maps the request code to a RingtoneManager type and calls setRingtone at once.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is used, so
                                        // onRequestPermissionsResult routes the answer by the same
                                        // code that was recorded.
                                        ActivityCompat.requestPermissions(Audio348957.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the pending request so a later result
                                        // does not act on it.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so a later return from the settings screen does not repeat the
            // request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * From API 23 on, writing system settings needs a separate grant that Settings.System.canWrite
     * reports; below that there is no such check, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio348957.this);
        } else {
            return true;
        }
    }

    /**
     * clickListener receives the clicks of both buttons and tells them apart by its which argument. cancel
     * covers back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Explains and then opens the system screen that grants this package the write-settings right.
     * The pending code and track index are kept so that onActivityResult can continue with
     * requestRingtonePermission on return; the negative button or a cancel clears them.
     */
    private void requestSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * An itemColor of -1 asks for the toolbar theme's foreground colour; if that theme attribute
     * is unset, activeColor keeps its previous value (0xdfffffff at first). inactiveColor is the
     * theme's inactive colour derived from activeColor, or equals activeColor when there is no
     * toolbar theme. Both are then applied to controls already inflated. The shuffle and repeat
     * indicators get inactiveColor here, and their update methods re-tint them later.
     */
    private void applyThemeColors(int itemColor) {
        if (itemColor == -1) {
            // Check toolbar preference
            int toolbarPref = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarPref != 0) {
                itemColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.obtainTheme(this, toolbarPref)
                );
                activeColor = itemColor;
            }
        } else {
            activeColor = itemColor;
        }
        inactiveColor = activeColor;
        // Check inactive color preference
        int toolbarPref = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarPref != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.obtainTheme(this, toolbarPref),
                    activeColor
            );
        }
        // Update any existing views
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * selected is a playlist index and type a RingtoneManager constant. The checks run in order:
     * external storage mounted, playlist present, index valid, item not a live stream, and, for
     * TYPE_RINGTONE only, a phone radio present. Each failure shows a long toast and stops. The
     * copy itself is done by SetRingtoneService, whose outcome broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setRingtone(int selected, int type) {
        final String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist != null) {
            final AudioItem item = (playlist.isValidIndex(selected)) ? playlist.getItem(selected) : null;
            if (item == null) {
                Toast.makeText(
                        this,
                        getString(
                                R.string.error_could_not_get_selected_item
                        ),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            // With no phone radio, only the ringtone is refused; notification and alarm sounds are
            // still allowed.
            if (!isTelephonyIdle() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_ringtone_on_wifi),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", type);
            // Start the service
            startService(intent);
            return;
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.error_no_playlist
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Finds the view lazily and keeps it; if the layout has no such view, the text is dropped.
     * setCurrentTimeText works the same way.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback of the row at position. It moves this playlist's cursor, then, if the
     * adapter has an item there, hands the whole playlist to the service and sends the play action
     * with the index. A missing item returns after the cursor has already moved but before
     * anything reaches the service, and a null audioService likewise sends nothing.
     */
    private void seekToPosition(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setSyncEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio348957.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // text again, because it sets the title only while titleView is null.
            titleView = null;
            // A service that is not bound is bound using the same play intent, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Yields audio_event for the tag Audio.
     */
    private static String eventName() {
        return LOG_TAG.toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types;
     * setRingtone passes only those.
     */
    private String getRingtoneTypeName(int type) {
        int displayId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                displayId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                displayId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                displayId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(displayId);
    }

    /**
     * Records the text in statusText before touching the view, so the text is saved even when the
     * view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True only when the service is present and its list isSameList this one. The controls, the
     * seek bar and the broadcast handling all key off this, so a service playing another list
     * leaves this screen's controls idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the service and to the local list, redraws the indicator, and stores the
     * mode name with commit, which writes before returning. A non-empty message is shown as a
     * toast; menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in inactiveColor. ALL_TRACKS ends up tinted
     * activeColor, and ONE_TRACK swaps to the repeat-one icon, also in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local list each time. The service's list gets the mode too,
     * and is shuffled unless hasSameOrder reports that it already matches the local order. The
     * mode is then persisted and announced the same way as the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only re-tints, keeping whichever shuffle icon is set; SEQUENTIAL and unknown modes
     * reset the icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the playlist manager a playlist built from an expander that carries only this screen's
     * id, modes and class name. It then sends the EXPAND action with the resource ids of the four
     * track arrays, so the manager builds the entries and saves the result to PLAYLIST_FILENAME.
     * The finished list comes back through PLAYLIST_EXPANDED, and meanwhile the refresh item shows
     * its progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio348957_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio348957/playlist_822050_710560_348957";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio348957_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio348957_track_files);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio348957_track_titles);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio348957_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio348957_track_types);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the expansion service
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
     * listIndex saved by savePlaylistPosition (0 when none). When refreshPending is set and the
     * service is reachable, track 0 starts if the service is stopped, or if it is paused on a
     * different list; a list already paused on the same content is left as it is.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio348957);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
        if (refreshPending && playlist != null && audioService != null) {
            boolean isSame = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                seekToPosition(0);
            }
            refreshPending = false;
        }
    }

    /**
     * The stored mode comes first: an absent key yields OFF, and a stored name that matches no
     * constant makes valueOf throw IllegalArgumentException. The playlist and service fallbacks
     * apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row for refreshPlaylistView. When no row is fully visible,
     * the layout manager reports NO_POSITION (-1), which is stored as 0. The playback state and
     * current index are saved alongside in the same activity preferences file.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot, because the
     * intent carries only the file name, so setCurrentPlaylist has to run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.action.SAVE", null,
                Audio348957.this, Audio348957_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio348957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track if it plays the same list
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.syncState();
            // If the service's list differs from this activity's, the service keeps its own list
            // unless it holds the same content as newPlaylist, in which case newPlaylist's cursor
            // is moved to the service's current item. Callers assign newPlaylist to playlist
            // first, so this test compares the service list with the new one.
            if (!current.isEqualTo(playlist)) {
                if (!current.isSameList(newPlaylist)) {
                    return;
                }
                // The service list's own cursor is trusted only when its item is the one the
                // service reports as current; otherwise the item is searched for in newPlaylist,
                // first as an object and then by uri. Example: the service list's cursor says 3
                // but the service plays the item found at new index 5, so newPlaylist moves to 5.
                // An index of -1 leaves newPlaylist's cursor unchanged.
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes on the service's playback state before the service adopts it.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Only the return from the write-settings screen is handled here. With the right granted, the
     * stored request resumes through requestRingtonePermission, which may still ask for storage;
     * without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Entries built in onItemLongClick carry the track index as item id and the action as group
     * id. An id of -1 and unknown groups go to the superclass. Recognised groups return true even
     * when their action is disabled or nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        Intent intent = null;
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int menuItemType = item.getGroupId();
        switch (menuItemType) {
            case 1:
                // Ringtone, notification and alarm all need the write-settings right first.
                // Without it the settings screen opens, and the storage request follows from
                // onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                trackIndex);
                        return true;
                    } else {
                        requestSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                trackIndex);
                        return true;
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                trackIndex);
                        return true;
                    } else {
                        requestSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                trackIndex);
                        return true;
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM,
                                trackIndex);
                        return true;
                    } else {
                        requestSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM,
                                trackIndex);
                        return true;
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem thisItem = playlist.getItem(trackIndex);
                        if (thisItem != null) {
                            String listeningText = getListeningText(thisItem);
                            // The format with an empty argument marks an item with nothing to
                            // show, so the app name from AppNames is shared instead.
                            if (listeningText.equals(getString(R.string.listening_to, ""))) {
                                // No item
                                listeningText = getString(R.string.listening_to,
                                        AppNames.getName(
                                                this,
                                                lastLocation
                                        )
                                );
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        // The lookup does not start here: showing the status dialog runs
                        // onPrepareDialog, which reads pendingItem and starts the metadata task
                        // suited to the item.
                        pendingItem = infoItem;
                        showDialog(DIALOG_STATUS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Groups 11 and 12 queue a download of the row, ignoring live streams and
                    // items that are not downloadable. Group 11 passes true where group 12 passes
                    // false, both as download's last argument when the cache service is bound and
                    // as the AUTOPLAY extra when it has to be started.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // We have a binding, go for it.
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            // Get the IntentService to do it for us.
                            intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                            // Start the download service
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // We have a binding, go for it.
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            // Get the IntentService to do it for us.
                            intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                            // Start the download service
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row, just like a tap.
            case 15:
                seekToPosition(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop (groups 16 and 17) act only on the row the service is playing
                // from this list; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setSyncEnabled(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio348957.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setSyncEnabled(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio348957.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restarts from the beginning. For the playing row the service seeks to 0, and for any
            // row the cached progress is reset to 0 when the cache service is bound. The rows are
            // redrawn only when something changed.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean refresh = false;
                if (playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setSyncEnabled(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    refresh = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
            case 19:
                // Deletes the cached audio for the row, directly when the cache service is bound
                // or through a DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // We have a binding, go for it.
                            audioCacheService.deleteAudio(audioItem.uri);
                        } else {
                            // Get the IntentService to do it for us.
                            intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
                            // Start the delete service
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires up the controls, restores saved state, and then gets a playlist. If the manager is not
     * already loading, an expandable playlist is loaded from the saved file and a plain one is
     * built from resources at once. If the manager is busy, its broadcast will deliver the list,
     * and only the refresh state is set up here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio348957_activity_title);
        // NO_ID keeps the id declared on the inflated layout's root instead of replacing it. If
        // inflation returns nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean expandPlaylist = false;
        // The keys read here must match those written in onSaveInstanceState, including
        // LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress at save time forces a fresh playlist load below.
            if (pendingItem != null) {
                expandPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title shows before any service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingPermissionItem", -1);
        }
        refreshPending = false;
        // Skips starting another load while the manager is already loading for this activity.
        if (!Audio348957_PlaylistManager.isLoading(this)) {
            // See if this activity needs to get a playlist from the RES file
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio348957_track_types,
                    R.array.Audio348957_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, computed as an int and then
                // widened to long.
                long age = 24 * 60 * 60 * 1000;
                // Reload right away while track info is being shown or fetched.
                if (showingTrackInfo || expandPlaylist) {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                // Not expandable: build the playlist straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio348957/playlist_822050_710560_348957";
                Playlist.PlaylistExpander resources = expander.fromResources(
                        this,
                        R.array.Audio348957_track_files,
                        R.array.Audio348957_track_titles,
                        R.array.Audio348957_track_descriptions,
                        R.array.Audio348957_track_types
                );
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.className = getClass().getName();
                // The resource-built list is complete, so the view is filled now without waiting
                // for any broadcast.
                playlist = resources.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // See if this activity needs to get a playlist from the RES file
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio348957_track_types,
                        R.array.Audio348957_track_files
                );
                // On recreation, playlistExpandable and needRefresh come from the saved state
                // instead.
                needRefresh = playlistExpandable;
            }
            if (Audio348957_PlaylistManager.isExpanding(this)) {
                // An expansion is in progress: show the refresh progress
                updateRefreshAction();
            }
        }

        // Just default to media.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads
        LinearLayout layout = (LinearLayout) Audio348957.this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(Audio348957.this, layout);

        // displayRotation records the rotation at creation; it stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // An argument of -1 makes applyThemeColors take its colours from the toolbar theme;
        // onToolbarSwatchReady applies them again later with the toolbar's text colour.
        applyThemeColors(-1);
    }

    /**
     * Set in onCreate from the default display; -1 when none was returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio348957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return LOG_TAG;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * These are managed dialogs: this runs once per id until removeDialog, while onPrepareDialog
     * runs each time showDialog shows the dialog, so the content is filled there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater flater = LayoutInflater.from(this);
                trackInfoView = flater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                        });
                return builder.create();

            case DIALOG_STATUS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog
                // from the managed set; with no task running, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_STATUS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when shareMenuVisible
     * is false. The refresh item stays only when needRefresh is set, and if progress was asked for
     * before the menu existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view shows refresh progress. With no menu yet, the
     * request is recorded in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh view and drops any deferred request; called when an expansion ends or
     * fails, and from onStop.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads
        LinearLayout layout = (LinearLayout) Audio348957.this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(Audio348957.this, layout);
    }

    /**
     * AsyncTask.cancel keeps a running lookup's onPostExecute from running after the screen is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Repeat choices need a playlist; without one they fall through to the superclass. The shuffle
     * choices apply their mode but leave handled false, so the item is still passed to the
     * superclass and the method returns whatever it returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Playlist.RepeatMode mode = null;
        Playlist.ShuffleMode shuffleMode = null;
        Intent share = null;
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio348957.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text prefers the service's now-playing text, unless it is the no-track
            // text, and appends a remote item's uri. Without a prepared service it comes from the
            // playlist's current item, and failing both, the app name fills the format.
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title)
                        ;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem thisItem = playlist.getCurrentItem();
                    listeningText = getListeningText(thisItem);
                }
                if (listeningText.length() == 0 || listeningText.equals(getString(R.string.listening_to, ""))) {
                    // No item
                    listeningText = getString(R.string.listening_to,
                            AppNames.getName(
                                    this,
                                    lastLocation
                            )
                    );
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(share);
                handled = true;
                break;
            default:
                break;
        }
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        if (handled == true) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list scroll position whenever the screen leaves the foreground, and clears the
     * configuration-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills the title and shows each of the artist, album, year, status and
     * description sections (heading, divider line and text) only when its text is non-empty. For
     * the status dialog, starts the metadata lookup for pendingItem using the task suited to the
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Prepare dialog for use.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView infoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (infoTitleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    infoTitleView.setText(trackInfoTitle);
                } else {
                    // An empty title falls back to the no-title string.
                    infoTitleView.setText(R.string.track_has_no_title);
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 for a fresh result and the saved offset after
                        // recreation.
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
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_STATUS) {
            // Prepare dialog for use.
            AudioItem thisItem = pendingItem;
            // No lookup starts without an item; a runnable is posted to the handler and the method
            // returns.
            if (thisItem == null) {
                if (handler != null) {
                    handler.post(new Audio348957$19(Audio348957.this));
                }
                return;
            }
            // For a live stream, a uri other than lastBadHtml is queried with MetadataFetchTask,
            // while the recorded one gets the empty result at once, which opens the info dialog
            // with a blank status.
            if (thisItem.type.isLiveStream()) {
                if (isNewHtml(thisItem.uri) == true) {
                    pendingItem = thisItem;
                    Audio348957$16 callback = new Audio348957$16(Audio348957.this, thisItem);
                    MetadataFetchTask downloader = new MetadataFetchTask(callback);
                    infoTask = downloader;
                    downloader.execute(new String[]{thisItem.uri});
                } else {
                    showTrackInfo(thisItem, ResultItem.empty());
                }
                return;
            }
            pendingItem = thisItem;
            Audio348957$17 callback = new Audio348957$17(Audio348957.this, thisItem);
            // It looks like an asset item.
            if (thisItem.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                infoTask = assetTask;
                try {
                    String uri = thisItem.uri;
                    // Asset paths are relative to the playlist's folder, or to Audio348957 when
                    // there is no playlist, so folder Audio348957 and uri a.mp3 open
                    // Audio348957/a.mp3. A null or empty folder leaves the uri as it is.
                    String folder = playlist != null ? playlist.folder : "Audio348957";
                    if (folder != null && !"".equals(folder)) {
                        uri = folder + "/" + uri;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(uri);
                    assetTask.execute(new AssetFileDescriptor[]{afd});
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(
                                new Audio348957$18(Audio348957.this, thisItem)
                        );
                    }
                }
                return;
            }
            // Any other item is read from its uri by StreamMetadataTask.
            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
            infoTask = streamTask;
            streamTask.execute(new String[]{thisItem.uri});
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes every time the
     * menu opens, since the indicator buttons can also change those modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each storage request code maps to its RingtoneManager type and, when granted, applies it to
     * the stored track index; a cancelled request arrives with empty arrays and does nothing. The
     * pending request is cleared whatever the outcome, including for codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When the screen returns with an expandable playlist, ads are refreshed; a list whose manager
     * status is EXPANDED is expanded again, and a SAVED one is reloaded with the one-day age
     * limit. Other statuses leave the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio348957_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long ageMillis = 24 * 60 * 60 * 1000;
                    loadPlaylist(ageMillis);
                }
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; the next onPause
     * clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores. pendingItem is written only while a lookup is in
     * progress, and the dialog scroll offset only while the info dialog is showing, read from its
     * live ScrollView.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("PendingPermissionType", pendingRequestCode);
        savedInstanceState.putInt("PendingPermissionItem", pendingRingtoneType);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is already bound or requested, binds the cache service
     * every time, and registers the three receivers once per start. updateSeekBar then draws the
     * controls from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null,
                    Audio348957.this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is made on every start, matched by the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Listen for broadcasts from service
        if (audioReceiver == null) {
            IntentFilter audioFilter = new
                    IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new
                    IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new
                    IntentFilter("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache task, unbinds both services and unregisters the receivers. Dropping titleView and
     * seekBar makes the next updateSeekBar or setTrackTitle look the views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio348957_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested also counts here, so a binding whose connection never arrived is still
        // released.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        hideRefreshAction();
    }

    /**
     * A color of -1 means no swatch colour, so the control bar background is left as it is; the
     * text colour always goes to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Routes taps on the control bar by view id; actions that need the service do nothing until it
     * is bound.
     */
    @Override
    public void onClick(View target) {
        if (target == null) {
            return;
        }
        int id = target.getId();
        if (id == R.id.play) {
            // Play hands this screen's playlist to the service and plays its current index, or 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio348957.this, audioService.getClass());
                int index = playlist == null ? 0 : playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio348957.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio348957.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another list, previous and next only move this list's cursor
            // and redraw the rows; nothing plays.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio348957.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio348957.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances the repeat cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
            // a toast naming the new mode.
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
            }
        }
    }

    /**
     * Looks up the seek bar on every call and enables it only while the service plays this list.
     * With a prepared player it sets the range to the duration, fills the elapsed and total times
     * (0:00 for -1), sets the title if the title view was dropped, and starts progressUpdater
     * while playing; an unprepared player shows position 0. The play and pause buttons follow.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Each call installs a new listener. Only user drags seek, and only while this list is
            // playing; the elapsed text follows a drag whenever the service is present.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Of the two buttons found, pause is visible only when isPlaying is true and the service plays
     * this list, and play is visible otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean willPlay = false;
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                willPlay = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (willPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (willPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A row tap plays that row, the same path as context groups 14 and 15.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        seekToPosition(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu: the group id names the action and the item id is the row
     * index, both read back in onContextItemSelected. Invalid indexes get no menu, and a null item
     * gets the generic header with no info entry. The ringtone entry also requires a phone radio.
     */
    @Override
    public void onItemLongClick(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        if (ringtoneEnabled && isTelephonyIdle()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    // True unless the device reports that it has no phone radio
    private boolean isTelephonyIdle() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reconciles the cache service's records with files on disk and with the player, off the main
     * thread. activity must be set before execute. doInBackground returns true when any record
     * changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio348957 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Default return
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean dataEnabled = NetworkState.isConnected();
                boolean wifiEnabled = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isList = activity.playlist.isSameList(
                            activity.audioService.getPlaylist()
                    );
                    // When the service plays another list, every item is compared against
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = isList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Iterate over the list
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameItem(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded record whose file check does not find the file is
                            // marked not downloaded.
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                if (dataEnabled && activity.audioCacheService != null && uri != null
                                        && uri.length() > 0) {
                                    File file = new File(activity.audioCacheService.getFilePath(uri));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // On Wi-Fi, queued downloadable items start downloading without
                            // autoplay; records still marked playing or streaming that are not the
                            // current track are set back to STOPPED.
                            if (wifiEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isList || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's record mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused. A stopped player leaves it unchanged.
                        if (isList && isCurrent) {
                            // Set the state of the current item from the player's state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)
                                && activity.audioCacheService.getItem(uri).downloaded) {
                            boolean exists = false;
                            if (dataEnabled && activity.audioCacheService != null && uri != null
                                    && uri.length() > 0) {
                                File file = new File(activity.audioCacheService.getFilePath(uri));
                                if (file.exists()) {
                                    exists = true;
                                }
                            }
                            if (!exists) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object itemsChanged) {
            Boolean changed = (Boolean) itemsChanged;
            if (!isCancelled() && changed) {
                // Invalidate the list
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service plays this
     * list; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }
            // STATE_CHANGED carries the state as an enum name, translated with valueOf, which
            // throws for a name outside PlaybackState.
            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
                // Get extra data included in the Intent
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                // Translate
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Stopped resets the position and blanks the title, unless the title already
                    // reads the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While the player is stopped, new text blanks the title instead, unless the
                    // title shows the no-track text.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Tell the user what went wrong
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's outcomes. A loaded or expanded list replaces this screen's playlist,
     * a list that could not be loaded triggers an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replacePlaylist is decided before playlist is replaced, so the service's list is
                // compared with the old one: the service takes the new list only if it had none or
                // held this screen's list.
                boolean replacePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameList(playlist)) {
                        replacePlaylist = true;
                    }
                }
                // The modes come from the preferences, so the user's stored choices override
                // whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio348957_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // We use the repeat modes we already have
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Set the playlist on the audioService we're bound to
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was loaded, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameList(playlist)) {
                        replacePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio348957_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // We use the repeat modes we already have
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Set the playlist on the audioService we're bound to
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress hides whether or not a list came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app822050.Audio348957.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
}
