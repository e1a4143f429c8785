/*
 * Shows a fixed list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and hands the actual playback to AudioService and cache records to AudioCacheService,
 * both bound in onStart and released in onStop. Loading, expanding and saving the playlist go to
 * Audio349010_PlaylistManager through startService intents, and the results come back as
 * broadcasts that PlaylistManagerReceiver turns into a new `playlist` shared with the service.
 * AudioServiceReceiver turns playback broadcasts into seek bar, button and status text updates,
 * but only while the service is playing this activity's playlist, as isServicePlaylist checks.
 * Shuffle and repeat modes are kept in shared preferences and copied onto both the activity's
 * playlist and the service's. Each track's context menu can set it as a ringtone, notification or
 * alarm sound after a write-settings and storage-permission chain, share it, or open a track info
 * dialog filled by a background task.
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

public class Audio349010 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Last text passed to setStatusText, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    /**
     * Sound type (one of the PERMISSION_SET_* codes) waiting on a permission or settings answer;
     * -1 means nothing is pending. It is set with pendingTrackIndex, cleared with it, and saved
     * across recreation.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting to become a sound; -1 when nothing is pending.
     * onActivityResult resumes only when both pending fields are not -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted onto the music controls
     * layout.
     */
    private int swatchColor;
    /**
     * Playback service taken from the binder in onServiceConnected; nulled in onDestroy. Most
     * methods check it for null because clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks, and cleared in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service from the cache binder; nulled in onStop, so the context menu actions fall back
     * to sending intents while it is absent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track info dialog content, inflated once in onCreateDialog(2) and filled again by
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, read from its ScrollView in onSaveInstanceState and
     * applied again in onPrepareDialog; set to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. An empty or null value hides that section, and all of
     * them go through the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running. It is saved as a parcelable, and a non-null value in
     * onCreate counts as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoStatus trackInfoTask;
    /**
     * URI of the last stream whose status lookup returned null; canQueryStatus refuses that URI.
     * Declared volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    private static boolean autoRefreshEnabled = true;
    /**
     * Whether the track resources allow expansion, per Playlist.isExpandable. When true, the
     * playlist comes from the manager (load or expand) rather than straight from resources, and it
     * is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connect or updatePlaylistView starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingScroll;
    /**
     * Set when a configuration-change instance is retained, cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu is not built yet or the refresh item was removed
     * because needsRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Refresh progress that was asked for before the menu existed; onCreateOptionsMenu starts it
     * once the item is available.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needsRefresh;
    private TrackInfoLoader cacheLoader;
    private ImageButton playButton, pauseButton;
    private SeekBar progressBar;
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    private PlayerType playerType = PlayerType.STREAM;
    private static ParentActivityChecker parentChecker = new ParentActivityChecker();
    private Toast toast = null;
    /**
     * Colours for active and inactive controls. applyControlColors replaces these defaults from
     * the toolbar theme or the swatch text colour.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true once the playback connection reports connected; bindPending is true
     * from the bindService call until onStop, so the bind is not repeated and onStop knows an
     * unbind is needed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * The activity's own playlist. It can be the same object the service holds (after
     * onServiceConnected adopts it) or a separate one, which is why isSamePlaylist is checked
     * before sending service commands.
     */
    private Playlist playlist;
    /**
     * Feature switches for the context menu and the share action. Each is checked both when the
     * menu is built and again when an item is picked.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Which visibility the next blink step applies to the current-time view.
     */
    private boolean blinkOn = false;
    /**
     * True while the info dialog should be on screen, including across recreation; the dialog's OK
     * and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Passed to ShareTextHelper.getDefaultText when there is no track text to share.
     */
    int shareSourceId = -1;
    private static final String PLAYLIST_FILE_NAME = "Audio349010_playlist.json";
    private static final String CACHE_FILE_NAME    = "Audio349010_cache.dat";
    /**
     * These codes are used both as sound type selectors and as the permission request codes, which
     * is how onRequestPermissionsResult knows which sound type was granted.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Builds the share text for one item: the title with a bracketed list of whichever of artist,
     * album and year are non-empty, then the URI for remote items. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)"; with only a year it becomes
     * "Song (1999)". With no title the URI alone is used, and a null item gives an empty detail.
     * Callers compare the result with the template filled with "" to spot that case.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String detail = "";

        if ((item != null) && !TextUtils.isEmpty(item.title))
        {
            String home = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            // The bracket is added only when at least one of the three parts is present, so a
            // title with no metadata stays unbracketed.
            if (haveArtist || haveAlbum || haveYear)
            {
                home += " (";
                if (haveArtist)
                {
                    home += artist;
                    if (haveAlbum)
                    {
                        home += (", " + album);
                    }
                    if (haveYear)
                    {
                        home += (", " + year);
                    }
                }
                else
                {
                    if (haveAlbum)
                    {
                        home += album;
                        if (haveYear)
                        {
                            home += (", " + year);
                        }
                    }
                    else
                    {
                        home += year;
                    }
                }
                home += ")";
            }
            // Remote items get their URI appended after a single space; the length check avoids a
            // leading space if the built text were empty.
            detail = item.isRemote() ? (home.length() > 0 ? home + " " : home) + item.uri : home;
        }
        else
        {
            if (item != null)
            {
                detail = item.uri;
                if (TextUtils.isEmpty(detail))
                {
                    detail = "";
                }
            }
        }
        // The detail is placed into the listening_to format string; an empty detail yields the
        // bare template.
        return getString(R.string.listening_to, detail);
    }

    /**
     * Runs a sound change once storage write permission is held, otherwise asks for it. The
     * pending fields are stored first so the answer, arriving later in onRequestPermissionsResult,
     * knows which track and type to apply. The request code is the sound type itself.
     */
    private void setSoundWithPermission(final int type, final int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says to explain first, a confirm dialog is shown and the real
            // request happens only on its positive button; negative, any other button and cancel
            // all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // showConfirmDialog attaches this one listener to both buttons, so the switch on
                // `which` tells them apart.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored pending type as the request code; it equals `type`
                            // unless something changed it while the dialog was open.
                            ActivityCompat.requestPermissions(
                                    Audio349010.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Permission is already held: the type maps straight to its RingtoneManager constant
            // and the pending state is cleared, since no callback will follow.
            switch (type)
            {
            case PERMISSION_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a copy no older than
     * maxAge milliseconds (0 in onCreate while track info is being restored). The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.action.LOAD",
                null, this, Audio349010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Screen rotation read in onCreate from the default display; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Fills the info dialog fields for a stream. With real status info (non-null and not the
     * ShoutcastInfo.empty() instance, compared by identity), the current song title goes under the
     * item title after a blank line, for example "Radio", separator, separator, "Tune", and a
     * block of status, listener and bitrate lines is built. Otherwise only the item title is
     * shown. Artist, album and year are cleared because streams give none here.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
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
     * Called when a stream status lookup finishes. The task fields are cleared at once so
     * onSaveInstanceState no longer stores a lookup in progress, and the dialog work is posted to
     * the handler so the progress dialog is swapped for the info dialog on the thread that owns
     * the handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    canQueryStatus(item.uri);
                }
            });
        }
    }

    /**
     * On connect, takes the service from the BinderWrapper and reconciles playlists. If the
     * service has none or an empty one, it receives this activity's playlist at index 0 with
     * resume off. If the service already holds the same playlist, the activity adopts the
     * service's object so both share one current index and state. A different playlist on the
     * service is left alone. The shuffle and repeat indicators are refreshed from preferences
     * either way.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((BinderWrapper)binder).serviceRef.get();
            serviceBound = true;
            // Seek bar, times and buttons are refreshed now that the service can be queried.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // A paused service makes the elapsed time blink right after a rebind.
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist aPlaylist = audioService.getPlaylist();
                if ((aPlaylist == null) || (aPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(aPlaylist))
                    {
                        playlist = aPlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        // Uses the adapter already set on the list so the rows show the service's
                        // playlist object.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                }
                if (pendingScroll)
                {
                    playTrack(0);
                    pendingScroll = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * The cache file is loaded as soon as the cache service connects. A disconnect drops
     * cacheLoader along with the bound flag.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((BinderWrapper)binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Blink step: each run flips the current-time view between visible and invisible. blinkOn
     * starts false, so the first run hides the time and the next shows it.
     */
    private BlinkHelper blinker =
            new BlinkHelper(new Runnable()
            {
                @Override
                public void run()
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setVisibility(blinkOn ?
                                View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Updates the seek bar and elapsed time from the service once a second, rescheduling itself
     * through the seek bar only while the service reports playing, so the updates stop by
     * themselves on pause or stop. A position of -1 means the service has none, and the time text
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((audioService != null) && (progressBar != null))
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Made with no Looper argument, so it posts to the thread that built the activity; lookup
     * callbacks use it to reach that thread before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Tints the shuffle button: inactive for SEQUENTIAL, active for SHUFFLE (keeping whatever
     * drawable the button has), and inactive for any other mode, which returns early because it
     * already applied its own filter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, then to the service's playlist, updates the
     * button, stores the mode name under PLAYLIST_MODE and shows the message if it is non-empty.
     * The activity copy is reshuffled each time SHUFFLE is chosen; with no activity playlist, the
     * service copy is always reshuffled.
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
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service's copy unless it already shares our order
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value right after this
        // call.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint: OFF uses the plain icon, inactive; ONE_TRACK uses the
     * repeat-one icon, active; ALL_TRACKS the plain icon, active. Any other mode is tinted
     * inactive and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity playlist, updates the indicator and
     * stores the mode name under REPEAT_MODE. A null or empty message means no toast, as used by
     * the options menu.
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
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, and the cancel listener covers back or an outside
     * touch, so every way out of the dialog reaches the caller's code.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when the service is playing and this activity's playlist is
     * the service's; in every other case play is visible. Exactly one of the two buttons is
     * visible afterwards when both are found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isServicePlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the file at the
     * service's cache path for that URI exists on disk.
     */
    private boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCacheFilePath(uri)).exists();
    }

    // A status page that failed before is not fetched again
    private boolean canQueryStatus(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the user to open the system screen that grants this app permission to change system
     * settings, which is needed before a sound can be set on API 23 and later. OK launches that
     * screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the
     * pending request. Any other button or cancel drops it.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. If the service's playlist differs from `playlist` and is not the same playlist as the
     * new one, the service keeps its own and nothing changes. Otherwise the current index is
     * copied over. For example, the service at index 2 but really playing item Y, which sits at 5
     * in the new list, gives index 5. If Y cannot be found by item or URI, the index stays as it
     * was.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.clearCaches();
                // Callers in this file assign the new playlist to `playlist` first, so this
                // compares the service's playlist with the new one.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing; otherwise the item is looked up, first as an item and
                    // then by URI.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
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
                // The new playlist takes over the service's playback state so the rows draw the
                // right play or pause marks.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a quick second message replaces the text of the first instead of
     * queueing another toast. Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the transport controls. A color of -1 means take the primary text colour of the
     * toolbar theme; any other value is used as it is. The inactive colour is then derived from
     * the active one as the theme's secondary text colour, or equals the active one if the theme
     * cannot be resolved. Play, pause, prev, next and the texts take the active colour, and the
     * shuffle and repeat indicators the inactive one until their update methods tint them for the
     * current mode.
     */
    private void applyControlColors(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the toolbar theme is missing, activeColor keeps its previous value, the field
            // default on the first call.
            if (themeRes != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes),
                    activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Sets a track as a ringtone, notification or alarm sound. The checks run in order, and each
     * failure ends with a long toast: external storage must be mounted, a playlist must exist, the
     * index must give an item, the item must not be a live stream, and a ringtone needs a phone
     * device. The work itself goes to SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getSoundTypeName throws for types other than the three RingtoneManager
                        // ones; every caller here passes one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The activity playlist's current index is moved first. Then, if
     * the adapter has an item at that index and the service exists, the playlist is handed to the
     * service and a play intent carries the index. Nothing plays when the service is not yet
     * bound.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar look it up again and, because it
            // checks for a null view, set the status text from the service.
            trackTitleView = null;
            // The service is started but not bound yet: bind now and let onServiceConnected call
            // updateSeekBar; bindPending keeps onStart from binding a second time.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; other values throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays via the playlist manager. An empty
     * playlist with this activity's key, class name and current shuffle and repeat modes is stored
     * on the manager before the EXPAND intent is sent, so the manager has it when it handles the
     * intent. The manager saves the result and answers with PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status, both of which stop the refresh progress started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio349010_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio349010/playlist_822050_710560_349010";
        builder.expandMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio349010_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio349010_track_files);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio349010_track_titles);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio349010_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio349010_track_types);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows `playlist` in the list. The first call creates the adapter with this activity as click
     * and context menu listener, and later calls only swap the playlist. The scroll position is
     * restored from "listIndex", written by saveListState. A pending autoplay starts track 0 when
     * the service is stopped, or paused on a different playlist (&& binds tighter than ||).
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio349010));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (pendingScroll && playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
                playTrack(0);
            }
            pendingScroll = false;
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF when nothing is stored. valueOf
     * never returns null and throws for an unknown name, so the playlist and service fallbacks run
     * only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
        Playlist.RepeatMode mode;
        if (sharedPreferences != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
        Playlist.ShuffleMode mode;
        if (sharedPreferences != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, reported as -1), plus the
     * playlist's playback state and current index. Runs in onPause and before a refresh, so
     * updatePlaylistView can scroll back to the same row.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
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
     * True only when both exist and the service holds this activity's playlist. Seek bar use, prev
     * and next routing, and every AudioServiceReceiver update depend on it, so a service playing
     * some other playlist does not drive this screen.
     */
    private boolean isServicePlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The runtime check exists from API 23; older platforms have no separate grant for writing
     * settings, so they report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Makes the time visible again after stopping, since the blinker may have left it hidden
     * mid-cycle.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when no telephony manager is returned or it reports a nonzero phone type; used to
     * refuse setting a ringtone and to hide that menu entry.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request in progressPending, which onCreateOptionsMenu replays and onSaveInstanceState
     * preserves.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // The menu item is not created yet; start once it is
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void resetProgress()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar on every call because onStop drops the cached one. When the service
     * plays this playlist, the bar is enabled, its max becomes the track duration, the position
     * and both times are set, and updates are scheduled while playing. Otherwise the bar is only
     * disabled.
     */
    private void updateSeekBar()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isServicePlaylist())
            {
                progressBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    progressBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        currentTime = TimeFormatter.formatTime(position);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progressUpdater.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }
                // Only user drags act: the service seeks only if it still plays this playlist,
                // while the time text follows the thumb either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            progressBar.setEnabled(false);
        }
    }

    /**
     * Stores the activity's playlist on the manager before sending SAVE, so it is in place when
     * the manager handles the intent; the result comes back as PLAYLIST_SAVED or an ERROR_SAVING
     * status.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.action.SAVE", null,
                this, Audio349010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio349010_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored; any other
     * position goes to playTrack.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. Info needs a non-null item, the ringtone entry also needs a
     * phone device, and nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio349010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the system write-settings screen: if the grant is now held and a request is
     * pending, it goes on to the storage permission step; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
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
     * Handles the transport buttons. Prev and next go to the service only when it plays this
     * playlist; otherwise they just move the activity playlist's cursor and redraw the rows
     * without playing anything. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the activity playlist to the service and plays its current index, or
                // 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isServicePlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isServicePlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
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
     * Runs the action chosen in a track's context menu, with the group id selecting the action and
     * the item id giving the row. Groups 1 to 3 check whether settings may be written, then either
     * continue to the storage permission step or open the write-settings request. Group 4 shares
     * the track text. Groups 11 to 19 drive downloads, playback and cached files. A handled group
     * whose checks fail falls through to the final return true, so only unknown groups and item id
     * -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId != 6)
        {
            switch (groupId)
            {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_SET_RINGTONE, itemId);
                        return true;
                    }
                    requestWriteSettings(PERMISSION_SET_RINGTONE, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_SET_NOTIFICATION, itemId);
                        return true;
                    }
                    requestWriteSettings(PERMISSION_SET_NOTIFICATION, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_SET_ALARM, itemId);
                        return true;
                    }
                    requestWriteSettings(PERMISSION_SET_ALARM, itemId);
                    return true;
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String text = buildNowPlayingText(selected);
                            // When the item gives no detail, its text equals the template filled
                            // with "", and the default share text is used instead.
                            String shareText = text.equals(getString(R.string.listening_to, ""))
                                    ? getString(R.string.listening_to,
                                            ShareTextHelper.getDefaultText(this, shareSourceId))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Downloads a cacheable, non-stream track with AUTOPLAY set, either through the bound
            // cache service or, unbound, through a DOWNLOAD intent. Group 12 is the same with
            // autoplay off.
            case 11:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(selected.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(selected.uri, false, false);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) are sent only when the row is the service's current track
            // in this playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Resets a track's saved position to 0. The current service track is also sought to 0.
            // The stored position is cleared only when the cache service is bound, and the rows
            // are redrawn when a reset happened.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.savePosition(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.savePosition(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file for the track, directly or through a DELETE intent when the
            // cache service is unbound.
            case 19:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", selected.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
        }
        else if (playlist != null)
        {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null)
            {
                selected.type.isLiveStream();
                // The item is stored for onPrepareDialog(3), which starts the lookup while the
                // progress dialog shows.
                trackInfoItem = selected;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons and list, and restores saved state. It then
     * picks the playlist source. If the manager holds no playlist, an expandable one is loaded
     * from the saved file (and expanded if not found), and any other one is built straight from
     * resources. If the manager already has one, the expandable state is recomputed on a fresh
     * start only, and progress is shown while the manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio349010_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 keeps the inflated layout's own id, so findViewById(R.id.play)
            // and the others still find the controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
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
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                // A lookup that was running at save time also counts as restoring track info,
                // which allows a saved playlist of any age to be loaded below.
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
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
        }
        else
        {
            restoringTrackInfo = false;
        }
        pendingScroll = false;
        if (!Audio349010_PlaylistManager.hasPlaylist(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349010_track_types,
                    R.array.Audio349010_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // Reuse a saved playlist up to a day old, or any age while restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio349010/playlist_822050_710560_349010";
                // Non-expandable playlists come straight from the four resource arrays, in order
                // files, titles, descriptions and types, with the current modes applied, and are
                // shown at once.
                Playlist.Builder loaded = builder.loadFromResources(this, R.array.Audio349010_track_files,
                        R.array.Audio349010_track_titles,
                        R.array.Audio349010_track_descriptions,
                        R.array.Audio349010_track_types);
                loaded.expandMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio349010_track_types,
                        R.array.Audio349010_track_files);
            }
            if (Audio349010_PlaylistManager.isBusy(this))
            {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme's default colours until a swatch arrives.
        applyControlColors(-1);
    }

    /**
     * Builds managed dialogs once per activity: 2 is the track info dialog, whose content view is
     * kept for onPrepareDialog, and 3 is the indeterminate progress shown during a lookup. OK or
     * cancel on dialog 2 clears showingTrackInfo so it is not shown again after recreation.
     * Cancelling dialog 3 aborts the running task and removes the dialog so the next lookup builds
     * a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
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
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item pinned to the action bar unless sharing is turned off, and keeps the
     * refresh item only when needsRefresh is set. A refresh progress asked for before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled so its callback does not show dialogs on a destroyed
     * activity, and the service reference is dropped.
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
     * Options menu actions. Refresh saves the list position first, then expands. The repeat
     * entries count as handled only when a playlist exists. Share builds its text from the
     * service's now-playing text plus a remote URI, or from the playlist's current item, and falls
     * back to the default text when that yields nothing. The shuffle entries apply the mode but
     * still pass the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
        {
            String text = "";
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                // The service's "no track" text counts as nothing to share.
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + current.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 || text.equals(getString(R.string.listening_to, ""))
                    ? getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, shareSourceId))
                    : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saving the list state here keeps the scroll row and current track for the next
     * updatePlaylistView.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, copies the saved texts into the info view, showing each section's heading,
     * divider and text only when its value is non-empty, and using a placeholder title when the
     * title is empty. For dialog 3, starts the lookup for trackInfoItem: a stream status query for
     * live streams, the asset reader for packaged tracks, or the remote reader for the rest. Every
     * path ends by removing dialog 3 and showing dialog 2 on the handler's thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position saved with the instance state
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
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose status query failed before skips the query and shows its
                    // title and description with empty status info.
                    if (canQueryStatus(item.uri))
                    {
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
                        {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                // A null result marks the URI as failing, so later lookups for it
                                // skip the network query.
                                if (info == null)
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoStatus.Listener listener = new TrackInfoStatus.Listener()
                {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                            final String year)
                    {
                        // The callback clears the task fields at once, then posts the dialog
                        // switch; a title from the file overrides the playlist title only when
                        // non-empty.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        // Asset path is folder plus "/" plus the URI, for example folder "music"
                        // and "a.mp3" giving "music/a.mp3". The URI alone is used when the folder
                        // is null or empty, and "Audio349010" when there is no playlist.
                        String folder = playlist != null ? playlist.folder : "Audio349010";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog still appears with the
                        // playlist title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item pending, only the progress dialog is removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode besides ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen in setSoundWithPermission; on a grant the stored
     * track is set for that type. Pending state is cleared for every result, including the
     * superclass cases and denials.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case PERMISSION_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERMISSION_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's status decides the next step: EXPANDED
     * expands again, SAVED reloads the file if it is no more than a day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio349010_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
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
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A running lookup is saved so onCreate treats the instance as restoring track info.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing, when its view has the
        // live ScrollView.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionItem", pendingTrackIndex);
        outState.putString("StatusText", statusText);
    }

    /**
     * bindPending prevents a second bind while one is outstanding; onStop unbinds and clears it,
     * whether or not the connection had completed. Each receiver is created and registered once per start, and onStop
     * unregisters and nulls it so the next start registers it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it each time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the controls from the service if it is already bound; otherwise
        // onServiceConnected does it later.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist the manager has not saved, cancels the cache sync, and releases
     * both service connections and the three receivers. It then drops the cached title view and
     * seek bar so the next start looks them up again, and collapses the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio349010_PlaylistManager.isSaved(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending)
        {
            // Unbinding also covers a bind still in progress, so a connection requested by
            // playTrack or onStart is always released.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        cacheService = null;
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the title view makes the next updateSeekBar reset the status text from the
        // service.
        trackTitleView = null;
        progressBar = null;
        stopRefreshProgress();
    }

    /**
     * A background colour of -1 leaves the controls' background unchanged; the text colour goes to
     * applyControlColors, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A load or an expansion replaces `playlist`,
     * reapplies the stored shuffle and repeat modes, syncs the service and refreshes the list and
     * indicators. NOT_LOADED starts an expansion, and an ERROR with an ERROR_EXPANDING status
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before `playlist` is replaced: the service gets the loaded list only if
                // it has none, or holds the same playlist as the old one. A service playing a
                // different playlist keeps it.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loaded = Audio349010_PlaylistManager.getPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateIndicators();
                    // A freshly loaded playlist is saved again through the manager.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After a load, the seek bar is refreshed, and a service paused on this
                    // playlist starts the time blinking.
                    updateSeekBar();
                    if (audioService != null && isServicePlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist expanded = Audio349010_PlaylistManager.getPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app822050.Audio349010.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus name, because valueOf throws for any
                // other string; only ERROR_EXPANDING causes an action here.
                String status = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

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
     * Mirrors playback broadcasts into the controls, ignoring all of them while the service plays
     * another playlist. A state change updates the buttons, blinking, progress and status, then
     * redraws the rows so the playing mark moves. Position, now-playing text and error broadcasts
     * update just their own view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlaylist())
            {
                return;
            }
            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                // STATE must name an AudioService.PlaybackState, because valueOf throws for null
                // or an unknown name. Preparing counts as playing for the buttons and resets
                // progress to zero, Stopped resets everything and blanks the status unless it
                // shows "no track", and Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (progressBar != null)
                    {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText("");
                    }
                    break;

                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                return;
            }
            if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A non-empty text is blanked while
                // the service is stopped, unless the status already shows "no track".
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache records in line with the files on disk and with playback, off the UI
     * thread. With a service, each track's stale downloaded flag is cleared, queued items are
     * downloaded when auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and
     * the service's current track gets STREAMING, PLAYING or PAUSED. Without a service, only
     * downloaded flags are fixed. The loops stop early on cancellation, and the result says
     * whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio349010 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent only counts together with servicePlaylist, so the placeholder item
                    // used for another playlist never marks a row as current.
                    AudioItem current = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                        {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(current);
                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Downloaded flag is stale if caching is off or the file is gone
                            if (cacheItem.downloaded && !(cacheEnabled && activity.isCached(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.status;
                            // A queued item is downloaded only when it is cacheable and not a live
                            // stream.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isCacheable() && !track.type.isLiveStream())
                                {
                                    activity.cacheService.download(track.uri, false, false);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!servicePlaylist || !isCurrent))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (servicePlaylist && isCurrent)
                        {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                // A current track that is neither playing nor paused keeps its
                                // status, and the loop moves on.
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCached(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for an uncancelled run that changed something, and only
            // while the list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
