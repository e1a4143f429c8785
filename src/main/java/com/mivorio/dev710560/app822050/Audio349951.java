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

public class Audio349951 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener, View.OnClickListener {

    private static boolean enabled = true;

    /**
     * Passed to AppNameHelper.getAppName when share text would otherwise be empty; the value is
     * handed over unchanged and nothing in this class changes it.
     */
    int appNameIndex = -1;

    //region Playlists
    private static final String PLAYLIST_FILENAME = "Audio349951_playlist.json";
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences(), which savePreferences and refreshList use for the list scroll
     * position and playback state.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev710560.app822050.AudioActivity";
    /**
     * Shuffle and repeat modes are stored as enum name() strings and read back with valueOf.
     * Renaming a ShuffleMode or RepeatMode constant therefore makes a stored value throw
     * IllegalArgumentException in getShuffleMode or getRepeatMode.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Zero is used both as the seek bar's reset progress and as the position passed to seekTo and
     * setProgress when a track's progress is cleared.
     */
    public final static int POSITION_NONE = 0;
    //endregion

    private static ParentActivityChecker parentActivityChecker = new ParentActivityChecker();

    //region Playlist UI
    protected RecyclerView recyclerView;
    /**
     * Kept so refreshList can restore the first visible row saved by savePreferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next service connection or refreshList call starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when refresh progress should show before the options menu exists; onCreateOptionsMenu
     * checks it and shows the progress once refreshMenuItem is available.
     */
    private boolean progressPending;
    /**
     * The refresh action item whose action view is expanded to show progress; it stays null when
     * the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * selects the load and expand path in onCreate, onRestart and onStop instead of building the
     * playlist in place.
     */
    private boolean playlistExpandable;
    //endregion

    //region Track title
    private String statusText;
    /**
     * Cached title view. It is nulled in onStop and playTrack so the next setTrackTitle looks it
     * up again, and updateSeekBar treats null as a sign that the title may be stale.
     */
    private TextView titleView;
    //endregion

    //region Track info variables
    boolean showingTrackInfo;
    /**
     * Scroll offset of the results dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoStatus infoTask;
    /**
     * URL of the last stream whose info lookup came back empty. isNewHtml compares against it so
     * the same stream is not fetched again. It is written from a posted runnable and read in
     * onPrepareDialog, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    // Progress dialog fields
    AudioItem trackInfoItem;

    // Results dialog fields
    private View trackInfoView;
    /**
     * The trackInfo* strings are filled in before showDialog(DIALOG_RESULTS_REF) and read by
     * onPrepareDialog; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    //endregion

    private static final int DIALOG_RESULTS_REF = 2;
    private static final int DIALOG_PROGRESS_REF = 3;
    /**
     * Last background colour received from onToolbarSwatchReady for the music controls bar.
     */
    private int toolbarColor;

    //region Runtime permissions variables
    private int permissionType = -1;
    /**
     * Row index of the pending set-as-sound action. It is paired with permissionType, which holds
     * 1 for ringtone, 2 for notification or 3 for alarm; -1 in either means nothing is pending.
     * The same 1 to 3 values serve as context menu group ids and permission request codes.
     */
    private int permissionItemIndex = -1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SYS_WRITE = 50;
    //endregion

    //region Player type
    private PlayerType playerType = PlayerType.STREAM;
    //endregion

    //region Playlist manager
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist this screen shows. It may be the same instance the service plays when
     * onServiceConnected adopts the service's playlist.
     */
    private Playlist playlist;
    //endregion

    private AudioService audioService;
    /**
     * Set while the cache service is bound and cleared in onStop; every use checks it for null
     * first.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    //region Track info loader
    private TrackInfoLoader trackInfoLoader;
    //endregion

    private Toast toast = null;
    /**
     * Both colours are overwritten by applyColors, which onCreate calls, and again whenever the
     * toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * True from bindService until the connection is unbound in onStop. Together with serviceBound
     * it stops onStart from binding twice.
     */
    private boolean serviceBinding = false;

