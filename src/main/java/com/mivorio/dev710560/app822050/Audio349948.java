/*
 * Shows the activity's audio playlist in a RecyclerView above a panel of music controls, and
 * drives playback by sending action intents to a bound AudioService. The playlist comes from
 * Audio349948_PlaylistManager, either loaded from a JSON file or expanded from resource arrays;
 * the results return as broadcasts to PlaylistManagerReceiver, while playback state returns to
 * AudioServiceReceiver. Shuffle and repeat modes are persisted in SharedPreferences and copied
 * into both the local playlist and the service's playlist. Context-menu actions set tracks as
 * system sounds through SetRingtoneService, download or delete cached copies through
 * AudioCacheService, or show a metadata dialog. Both services are bound and all receivers
 * registered in onStart, then released in onStop.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.mivorio.dev710560.app822050.MetadataFetchTask.TrackInfoCallback;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the selection and context-menu listener
 * for PlaylistAdapter rows, so every user action on the list or the controls arrives at a method
 * of this class.
 */
public class Audio349948 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * A single checker is shared by every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentActivityChecker parentResolver = new MivorioActivity.ParentActivityChecker();

    /**
     * Resource id passed to TitleHelper.getTitle when a share message would otherwise be empty; -1
     * leaves the choice to TitleHelper.
     */
    int fallbackTitleRes = -1;

    /**
     * Created in onCreate; saveListState reads the first fully visible row from it and
     * refreshPlaylistView scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0, and that
     * consumer resets the flag so the start happens once; onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * Held only while the options menu keeps the refresh item (needRefresh); when null,
     * hideRefreshItem and showRefreshItem cannot touch the menu and only progressWhenReady records
     * the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index of a set-as-sound
     * request that is waiting on a permission prompt; -1 in either field means no request is
     * pending. The type also serves as the storage-permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * shown instead of stacking another toast.
     */
    private Toast toast = null;

    /**
     * Initial values only; applyThemeColors replaces both colours in onCreate and again when the
     * toolbar swatch arrives. Active controls use primaryColor and inactive mode indicators use
     * secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These flags gate both the context-menu entries built in onCreateTrackContextMenu and the
     * matching handlers in onContextItemSelected; of the three sound types none is enabled by
     * default, and only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action button or
     * removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resource arrays need expanding through the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads it, and it survives
     * recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set as soon as bindService is called for the player and before the connection is made, so
     * onStart does not bind twice; onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindPending = false;

    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStateListener cacheStateListener;

    /**
     * Builds the text for the toolbar share action. While the service has a prepared track, the
     * text is its now-playing text, wrapped in listening_to, plus the item URI when that URI can
     * be shared. Without a prepared track, the text comes from describeTrack of the playlist's
     * current row. If all of that yields nothing, the activity title is used. Example: now-playing
     * "Song A" and a shareable URI u give listening_to("Song A") + " " + u.
     */
    private void sendCurrentTrackToFriend() {
        String text = "";
        if (audioService != null && audioService.isPrepared())
        {
            String track = audioService.getNowPlayingText();
            // The no_track placeholder is the service's text when nothing is loaded, so it is
            // excluded from what gets shared.
            if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                text = getString(R.string.listening_to, track);
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasShareableUri())
            {
                // A separator is added only when there is already text in front of the URI, so a
                // URI with no title is not preceded by a space.
                if (text.length() > 0)
                    text += " ";
                text += currentItem.uri;
            }
        }
        else if (playlist != null)
        {
            // -1 means the playlist has no current track; the text then stays empty and the title
            // fallback below applies.
            int item = playlist.getCurrentIndex();
            if (item != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                text = describeTrack(currentItem);
            }
        }
        // describeTrack returns listening_to("") for an item with neither a title nor a URI, so
        // that exact string counts as empty too.
        if (text.length() == 0 || text.equals(getString(R.string.listening_to, "")))
            text = getString(R.string.listening_to, TitleHelper.getTitle(this, fallbackTitleRes));

        // The plain-text ACTION_SEND intent lets the user pick any app that accepts shared text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * Formats an item as "title (artist, album, year) uri", leaving out missing parts and leaving
     * out the parentheses when none of the three extra fields is present. Example: title "Intro",
     * artist "Band", no album, year "1999", with an unshareable URI gives "Intro (Band, 1999)".
     * Without a title, the URI alone is used. The result is always wrapped in the listening_to
     * format, so callers compare it with listening_to("") to detect an item that had nothing to
     * show.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
            boolean hasRecord = (audioItem.album != null && audioItem.album.length() > 0);
            boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
            // The parentheses are only opened when at least one of artist, album or year will fill
            // them, so a bare title carries no empty "()".
            if (hasArtist || hasRecord || hasYear) {
                title += " (";
                // Commas are placed before the second and third fields only, so whichever of
                // artist, album and year comes first never has a leading comma.
                if (hasArtist) {
                    title += audioItem.artist;
                    if (hasRecord) {
                        title += ", " + audioItem.album;
                    }
                    if (hasYear) {
                        title += ", " + audioItem.year;
                    }
                } else if (hasRecord) {
                    title += audioItem.album;
                    if (hasYear) {
                        title += ", " + audioItem.year;
                    }
                } else if (hasYear) {
                    title += audioItem.year;
                }
                title += ")";
            }
            // Only items whose URI passes hasShareableUri get the URI appended after the metadata.
            if (audioItem.hasShareableUri()) {
                if (title.length() > 0)
                    title += " ";
                title += audioItem.uri;
            }
            text = title;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            text = audioItem.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Carries out the set-as-sound action for type 1, 2 or 3 on the track at index once
     * WRITE_EXTERNAL_STORAGE is granted. The request is stored in pendingType and pendingIndex
     * first, so the permission callbacks can resume it. When the permission is missing, the method
     * returns after asking for it, and onRequestPermissionsResult finishes the job. When the
     * permission is already granted, the sound is set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // check permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, Android reports that a rationale should be shown; this
            // branch explains the need in a dialog before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The type is passed as the request code, so
                                        // onRequestPermissionsResult can switch on 1, 2 or 3 to
                                        // pick the RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio349948.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining the rationale abandons the request, so no
                                        // later permission result resumes it.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
                return; // action resumes after requesting permission
            } else {
                // Without a rationale, the system prompt is shown directly; the type again serves
                // as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return; // action resumes after requesting permission
            }
        }

        // can access external storage:
        switch (type) {
            // The context-menu group numbers map onto RingtoneManager types here; any other value
            // sets nothing and just clears the pending request.
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after a synchronous run, so a later permission result cannot replay this
        // request.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Receives the result of the storage-permission prompt. The request code is the sound type,
     * and pendingIndex names the track. A denial, or an empty result array (which the platform
     * reports for an interrupted request), sets nothing. The pending request is cleared in every
     * case, so it is attempted at most once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                // Codes outside 1 to 3 belong to other requests and go to the superclass
                // unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when requestWriteSettingsPermission opens the system
        // WRITE_SETTINGS screen. The permission is checked again with canWriteSettings rather than
        // trusting resultCode, and on success the stored request goes through
        // setSoundWithPermission, which may still ask for storage access.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // continue action that was denied because it required WRITE_SETTINGS:
                if (pendingType != -1 && pendingIndex != -1)
                    setSoundWithPermission(pendingType, pendingIndex);
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a two-button dialog with a single click listener for both buttons; the listener tells
     * them apart by the which argument. The cancel listener covers back-press and outside-touch
     * dismissal, which trigger neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts; both actions
     * are received but trigger no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here, for now
            } else if ("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here, for now
            }
        }
    }
    /**
     * Non-null only between registration in onStart and unregistration in onStop, so neither step
     * runs twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Validates the request and hands the copy work to SetRingtoneService. The checks run in
     * order: external storage is mounted, a playlist exists, the index is valid, the item is not a
     * live stream, and for ringtones the device has telephony. Each failed check shows a long
     * toast and stops. On success, the item, the playlist's asset folder and the RingtoneManager
     * type go into the service intent, and the outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        String mountState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mountState)) {

            AudioItem audioItem = null;
            if (playlist != null) {
                // An out-of-range index leaves audioItem null, which ends in the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // A live stream has no fixed file to install as a sound, so it is refused with
                    // the sound type named in the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone is refused there.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false only when the TelephonyManager reports PHONE_TYPE_NONE; when no
     * TelephonyManager is available, the device is treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for any
     * other value. setAsSound passes only the three types produced by setSoundWithPermission and
     * onRequestPermissionsResult.
     */
    private String getSoundTypeName(int soundType) {
        int res;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(res);
    }

    /**
     * Null or empty text shows nothing; otherwise the cached Toast is created on first use and its
     * text replaced, so repeated mode toggles update one toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Dispatches the control-panel buttons by view id. Play hands the local playlist to the
     * service and starts at the playlist's current index. Pause and stop forward the service's own
     * action strings. Previous and next go to the service only when it is playing this playlist;
     * otherwise they move the local cursor and redraw the list. Without a service, play, pause and
     * stop do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, the play request starts at index 0.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
                    // Player type 0 is the same value sent in onStart when binding to the service.
                    i.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.prev) {
                // isPlayingPlaylist also guarantees audioService is non-null here; when the
                // service holds a different playlist, the local cursor moves instead, so the
                // current track is not changed.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                else if (playlist != null) {
                    playlist.previous();
                    // The adapter is refreshed so the highlight follows the moved current index.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode rather than a playlist field, so it also
                // works before any playlist has loaded: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {// shuffle mode is Shuffle
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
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
    }

    /**
     * The playlist object is handed over through the manager's static setter rather than the
     * intent, so it must be set before startService; the manager writes it to
     * Audio349948_playlist.json and answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.action.SAVE", null,
                this, Audio349948_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349948_playlist.json");
        Audio349948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read Audio349948_playlist.json when it is not older than
     * maxAgeMillisecs. The answer arrives as PLAYLIST_LOADED, which adopts the stored playlist, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.action.LOAD", null,
                this, Audio349948_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349948_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    //==========================================================================================
    // PlaylistAdapter.ItemClickListener implementation:
    //==========================================================================================

    @Override
    public final void onTrackSelected(int index) {
        // Called by PlaylistAdapter when a row is tapped; a negative index such as -1 means no row
        // and is ignored.
        if (index < 0)
            return;

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //==========================================================================================
    // PlaylistAdapter.ContextMenuListener implementation:
    //==========================================================================================

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Builds a row's context menu. Each entry's group id selects the action in
        // onContextItemSelected, and its item id carries the row index. Track info (group 6) needs
        // an item at that index; the ringtone entry additionally needs telephony, matching the
        // refusal in setAsSound. An invalid index produces no entries.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Makes the row at index current and asks the service to play it. The local cursor moves even
     * when nothing can be played. The play intent runs only when the adapter yields an item and
     * the service exists. If the activity is not yet bound, the same intent is used to bind and
     * the method returns; onServiceConnected then sets up the seek bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
            startService(intent);
            // setupSeekBar reloads the now-playing title only when titleView is null, so clearing
            // it makes the next setup show the new track's title; setTrackTitle looks the view up
            // again.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            setupSeekBar();
        }
    }

    /**
     * Handles the row context menus: the item id is the row index and the group id is the action.
     * Groups 1 to 3 set a system sound after the WRITE_SETTINGS check, 4 shares the row, 6 opens
     * the track-info progress dialog, 11 and 12 download, 13 cancels a download, 19 deletes the
     * cached file, 14 and 15 play, 16 pauses, 17 stops, and 18 resets saved progress. Unknown
     * groups go to the superclass; a known group that breaks out without acting still returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int segmentIndex = item.getItemId();
        // A row index of INVALID_POSITION means the menu did not come from a playlist row.
        if (segmentIndex == AdapterView.INVALID_POSITION)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // playlist item context menu actions:

            case 1: // Ringtone
                if (ringtoneAllowed) {
                    // Without WRITE_SETTINGS, the request is parked and the system settings screen
                    // is opened; onActivityResult resumes it with request code 50.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, segmentIndex);
                    } else {
                        requestWriteSettingsPermission(1, segmentIndex);
                    }
                    return true;
                }
                break;

            case 2: // Notification Sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, segmentIndex);
                    } else {
                        requestWriteSettingsPermission(2, segmentIndex);
                    }
                    return true;
                }
                break;

            case 3: // Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, segmentIndex);
                    } else {
                        requestWriteSettingsPermission(3, segmentIndex);
                    }
                    return true;
                }
                break;

            case 4: // Share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(segmentIndex);
                        if (audioItem != null) {
                            String segText = describeTrack(audioItem);
                            // Same empty check as the toolbar share: an item that describes to
                            // listening_to("") is shared with the activity title instead.
                            if (segText.equals(getString(R.string.listening_to, "")))
                                segText = getString(R.string.listening_to, TitleHelper.getTitle(this, fallbackTitleRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, segText);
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
            case 6: //Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(segmentIndex);
                    if (audioItem != null) {
                        boolean isStreaming = audioItem.type.isLiveStream();
                        // onPrepareDialog reads pendingItem to choose and start the metadata task,
                        // so it must be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            // download item context menu actions:

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(segmentIndex);
                    // Live streams and items that are not downloadable are skipped, and the case
                    // breaks and returns true.
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // When the cache service is not bound, the same download is
                                // requested by a DOWNLOAD intent with AUTOPLAY true; case 12
                                // differs only in passing false for the third argument and for
                                // AUTOPLAY.
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(segmentIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;

            case 13:
                // A download can be cancelled only through the bound cache service; there is no
                // intent path when it is unbound.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(segmentIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(segmentIndex);
                    if (audioItem != null) {
                        // The bound service deletes directly; otherwise a DELETE intent starts the
                        // cache service with the item's URI.
                        if (cacheService != null) {
                            cacheService.deleteAudio(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the row; the break leads to the final return true.
                playTrackAt(segmentIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so a menu on another row cannot pause the playing one.
                if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(segmentIndex)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(segmentIndex)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                break;

            // Resets saved progress for a row. If the row is the track now playing, playback seeks
            // to 0 and the cache progress is zeroed. For any other row, only the cache entry is
            // zeroed, which needs the bound cache service. The list is redrawn when something
            // changed.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(segmentIndex)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        changed = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(segmentIndex), 0);
                        }
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(segmentIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        // Fixed category reported to analytics for every audio screen; the title below comes from
        // a string resource.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio349948_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // We don't need to handle the custom window color.
        return false;
    }

    protected RecyclerView recyclerView;

    /**
     * The activity's playlist. It can be replaced by the service's instance when both share a
     * source (onServiceConnected), or by the manager's result on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, so references to it should not be cached.
     */
    private Playlist playlist;
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate for expandable playlists
     * and saved with the instance state.
     */
    private boolean needRefresh;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private int rotation = -1;

    /**
     * The contents of the track-info dialog, filled by setTrackInfo and saved with the instance
     * state, so the dialog can be rebuilt by onPrepareDialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Ids for the legacy showDialog API: 2 is the finished info dialog and 3 the progress dialog
     * whose preparation starts the fetch.
     */
    final static int TRACK_INFO_DIALOG_ID = 2;
    final static int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * The item whose metadata is being fetched; it is saved as a parcelable, and a non-null value
     * after recreation tells onCreate that a fetch was interrupted.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * URI of the last live stream whose fetch returned no metadata; hasNewHtml compares against it
     * so the same stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * Mirror of the title text, set through setTrackTitle and saved with the instance state;
     * receivers compare it with the no_track placeholder to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Records a request to show refresh progress that arrived while refreshMenuItem did not exist;
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private boolean progressWhenReady;
    private boolean serviceBound = false;
    /**
     * serviceBound and cacheServiceBound follow the connection callbacks; audioService and
     * cacheService are set only in onServiceConnected, and cacheService is nulled in onStop.
     */
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private CacheSyncTask cacheTask;

    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;

    private int toolbarColor;

    private boolean blinkVisible = false;
    /**
     * While paused, each tick flips the current-time label between visible and invisible;
     * stopBlinking stops the ticks and forces the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created together with the activity on the UI thread, so runnables posted to it run there;
     * metadata callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time label from the service once a second; it reschedules itself
     * only while the service reports playing, so pausing or stopping ends the loop. A position of
     * -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int pos = audioService.getPosition();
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
    };

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when no name is stored. The
     * playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
     * returned, because the default keeps the name non-null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            String modeName = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup for repeat mode under REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            String modeName = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * On connection, reconciles the two playlists. If the service has a non-empty playlist from
     * the same source, the activity adopts the service's instance and gives it to the adapter, so
     * both share one cursor. If the service has none or an empty one, it receives the activity's
     * playlist. A non-empty playlist from another source is left in place. The seek bar, blinking
     * and mode indicators are then refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // From here on audioService is non-null, which setupSeekBar and the receivers rely on.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            setupSeekBar();

            // A service already paused at connection time shows the blinking time at once, without
            // waiting for a state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // update playlist and mode based on audio service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // A play request left pending until the service was available runs here and is
                // cleared.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache file name is set right after binding, so later calls from this activity
            // use Audio349948_cache.dat.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCacheFileName("Audio349948_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheStateListener = null;
        }
    };

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Restoring VISIBLE matters because stopping the blinker mid-cycle could leave the label
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and time label, looking the seek bar up again when onStop has cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Turns playback broadcasts into UI updates, but only while the service is playing this
     * playlist, so another screen's playback does not change this one. STATE_CHANGED maps each
     * state onto the buttons, seek bar, title and blinking, then redraws the list. Position and
     * now-playing broadcasts update their labels, and ERROR shows its message in the title slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A preparing track shows its title and the pause button at once, with the
                    // position at zero until the position broadcasts begin.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                // Rows show per-track playback state, so the list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder. While stopped, a real text blanks the
                // title unless the placeholder is already shown, matching the Stopped branch
                // above.
                if (titleText == null || titleText.length() == 0)
                    titleText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist from the same source as this
     * activity's; most playback controls and receivers use this to decide whether the service is
     * playing this list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.hasSameSource(audioService.getPlaylist()));
    }

    /**
     * Both time setters find their view on first use and ignore layouts without it.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /* Broadcast receiver for results of loading, saving and expanding playlist */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results. LOADED adopts the stored playlist, reapplies the
         * saved modes, syncs it with the service, redraws and saves it. NOT_LOADED falls back to
         * expandPlaylist. EXPANDED adopts the new playlist the same way but does not save it,
         * because expandPlaylist asked the manager to save after expanding; it then restores the
         * refresh item. An ERROR with ERROR_EXPANDING also restores the refresh item.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new list; a service with no playlist counts as playing this one.
                boolean wasPlayingPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio349948_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored modes win over whatever the file or expansion carried, so the
                    // preferences remain the one source for both modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    // The service receives the new playlist only if it was playing the old one;
                    // syncPlaylist above has already handed it over in most of those cases.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();

                    // A service that is paused on this playlist resumes blinking after the list is
                    // swapped.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // couldn't load - get fresh playlist from audio source
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio349948_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh progress stops
                // either way.
                showRefreshItem();
            } else if ("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            showRefreshItem();
                            break;
                        case ERROR_LOADING:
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
     * Asks the manager to rebuild the playlist from the four track resource arrays. A template
     * built from the key, modes and class name is handed over through the static setter before the
     * service starts. The manager saves the result to the same JSON file and broadcasts
     * PLAYLIST_EXPANDED. Hiding the refresh item shows progress until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio349948_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio349948/playlist_822050_710560_349948";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio349948_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio349948_track_files);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio349948_track_titles);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio349948_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio349948_track_types);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349948_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        hideRefreshItem();
    }

    /**
     * Hands newPlaylist to the service and keeps the playing track current in it. When the service
     * holds a different instance from the same source, the new playlist's current index is taken
     * from the service's current index if that row still holds the service's current item.
     * Otherwise the item is searched for, first by item and then by URI. Example: a current index
     * of -1 and a playing item with URI "b.mp3" found at row 5 make row 5 current. Playlists from
     * another source are not handed over.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currPlaylist = audioService.getPlaylist();
            if (currPlaylist != null) {
                Playlist.clearCaches();
                // By the time callers get here, playlist already refers to newPlaylist, so this
                // asks whether the service still holds an older instance.
                if (!currPlaylist.isSame(playlist)) {
                    if (!currPlaylist.hasSameSource(newPlaylist))
                        return;
                    int currentTrackIndex = currPlaylist.getCurrentIndex();

                    // need to find the new index for current track in new playlist:
                    if (currentTrackIndex == -1 || !AudioItem.areSame(currPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrackIndex = newPlaylist.indexOf(current);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(current.uri);
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }

                    // A search that finds nothing (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so rows can
                // show the right state at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Share is forced into the toolbar with its icon, or removed when sharing is disabled. The
     * refresh item stays only when needRefresh is set; its reference is kept for the progress
     * helpers, and a progress request that came before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                hideRefreshItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean success = super.onCreateOptionsMenu(inflater, menu, false);

        return success;
    }

    /**
     * Shows refresh progress by expanding the item's action view; when the item does not exist
     * yet, progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressWhenReady = (refreshMenuItem == null);
    }

    /**
     * Collapses the action view and clears any deferred progress request.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus that match the stored modes, so
     * the menu reflects preferences even when no playlist is loaded; unknown repeat modes check
     * OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem loopItem = menu.findItem(R.id.repeat_mode);
        if (loopItem != null) {
            SubMenu subMenu = loopItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SEQUENTIAL draws the standard icon in the inactive colour; SHUFFLE keeps the current icon
     * and tints it with the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the inactive colour; ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS the
     * standard icon, both with the active colour applied by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * commit writes synchronously, so a loadShuffleMode right after sees the new value.
     */
    private void saveShuffleMode(Playlist.ShuffleMode mode) {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatMode(Playlist.RepeatMode mode) {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
    }

    /**
     * Handles the options menu. Share, stop, refresh and go-to-current are always reported as
     * handled; the repeat items only when a playlist exists. The shuffle items apply the mode but
     * leave itemHandled false, so the item is then also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        boolean itemHandled = false;

        switch (id) {
            case R.id.share:
                sendCurrentTrackToFriend();
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            // The scroll position is saved first, so refreshPlaylistView can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.goto_current_track:
                // This item shows the no_current_track toast whatever the playlist state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
        }
        if (!itemHandled) {
            // we don't handle this menu item itself, so
            // maybe the super class can:
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * and preferences; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        saveRepeatMode(mode);
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, reshuffling in
     * SHUFFLE mode. The service's list is shuffled only when it does not already have the local
     * order, so when both hold the same instance it is not shuffled a second time. Turning shuffle
     * off changes the mode but not the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        saveShuffleMode(mode);
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist after that. It then scrolls to the listIndex saved by saveListState. When a start
     * is pending and the service is available, it starts track 0 if the service is stopped, or
     * paused on another playlist; a service playing or paused on this playlist is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio349948);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // Restore scroll position:
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // check if we have to do this now or when we bind to the service:
        if (refreshPending && playlist != null && audioService != null) {
            boolean isPlayingPlaylist = playlist.hasSameSource(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(0);
            }
            else if (audioService.isPaused() && !isPlayingPlaylist) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Sets up the screen: it inflates the controls, wires their click listeners, prepares the
     * RecyclerView and restores saved state. It then chooses how the playlist arrives. If the
     * manager is idle and the tracks need expanding, a load is requested. If no expansion is
     * needed, the playlist is built from resources at once. If the manager is already busy, the
     * code waits for its broadcast. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio349948_activity_title);

        // These locals shadow the fields; they only feed the max-age choice for loading the
        // playlist below.
        boolean showingTrackInfo = false;
        boolean fetchingStreamInfo = false;

        // inflate the music controls:
        final int stubId = R.id.music_controls;
        ViewStub stub = (ViewStub) findViewById(stubId);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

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

        // Get a handle to the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use a linear layout to manage the items.
        recyclerView.setHasFixedSize(true);
        // The same layout manager is used for saving and restoring the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // The chained assignment sets both the field and the local copy used for the max-age
            // choice below.
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState; a mismatch silently
            // restores defaults.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            fetchingStreamInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A permission request in progress survives recreation, so the permission or settings
            // result can still finish it.
            pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
        }

        refreshPending = false;

        // A load is not requested while the manager is still loading or expanding, for example
        // after a rotation; its broadcast will arrive anyway. The max age is 0 while track-info
        // state is being restored and otherwise 86400000 ms (24 hours).
        if (!Audio349948_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Try to load playlist, but if we can't then
            // we will request a new one from audio source:
            long maxAgeMillisecs = (showingTrackInfo || fetchingStreamInfo) ?
                0 : 86400000;
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio349948_track_types,
                    R.array.Audio349948_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Tracks that need no expansion are turned into a playlist directly, with the same
                // key and stored modes as an expanded one.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio349948/playlist_822050_710560_349948";
                expander = expander.addTracks(this,
                        R.array.Audio349948_track_files,
                        R.array.Audio349948_track_titles,
                        R.array.Audio349948_track_descriptions,
                        R.array.Audio349948_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are computed from resources; after recreation they come
            // from the saved state instead.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio349948_track_types,
                        R.array.Audio349948_track_files);

            // An expansion already underway shows refresh progress again.
            if (Audio349948_PlaylistManager.isExpanding(this))
                hideRefreshItem();
        }

        // allow volume buttons to control playback streams volume:
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load Ad Banner
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyThemeColors derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status re-expands, a
        // SAVED one reloads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resetSession();
            // reload or re-expand the playlist depending on its stored status
            PlaylistStatus status = Audio349948_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change is picked up when the user returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to Service
        if (!serviceBound && !bindPending) {
            // The flag is set before binding so a second onStart before the connection arrives
            // does not bind again; playTrackAt uses the same guard.
            bindPending = true;
            Intent i = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349948.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // If the service is not connected yet, this leaves the seek bar disabled;
        // onServiceConnected calls setupSeekBar again.
        setupSeekBar();
    }

    /**
     * Enables the seek bar only while the service plays this playlist. With a prepared track, it
     * sets the maximum to the duration, shows position and total time, and starts progressUpdater
     * when playing; an unprepared track shows zero. A user drag seeks the service and updates the
     * time label, and the play/pause buttons are set to match.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is loaded only when titleView is null; playTrackAt and onStop
                    // clear it to force this refresh.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00.
                    setTotalTimeText((total != -1) ?
                                TimeFormatter.format(total) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek; programmatic setProgress calls from the updater
                        // and receivers also fire this callback and must not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Builds the two legacy dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog to fill, and OK or cancel clears showingTrackInfo so it is not reopened
     * after recreation. Cancelling the progress dialog cancels the running task and removes the
     * dialog, so the next showDialog builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(com.mivorio.dev710560.app822050.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 (M) this always returns true; from M on it follows
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Parks the request in pendingType and pendingIndex and explains why system settings access is
     * needed. OK opens the WRITE_SETTINGS screen for this package with request code 50, which
     * onActivityResult handles; cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Computes primaryColor and secondaryColor and tints the controls. An iconColor of -1 derives
     * the primary colour from the toolbar theme's text colour; any other value is used as given.
     * The secondary colour is the inactive variant of the primary, or equals it when no toolbar
     * theme is set. Playback buttons and labels get the primary colour; the shuffle and repeat
     * indicators get the secondary one until their update methods recolour an active mode.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int toolbarTextColor = ThemeUtils.getTextColor(this, toolbarThemeId);
                primaryColor = ThemeUtils.getIconColor(toolbarTextColor);
            }
        }
        else {
            primaryColor = iconColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int toolbarTextColor = ThemeUtils.getTextColor(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getInactiveColor(toolbarTextColor, primaryColor);
        }

        View view = findViewById(R.id.play);
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(primaryColor);
        }
        view = findViewById(R.id.time_current);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(primaryColor);
        }
        view = findViewById(R.id.prev);
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub and the recycler view that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so a later refreshPlaylistView returns to the same row.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible (-1).
     * When a playlist exists, its playback state name and current index are stored as well.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        // Save scroll position:
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load Ad Banner
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference when the
     * activity is destroyed.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * the info dialog is shown and its scroll view exists; otherwise no offset is stored and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("PendingPermissionType", pendingType);
        savedInstanceState.putInt("PendingPermissionItem", pendingIndex);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Prepares the two dialogs each time they are shown. For the info dialog, each section's
     * heading, divider and text are hidden when its value is empty and shown otherwise. For the
     * progress dialog, the fetch for pendingItem is started: a live stream not known to have
     * failed goes to MetadataFetchTask, a known failure shows empty info at once, an asset goes to
     * AssetInfoTask, and anything else goes to StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                if (titleTextView != null)
                    titleTextView.setText(titleText);

                View headingTextView = (View)trackInfoView.findViewById(R.id.artist_heading);
                View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (titleTextView != null) titleTextView.setVisibility(View.GONE);
                }
                else {
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoArtist);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingTextView = (View)trackInfoView.findViewById(R.id.album_heading);
                lineView = (View)trackInfoView.findViewById(R.id.album_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (titleTextView != null) titleTextView.setVisibility(View.GONE);
                }
                else {
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoAlbum);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingTextView = (View)trackInfoView.findViewById(R.id.year_heading);
                lineView = (View)trackInfoView.findViewById(R.id.year_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (titleTextView != null) titleTextView.setVisibility(View.GONE);
                }
                else {
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoYear);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingTextView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (titleTextView != null) titleTextView.setVisibility(View.GONE);
                }
                else {
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoShoutcast);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingTextView = (View)trackInfoView.findViewById(R.id.description_heading);
                lineView = (View)trackInfoView.findViewById(R.id.description_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (titleTextView != null) titleTextView.setVisibility(View.GONE);
                }
                else {
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoDescription);
                        titleTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling straight away would happen before the content height is known.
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
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last fetch returned nothing skips the network and shows the
                    // item's own details.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void callback(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }

                } else {
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void callback(TrackMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            // Get the path to audio based on asset location
                            String uri = audioItem.uri;
                            // Assets sit under the playlist's asset folder, or under "Audio349948"
                            // when there is no playlist; an empty folder uses the URI alone.
                            // Example: folder "Audio349948" and URI "a.mp3" give
                            // "Audio349948/a.mp3".
                            String assetPath = playlist != null ? playlist.assetFolder : "Audio349948";
                            String path = (assetPath != null && !"".equals(assetPath)) ? (assetPath + "/" + uri) : uri;

                            // Open the asset directly
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is abandoned and empty
                            // info is shown; the dialog step is posted to the handler rather than
                            // run inside this preparation.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // there is no pending item, so hide the progress dialog
                // or it's a "dead end":
                if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the progress dialog
                    // removes itself through a posted call.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the dialog fields from the item and any fetched metadata. With metadata, the title
     * gains a blank line and the stream's song title, and the stream block lists online status,
     * listener counts, peak, maximum and bitrate, one per line. Example: "Radio X" with song
     * "Track Y" becomes "Radio X", a blank line, then "Track Y". Artist, album and year are always
     * blank, so onPrepareDialog hides those sections, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                    audioItem.title + nl + nl + metadata.getSongTitle() : audioItem.title;
            shoutcastInfo =
                getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Receives the fetch result, possibly from a task callback, and moves all UI work onto the
     * handler. The task and pending item are cleared first, so a cancel of the old progress dialog
     * finds nothing to cancel. A live stream that returned no metadata has its URI stored in
     * lastBadHtml, so the next request skips the fetch.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    setTrackInfo(audioItem, metadata);
                    // A new result always opens at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    if (audioItem.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    private boolean hasNewHtml(String streamInfoUrl) {
        // A null URL also counts as not new, so such an item shows empty info without a fetch.
        return streamInfoUrl != null && !streamInfoUrl.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the file at the
     * service's path exists.
     */
    private boolean isCached(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and the player's state, off
     * the UI thread. Downloaded flags whose file is gone or whose storage is unreadable are
     * cleared. Queued items are downloaded when downloads are allowed. PLAYING or STREAMING marks
     * left on items other than the current one become STOPPED, and the current item takes its
     * state from the service. The loop checks isCancelled on each row, so the cancel in onStop
     * ends it early, and onPostExecute redraws the list only if something changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio349948 activity;

        @Override
        protected Boolean doInBackground(Object[] args) {
            Playlist pl = activity.playlist;
            boolean updated = false;
            if (pl != null && activity.cacheService != null) {
                boolean storageReadable = CachePolicy.isStorageReadable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used as the
                    // current item, so no row here is treated as current.
                    AudioItem currentItem = (isPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;

                        boolean isCurrentItem = audioItem.matches(currentItem);

                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded && !(storageReadable && activity.isCached(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                updated = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // A queued item starts downloading only when policy allows it and the
                            // item is a downloadable non-stream; a stale PLAYING or STREAMING mark
                            // is cleared only on rows other than the current one.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrentItem)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        if (isPlaylist && isCurrentItem) {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                status = (activity.audioService.isStreaming()) ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                // A current item that is neither playing nor paused keeps its
                                // recorded state.
                                continue;
                            }
                            activity.cacheService.setStatus(url, status);
                            updated = true;
                        }
                    }
                }
                else {
                    // Without the player service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                && !(storageReadable && activity.isCached(url))) {
                            activity.cacheService.setDownloaded(url, false);
                            updated = true;
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task never redraws, and an unchanged cache needs no redraw.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding. The cache task is cancelled, the player is unbound even if its
     * bind is still pending, and the cache service is always unbound. The three receivers are
     * unregistered, and the title and seek-bar references are dropped, so setupSeekBar and
     * setTrackTitle look them up again. Refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist for later use:
        if (playlistExpandable) {
            // Skipped while the manager is busy, to avoid a second write to the same file.
            if (!Audio349948_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unlink from music service
        if (serviceBound || bindPending) {
            // A bind that has not connected yet still has to be unbound, which is why bindPending
            // is checked too.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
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

        showRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar colour of -1 leaves the control background untouched; the text colour goes to
        // applyThemeColors, where -1 also means deriving it from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * playlist, play in every other case, including playback of another screen's list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean visible = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
