/*
 * Runs an Android activity that shows one playlist of audio tracks in a RecyclerView under a bar
 * of player controls, and drives playback through a bound AudioService and downloads through a
 * bound AudioCacheService. When the track list can be expanded, the playlist is not built here:
 * start intents ask Audio348932_PlaylistManager to load, expand or save it, and the result comes
 * back as a broadcast that replaces the shared playlist field and pushes it to the service.
 * Services are bound and receivers registered in onStart and released in onStop, so every handler
 * that uses audioService or audioCache has to allow for them being null. Setting a track as a
 * ringtone passes through the write-settings check, then the storage permission, then
 * SetRingtoneService, with pendingType and pendingIndex carrying the request across each prompt.
 * Track info is fetched by showing progress dialog 3, whose prepare step starts an async task
 * whose result fills the trackInfo fields and opens dialog 2.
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

public class Audio348932 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {
    /**
     * Index passed to AppNames.getName to get the app name that share text falls back to when a
     * track yields nothing to describe.
     */
    int appIndex = -1;

    /**
     * Last text put in the track-title view, kept even when the view is missing, saved across
     * recreation and compared with the no_track string by the service receiver.
     */
    private String statusText;

    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();
    /**
     * The trackInfo fields hold what dialog 2 shows; they are filled by the metadata callback or
     * by fillTrackInfo and saved in onSaveInstanceState, so the dialog can be rebuilt after
     * rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info scroll view; saved only while the dialog is showing, reset
     * to 0 for new stream info, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way, and when saved it
     * makes onCreate load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoStatus trackInfoTask;
    /**
     * Type and playlist position of a ringtone request waiting on a permission prompt; type 1, 2
     * and 3 mean ringtone, notification and alarm, and -1 means nothing is pending. The type also
     * serves as the permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * File name of the last live stream whose info lookup returned no result; isNewSource checks
     * it so that stream is not downloaded again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager service (load, expand, save)
     * rather than being built straight from resource arrays in onCreate.
     */
    private boolean playlistExpandable = false;
    /**
     * When set, the next refreshList or player-service connection starts playback from track 0 and
     * then clears the flag.
     */
    private boolean refreshPending = false;
    private boolean retainingConfig = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is created, or when the menu
     * dropped it because no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before refreshItem existed;
     * onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction = false;
    /**
     * True while the track-info dialog is meant to be on screen; onPrepareDialog fills it only
     * when this is set, and it is saved so a recreated activity can show it again.
     */
    boolean showingTrackInfo = false;
    private Playlist playlist = null;
    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Starting colors used until applyColors works out the theme colors; inactiveColor begins
     * equal to activeColor.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = activeColor;

    /**
     * Bound playback service; stays null until playerConnection connects and is cleared in
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind that has been requested but not yet connected, so onStart does
     * not bind twice; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each receiver is non-null only while registered; onStart registers a receiver only if its
     * field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Gate both the long-press menu entries and the matching context-item handlers; a disabled
     * flag hides the entry and makes its group a no-op.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;

    /**
     * Current phase of the blinking time display, flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler for the thread that builds the activity, used to post toasts and the track-info
     * result onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Root of the inflated track-info layout; onCreateDialog sets it and onPrepareDialog and
     * onSaveInstanceState look up views inside it.
     */
    private View trackInfoView;

    private boolean cacheBound;
    /**
     * Bound cache service; null when unbound, in which case download and delete requests go out as
     * start intents.
     */
    private AudioCacheService audioCache;

    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True only when the service is bound and its playlist is the same playlist as the one shown
     * here; transport actions, the seek bar and the service receiver all depend on this.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Second step of the ringtone flow. It records the request, then either starts it at once when
     * storage write is granted, or asks for the permission, through a rationale dialog when the
     * system says one should be shown.
     */
    private void checkStoragePermission(int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            boolean doPermit;
            // With a rationale the request is sent only when the user presses OK, and its request
            // code is pendingType, so onRequestPermissionsResult can map the grant back to a
            // ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                doPermit = false;

                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio348932.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType
                                );
                                break;

                            // Declining or any other button drops the pending request, so a later
                            // grant cannot act on a stale position.
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirm(getString(R.string.file_save_permission_request), ok, cancel);

            } else {
                doPermit = true;
            }
            // No rationale needed: request straight away with the type as request code.
            if (doPermit) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        }
        else {
            // Permission already held: 1 maps to RingtoneManager.TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other type does nothing, and the pending
            // state is cleared either way.
            switch (type) {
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
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return this.getString(R.string.Audio348932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of activities counted as parents come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        // Delegates to the shared static checker with the key "material".
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request code 50 is the system write-settings screen opened by requestWriteSettings. The
        // result code is not used; canWriteSettings is checked again, and if access is now granted
        // and a request is pending, the flow moves on to the storage permission step, otherwise
        // the pending request is dropped.
        if(requestCode == 50){
            if(canWriteSettings()){
                if(pendingType != -1 && pendingIndex != -1){
                    checkStoragePermission(pendingType, pendingIndex);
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

    @Override
    public void onClick(View view) {
        // Dispatches the control bar's buttons by view id; every play, pause and stop action is a
        // start intent to the service class, so nothing happens while the service is not bound.
        if(null == view){
            return;
        }
        switch(view.getId()){

            case R.id.play:
                if(audioService != null){
                    // Hands the shown playlist to the service before playing, so Play works even
                    // when the service held another list; the start index is the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio348932.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if(audioService != null){
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio348932.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if(audioService != null){
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio348932.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service is playing this list, previous is left to the service;
                // otherwise only the list's cursor moves and the rows are redrawn so the highlight
                // shifts, with no playback started.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio348932.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev710560.app822050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio348932.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        // Manual advance, the same mode the service's next action would stand for;
                        // the list is redrawn afterwards to move the highlight.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev710560.app822050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state. The message variable is reused by
                // the repeat case below.
                int message;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = R.string.audio_shuffle_is_on;
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    message = R.string.audio_shuffle_is_off;
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(shuffleMode, getString(message));
                break;

            case R.id.indicator_repeat:
                // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unknown mode leaves
                // message 0, which skips the update.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = R.string.repeating_current_song;
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = R.string.repeating_all_songs;
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = R.string.repeat_is_off;
                        break;

                    default:
                        message = 0;
                        break;
                }

                if (message != 0) {
                    setRepeatMode(repeatMode, getString(message));
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // The item id carries the playlist position and the group id picks the action, as set up
        // in onItemLongClick (and by the adapter for groups 11 to 19). Position -1 and unknown
        // groups go to super; group 6 is track info and is handled in the final else branch.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent;

                switch (groupId) {
                    // set as ringtone
                    case 1:
                        // Ringtone, notification and alarm follow one pattern: if the app may
                        // write system settings, go on to the storage permission step, otherwise
                        // ask for write-settings first. Both paths record the type and position in
                        // pendingType and pendingIndex.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(1, position);
                            }
                            else {
                                requestWriteSettings(1, position);
                            }
                        }
                        break;

                    // set as notification sound
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(2, position);
                            }
                            else {
                                requestWriteSettings(2, position);
                            }
                        }
                        break;

                    // set as alarm sound
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(3, position);
                            }
                            else {
                                requestWriteSettings(3, position);
                            }
                        }
                        break;

                    // share the track
                    case 4:
                        if (shareAllowed) {
                            intent = null;
                            if(playlist != null) {
                                final AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // describeTrack wraps its text in the listening_to string; a
                                    // result equal to listening_to with an empty argument means
                                    // the item has neither title nor file name, so the app name is
                                    // used instead.
                                    String text = describeTrack(audioItem);
                                    String info;
                                    if (text.equals(getString(R.string.listening_to, ""))) {
                                        String appName = AppNames.getName(Audio348932.this, appIndex);
                                        info = getString(R.string.listening_to, appName);
                                    } else {
                                        info = text;
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, info);
                                } else {
                                    Toast.makeText(this, com.mivorio.dev710560.app822050.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(this, com.mivorio.dev710560.app822050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // download and play
                    case 11:
                        // Download and autoplay, only for downloadable items that are not live
                        // streams. The bound cache is called directly when it is available;
                        // otherwise a DOWNLOAD start intent carries the same file name with
                        // AUTOPLAY true. The last download argument is true here and false in
                        // group 12, matching the AUTOPLAY extra.
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLive()) {
                                if(audioCache != null) {
                                    audioCache.download(audioItem.fileName, false, true);
                                }
                                else{
                                    intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.fileName);
                                    intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;

                    // download without playing
                    case 12:
                        // Same as group 11 but with autoplay off in both the direct call and the
                        // intent extra.
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLive()) {
                                if(audioCache != null) {
                                    audioCache.download(audioItem.fileName, false, false);
                                }
                                else{
                                    intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.fileName);
                                    intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // cancel a download
                    case 13:
                        // Cancel works only through the bound cache; with no cache bound there is
                        // no intent fallback, so the request is ignored.
                        if(playlist != null && audioCache != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCache.cancelDownload(audioItem.fileName);
                            }
                        }
                        break;

                    // play the selected track
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the selected row.
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // pause the selected track
                    case 16:
                        // Pause and stop act only when the service is playing this playlist and
                        // the row is playable; auto play is turned off first so the service does
                        // not move on to another track on its own.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    // stop the selected track
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    // start the selected track over
                    case 18:
                        // Start over: if the service is playing this list, seek to 0 and zero the
                        // stored progress for the track's path; if not, only the stored progress
                        // is zeroed, which needs the cache bound. The rows are redrawn only when
                        // one of these ran.
                        if (audioService != null && playlist != null) {
                            boolean shouldStartOver = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCache != null) {
                                    audioCache.setProgress(playlist.getPath(position), 0);
                                }
                                shouldStartOver = true;
                            }
                            else if (audioCache != null) {
                                audioCache.setProgress(playlist.getPath(position), 0);
                                shouldStartOver = true;
                            }
                            if (shouldStartOver) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // remove a downloaded file
                    case 19:
                        // Delete the cached file directly through the bound cache, or through a
                        // DELETE start intent to the cache service when unbound.
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if(audioCache != null) {
                                    audioCache.deleteAudio(audioItem.fileName);
                                }
                                else{
                                    intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.fileName);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // track info
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.playerType.isLive();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private static String getEventName(){
        String audio = "Audio";
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        String event = audio.toLowerCase() + "_event";
        return event;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated and the buttons wired before the list and
        // saved state are set up, and the playlist is loaded or built only after the saved flags
        // are restored, because those flags change the load request.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio348932_activity_title);
        // The control bar lives in a ViewStub; setInflatedId(-1) lets the inflated root keep the
        // id from its own layout, and the stub is hidden if nothing was inflated.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(null != musicControls){
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if(null == inflated){
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and looked up only when null, the same lazy pattern
        // updatePlayPause uses.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(Audio348932.this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(Audio348932.this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if(prev != null){
            prev.setOnClickListener(Audio348932.this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if(next != null){
            next.setOnClickListener(Audio348932.this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view is required; its lookup is not null-checked.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev710560.app822050.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio348932.this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isTrackInfoTaskRunning = false;
        if (null != savedInstanceState) {
            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means an info fetch was running when the activity was torn down.
            if (trackInfoItem != null) {
                isTrackInfoTaskRunning = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title text back into the control bar.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 as the default keeps "nothing pending" when the keys are missing.
            pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
        }

        // Never carried over from a previous instance.
        refreshPending = false;
        // If the manager is already loading (for example after a rotation), its PLAYLIST_LOADED
        // broadcast will deliver the list; otherwise the list is requested or built now.
        if(!Audio348932_PlaylistManager.isLoading(this)) {
            // load the playlist from the file
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev710560.app822050.R.array.Audio348932_track_types, com.mivorio.dev710560.app822050.R.array.Audio348932_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the allowed age of the saved playlist file; while track
                // info is showing or being fetched, 0 is passed instead.
                long maxAge = showingTrackInfo || isTrackInfoTaskRunning ? 0 : 86400000;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable list is built in place from the four resource arrays with the
                // stored shuffle and repeat modes and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio348932/playlist_822050_710560_348932";
                Playlist.PlaylistExpander configured = expander.configure(this,
                        com.mivorio.dev710560.app822050.R.array.Audio348932_track_files, com.mivorio.dev710560.app822050.R.array.Audio348932_track_titles,
                        com.mivorio.dev710560.app822050.R.array.Audio348932_track_descriptions, com.mivorio.dev710560.app822050.R.array.Audio348932_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.className = this.getClass().getName();
                playlist = configured.build();
                refreshList();
            }
        } else {
            // A fresh start while the manager is busy still works out whether the list is
            // expandable; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio348932_track_types, R.array.Audio348932_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress (deferred until the menu exists) while an expansion is
            // running.
            if (Audio348932_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        int adId = R.id.contentAdLayout;
        LinearLayout adLayout = (LinearLayout) findViewById(adId);
        AdHelper.showAd(this, adLayout);

        // Display rotation recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Pass in -1 to take the active color from the toolbar theme
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while it loads. Both are
        // managed dialogs, so onPrepareDialog runs each time they are shown and fills or starts
        // them.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)

                        // Set up the buttons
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

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch, forgets the item, and removes
                // the dialog so the next showDialog(3) builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar when shown; otherwise the item is removed from the
        // menu.
        if (showShare) {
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
        // The refresh action is kept only for expandable lists; keeping a reference lets
        // startRefreshProgress expand it, and a progress request made before the menu existed is
        // carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        int adId = R.id.contentAdLayout;
        LinearLayout adLayout = (LinearLayout)findViewById(adId);
        AdHelper.showAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference; the actual unbind happens
        // in onStop.
        super.onDestroy();

        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // handled decides whether super is consulted. The shuffle items apply their mode but leave
        // handled false, so super still gets those items and its answer is returned.
        boolean handled = false;
        switch (id) {

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat choices apply only when a playlist exists.
                if (playlist != null){
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null){
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null){
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Builds share text. While the service has a prepared track, it uses the service's
                // now-playing text (unless empty or equal to no_track) and appends the file name
                // of a remote track; otherwise it describes the playlist's current item. For
                // example, now-playing "Song A" on a remote item gives listening_to("Song A")
                // followed by a space and the file name.
                String info = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, text);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.isRemote())) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += currentTrack.fileName;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        info = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Empty text, or listening_to with an empty argument, falls back to listening_to
                // with the app name.
                if (info.length() == 0 || info.equals(getString(R.string.listening_to, ""))) {
                    String appName = AppNames.getName(Audio348932.this, appIndex);
                    info = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, then asks the manager to expand the list again;
                // the refresh action shows progress until PLAYLIST_EXPANDED or an expanding error
                // arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null){
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio348932.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists the scroll position, playback state and current track.
        savePreferences();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each section (artist, album, year, stream stats, description) shows its
        // heading, divider and text only when its value is non-empty and is hidden otherwise, so a
        // rebuilt dialog never keeps a stale section.
        if (id == 2) {
            // Nothing to fill if the dialog is not meant to be showing or the layout was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            else {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description is laid out;
                        // the offset is the one saved across recreation, or 0 for newly fetched
                        // info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3: starts the fetch for the item stored just before showDialog(3). With no
            // item, an error toast is posted.
            final AudioItem nextItem = trackInfoItem;
            if (nextItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio348932.this, R.string.error_getting_track_info, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            else {
                // Live streams are looked up with Downloader, unless this stream's last lookup
                // came back empty, in which case the dialog is shown at once with the empty
                // result. Both paths end in showTrackInfo.
                if (nextItem.playerType.isLive()) {
                    if (isNewSource(nextItem.fileName)) {
                        trackInfoItem = nextItem;
                        RequestCallback callback = new RequestCallback() {
                            @Override
                            public void onBadRequest(final String url) {
                            }

                            @Override
                            public void onRequestComplete(final ResultItem results) {
                                showTrackInfo(nextItem, results);
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{nextItem.fileName});
                    }
                    else {
                        showTrackInfo(nextItem, ResultItem.empty());
                    }
                    return;
                }
                trackInfoItem = nextItem;
                // For files and assets, the metadata callback closes the progress dialog and fills
                // the fields: a missing album or artist becomes "", a year of 0 or less becomes ""
                // (year 1999 becomes "1999"), a missing title falls back to the item's title, and
                // the description comes from the item.
                MetadataCallback callback = new MetadataCallback() {
                    @Override
                    public void onTaskComplete(ResultItem results) {
                        removeDialog(3);
                        trackInfoAlbum = results.album != null ? results.album : "";
                        trackInfoArtist = results.artist != null ? results.artist : "";
                        trackInfoYear = results.year > 0 ? Integer.toString(results.year) : "";
                        trackInfoTitle = results.title != null ? results.title : nextItem.title;
                        trackInfoShoutcast = "";
                        trackInfoDescription = nextItem.description;

                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    // A cancelled task clears the fetch state and closes the progress dialog.
                    @Override
                    public void onTaskCanceled() {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                };
                // Assets are opened by path: folder plus "/" plus file name, or the bare name when
                // the folder is null or empty; with no playlist the folder is "Audio348932". If
                // openFd fails, the fetch state is cleared and an error toast is posted.
                if(nextItem.isAsset()){
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String name = nextItem.fileName;
                        String folder = playlist != null ? playlist.folder : "Audio348932";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio348932.this, R.string.error_getting_track_info, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    return;
                }
                // Other items are read as streams from their file name.
                StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{nextItem.fileName});
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Checks the submenu entry that matches the stored shuffle mode each time the menu is
        // shown.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat submenu defaults to the off entry for any mode other than ONE_TRACK
                // or ALL_TRACKS.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pendingType values passed to requestPermissions; a grant
        // starts the stored request for pendingIndex, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, catches up with the manager's on-disk status on return: an
        // EXPANDED status triggers a new expansion, and a SAVED one reloads the file if it is no
        // older than 24 hours.
        if(playlistExpandable){
            AdHelper.resumeAds();
            PlaylistStatus status = Audio348932_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                // reload the saved playlist
                startPlaylistLoad(86400000);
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
        // Marks the activity as retaining across a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a fetch is running, so onCreate reads null otherwise.
        if (null != trackInfoItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("PendingPermissionType", pendingType);
        savedInstanceState.putInt("PendingPermissionItem", pendingIndex);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type from stored preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player with a START intent unless a bind is already active or pending;
        // playerConnection completes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            // Service state, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            // Playlist manager results (loaded, not loaded, saved, expanded, error) arrive here;
            // they drive the load-then-expand fallback.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so the seek bar is usually disabled until
        // playerConnection calls this again.
        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list through the manager unless a save is already running.
        if (playlistExpandable) {
            if (!Audio348932_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding, since a pending bind also has to be released.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        audioCache = null;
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
        // Nulling the cached title view makes the next updateProgress take the title from the
        // service again; the seek bar is looked up afresh, and nulling it also stops
        // progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground) {
        // -1 means no background color; the control bar keeps its color then, but the foreground
        // is still passed on.
        if (toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Pass along the foreground color
        applyColors(toolbarForeground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemLongClick(ContextMenu menu, int position) {
        // Builds the long-press menu: each entry's item id is the row position and its group id
        // the action that onContextItemSelected handles. Entries appear only for a valid index.
        if (playlist != null && playlist.hasIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Applies the given color to the player controls; -1 takes it from the toolbar theme.
    private void applyColors(int color) {
        // The active color comes from the toolbar theme when color is -1 (and stays unchanged if
        // the theme attribute does not resolve), or from the argument otherwise.
        int attr = com.mivorio.dev710560.app822050.R.attr.toolbar_theme;
        if (color == -1) {
            int res = ThemeUtils.resolveAttr(this, attr);
            if (res != 0) {
                activeColor = ThemeUtils.getBaseColor(ThemeUtils.getTheme(this, res));
            }
        }
        else {
            activeColor = color;
        }

        // make inactive color a version of activeColor that is tuned for the theme
        inactiveColor = activeColor;
        // The inactive color is a theme-specific tint of the active one; without the theme
        // attribute it equals the active color.
        int res = ThemeUtils.resolveAttr(this, attr);
        if (res != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getTheme(this, res), activeColor);
        }

        // Play, pause, prev, next and both time labels use the active color; the shuffle and
        // repeat indicators start inactive until their update methods recolor them for the current
        // mode.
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

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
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

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime check exists, so access counts as granted; from M on,
        // Settings.System.canWrite decides.
        boolean canAccess = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canAccess = Settings.System.canWrite(this);
        }
        return canAccess;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows progress on the refresh action, or defers it until the action exists.
    private void startRefreshProgress() {
        if (refreshItem != null) {
            // Expanding the refresh action's view shows the progress.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true; // started once the action is ready
        }
    }

    /**
     * Collapses the progress view and also drops a deferred start, so a menu created later does
     * not show progress again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, and
     * the track is not a live stream. A ringtone also needs telephony; notification and alarm
     * sounds do not. It then hands the item, its folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void startSetRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.hasIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.playerType.isLive()) {
                        // getTypeLabel accepts only the three RingtoneManager types that callers
                        // pass.
                        Toast.makeText(Audio348932.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent ringtoneIntent = new Intent(Audio348932.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up and caches the label on first use; the time setters do nothing if the layout lacks
     * the view.
     */
    private void setCurrentTimeText(String text){
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text){
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is set even when the view is missing, so the text survives through saved state.
     */
    private void setTrackTitle(String text){
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Null or empty text is ignored. The single Toast is reused, so a new message replaces the
     * text of the last one instead of adding another toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio348932.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel; the listener tells them apart by the which
     * argument, and dismissing the dialog goes to the cancel listener.
     */
    private void showConfirm(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Null, or the stream whose last lookup returned no result, gives false; any other source
     * gives true.
     */
    private boolean isNewSource(String source) {
        boolean newSource = (source != null);
        if (newSource) {
            if (source.equals(lastBadHtml)) {
                newSource = false;
            }
        }
        return newSource;
    }

    /**
     * Pause is shown only when the caller says the service can pause and the service is playing
     * this playlist; in all other cases Play is shown. Exactly one of the two buttons is visible
     * afterwards.
     */
    private void updatePlayPause(boolean canPause) {
        if (canPause) {
            canPause = isPlaybackActive();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of the ringtone flow when system settings are not writable: after confirmation it
     * opens the write-settings screen for this package with request code 50, and onActivityResult
     * carries on from there.
     */
    private void requestWriteSettings(int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirm(getString(R.string.write_settings_permission_request), ok, cancel);
    }

    /**
     * Hands a newly loaded list to the service without breaking playback. If the service has no
     * list, the new one is set directly. If the service's list is not equal to the shown one but
     * is the same playlist as the new one, the current index is moved to the service's track
     * (matched by item, then by file name). If it is a different playlist, the method returns and
     * the service is left alone.
     */
    private void applyPlaylist(Playlist playlistToApply) {
        if((null == audioService) || (null == playlistToApply)){
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if(null != serviceList) {
            Playlist.reset();

            if (!serviceList.isEqualTo(this.playlist)) {
                if (serviceList.isSameAs(playlistToApply)) {
                    int index = serviceList.getCurrentIndex();
                    // Re-matches the track when the service has no current index, or when its item
                    // at that index is not the track playing: for example, service index 3 but the
                    // playing track now sits at index 5 in the new list, so 5 is used.
                    if ((index == -1) || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlistToApply.indexOf(item);
                            if (index == -1) {
                                index = playlistToApply.indexOf(item.fileName);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (playlistToApply.hasIndex(index)) {
                        playlistToApply.setCurrentIndex(index);
                    }
                } else {
                    return;
                }
            }
            // The new list takes over the service's playback state before the service switches to
            // it.
            playlistToApply.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(playlistToApply);
        audioService.startIndex = 0;
    }

    /**
     * Moves the cursor, then plays only if the adapter has an item at that index and the service
     * is bound. The play intent carries TRACK_INDEX. If the service is not bound yet, the same
     * intent is used to bind; otherwise the progress display is refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio348932.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
            startService(intent);
            // Resetting the title view makes updateProgress show the new track's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    private void expandPlaylist() {
        // Gives the manager an expander configured with the playlist name, stored modes and class
        // name through its static setCurrentPlaylist, plus the resource array ids and the save
        // file name. Saving after expanding is requested, and the result arrives as
        // PLAYLIST_EXPANDED.
        Intent startIntent = new Intent("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio348932_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = "Audio348932/playlist_822050_710560_348932";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio348932_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio348932_track_files);
        startIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio348932_track_titles);
        startIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio348932_track_descriptions);
        startIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio348932_track_types);
        startIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio348932_playlist.json");
        startIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        // Save the playlist through the playlist manager service.
        Intent startIntent = new Intent("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.action.SAVE", null, this, Audio348932_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio348932_playlist.json");
        Audio348932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    private void startPlaylistLoad(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, in which case the
        // receiver falls back to expanding.
        Intent startIntent = new Intent("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.action.LOAD", null, this, Audio348932_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio348932_playlist.json");
        startIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    private void updateProgress() {
        // The seek bar is looked up on every call (onStop clears it) and stays disabled unless the
        // service is playing this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if(audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
                return;
            }
            else {
                seekBar.setEnabled(true);
            }

            int pos;
            // With a prepared track, the maximum is the duration and the progress is the position;
            // -1 means unknown and shows 0 and "0:00". The total-time label also falls back to
            // "0:00" when the duration is -1.
            if (audioService.isPrepared()) {
                int max = audioService.getDuration();
                seekBar.setMax(max);

                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                pos = audioService.getPosition();
                String time;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                time = "0:00";
                pos = audioService.getDuration();
                if (pos != -1) {
                    time = TimeFormatter.format(pos);
                }
                setTotalTimeText(time);

                // Starts the once-a-second progressUpdater only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                pos = 0;
                seekBar.setProgress(pos);
            }

            // Only user drags seek, and only on this playlist's playback; the current-time label
            // follows the drag in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlaybackActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            // Runs after the listener is set, so the play and pause buttons match the service
            // state whenever the seek bar exists.
            updatePlayPause(audioService.isPlaying());

        }
    }

    /**
     * Builds share text. A titled item gives "title (artist, album, year)" with only the parts
     * present, and a remote item gets a space and its file name appended. An untitled item gives
     * its file name, and an item with neither gives "". For example title "Song", subtitle "Band",
     * extra2 "1999" gives "Song (Band, 1999)". The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem info) {
        String mainPart = "";
        if (info != null) {
            String title = info.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = info.subtitle;
                String album = info.extra1;
                String year = info.extra2;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                mainPart = title;
                if (info.isRemote()) {
                    if (mainPart.length() > 0) {
                        mainPart += " ";
                    }
                    mainPart += info.fileName;
                }
            } else {
                String source = info.fileName;
                if ((source != null) && (source.length() > 0)) {
                    mainPart = info.fileName;
                }
            }
        }
        String text = getString(R.string.listening_to, mainPart);
        return text;
    }

    /**
     * Maps the three RingtoneManager types to their label strings; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int result = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    /**
     * Syncs both indicators with the stored modes.
     */
    private void updateShuffleAndRepeat() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void setContentView() {
        // Supplies the layout to the base class, which calls this hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * The adapter is created once with this activity as both click and long-click listener; later
     * calls only swap its playlist. The saved top row is then scrolled into view.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio348932));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
        // A pending autoplay plays track 0 if the service is idle, or paused on a different list;
        // it is cleared only once both the playlist and the service are there, otherwise it waits
        // for the service connection.
        if (refreshPending) {
            if (playlist != null && audioService != null) {
                boolean serviceSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !serviceSame)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // The first fully visible row is stored for refreshList; -1 (no row fully visible) is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are stored only when a
                        // playlist exists; commit writes synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, and stores
     * the mode's name under REPEAT_MODE so getRepeatMode returns it later. A null or empty message
     * (the menu path) shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shuffles the shown list when switching to SHUFFLE. The service's list gets the mode too, but
     * is shuffled separately only when there is no shown list or the two do not match, so a shared
     * list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.matches(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads REPEAT_MODE from shared preferences, defaulting to OFF. valueOf throws for a stored
     * name that is not a RepeatMode. Since valueOf never returns null, the playlist, service and
     * OFF fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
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
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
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

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;
            // SEQUENTIAL shows the plain shuffle icon in the inactive color; SHUFFLE keeps the
            // current drawable and uses the active color.
            switch (mode) {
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


    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            // OFF shows the plain repeat icon inactive; ONE_TRACK shows the repeat-one icon and
            // ALL_TRACKS the plain icon, both finishing with the active color from the SRC_IN
            // filter below.
            switch (mode) {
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
                    repeatImage.setColorFilter(ThemeUtils.getThemeColor(Audio348932.this, R.attr.colorPrimary));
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

    // Fills the track info fields from the item and the stream metadata.
    private void fillTrackInfo(AudioItem item, ResultItem results) {
        String scTitle;
        // The result is compared by reference with what ResultItem.empty() returns. A real result
        // puts the details two line breaks under the title and builds a stats block: online or
        // offline, then current and total listeners, peak, maximum and bitrate, one per line.
        if (results != null && results != ResultItem.empty()) {
            String newline = System.getProperty("line.separator");
            if (results.getDetails().length() > 0) {
                trackInfoTitle = item.title + newline + newline + results.getDetails();
            }
            else {
                trackInfoTitle = item.title;
            }
            scTitle = getString(results.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(results.currentListeners), Integer.valueOf(results.totalListeners))
                    + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(results.peakListeners))
                    + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(results.maxListeners))
                    + newline + getString(R.string.metadata_bitrate, Integer.valueOf(results.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            scTitle = "";
        }
        trackInfoShoutcast = scTitle;
        // Stream info has no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state right away, then posts the UI work to the handler because the
     * callback may not run on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ResultItem results) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, results);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A missing or empty result records the stream as bad, so the next request
                    // shows empty info without downloading.
                    if (results == null || results == ResultItem.empty()) {
                        lastBadHtml = item.fileName;
                    }
                }
            });
        }
    }

    /**
     * Background pass that brings cache entries into line with the playlist and player. The
     * activity field must be set before execute; the loops stop when cancelled, and the returned
     * Boolean says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio348932 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if((playlist != null) && (activity.audioCache != null)) {
                boolean shouldKeepCached = NetworkState.shouldKeepCached();
                boolean allowAutoDownload = NetworkState.allowsAutoDownload();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, a placeholder from
                    // AudioItem.createEmpty() is used as the current track.
                    AudioItem currentTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.createEmpty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String key = item.fileName;
                            final boolean isSameTrack = item.matches(currentTrack);
                            if (activity.audioCache.hasItem(key)) {
                                final CacheItem cacheItem = activity.audioCache.getItem(key);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only when cached files are
                                    // to be kept and the file exists at the cache path; otherwise
                                    // it is marked not downloaded.
                                    boolean shouldSetStatus = shouldKeepCached;
                                    if (shouldKeepCached) {
                                        shouldSetStatus = activity.audioCache != null && key != null && key.length() > 0 && (new File(activity.audioCache.getFilePath(key))).exists();
                                    }
                                    if (!shouldSetStatus) {
                                        activity.audioCache.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading when the network allows auto
                                // download and the item is downloadable and not live. Entries
                                // marked playing or streaming that are not the service's current
                                // track on this list are set to STOPPED.
                                if (allowAutoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.playerType.isLive()) {
                                        activity.audioCache.download(item.fileName, false, false);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isSameTrack)) {
                                    activity.audioCache.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (sameList && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCache.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String key = item.fileName;
                            if (activity.audioCache.hasItem(key) && activity.audioCache.getItem(key).downloaded) {
                                // Without a bound service, only the downloaded flags are checked,
                                // by the same keep-and-exists rule.
                                boolean hasLocalFile = shouldKeepCached;
                                if (hasLocalFile) {
                                    hasLocalFile = activity.audioCache != null && key != null && key.length() > 0 && (new File(activity.audioCache.getFilePath(key))).exists();
                                }
                                if (!hasLocalFile) {
                                    activity.audioCache.setDownloaded(key, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCache;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the rows only if something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a BinderWrapper whose reference holds the service instance.
            audioService = (AudioService) ((BinderWrapper) binder).reference.get();
            serviceBound = true;
            updateProgress();

            // A paused service starts the time display blinking, since no state broadcast will
            // arrive for a state that already holds.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // A service with no list, or an empty one, gets the shown list without autoplay. If
            // the service already holds the same playlist, the activity adopts the service's
            // instance, so both work on one object and the adapter shows it.
            if (null != playlist && null != audioService) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A pending autoplay starts track 0 once the service exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleAndRepeat();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCache = (AudioCacheService) ((BinderWrapper) binder).reference.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file.
            audioCache.switchCache("Audio348932_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the bound flag; audioCache itself is nulled in onStop.
            trackInfoLoader = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so another screen's playback does
            // not change these controls.
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                // else, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title, switches to Pause, stops blinking, and resets
                    // the position to 0.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPause(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the position, shows Play, stops blinking, and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPause(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole progress display, which also restarts the
                    // one-second updater.
                    case Playing:
                        updateProgress();
                        updatePlayPause(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows Play and starts the time display blinking.
                    case Paused:
                        updatePlayPause(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }
                // Redraws the rows after every state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when the seek bar exists, that is between
                // onStart and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formattedPosition = TimeFormatter.format(position);
                    setCurrentTimeText(formattedPosition);
                }
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text sent while the service is stopped is
                // blanked unless the title already reads no_track.
                String text = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String error = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Accepts both ringtone outcomes; neither branch changes the screen.
            if ("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // does the audio service have the old list?
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list comes from the manager's static holder. It takes the stored modes,
                // is reconciled with the service, shown, saved back, and pushed to the service if
                // the service held the old list. The time display blinks if this list is paused.
                Playlist managerPlaylist = Audio348932_PlaylistManager.getCurrentPlaylist();

                if(null != managerPlaylist) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleAndRepeat();

                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgress();

                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is expanded from the resource arrays.
                expandPlaylist(); // if no previous playlist could be loaded, then expand it
            }
            else if ("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // does the audio service have the old list?
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio348932_PlaylistManager.getCurrentPlaylist();
                if(null != managerPlaylist) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleAndRepeat();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once saved
            }
            else if ("com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must be a PlaylistStatus name. Only an expanding error
                    // needs action, to stop the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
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
     * Updates position and time once a second and reschedules itself only while playing. It stops
     * once playback stops, the service is gone, or onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String formattedPosition = TimeFormatter.format(pos);
                        setCurrentTimeText(formattedPosition);
                    }
                    else {
                        seekBar.setProgress(pos); // use unknown value, not 0
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Flashes the current time display on and off.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
            @Override
            public void run() {
                // Each tick flips visibility, and does nothing until the time label has been
                // looked up.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
    });
}