    //region Context menu flags
    private boolean ringtoneEnabled = false;
    /**
     * None of the context menu flags is changed anywhere in this class, so with these values the
     * row menu offers only track info and share.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    //endregion

    //region Share flag
    private boolean shareOptionEnabled = true;
    //endregion

    //region Header view references
    private ImageButton playButton;
    /**
     * Play and pause share one slot in the controls bar; updatePlayPauseButtons keeps exactly one
     * of them visible.
     */
    private ImageButton pauseButton;
    //endregion

    //region Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both receivers are created and registered in onStart and unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    //endregion

    //region Playback service connection
    private boolean serviceBound = false;
    /**
     * Connection to the playback service. The binder is unwrapped into the AudioService instance,
     * then the UI and the playlist are brought in line with what the service is already doing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a BinderWrapper; any other IBinder type throws
            // ClassCastException here.
            BinderWrapper binder = (BinderWrapper) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            //region Sync UI with our service's current state
            updateSeekBar();

            // Handle blink state
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            //endregion

            if (playlist != null) {
                //region Update service playlist, or our playlist if it matches the service's
                if (audioService != null) {
                    // An empty service takes our playlist. A service already playing the same list
                    // is adopted instead, so our current index and state come from it and the
                    // adapter shows the live instance; any other list is left alone.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                    } else {
                        if (playlist.isSameList(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setContinuePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    //region Handle pending refresh
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                    //endregion
                }
                //endregion
            }

            //region Update UI
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
            //endregion
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    //endregion

    //region Cache connection
    private boolean cacheBound;
    /**
     * Connection to the cache service. Once bound, it switches the service to this screen's own
     * cache file so entries stay separate per screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            BinderWrapper binder = (BinderWrapper) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio349951_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the info loader together with the cache binding.
            trackInfoLoader = null;
        }
    };
    //endregion

    //region Seek bar and progress
    private SeekBar seekBar;
    /**
     * Cached on first use by setCurrentTime and setTotalTime.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    //endregion

    //region Handler
    private final Handler handler = new Handler();
    //endregion

    //region Blinker
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        // Each tick flips the current time label between visible and invisible, so two ticks make
        // one blink. The stop paths in AudioServiceReceiver force it back to VISIBLE, because the
        // flag could be left at either value.
        @Override
        public final void run() {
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
     * Phase of the blink; it flips on every tick.
     */
    private boolean blinkOn = false;
    //endregion

    //region Progress updater
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and time label from the service once and reposts itself every
        // 1000 ms only while the service reports playing, so the loop ends by itself on pause or
        // stop. updateSeekBar starts it.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position yet, so the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    //endregion

    //region Detect rotation
    private int rotation = -1;
    //endregion

    private boolean retaining;

