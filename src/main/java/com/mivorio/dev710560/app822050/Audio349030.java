/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView and sends play, pause, stop,
 * previous and next requests to a bound AudioService as started-service intents. In onStart it
 * binds the audio and cache services and registers three broadcast receivers, and onStop undoes
 * all of them. Broadcasts from the audio service update the title, seek bar, play/pause buttons
 * and blinking time, while playlist-manager broadcasts swap in a loaded or expanded playlist and
 * pass it to the service. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the local and the service playlist. A row's context menu offers track info, share and
 * ring/notification/alarm sounds; setting a sound goes through a write-settings check and a
 * storage-permission request, with the pending request kept in pendingType and pendingTrackIndex
 * across dialogs and saved state.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The class handles button clicks, row clicks and row context menus itself, which is why setupList
 * passes this three times into the PlaylistAdapter constructor.
 */
public class Audio349030
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Both are created in onCreate. The layout manager's first fully visible row is saved under
     * "listIndex" by saveListState and scrolled back to by setupList.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;


    /**
     * This is the activity's own playlist, and it can be a different object from the one the
     * service holds. isPlaylistPlaying compares the two with isSameAs. It is replaced when a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives, and onServiceConnected swaps in the
     * service's instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;

    /**
     * Both start with the same value and are recomputed by applyTheme. activeColor tints the
     * transport buttons and time texts. inactiveColor tints the shuffle and repeat indicators, and
     * updateShuffleIndicator and updateRepeatIndicator switch an indicator to activeColor to show
     * that its mode is on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can stay non-null after
     * onStop has unbound. bindingService marks a bind that has been requested, and serviceBound
     * marks a connection that is live. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a single bind is never made or released twice.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * These flags control both whether onCreateOptionsMenu/onCreateContextMenu add the entries and
     * whether onContextItemSelected acts on them. With ringtone, notification and alarm false as
     * set here, those context entries are not added, while both share entries are kept.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blinkController runnable on each run; it decides whether the next run shows
     * or hides the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Passed to AppNames.getAppName to build the fallback share text when no track description is
     * available.
     */
    int appIndex = -1;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * refreshMenuItem holds that item so the progress indicator can be expanded and collapsed on
     * it. startProgressWhenReady records a start request made before the menu existed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * onCreate sets this to false. When it is true, setupList or onServiceConnected plays track 0
     * once and then clears it.
     */
    private boolean pendingStart;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * The no-argument constructor binds to the looper of the thread that creates the activity, the
     * main thread. Runnables posted here by showTrackInfo and the track-info error paths therefore
     * touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * State for the track info dialog (id 2). onPrepareDialog fills the dialog from these strings,
     * and onSaveInstanceState/onCreate save and restore them so the dialog comes back with the
     * same text and scroll position after recreation. trackInfoItem is the item whose info is
     * being fetched, and trackInfoTask is the running fetch; both are cleared once results arrive
     * or the fetch is cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    MediaInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Saved and restored under "LastBad7Html". isNewUrl returns false for a URL equal to it, and
     * onPrepareDialog then shows empty metadata for a live stream instead of starting a fetch.
     */
    volatile String lastBadPage;

    private boolean cacheBound;
    /**
     * On connect it takes the service from ServiceBinder.serviceRef and switches it to this
     * screen's cache file. Because onStart binds on every start, the switch is repeated each time
     * the screen returns. On disconnect it clears the bound flag and trackInfoLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio349030_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    private TrackInfoTask trackInfoLoader;
    private static boolean defaultEnabled = true;

    /**
     * Only changes made by the user count. The service is asked to seek only when this screen's
     * playlist is the one it holds, but the current-time text follows the thumb either way.
     * Progress uses the same units as audioService.getPosition and getDuration, because
     * updateSeekBar sets the bar's max from getDuration.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser && audioService != null)
            {
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // don't care
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // don't care
        }
    };

    /**
     * Builds the text for the listening_to string. A title gets a bracketed list of whichever of
     * artist, album and year are non-empty, in that order, separated by ", ". For example, title
     * T, empty artist, album A and year Y gives "T (A, Y)". If the item has a URL, a space and the
     * URL are added. With no title, only the URL is used.
     */
    private String getListeningText(AudioItem currentItem)
    {
        String trackText = "";
        if (currentItem != null)
        {
            String title = currentItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String info = title + " (";
                    if (hasArtist)
                    {
                        info += artist;
                        if (hasAlbum)
                        {
                            info += ", " + album;
                        }
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        info += album;
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        info += year;
                    }

                    info += ")";

                    title = info;
                }

                if (currentItem.hasUrl())
                {
                    String url = currentItem.url;
                    if (title.length() > 0)
                    {
                        trackText = title + " " + url;
                    }
                    else
                    {
                        trackText = title + url;
                    }
                }
                else
                {
                    trackText = title;
                }
            }
            else
            {
                String url = currentItem.url;
                if (url != null && url.length() > 0)
                {
                    trackText = currentItem.url;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * -1 means no pending request. Values 1 to 3 are the ringtone, notification and alarm choices;
     * they are also used as permission request codes and are mapped to sound types 1, 2 and 4
     * before setSoundFromTrack is called. Both fields survive recreation through the instance
     * state.
     */
    private int pendingType = -1;

    private int pendingTrackIndex = -1;

    /**
     * The pending request is stored first because the permission answer arrives later in
     * onRequestPermissionsResult, and the dialog callbacks need the track too. If storage
     * permission is already granted, the sound is set at once. If the platform asks for a
     * rationale, a dialog explains the request and its OK button asks for permission; Cancel, the
     * negative button or dismissing the dialog drops the pending request. Otherwise the permission
     * is requested directly, with type as the request code.
     */
    private void setSoundWithPermission(int type, int pendingTrackIndex)
    {
        pendingType = type;
        this.pendingTrackIndex = pendingTrackIndex;
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code, so
                                // onRequestPermissionsResult gets 1, 2 or 3 back and maps it as
                                // the granted branch below does.
                                ActivityCompat.requestPermissions(Audio349030.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                Audio349030.this.pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        Audio349030.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, cancelListener);
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio349030.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission has already been granted; request types 1-3 map to ringtone types 1, 2 and 4.
            switch (type)
            {
                case 1:
                    setSoundFromTrack(pendingTrackIndex, 1);
                    break;

                case 2:
                    setSoundFromTrack(pendingTrackIndex, 2);
                    break;

                case 3:
                    setSoundFromTrack(pendingTrackIndex, 4);
                    break;
            }
            // Clearing after acting stops a later onActivityResult or permission callback from
            // setting the same sound again.
            pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, limited by a
     * maximum age. The outcome comes back as a broadcast handled by PlaylistManagerReceiver;
     * PLAYLIST_NOT_LOADED makes it fall back to expandPlaylist. onCreate and onRestart pass
     * 86400000 ms, which is 24 hours, and onCreate passes 0 while a track-info dialog is being
     * restored.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.action.LOAD",
                null,
                this,
                Audio349030_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349030_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with the result of a track-info fetch. It clears the task and item at once, so
     * onSaveInstanceState stops saving a fetch that has finished. The dialog work is posted to
     * handler, which puts it on the main thread whatever thread calls in: it removes progress
     * dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String scInfo;
                    // TrackMetadata.empty() is compared by identity. It is the value
                    // onPrepareDialog passes for a URL that already failed, and in that case no
                    // Shoutcast section is shown.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        scInfo = "";
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String line = System.getProperty("line.separator");
                        // A non-empty stream title is added below the item title after a blank
                        // line.
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + line + line + metadata.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line each for online status, current/unique listeners, peak
                        // listeners, max listeners and bitrate. Any non-zero online value counts
                        // as online.
                        scInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                line +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                line +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                line +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                line +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = scInfo;
                    // These are cleared so values from an earlier item do not show;
                    // onPrepareDialog hides the sections whose strings are empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens at the top. Only a restored dialog gets a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            };

            handler.post(r);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint. SEQUENTIAL and any other mode
     * reset the shuffle icon and use the inactive tint. The view is looked up on each call, so a
     * missing indicator in the layout is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int tint = inactiveColor;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;

                case SHUFFLE:
                    tint = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist, which can be a
     * separate object. The service copy is shuffled only when there is no local playlist or
     * hasSameItems says it differs from the local one. The mode is then persisted, and
     * getShuffleMode reads it back from there, so the preference decides the mode shown in menus
     * and indicators.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.hasSameItems(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // This named preferences file is shared with getShuffleMode and getRepeatMode. commit
        // writes synchronously, so the next read sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so they change the mode without a toast; indicator taps pass a
        // message.
        if (message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS each set their own icon and the active tint. OFF and any other
     * value show the plain repeat icon with the inactive tint. The final setColorFilter with
     * SRC_IN decides the tint shown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int tint = inactiveColor;
            switch (mode)
            {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int highlightColor = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(highlightColor);
                    tint = activeColor;
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter, the local playlist gets it by direct
     * assignment, and the preference stores it for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    /**
     * The same click listener is used for both buttons and tells them apart by the which argument.
     * The cancel listener covers back presses and taps outside the dialog, which call neither
     * button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and this screen's playlist is the one in the service. For example, if the service is playing
     * another playlist, the play button stays visible even when true is passed. The buttons are
     * looked up lazily because onStop and layout changes can leave the fields empty.
     */
    private void updatePlayButtons(boolean isAudioPlaying)
    {
        isAudioPlaying = isAudioPlaying && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isAudioPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isAudioPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without a cache service or with a null or empty URL. Otherwise it checks that
     * a file exists at the path the cache service gives for the URL.
     */
    private boolean cachedFileExists(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCachePath(url)).exists();
    }

    /**
     * Returns false for a null URL and for the URL recorded in lastBadPage, and true for anything
     * else.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastBadPage));
    }

    /**
     * Keeps the pending sound request, then explains why settings access is needed. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes the request from there. Any other outcome drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int pendingTrackIndex)
    {
        pendingType = type;
        this.pendingTrackIndex = pendingTrackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        Audio349030.this.pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                Audio349030.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * One Toast is reused, so repeated mode changes replace the visible text instead of queuing
     * one toast after another. Null or empty messages are ignored.
     */
    private void showMessage(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch color. In that case the toolbar theme's primary color becomes activeColor
     * if a toolbar theme is set, and otherwise activeColor keeps its value. inactiveColor equals
     * activeColor unless a toolbar theme exists, in which case getSecondaryColor derives it from
     * the theme and activeColor. onCreate calls this with -1, and onToolbarSwatchReady calls it
     * again with the toolbar accent.
     */
    private void applyTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarTheme));
                swatchColor = primaryColor;
                activeColor = primaryColor;
            }
        }
        else
        {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(activeColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * type here is the sound type 1, 2 or 4, not the request type. The request goes to
     * SetRingtoneService only if external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and, for a ringtone, the device has phone service.
     * Each failure shows its own long toast. The service gets the item, the playlist folder and
     * the type, and its outcome broadcasts reach SetRingtoneReceiver.
     */
    private void setSoundFromTrack(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // getSoundTypeName throws for any type other than 1, 2 or 4, so callers
                        // must already have mapped request type 3 to 4.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasPhoneService() && type == 1)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this field.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index first, then reads the item through the adapter, so
     * recyclerView must already be set up by onCreate. If the service reference is present, the
     * service gets the local playlist and a play intent for the index. Starting the service, not
     * only binding it, keeps it alive after this screen unbinds.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem item;
        PlaylistAdapter adapter = PlaylistAdapter.class.cast(recyclerView.getAdapter());
        if ((item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar call reload the
                // title from the service.
                titleView = null;

                // The reference can outlive the binding, because onStop unbinds but only onDestroy
                // clears audioService. In that case the same play intent is used to bind again,
                // and onServiceConnected refreshes the seek bar.
                if (!serviceBound)
                {
                    bindingService = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The view is cached here. The blink runnable only acts once this field has been set by a call
     * to this method.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible, so repeated runs make
     * the paused time blink. Code that stops blinking sets the text visible explicitly, because
     * the last run may have left it hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1 to the ringtone label, 2 to the notification label and 4 to the alarm
     * label. Any other value throws IllegalArgumentException; for example, request type 3 must
     * become 4 first.
     */
    private String getSoundTypeName(int type)
    {
        String soundType;
        switch (type)
        {
            case 1:
                soundType = getString(R.string.ringtone);
                break;

            case 2:
                soundType = getString(R.string.notification_sound);
                break;

            case 4:
                soundType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    /**
     * The last text passed to setTrackTitle. It is saved in instance state and checked by the
     * service receiver against the no_track string.
     */
    private String statusText;

    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Publishes a playlist with only name, modes and class through the static setCurrentPlaylist,
     * then sends the resource array ids so the manager service can fill in the tracks. It also
     * asks the service to save after expanding. The refresh indicator starts now and is stopped
     * when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio349030_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = "Audio349030/playlist_822050_710560_349030";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio349030_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349030_track_files);
        serviceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349030_track_titles);
        serviceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349030_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349030_track_types);
        serviceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349030_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter the first time and afterwards only points it at the current playlist.
     * The scroll position comes from getPreferences, a preferences file private to this activity
     * and separate from the shared mode preferences. A pending start plays track 0 only if the
     * service is stopped, or is paused on a different playlist, but pendingStart is cleared in
     * every case.
     */
    private void setupList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio349030));
        }
        else
        {
            PlaylistAdapter adapter = PlaylistAdapter.class.cast(recyclerView.getAdapter());
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingStart && playlist != null && audioService != null)
        {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            {
                playTrack(0);
            }
            pendingStart = false;
        }
    }

    /**
     * Because the stored string defaults to OFF's name, the result is non-null whenever the
     * preferences object exists. The playlist, service and OFF fallbacks apply only if
     * getSharedPreferences returns null. A stored string that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getDefaultRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the preference first with SEQUENTIAL as default, then the local
     * playlist, the service default and SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getDefaultShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when there is none, for example with an empty list.
     * It also saves the playback state name and current index when a playlist exists. It runs in
     * onPause and before a manual refresh.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service's playlist is the same as this screen's, whether or not audio is
     * actually playing at that moment.
     */
    private boolean isPlaylistPlaying()
    {
        boolean playing = audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());

        return playing;
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so this returns true and
     * the write-settings dialog is only reached on M and later.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE returns false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneService = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneService;
    }

    private void startRefreshIndicator()
    {
        // Without a refresh menu item yet, start the indicator once the menu is created.
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view shows it as the progress indicator while
            // the playlist expands.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu created later does not start an
     * indicator for work that has already finished.
     */
    private void stopRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Runs about once a second. It reschedules itself through the seek bar only while the service
     * reports playing, so it stops on pause or stop. It also stops once onStop sets seekBar to
     * null. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on each call because onStop clears the field. It is enabled
     * only when this playlist is in the service. When the service has a track, the bar's max
     * becomes the duration, progress and both times are set, and the ticker starts if audio is
     * playing. A duration of -1 shows "0:00" as the total.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only reloaded when the cached view was cleared, which playTrack
                    // and onStop do so a new track's title shows.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed only on the enabled path, so dragging cannot reach the
                // service while the bar belongs to no playing playlist.
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The current playlist is published through setCurrentPlaylist before the SAVE intent is sent;
     * the intent itself carries only the file name. Completion comes back as PLAYLIST_SAVED or an
     * ERROR_SAVING status, and neither causes any further action.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.action.SAVE",
                null,
                this,
                Audio349030_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349030_playlist.json");
        Audio349030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Callers assign the new playlist to the playlist field first, so the isEqualTo check compares
     * the service's playlist with the new one. If they differ and are not the same playlist, the
     * method returns and the service keeps playing what it had. Otherwise the service's current
     * track is kept: the old index is reused when its item is the service's current item, and if
     * not, the new playlist is searched by item and then by URL. For example, old index 3 pointing
     * at the playing track X becomes the new playlist's current index 3.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Look up the service's current track in the new playlist instead.
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null)
                        {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(serviceTrack.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the adapter and
                // later checks see it as playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative indexes are ignored, which covers a row that reports no position.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio349030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One checker is shared by every instance of this activity because the field is static.
     */
    private static MivorioActivity.ParentActivityChecker parentActivityChecker = new MivorioActivity.ParentActivityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.check(this, "material");
    }


    /**
     * Request code 50 comes from requestWriteSettingsPermission. If settings can now be written
     * and a request is still pending, setSoundWithPermission resumes it, which may still ask for
     * storage permission. Otherwise the pending request is dropped. Every result is also passed to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingType, pendingTrackIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the service the local playlist and plays its current index, or 0 without a
     * playlist. Pause and stop only send the service's action. Previous and next go through the
     * service when it holds this playlist. Otherwise they only move the local cursor and redraw
     * the rows, without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int index;
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlaylistPlaying())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistPlaying())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                // The toggle reads the persisted mode, not a field, so it matches what the
                // indicator and menus show.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and
                    // back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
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
                    }
                    break;
            }
        }
    }

    /**
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the row index. onContextItemSelected reads both back. Nothing is
     * added for an invalid index. A null item still gets the sound and share entries, but not
     * track info.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row index, and the group id picks the action. Every group handled here
     * reports true even when its feature flag is off, so the selection is consumed. Only unknown
     * groups, or an item id of -1, reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        boolean processed = false;
        if (index != -1)
        {
            Intent shareIntent;
            int type = item.getGroupId();
            switch (type)
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // The write-settings check comes before the storage-permission step, and
                        // both paths carry the same request type and row.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    processed = true;
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    processed = true;
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    processed = true;
                    break;

                case 4:
                    if (shareContextEnabled)
                    {
                        shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null)
                            {
                                String message = getListeningText(playlistItem);
                                // When nothing describes the track, the text equals listening_to
                                // formatted with "", and the app name is used instead.
                                if (message.equals(getString(R.string.listening_to, "")))
                                {
                                    String appName = AppNames.getAppName(this, appIndex);
                                    message = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    processed = true;
                    break;

                case 11:
                    // Download and play.
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                // The third argument matches the AUTOPLAY extra sent in the
                                // fallback intent: true here and false for group 12. Without a
                                // bound cache service, the DOWNLOAD action goes to
                                // AudioCacheService through the application context.
                                audioCacheService.download(playlistItem.url, false, true);
                            }
                            else
                            {
                                Intent service = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", playlistItem.url);
                                service.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                                startService(service);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    processed = true;
                    break;

                case 12:
                    // Download without playing.
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(playlistItem.url, false, false);
                            }
                            else
                            {
                                Intent service = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", playlistItem.url);
                                service.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    processed = true;
                    break;

                case 13:
                    // Cancel a download.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            audioCacheService.cancelDownload(playlistItem.url);
                        }
                    }
                    processed = true;
                    break;

                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;

                case 16:
                    // If this item is already playing, then pause. Otherwise, we do nothing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
                    {
                        // startIndex and autoplay are reset the same way as in playTrack before
                        // the pause action is sent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(shareIntent);
                    }
                    processed = true;
                    break;

                case 17:
                    // If this item is already playing, then stop. Otherwise, we do nothing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(shareIntent);
                    }
                    processed = true;
                    break;

                case 18:
                    // Restart the track: rewind it if it is playing and reset its cached position.
                    if (audioService != null && playlist != null)
                    {
                        boolean restarted = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            restarted = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                restarted = true;
                            }
                        }

                        // Rows are redrawn only when a position was reset. If this is not the
                        // current track and there is no cache service, nothing changes.
                        if (restarted)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;

                case 19:
                    // Delete from the cache.
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteAudio(playlistItem.url);
                            }
                            else
                            {
                                // Without a bound cache service, the DELETE action is sent to
                                // AudioCacheService through the application context.
                                Intent deleteServiceIntent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteServiceIntent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", playlistItem.url);
                                startService(deleteServiceIntent);
                            }
                        }
                    }
                    processed = true;
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            playlistItem.type.isLive();
                            // Only the item is recorded here. showDialog(3) reaches
                            // onPrepareDialog, which starts the fetch, and showTrackInfo later
                            // replaces the progress dialog with dialog 2.
                            trackInfoItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    processed = true;
                    break;
            }
        }
        if (!processed)
        {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Sets up the controls and list, restores saved state, then chooses where the playlist comes
     * from. If the manager is not already loading and the tracks can be expanded, the playlist is
     * loaded from its saved file and arrives later by broadcast. Otherwise it is built at once
     * from resource arrays. If the manager is already busy, the screen waits for its broadcast and
     * shows the indicator while an expansion runs. The volume stream, ad, display rotation and
     * initial tint follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio349030_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its layout gives it, instead of the
            // stub's inflated id.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);

        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch also counts as restoring track info, so the playlist load
            // below uses a maximum age of 0.
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restoring the title before the service connects keeps the last shown text on
                // screen after recreation.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
        }
        else
        {
            restoringTrackInfo = false;
        }
        pendingStart = false;

        if (!Audio349030_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349030_track_types, R.array.Audio349030_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is passed while a track-info dialog is showing or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio349030/playlist_822050_710560_349030";
                expander = expander.withResources(this, R.array.Audio349030_track_files, R.array.Audio349030_track_titles, R.array.Audio349030_track_descriptions
                        , R.array.Audio349030_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                setupList();
            }

        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags here; a recreated activity keeps the
                // values restored above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio349030_track_types, R.array.Audio349030_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio349030_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme; onToolbarSwatchReady may apply a swatch color
        // later.
        applyTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog refills them before
     * each showing. Dialog 2 clears showingTrackInfo on OK or cancel, so it is not restored after
     * recreation. Dialog 3's cancel cancels the running fetch and removes the dialog, so the next
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * When sharing is enabled, the share item is always shown in the action bar with the share
     * icon; otherwise it is removed. The refresh item is kept only when needRefreshAction is set,
     * and it is stored so the indicator can run on it. A start request deferred by
     * startRefreshIndicator runs here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows the ad again in the same content layout once the delayed load happens.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);
    }

    /**
     * Cancels any running track-info fetch and drops the service reference; the service was
     * already unbound in onStop.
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
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Share text prefers the service. Its title is used unless it is empty or the no_track string,
     * and its current item's URL is added after a space, so title T and URL U give listening_to(T)
     * plus " U". Without a service track, the local current item is described with
     * getListeningText. If either path leaves nothing, the app name is used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = getListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0 || message.equals(getString(R.string.listening_to, "")))
                {
                    String appName = AppNames.getAppName(this, appIndex);
                    message = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            // The three repeat items work only with a playlist; without one they fall through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // processed stays false, so after the mode changes the item also goes to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                processed = true;
                break;

            // The scroll position is saved before the playlist is expanded again, so setupList can
            // restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;


            default:
                processed = false;
        }
        // Returns true if this method or super handled the item.
        if (!processed)
        {
            processed = super.onOptionsItemSelected(item);
            if (!processed)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playback state are saved each time the screen leaves the
        // foreground.
        saveListState();

        retaining = false;
    }

    /**
     * Dialog 2 shows each section only when its value is non-empty; an empty value hides the
     * heading, divider line and text together. Dialog 3 starts the fetch that fits the item. A
     * live stream with a new URL fetches stream metadata. A live stream whose URL is in
     * lastBadPage shows empty metadata at once. Other items read stream info from the URL, or
     * asset info from an asset file descriptor.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // text; before that, the saved offset could not be reached.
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
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        if (isNewUrl(audioItem.url))
                        {
                            trackInfoItem = audioItem;
                            Audio349030$16 owner = new Audio349030$16(this, audioItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(owner);
                            // The task is stored before it runs, so dialog 3's cancel listener and
                            // onDestroy can cancel it.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(audioItem.url);
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        Audio349030$17 owner = new Audio349030$17(this, audioItem);
                        if (!audioItem.isAsset()) {
                            StreamInfoTask streamTask = new StreamInfoTask(owner);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.url);
                        }
                        else {
                            AssetInfoTask assetTask = new AssetInfoTask(owner);
                            trackInfoTask = assetTask;
                            try {
                                // Prefix the asset's filename with the media folder name.
                                String entry = audioItem.url;
                                // The asset path is the folder, a slash and the item URL. For
                                // example, folder "Audio349030" and URL "a.mp3" give
                                // "Audio349030/a.mp3". Without a playlist the folder "Audio349030"
                                // is used, and an empty folder leaves the URL unchanged.
                                String folder = playlist != null ? playlist.folder : "Audio349030";
                                if (folder != null && !"".equals(folder)) {
                                    entry = folder + "/" + entry;
                                }
                                assetTask.execute(getAssets().openFd(entry));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the fetch state is cleared, and
                                // the posted runnable removes the progress dialog and names the
                                // track in a toast.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            String message = getString(R.string.unable_to_show_track_info, audioItem.title);
                                            Toast.makeText(Audio349030.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    handler.post(r);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch. The removal is posted so it runs
                    // after the current showDialog call has finished.
                    if (handler != null)
                    {
                        Runnable r = new Runnable()
                        {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        };
                        handler.post(r);
                    }
                }
                break;

        }
    }

    /**
     * Runs each time the menu opens and checks the shuffle and repeat submenu entries that match
     * the persisted modes; any repeat mode outside the switch leaves OFF checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleSp = menu.findItem(R.id.shuffle_mode);
        if (shuffleSp != null)
        {
            SubMenu shuffleMenu = shuffleSp.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                    default:
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission and map to sound types 1, 2 and 4. A denial or
     * an empty result does nothing. The pending request is cleared for every code, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Only applies to playlists that can be expanded. A manager status of EXPANDED starts a new
     * expansion, and SAVED reloads the file with a maximum age of one day. Any other status leaves
     * the current playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus currentStatus = Audio349030_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (currentStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing. Otherwise no
        // key is written and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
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
        outState.putInt("PendingPermissionType", pendingType);
        outState.putInt("PendingPermissionItem", pendingTrackIndex);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service only when no bind is live or pending. It binds the cache service on
     * every start, matching the unconditional unbind in onStop. Each receiver is registered only
     * while its field is null, and onStop nulls the field after unregistering. The final
     * updateSeekBar disables the bar until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingService)
        {
            bindingService = true;
            Intent intent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
            // Binding with BIND_AUTO_CREATE creates the service if needed but does not call its
            // onStartCommand, so the action string here only identifies the bind intent.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = null;
            filter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * -1 means there is no primary color, and the controls background is left alone. The accent is
     * passed to applyTheme even when it is -1, which makes applyTheme fall back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColorPrimary, int toolbarColorAccent)
    {
        if (toolbarColorPrimary != -1)
        {
            toolbarColor = toolbarColorPrimary;
            LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarContainer != null)
            {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(toolbarColorAccent);
    }

    /**
     * Saves an expandable playlist unless a save is already running, and cancels the cache sync.
     * It then unbinds both services and unregisters all three receivers, mirroring onStart.
     * Clearing titleView and seekBar makes the next start look the views up again and ends the
     * progress ticker. The refresh indicator is stopped because it would not be updated while
     * stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio349030_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingService)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingService = false;
        }
        unbindService(cacheServiceConnection);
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

        titleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On connect it stores the service, refreshes the seek bar and blinks the time if the service
     * is paused. An empty service gets the local playlist without autoplay. If both describe the
     * same playlist, the screen adopts the service's object, so current index and playback state
     * are shared and the adapter shows them. A pending start then plays track 0, and the
     * indicators are drawn from the persisted modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.startBlinking();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = PlaylistAdapter.class.cast(recyclerView.getAdapter());
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (pendingStart)
                {
                    playTrack(0);
                    pendingStart = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }

    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this screen's playlist. STATE_CHANGED
     * updates the title, buttons, time and blinking for each playback state and then redraws the
     * rows. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR
     * with a message shows the message as the title. A missing or unknown STATE extra makes
     * valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
            {
                // Broadcasts from AudioService only concern the playlist it is playing.
                return;
            }

            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the pause button ahead of playback and resets the bar and
                    // time to zero for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar also restarts the one-second progress ticker while the
                        // service reports playing.
                        updateSeekBar();
                        updatePlayButtons(true);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track text, which is
                        // then kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.startBlinking();
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The local variable hides the statusText field, so the field is named through
                // Audio349030.this. Empty text becomes no_track. While the service is stopped, any
                // other text is shown as "" unless the screen already shows no_track. For example,
                // stopped with "T" shown and "X" received gives an empty title.
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0)
                {
                    statusText = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, clear the text unless "No Track" is already shown.
                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (Audio349030.this.statusText != null && !Audio349030.this.statusText.equals(getString(R.string.no_track)))
                            {
                                statusText = "";
                            }
                        }
                    }
                }
                setTrackTitle(statusText);
            }
            else if (!"com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for both SetRingtoneService outcomes; neither branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing
            }
            else if ("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the persisted modes
     * over its own, sync it with the service, rebuild the list and redraw the indicators. Only
     * LOADED saves the playlist again and refreshes the seek bar and blinking. Only EXPANDED stops
     * the refresh indicator, since expandPlaylist already asks for a save. NOT_LOADED falls back
     * to expanding from resources, and an ERROR with ERROR_EXPANDING status also stops the
     * indicator. An unknown STATUS string makes valueOf throw.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it asks whether the service
                // held nothing or held the previous local playlist.
                boolean isServicePlaylist = audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio349030_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The persisted modes override whatever modes the loaded playlist carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // The service gets the new playlist only if it held nothing or the previous
                    // local one; a service playing another playlist keeps it.
                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.startBlinking();
                            }
                        }
                    }

                }
            }
            else if ("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isServicePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio349030_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshIndicator();
            }
            else if ("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing.
            }
            else if ("com.mivorio.dev710560.app822050.Audio349030.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Do nothing.
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the service on a background thread. A
     * downloaded entry whose file check fails is marked not downloaded, and queued entries start
     * downloading when queued downloads are enabled. Entries marked playing or streaming that are
     * not the service's current track become STOPPED, and the current track gets STREAMING,
     * PLAYING or PAUSED. activity must be assigned before execute, because doInBackground
     * dereferences it. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio349030 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean autoDelete = CachePolicy.isAutoDeleteEnabled();
                boolean isQueuedDownloadEnabled = CachePolicy.isQueuedDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, each row is compared with
                    // AudioItem.emptyItem() instead of the service's item.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int size = activity.playlist.size();
                    // isCancelled is checked on each row, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem playlistAudioItem = activity.playlist.getItem(i);
                        if (playlistAudioItem != null)
                        {
                            String url = playlistAudioItem.url;
                            boolean isCurrentTrack = playlistAudioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded item stays marked as downloaded only with auto-delete on and its file present.
                                boolean fileExists = autoDelete && activity.cachedFileExists(url);
                                if (cacheItem.downloaded && !fileExists)
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (isQueuedDownloadEnabled && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (playlistAudioItem.isDownloadable() && !playlistAudioItem.type.isLive())
                                    {
                                        activity.audioCacheService.download(playlistAudioItem.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isServicePlaylist || !isCurrentTrack)
                                    {
                                        // The item is marked as playing in the cache, but it's not
                                        // actually playing.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status is rewritten on every pass while it plays
                            // or is paused, which also sets changed and redraws the rows.
                            if (isServicePlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem playlistAudioItem = activity.playlist.getItem(i);
                        if (playlistAudioItem != null)
                        {
                            String url = playlistAudioItem.url;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean fileExists = autoDelete && activity.cachedFileExists(url);
                                if (cacheItem.downloaded && !fileExists)
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            // onPostExecute runs on the UI thread, so the rows can be redrawn directly here.
            boolean changed = ((Boolean) results).booleanValue();
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        public CacheSyncTask() {
            super();
        }
    }

}