    /**
     * Return path from the system write-settings screen. If the permission was granted, the stored
     * action continues through applyWithPermission, which may still need the storage permission;
     * otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SYS_WRITE:
                if (canWriteSettings()) {
                    if (permissionType != -1 && permissionItemIndex != -1) {
                        applyWithPermission(permissionType, permissionItemIndex);
                    }
                } else {
                    permissionType = -1;
                    permissionItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds share text from a track. For title "Song", album "Best" and year "1999" the text is
     * "Song (Best, 1999)", with the URL appended after a space when isShareableUrl() is true. A
     * track with no title uses its URL alone. The result is always wrapped in
     * R.string.listening_to, so an empty item gives listening_to with "", which callers compare
     * against to detect that there is nothing to share.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String track = item.title;
                boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
                boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
                boolean hasYear = ((item.year != null) && (item.year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += item.album;
                        if (hasArtist) {
                            track += ", " + item.artist;
                        }
                        if (hasYear) {
                            track += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        track += item.artist;
                        if (hasYear) {
                            track += ", " + item.year;
                        }
                    } else if (hasYear) {
                        track += item.year;
                    }
                    track += ")";
                }
                if (item.isShareableUrl()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.url;
                }
                nowPlayingText = track;
            } else if ((item.url != null) && (item.url.length() > 0)) {
                nowPlayingText = item.url;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second permission step for set-as-sound. The type and row are stored first, so the answer to
     * the request, which arrives in onRequestPermissionsResult with the type as request code, can
     * finish the job. If storage access is already granted, the sound is set at once and the
     * pending state is cleared.
     */
    private void applyWithPermission(int type, int itemIndex) {
        permissionType = type;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1 to 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio349951.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear tracking variables for canceled permission
                                permissionType = -1;
                                permissionItemIndex = -1;
                                break;
                            default:
                                // Clear tracking variables for canceled permission
                                permissionType = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear tracking variables for canceled permission
                        permissionType = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the internal type to the RingtoneManager constant; the numbers match the
                // context menu group ids.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }
            permissionType = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Records the pending action and explains why the app needs to change system settings. OK
     * opens this package's page on the system write-settings screen, and the answer comes back
     * through onActivityResult with REQUEST_SYS_WRITE.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        permissionType = type;
        permissionItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                        startActivityForResult(intent, REQUEST_SYS_WRITE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear tracking variables for canceled permission
                        permissionType = -1;
                        permissionItemIndex = -1;
                        break;
                    default:
                        // Clear tracking variables for canceled permission
                        permissionType = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clear tracking variables for canceled permission
                permissionType = -1;
                permissionItemIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 the WRITE_SETTINGS permission is granted at install time, so there is
        // nothing to check and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone capable, and only PHONE_TYPE_NONE counts as a
        // device without a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. One Toast instance is reused, so a new message
        // replaces the text of the current one instead of queuing behind it.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //region Get track info dialog
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and kept until removeDialog. Content that
        // changes per track therefore belongs in onPrepareDialog, not here.
        switch (id) {
            case DIALOG_PROGRESS_REF:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the lookup and removes the dialog,
                        // so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_REF);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_RESULTS_REF:
                LayoutInflater trackInfoFactory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }
    //endregion

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For results it fills the dialog from the trackInfo* fields;
        // for progress it starts the lookup whose callback later dismisses the progress dialog and
        // shows the results.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_RESULTS_REF:
                // After recreation the dialog can be prepared again with no data to show; in that
                // case the view is left as it is.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                // A missing title is replaced by a placeholder string instead of hiding the row,
                // so the title row always shows.
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Every optional section has a heading, a divider line and a text view, and the
                // three are shown or hidden together; the same pattern repeats for album, year,
                // stream status and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status text is set only by showTrackInfo; the metadata path sets it
                // to "", which hides this section.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, because the
                        // ScrollView has no content height until the new text has been laid out.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS_REF:
                // Chooses how the info is looked up. Streams go through an HTTP Downloader unless
                // the URL is the last one that failed, asset tracks are read through an
                // AssetFileDescriptor, and other tracks go to StreamMetadataTask with their URL.
                // When trackInfoItem is null, for example after recreation with nothing pending,
                // the progress dialog is removed.
                final AudioItem pendingItem = trackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isStream()) {
                        if (isNewHtml(pendingItem.url)) {
                            // Save a reference to the track we're getting info for
                            this.trackInfoItem = pendingItem;

                            HttpTaskCallback httpCallback = new HttpTaskCallback() {
                                @Override
                                public void onResult(ResultItem result) {
                                    showTrackInfo(pendingItem, result);
                                }
                            };

                            Downloader downloader = new Downloader(httpCallback);
                            infoTask = downloader;
                            downloader.execute(new String[]{pendingItem.url});
                        } else {
                            // A stream that already came back empty gets an empty result without
                            // another network request.
                            showTrackInfo(pendingItem, ResultItem.empty());
                        }
                    } else {
                        // Save a reference to the track we're getting info for
                        this.trackInfoItem = pendingItem;

                        // Shared by the asset and URL metadata tasks: it clears the task state,
                        // dismisses the progress dialog and shows whatever tags were found.
                        MetadataTaskCallback callback = new MetadataTaskCallback() {
                            @Override
                            public void onResult(String title, String album, String artist, String year) {
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS_REF);
                                // An empty tag title falls back to the playlist title, so the
                                // results dialog has a real title whenever the playlist entry has
                                // one.
                                trackInfoTitle = ((title != null) && (title.length() > 0))
                                        ? title
                                        : pendingItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_RESULTS_REF);
                            }
                        };

                        if (pendingItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            this.infoTask = task;
                            try {
                                String filename = pendingItem.url;
                                // Asset paths are relative to the playlist folder, with
                                // "Audio349951" used when there is no playlist. For example, url
                                // "a.mp3" in folder "Audio349951" opens "Audio349951/a.mp3"; a
                                // null or empty folder leaves the url unchanged.
                                String folder = playlist != null ? playlist.folder : "Audio349951";
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(pendingItem, ResultItem.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{pendingItem.url});
                        }
                    }
                } else {
                    // The removal is posted so it runs after the current showDialog call has
                    // finished showing the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS_REF);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True only for a non-null URL that differs from the last stream whose lookup came back empty.
     */
    private boolean isNewHtml(String html) {
        if ((html != null) && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Ends a stream info lookup. The task state is cleared at once, and the dialog work is posted
     * through the handler so it runs on the handler's thread whatever thread delivered the result.
     */
    @SuppressWarnings("deprecation")
    private void showTrackInfo(final AudioItem item, final ResultItem trackInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    //region Dismiss progress dialog
                    removeDialog(DIALOG_PROGRESS_REF);
                    //endregion

                    //region Show results dialog
                    if ((trackInfo == null) || (trackInfo == ResultItem.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                                ? item.title + newLine + newLine + trackInfo.getSongTitle()
                                : item.title;

                        // The status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        String shoutcastInfo =
                                getString(trackInfo.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        shoutcastInfo += newLine +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastInfo += newLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastInfo += newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastInfo += newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    }
                    // The stream path has no tag fields, so artist, album and year are cleared so
                    // that onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_RESULTS_REF);
                    //endregion

                    if (item.type.isStream() && ((trackInfo == null) || (trackInfo == ResultItem.empty()))) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    //region Shuffle and repeat UI
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and
        // any other mode reset the drawable and use the inactive colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorToUse;
            switch (mode) {
                case SHUFFLE:
                    colorToUse = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = inactiveColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL when nothing is saved. The playlist and
     * service fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Applies the mode to our playlist and to the one the service plays, then saves it and shows
     * an optional toast. Turning shuffle on reshuffles our list, and it reshuffles the service's
     * list only when it is a different instance or order; a list that already has the same order
     * as ours is left alone, so a shared list is not shuffled twice. commit() writes
     * synchronously, so getShuffleMode sees the new value straight away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // Set shuffle mode for this instance
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set shuffle mode for playing instance if not same as our playlist
        if (audioService != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                playingPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        if (!playingPlaylist.hasSameOrder(playlist)) {
                            playingPlaylist.shuffle();
                        }
                    } else {
                        playingPlaylist.shuffle();
                    }
                }
            }
        }

        // Update UI
        updateShuffleButton(mode);
        // Save new mode to preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
        // with the active and inactive colour respectively, so only colour tells them apart.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int colorToUse;
            switch (mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorToUse = activeColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = activeColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToUse = inactiveColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same precedence as getShuffleMode: the stored preference, OFF when nothing is stored, and
     * the playlist and service values only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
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
     * Repeat goes to the service through its setter and to our playlist's field, is saved
     * synchronously, and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }
    //endregion

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when the service plays this screen's list; for any other list the
        // play button stays visible, so a tap hands our playlist to the service.
        showPause = showPause && isPlayingPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service's playlist is the same list as the one shown here; every broadcast
        // and seek bar update depends on this test.
        return (audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String url) {
        // The cache service resolves the URL to a local file path; an unbound service or an empty
        // URL counts as not available.
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Turns playback broadcasts into UI changes. Every broadcast is ignored while the service
     * plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        //region Constructor
        public AudioServiceReceiver() { }
        //endregion

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //region Exit if the service is not playing our playlist
            if (!isPlayingPlaylist()) {
                return;
            }
            //endregion

            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);

                // The state travels as an enum name, so an unknown name throws
                // IllegalArgumentException here.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title comes from the service, pause shows,
                    // blinking stops and the time resets to 0:00.
                    case Preparing:
                        //region Preparing: Clear UI
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkHelper != null) && (currentTimeView != null)) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(POSITION_NONE);
                        }
                        setCurrentTime("0:00");
                        //endregion
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        //region Stopped: Clear UI
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(POSITION_NONE);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkHelper != null) && (currentTimeView != null)) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the "no track" text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        //endregion
                        break;

                    // updateSeekBar sets the duration and restarts the one-second progress loop.
                    case Playing:
                        //region Playing: Show pause button and start animating progress updates
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkHelper != null) && (currentTimeView != null)) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        //endregion
                        break;

                    case Paused:
                        //region Paused: Show play button and blink the current time
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        //endregion
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so the rows reflect the new playback
                // state.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service move the bar and the label directly; a missing
                // extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", POSITION_NONE);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". While the service is stopped, a non-empty text
                // blanks the title unless the title already shows "no track", which matches the
                // Stopped branch above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title and stay until the next state or text
                // broadcast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        //region Constructor
        public SetRingtoneReceiver() { }
        //endregion

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        //region Constructor
        public AudioCacheServiceReceiver() { }
        //endregion

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void updateSeekBar() {
        // Looked up again on every call because onStop drops the reference. The bar is disabled,
        // and the method returns early, whenever the service is not playing our list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            // Duration and position are read only once the service reports a prepared track;
            // before that the bar just resets to 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                //region Check if update was missed and correct it
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                //endregion

                String label;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    label = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(POSITION_NONE);
                    label = "0:00";
                }
                setCurrentTime(label);

                int duration = audioService.getDuration();
                if (duration != -1) {
                    label = TimeFormatter.formatTime(duration);
                } else {
                    label = "0:00";
                }
                setTotalTime(label);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(POSITION_NONE);
            }
            // Seeks on every progress change made by the user, not only when the drag ends.
            // Changes made in code arrive with fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.formatTime(position));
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
            // The call leaves updatePlayPauseButtons to decide whether pause shows, based on
            // whether the service plays our list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTime(String currentTime) {
        // The view is looked up lazily and cached; if the layout has no such view, the call does
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    //region Event name for analytics
    private static String getEventName() {
        // Lower-cases the type, giving "audio_event".
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }
    //endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio349951_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The array resource lists the class names that count as parents of this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the control bar and the shuffle and repeat indicators; every playback action is an
     * intent sent to the service's own action strings.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands our playlist to the service and starts from our
                        // current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX",
                                playlist != null
                                        ? playlist.getCurrentIndex()
                                        : 0);
                        playIntent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // When the service plays our list, previous goes to the service; otherwise only
                // our playlist's cursor moves and the rows are redrawn.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Each tap steps OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        //region Play the selected track
        if (position < 0) {
            return;
        }
        playTrack(position);
        //endregion

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the row position, which
     * onContextItemSelected reads back. The ringtone entry also needs a phone-capable device.
     */
    @Override
    public final void onItemLongClick(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (isPhoneCapable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the row position carried in the item id; an item id of -1
     * means the item is not a row action. Besides the groups built in onItemLongClick it handles
     * 11 to 19: download, cancel download, delete, pause, stop, reset progress and play.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //region Get the position of the current item in the list
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        //endregion

        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound actions need the write-settings permission first; once it is granted,
            // applyWithPermission checks the storage permission and sets the sound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareContextEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            // A track with neither title nor URL yields the bare listening_to
                            // text, which is then replaced by the app name.
                            if (nowPlayingText.equals(getString(R.string.listening_to, ""))) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Storing the track and showing the progress dialog is enough to start the lookup,
                // which onPrepareDialog launches.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isStream();
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_PROGRESS_REF);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 11 and 12 both download; 11 also asks for autoplay. Streams and tracks that
            // are not downloadable are skipped. Without a bound cache service the request goes
            // through an intent instead of a direct call.
            case 11:
                // Fall-through
            case 12:
                //region Download option selected
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && (selectedItem.isDownloadable() && !selectedItem.type.isStream())) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.url, false, groupId == 11);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY",
                                    (groupId == 11));
                            startService(intent);
                        }
                        if (groupId == 11) {
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                //endregion
                return true;
            case 13:
                // Cancelling needs a bound cache service; without one the item is still reported
                // as handled.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                        return true;
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteAudio(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            case 16:
                // Pause and stop apply only when the row is the track the service is currently
                // playing from our list; either way the item is reported as handled.
                if (audioService != null) {
                    if ((playlist != null)
                            && playlist.isSameList(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            case 17:
                if (audioService != null) {
                    if ((playlist != null)
                            && playlist.isSameList(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;
            case 18:
                // Resets a track's saved progress. For the current track the service seeks to 0 as
                // well; for any other row only the cache entry is cleared, which needs the cache
                // service. Rows are redrawn after either.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean needsRefresh = false;
                        boolean isPlaylistMember =
                                playlist.isSameList(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isPlaylistMember) {
                            audioService.startIndex = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(POSITION_NONE);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(position), POSITION_NONE);
                            }
                            needsRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(position), POSITION_NONE);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                                return true;
                            }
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
     * The view setup here must finish before the playlist code runs, because refreshList and
     * setTrackTitle use the RecyclerView, the layout manager and the title view. State from a
     * previous instance is restored before the playlist is loaded, because the load's max age
     * depends on whether a track info dialog was involved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio349951_activity_title);

        //region Set up music controls toolbar
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        // With the inflated id set to NO_ID, the inflated controls keep the id from their own
        // layout.
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsViewStub.inflate();
            if (inflated == null) {
                // Hide the toolbar container
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes its clicks to onClick.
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
        //endregion

        //region Set up recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        //region Set up list layout manager
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //endregion
        //endregion

        boolean missedRedisplay = false;
        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a lookup was running when the activity was destroyed;
            // onPrepareDialog starts it again when the progress dialog is redisplayed.
            if (trackInfoItem != null) {
                missedRedisplay = true;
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
            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            permissionItemIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
        }

        //region Load or build playlist
        refreshPending = false;
        // If the manager is already loading, its broadcast will deliver the playlist. Otherwise an
        // expandable playlist is loaded from the saved file, with a maximum age of 86400000 ms
        // (one day), or 0 when a track info dialog was showing or pending. A plain playlist is
        // built in place from the resource arrays and shown at once.
        if (!Audio349951_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349951_track_types,
                    R.array.Audio349951_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(showingTrackInfo || missedRedisplay ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio349951/playlist_822050_710560_349951";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio349951_track_files,
                        R.array.Audio349951_track_titles,
                        R.array.Audio349951_track_descriptions,
                        R.array.Audio349951_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable flag is computed afresh only on a first
            // launch; after recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio349951_track_types,
                        R.array.Audio349951_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio349951_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        //endregion

        //region Take over volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //endregion

        //region Set up ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        //endregion

        //region Detect rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        //endregion

        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled and the service reference dropped, so late callbacks find no task
     * and no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable playlist, the manager's last status decides what to do:
        // EXPANDED expands again and SAVED reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio349951_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    //region Save preferences
    private void savePreferences() {
        // Saves the first fully visible row (0 when none is), and with a playlist also its
        // playback state and current index, in this activity's own preferences; refreshList
        // scrolls back to that row.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //endregion

    @Override
    protected void onStop() {
        // Undoes everything onStart set up. An expandable playlist is saved unless the manager is
        // already saving; the sync task is cancelled; both services are unbound and the receivers
        // unregistered; and cached views are dropped so the next onStart finds them again.
        super.onStop();

        if (playlistExpandable
                && !Audio349951_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinds without checking, matching the bindService call that onStart always makes.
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
        hideRefreshProgress();
    }

    //region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an action when enabled, and the refresh item exists only when the
        // playlist can be refreshed. A progress display requested before the menu existed is shown
        // now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            //region Show progress bar if expanding
            if (progressPending) {
                showRefreshProgress();
            }
            //endregion
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem currentShuffleItem = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (currentShuffleItem != null) {
                    currentShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatMenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentRepeatItem = repeatMenu.findItem(repeatMenuId);
                if (currentRepeatItem != null) {
                    currentRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position first, then asks the manager to expand again;
                // the result arrives through PLAYLIST_EXPANDED.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // Share prefers the service's now playing text plus the current item's shareable
                // URL, then our playlist's current item, and finally just the app name.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0 || nowPlayingText.equals(getString(R.string.listening_to, ""))) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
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
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item) ? true : false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionType = -1;
        permissionItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over a non-configuration instance, and reset in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("PendingPermissionType", permissionType);
        savedInstanceState.putInt("PendingPermissionItem", permissionItemIndex);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the scroll position even if the process is killed
        // afterwards.
        super.onPause();

        //region Persist list's scroll position
        savePreferences();
        //endregion

        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //region Get player type used during last use of our app
        playerType = PodcastPreferences.getPlayerType(this);
        //endregion

        //region Bind to the playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        //endregion

        //region Register broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
            // Broadcasts are matched on action and the default category.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter(
                    "com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistServiceFilter = new IntentFilter(
                    "com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistServiceFilter);
            }
        }
        //endregion

        //region Update button states, start seekbar updater
        updateSeekBar();
        //endregion
    }
    //endregion

    //region Apply theme colors
    private void applyColors(int color) {
        // -1 takes the active colour from the toolbar theme, keeping the previous colour if the
        // theme attribute is missing; any other value is used as is. The inactive colour is
        // derived from the active one when a theme exists and equals it otherwise. Transport icons
        // and time labels get the active colour, and the shuffle and repeat indicators the
        // inactive one.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.getThemeColors(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        //region General inactive color
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColors(this, toolbarThemeResId), activeColor);
        }
        //endregion

        //region Uncolored icons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
        //endregion
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // A background of -1 leaves the controls bar colour unchanged; the title colour always
        // re-tints the controls.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleColor);
    }
    //endregion

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by setAsSound are accepted; any other type
        // throws IllegalArgumentException.
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setAsSound(int itemIndex, int ringtoneType) {
        // Checks in order: external storage is mounted, a playlist exists, the row is valid, the
        // track is not a stream, and a ringtone needs a phone. Each failure shows its own toast,
        // and only when all pass is SetRingtoneService started with the item, its folder and the
        // type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Media isn't mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        //region Get item to set as sound and validate it
        AudioItem selectedItem = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist.isValidIndex(itemIndex)) {
            selectedItem = playlist.getItem(itemIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.type.isStream()) {
            // Streams can't be used for sounds
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            // Ringtones can't be used for wi-fi only devices
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        //endregion

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    private void playTrack(int position) {
        // The track is read from the adapter at the same position, so adapter rows must line up
        // with playlist indexes. If the service is not bound yet, the play intent is also used to
        // bind, and onServiceConnected finishes syncing the UI.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem =
                (recyclerAdapter != null)
                        ? (AudioItem) recyclerAdapter.getItem(position)
                        : null;
        if (selectedItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setContinuePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Dropping the title view makes updateSeekBar reapply the service's now playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void expandPlaylist() {
        // Builds an unexpanded playlist with the current modes and hands it to the manager through
        // its static slot, then starts EXPAND with the resource array ids and the file name. The
        // manager saves the result after expanding, and the expanded list comes back through
        // PLAYLIST_EXPANDED.
        Intent playlistServiceIntent = new Intent("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio349951_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio349951/playlist_822050_710560_349951";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        // Hand the playlist to be expanded to the playlist manager
        Audio349951_PlaylistManager.setLoadedPlaylist(
                expander.build());

        playlistServiceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio349951_track_files);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio349951_track_titles);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio349951_track_descriptions);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio349951_track_types);

        // Filename of the playlist on disk
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        playlistServiceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistServiceIntent);

        showRefreshProgress();
    }

    // Hands the given playlist to the playback service, keeping the current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service's list is not equivalent to ours, the service keeps its list unless it
        // is the same list as the new one. In that case the current track is found in the new
        // list, first as an item and then by URL, and becomes its current index. The new list also
        // takes the service's playback state before it is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs on a background thread to bring cache entries in line with the playlist and the
     * service. The activity field must be set before execute. The result is a Boolean telling
     * onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio349951 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null)
                    && (activity.cacheService != null)) {
                boolean canVerifyCache = NetworkState.canVerifyCache();
                boolean allowQueuedDownloads = NetworkState.canDownloadQueued();
                if (activity.audioService != null) {
                    boolean serviceHasThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem =
                            serviceHasThisPlaylist
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks for cancellation on each item, so cancelling in onStop ends
                    // the work early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.url;
                            boolean match = ai.matches(currentTrackItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Items whose files can't be confirmed on storage are no longer downloaded
                                if (cacheItem.isDownloaded
                                        && !(canVerifyCache && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (allowQueuedDownloads &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (ai.isDownloadable() && !ai.type.isStream()) {
                                        activity.cacheService.download(ai.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on any entry other than the
                                    // service's current track from this list is set to STOPPED.
                                    if (!serviceHasThisPlaylist || !match) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry copies the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (serviceHasThisPlaylist && match) {
                                AudioCacheService service = null;
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    service = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (service != null) {
                                    service.setStatus(url, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the downloaded flags are checked.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.url;
                            if (activity.cacheService.hasItem(url)
                                    && activity.cacheService.getItem(url).isDownloaded
                                    && !(canVerifyCache && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                // Rows are redrawn only when something changed and the task was not cancelled.
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Takes results from the playlist manager. LOADED and EXPANDED replace our playlist, keep the
     * stored modes, update the service and the UI, and for LOADED also save the file. NOT_LOADED
     * falls back to expanding, and an expand error hides the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //region Whether the service should receive our playlist
                boolean giveToService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameList(playlist))) {
                    giveToService = false;
                }
                //endregion

                //region Use the shuffle and repeat settings from the current UI
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                //endregion

                //region Take newly loaded playlist
                Playlist loadedPlaylist = Audio349951_PlaylistManager.getLoadedPlaylist();
                // Without a loaded playlist from the manager nothing changes, and the progress
                // display is left as it is.
                if (loadedPlaylist == null) {
                    return;
                }
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                //endregion

                //region Update service with new playlist data if currently playing
                updateServicePlaylist(playlist);
                //endregion

                //region Update UI
                refreshList();
                updateShuffleButton(getShuffleMode());
                updateRepeatButton(getRepeatMode());
                //endregion

                //region Save the new playlist to local cache
                savePlaylistFile();
                //endregion

                if (giveToService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                //region Update seek bar and buttons
                updateSeekBar();
                //endregion

                //region Handle blink state
                if (audioService != null) {
                    // A paused service playing our list blinks the time label, as in
                    // onServiceConnected.
                    if (isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
                //endregion
            } else if ("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again by expanding it.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //region Whether the service should receive our playlist
                boolean giveToService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameList(playlist))) {
                    giveToService = false;
                }
                //endregion

                //region Use the shuffle and repeat settings from the current UI
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                //endregion

                //region Take newly expanded playlist
                Playlist loadedPlaylist = Audio349951_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //region Update service with new playlist data if currently playing
                    updateServicePlaylist(playlist);
                    //endregion

                    //region Update UI
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    //endregion

                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                //endregion

                hideRefreshProgress();
            } else if ("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name; an unknown name throws
                // IllegalArgumentException.
                String status = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    /**
     * Asks the manager to load the saved playlist file, passing the maximum accepted age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeInMs) {
        Intent playlistServiceIntent = new Intent("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.action.LOAD", null,
                Audio349951.this, Audio349951_PlaylistManager.class);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMs);
        startService(playlistServiceIntent);
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the view is missing, so it can be saved and
        // restored with the instance state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the row saved by savePreferences. A pending refresh starts track 0 if the service is
        // stopped, or paused on a different list, and the flag is cleared either way.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio349951));
        } else {
            recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                ((PlaylistAdapter) recyclerAdapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleListPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleListPos);
            }
        }

        if (refreshPending && (playlist != null) && (audioService != null)) {
            boolean playingPlaylist = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    private void savePlaylistFile() {
        // The playlist goes through the manager's static slot before the SAVE intent, because the
        // intent carries only the file name.
        Intent playlistServiceIntent = new Intent("com.mivorio.dev710560.app822050.Audio349951.PlaylistManager.action.SAVE", null,
                Audio349951.this, Audio349951_PlaylistManager.class);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio349951_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistServiceIntent);
    }

    private void showRefreshProgress() {
        // Before the menu exists the request is only remembered, and onCreateOptionsMenu replays
        // it.
        progressPending = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshProgress() {
        // Collapses the refresh action view and clears any remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
}
