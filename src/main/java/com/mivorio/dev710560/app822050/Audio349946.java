/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls. It binds to AudioService for playback and to AudioCacheService for
 * downloaded copies, and it drives both mostly by sending action intents through startService. It
 * reacts to their broadcasts, and to broadcasts from Audio349946_PlaylistManager, which loads,
 * expands and saves the playlist. The main shared state is the playlist field, the audioService
 * reference, the pending request code and track index used by the sound-setting permission flow,
 * and the trackInfo fields behind the two dialogs. onCreate builds or requests the playlist,
 * onStart binds and registers receivers, and onStop undoes that. Shuffle and repeat modes are
 * stored in SharedPreferences, and every reader goes back to that store.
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

public class Audio349946 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemMenuListener
{
    /**
     * Prefix of the playlist key built in onCreate and expandPlaylist. When there is no playlist,
     * it is also the asset folder used to find a track for the info dialog.
     */
    private static final String ACTIVITY_FRIENDLY_NAME = "Audio349946";
    /**
     * Joined with the friendly name as "Audio349946/" plus this value to form
     * PlaylistExpander.key. The resource build and the expand request use the same key, so both
     * describe the same playlist.
     */
    private static final String PLAYLIST_KEY = "playlist_822050_710560_349946";
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" argument.
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();
    private static boolean firstRun = true;
    /**
     * True when Playlist.isExpandable reports that the track types and files need expanding. The
     * playlist is then loaded or expanded by Audio349946_PlaylistManager rather than built in
     * place. This flag also decides whether onStop saves and whether onRestart reloads, and it is
     * kept through recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every caller
     * checks it for null first.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id passed to AppNames.resolve to build share text when nothing is playing; -1 is
     * the value as declared here.
     */
    int nothingPlayingRes = -1;
    private AudioServiceReceiver audioReceiver;
    /**
     * Sound-setting action waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, and
     * -1 for none. It is stored together with pendingTrackIndex before any dialog or system screen
     * opens, so the later callback can finish the job. Both values are saved across recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private AudioCacheService cacheServiceClient;
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only lasts until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    private String statusText;
    /**
     * Starting values for activeColor and inactiveColor; applyThemeColors replaces both during
     * onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding becomes true as soon as
     * bindService is called. Between them they stop onStart and playTrack from binding a second
     * time, and they tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which sound-setting and share entries the track context menu offers and
     * honours. With the values declared here, only Share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOnActionBar = true;
    /**
     * The refresh action, kept only when needRefreshAction is set. Expanding its action view
     * serves as the busy indicator while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the menu item is available. It is saved across
     * recreation so an expansion in progress still shows as busy.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Visibility to apply on the next blink tick; the tick flips it each time it runs.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being built, so it is tied to the main thread's looper. The
     * track info callbacks post their dialog and field updates through it.
     */
    private final Handler handler = new Handler();
    
    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared static checker, with "material" as its argument.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio349946_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent activity class names, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        setToolbarTitle(R.string.Audio349946_activity_title);
        
        // The transport controls live in a ViewStub. Inflating it with the music_controls layout
        // and NO_ID as the inflated id lets the inflated root keep the id given in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            
            // inflate returns the new root view. If it returns null, the stub is hidden so it
            // takes no space.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
        // their visibility. The other controls only need a click listener. All of them report to
        // this activity's onClick, which dispatches on the view id.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }
        
        // The layout must contain the recycler; unlike the buttons it is not null-checked, and the
        // adapter is attached later by refreshPlaylistView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true );
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Becomes true when the saved state still holds the item whose info was being fetched.
        // That means a fetch was in progress at recreation, and the playlist must not be reloaded
        // by age alone.
        boolean gettingInfo = false;
        // Restores what onSaveInstanceState wrote. The key strings here must match the ones used
        // there exactly, or the values silently come back as defaults.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // Putting the saved status text back into the title view means a rotation does not
            // blank the title before the service sends fresh broadcasts.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A default of -1 for both pending values means no sound-setting action survives a
            // recreation unless one was saved.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
        }
        
        refreshPending = false;
        
        // If the manager is already loading or expanding, the result will arrive through
        // PlaylistManagerReceiver, so no second request is sent. Only the flags and the busy
        // indicator are restored.
        if (!Audio349946_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists are requested from the manager, whose PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast later sets the playlist field. Other playlists are
            // built here at once from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349946_track_types, R.array.Audio349946_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                
                //Unless track info is showing or being fetched, only reload
                //the playlist when the saved copy is older than a day.
                long refreshIfOlderThanMillis = 0L;
                if (!showingTrackInfo && !gettingInfo)
                {
                    // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. When track info is showing or
                    // being fetched, 0 is passed instead.
                    refreshIfOlderThanMillis = 86400000L;
                }
                
                loadPlaylist(refreshIfOlderThanMillis);
            }
            else
            {
                // Built from the four resource arrays, using the stored shuffle and repeat modes
                // and this class name. The result is shown straight away, so this path has a
                // playlist before onStart binds the service.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.key = "" + ACTIVITY_FRIENDLY_NAME + "/" + PLAYLIST_KEY;
                
                Playlist.PlaylistExpander resourceBuilder = builder.
                    withResources(this, R.array.Audio349946_track_files,
                        R.array.Audio349946_track_titles, R.array.Audio349946_track_descriptions,
                        R.array.Audio349946_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start, expandability is worked out here. On recreation, the values
            // restored above are kept as they are.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio349946_track_types, R.array.Audio349946_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Audio349946_PlaylistManager.isExpanding(this))
            {
                // The options menu usually does not exist yet at this point, so
                // startRefreshAnimation only sets startProgressWhenReady, and the animation starts
                // when the menu is created.
                startRefreshAnimation();
            }
        }
        
        // Volume keys then change the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
        AdManager.showBanner(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
    
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    
        // -1 tells applyThemeColors to work out the active color from the toolbar theme. Later,
        // onToolbarSwatchReady passes a real color.
        applyThemeColors(-1);
    }
    
    /**
     * One Toast is reused and only its text is changed. Quick shuffle or repeat toggles therefore
     * replace the message shown instead of queueing several. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Each tick of the BlinkController shows or hides the current-time text and flips
     * blinkVisible. Running it makes the elapsed time flash while playback is paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        } );
    
    /**
     * Started on a Paused state broadcast, and when the service is found already paused on connect
     * or after a playlist load.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }
    
    /**
     * Stopping also forces the time text back to VISIBLE. Otherwise it could stay hidden if the
     * last tick left it invisible. Nothing happens while currentTimeView has not been looked up
     * yet.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument. The
     * cancel listener covers back-press or an outside touch, which trigger neither button.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().show();
    }
    
    /**
     * First step of setting a sound, used when the app may not change system settings. The pending
     * action is saved, then OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult catches that code and continues with
     * setAudioTypeWithPermission. Cancel or dismiss clears the pending action.
     */
    private void promptWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                            Audio349946.this.startActivityForResult(intent, 50);
                            
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio349946.this.pendingRequestCode = -1;
                            Audio349946.this.pendingTrackIndex = -1;
                            
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    Audio349946.this.pendingRequestCode = -1;
                    Audio349946.this.pendingTrackIndex = -1;
                }
            } );
    }
    
    /**
     * Second step: the app may write system settings, and now it needs storage permission. There
     * are three paths. The user may first need the rationale dialog before the request. The
     * request may go straight out. Or permission is already granted, and the sound is set at once.
     * The request code doubles as the sound type, so case 2 for track 4 with permission granted
     * calls setAsSound(4, TYPE_NOTIFICATION).
     */
    private void setAudioTypeWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
    
                                    // Uses the field rather than the parameter because the click
                                    // arrives later. The answer comes back through
                                    // onRequestPermissionsResult with the same code.
                                    ActivityCompat.requestPermissions(Audio349946.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio349946.this.pendingRequestCode);
                                    
                                    break;
                                    
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio349946.this.pendingRequestCode = -1;
                                    Audio349946.this.pendingTrackIndex = -1;
                                    
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        Audio349946.this.pendingRequestCode = -1;
                        Audio349946.this.pendingTrackIndex = -1;
                    }
                } );
            }
            else
            {
                // No rationale is needed, so permission is requested directly. The pending values
                // stay set until the result callback reads them.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }
    
            // Cleared here only on the granted path. The other paths leave them for the dialog or
            // permission callbacks, which clear them later.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Turns the request code back into a RingtoneManager type and uses the track index saved
     * before the request. An empty result array, as when the request is interrupted, or a denial
     * sets nothing. Pending state is cleared after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Updates the seek bar and elapsed time once a second from the service position. It re-posts
     * itself only while the service is playing, so polling stops by itself on pause or stop, and
     * updateSeekBar starts it again. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                AudioService service = audioService;
                if (service != null && seekBar != null)
                {
                    int position = service.getPosition();
                    
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (service.isPlaying())
                    {
                        // only rerun if still playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    /**
     * Colors the mini controls. The play, pause, previous and next buttons and the texts get
     * activeColor. The shuffle and repeat indicators get inactiveColor, which
     * updateShuffleIndicator and updateRepeatIndicator later change to match the current mode.
     */
    private void applyThemeColors(int themeColor)
    {
        // -1 means no color was given: activeColor is resolved from the toolbar theme attribute.
        // If that attribute resolves to 0, activeColor keeps its previous value.
        if (themeColor == -1)
        {
            int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                activeColor = ThemeUtils.resolveThemeColor(ThemeUtils.resolveTheme(this, theme));
            }
        }
        else
        {
            activeColor = themeColor;
        }
        
        // inactiveColor starts equal to activeColor and is derived from it only when the toolbar
        // theme resolves. Without that theme, indicators look the same whether their mode is on or
        // off.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }
        
        ImageView playAction = (ImageView)findViewById(R.id.play);
        if (playAction != null)
        {
            playAction.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseAction = (ImageView)findViewById(R.id.pause);
        if (pauseAction != null)
        {
            pauseAction.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
        
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(activeColor);
        }
        
        ImageView prevAction = (ImageView)findViewById(R.id.prev);
        if (prevAction != null)
        {
            prevAction.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextAction = (ImageView)findViewById(R.id.next);
        if (nextAction != null)
        {
            nextAction.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(activeColor);
        }
    }
    
    /**
     * Builds share text for one item, wrapped in the listening_to string. A title "Song" with
     * artist "A", an empty album and year "1999" gives "Song (A, 1999)". Without a title the url
     * is used, with no metadata. When showsUrl is true, a space and the url are added after the
     * title. A null item, or one with neither title nor url, gives listening_to(""), which the
     * share code treats as nothing playing.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        
        if (item != null)
        {
            String titleText = item.title;
            if (titleText == null || titleText.length() == 0)
            {
                titleText = item.url;
                if (titleText != null && titleText.length() > 0)
                {
                    nowPlaying = item.url;
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                
                // The parentheses are added only if at least one of artist, album and year is
                // non-empty. Commas go only between the parts present: album alone gives "Song
                // (B)", album and year give "Song (B, 1999)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    titleText += " (";
                    
                    if (haveArtist)
                    {
                        titleText += artist;
                        if (haveAlbum)
                        {
                            titleText += ", " + album;
                        }
    
                        if (haveYear)
                        {
                            titleText += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        titleText += album;
                        if (haveYear)
                        {
                            titleText += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        titleText += year;
                    }
    
                    titleText += ")";
                }
                
                nowPlaying = titleText;
                if (item.showsUrl())
                {
                    String url = item.url;
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += url;
                }
            }
        }
        
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * A receiver for broadcasts about audio service events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart and unregistered in onStop, so the UI reacts to playback only
         * while the screen is visible.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            
            //Only process broadcasts if the service running is our playlist.
            if (!isServicePlaying())
            {
                return;
            }
            
            // The state extra must hold the name of a PlaybackState constant. A missing or unknown
            // name makes valueOf throw.
            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals( action ))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                
                switch (state)
                {
                    // A new track is loading: show its title, show the pause button, stop blinking
                    // and reset progress to zero before the first position arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        
                        break;
                    }
                    
                    case Stopped:
                    {
                        // onStop clears seekBar, so it is looked up again here before the reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
    
                        // The title is cleared on stop, except when it already shows the no-track
                        // text, so that text stays in place.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        
                        break;
                    }
                    
                    case Playing:
                    {
                        // updateSeekBar reads the duration and starts the one-second progress
                        // polling again.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        break;
                    }
                    
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        
                        break;
                    }
                    
                    default:
                        break;
                }
                
                // Every state change redraws the whole list, so the row for the current track can
                // show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals( action ))
            {
                if (seekBar != null)
                {
                    // Seeks and position jumps move the bar and time at once, without waiting for
                    // the next one-second poll.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track string. Non-empty text is blanked when the
                // service is stopped and the title does not already show no-track, which matches
                // the Stopped case above. Example: stopped, status "Song", new text "Song" gives
                // "".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString( R.string.no_track );
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString( R.string.no_track )))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals( action ))
            {
            }
            else if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals( action ))
            {
                // Error messages are shown in the title slot; a broadcast without a message leaves
                // the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the audio
     * service is playing, off the main thread. owner must be set before execute, since all
     * playlist and service access goes through it. doInBackground returns whether any record
     * changed, and onPostExecute redraws the list only then, and only if the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio349946 owner;
        
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean uiChanged = (Boolean)result;
            // The result must be a Boolean, which doInBackground always returns; unboxing it is
            // safe for that reason.
            if (!isCancelled() && uiChanged && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final Object doInBackground(Object[] unused)
        {
            boolean uiChanged = false;
            
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            if (playlist != null && cacheService != null)
            {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean downloadAutomatically = CachePolicy.isAutoDownload();
                
                if (owner.audioService != null)
                {
                    // Computed once before the loop. Only when the service holds this same
                    // playlist can its current item be matched. Otherwise an empty item is used,
                    // which is not expected to match any row.
                    boolean isServicePlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) stops it
                    // between items.
                    for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.itemAt(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A record marked downloaded is reset when caching is off or the
                                // file is missing. Example: caching on but the file deleted makes
                                // isItemCached false, so setDownloaded(url, false) runs.
                                if (cacheItem.downloaded && !(cacheEnabled && owner.isItemCached(url)))
                                {
                                    cacheService.setDownloaded(url, false);
                                    uiChanged = true;
                                }
        
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                
                                //If automatic downloads are enabled, start any queued items.
                                if (downloadAutomatically && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Only cacheable, non-live items are fetched. The two false
                                    // arguments are the same ones menu group 12 uses for a plain
                                    // download.
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        cacheService.download( item.url, false, false );
                                    }
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    //Items that are not the service's current track are marked stopped.
                                    if (!isServicePlaying || !isCurrentItem)
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        uiChanged = true;
                                    }
                                }
                            }
    
                            // The current item's record follows the live state: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. It is never marked stopped by the branch above.
                            if (isServicePlaying && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    cacheService.setStatus(url,
                                    owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    uiChanged = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    uiChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the downloaded flags are checked;
                    // playback states in the records are left as they are.
                    for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.itemAt(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.downloaded && !(cacheEnabled && owner.isItemCached(url)))
                                {
                                    cacheService.setDownloaded(url, false);
                                    uiChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }
            
            // Boxed so the generic AsyncTask can pass it on; onPostExecute casts it back.
            return new Boolean(uiChanged);
        }
    }
    
    /**
     * True only with a bound cache service, a non-empty url, and a file at the path the service
     * gives for that url.
     */
    private boolean isItemCached(String url)
    {
        return cacheService != null && url != null && url.length() > 0
            && new File(cacheService.getCachedFilePath(url)).exists();
    }
    
    /**
     * The time views are looked up on first use and then kept. Calls made before the controls are
     * inflated do nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(String text)
    {
        // statusText is recorded even when the view is missing. It is saved across recreation and
        // compared against the no-track text by the Stopped and now-playing handlers.
        statusText = text;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Despite its name, this does not check for playing audio. It is true when a service is bound
     * and its playlist isSameAs ours, whether that service is playing, paused or stopped.
     */
    private boolean isServicePlaying()
    {
        return
            (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * Exactly one of the two buttons is visible. "Playing" is forced to false when the service is
     * busy with another playlist, so this screen then offers Play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isServicePlaying();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE );
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE );
        }
    }
    
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, which the adapter may report for a row without a position, are
        // ignored.
        if (index < 0)
        {
            return;
        }
        
        playTrack( index );
        String eventName = getEventName();
        String eventMessage = getActivityTitleForAnalytics();
    }
    
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Marks the index as current, gives the service this playlist, and sends a play intent
     * carrying TRACK_INDEX. The track is taken from the adapter. With no adapter, or no service
     * yet, only the current index changes.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-start is turned off and the track is named explicitly in the intent, so the
            // service plays the chosen row rather than one it picks itself.
            audioService.setAutoStart(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar call look it up again
            // and fill it from the service's title.
            trackTitleView = null;

            // startService alone keeps the service running. Binding as well provides the
            // connection callback that fills in audioService and the seek bar.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
    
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
            // Play sends the service this playlist and its current index (0 without a playlist),
            // so Play resumes the row the user last selected, not the service's old position.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX",
                    playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                getEventName();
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
            // Previous and next go to the service only when it holds this playlist. Otherwise only
            // the local cursor moves and the list is redrawn, and nothing starts playing.
            if (isServicePlaying())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isServicePlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between its two modes. setShuffleMode saves the choice and shows the
            // matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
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
     * The group id of each entry says what to do: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The item id carries the track index, which is how onContextItemSelected finds both
     * again. Invalid indexes get no entries.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.itemAt(index);
            
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Ringtone also needs a phone radio, so devices without telephony never see it.
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set by onCreateItemMenu. -1 marks an entry that is not a
        // track action and goes to super.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected( item );
        }
        
        switch (item.getGroupId())
        {
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        
                        // The progress dialog does the actual fetch: onPrepareDialog reads
                        // trackInfoItem and starts the matching task.
                        trackInfoItem = audioItem;
                        showDialog(ID_DIALOG_GET_TRACK_INFO);
                    }
                }
                
                return true;
            }
            
            case 1:
            {
                if (ringtoneAllowed)
                {
                    // Write-settings access is checked first. Without it, the system screen is
                    // shown before any storage request, and the same code and index carry through
                    // both steps.
                    if (canWriteSettings())
                    {
                        setAudioTypeWithPermission(1, index);
                    }
                    else
                    {
                        promptWriteSettingsPermission(1, index);
                    }
                }
                
                return true;
            }
            
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAudioTypeWithPermission(2, index);
                    }
                    else
                    {
                        promptWriteSettingsPermission(2, index);
                    }
                }
                
                return true;
            }
            
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAudioTypeWithPermission(3, index);
                    }
                    else
                    {
                        promptWriteSettingsPermission(3, index);
                    }
                }
                
                return true;
            }
            
            case 4:
            {
                if (shareAllowed)
                {
                    // errorRes stays 0 only when a playlist exists and the item was found; any
                    // other case shows a toast and shares nothing.
                    int errorRes = 0;
                    String shareMessage = null;
                    
                    AudioItem audioItem = null;
                    if (playlist != null)
                    {
                        audioItem = playlist.itemAt(index);
                        if (audioItem == null)
                        {
                            errorRes = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorRes = R.string.error_no_playlist;
                    }
                    
                    if (errorRes == 0)
                    {
                        shareMessage = buildNowPlayingText(audioItem);
                        // An item that gives no text turns into listening_to(""). That exact
                        // string is swapped for one naming the app, so the message is never empty.
                        if (shareMessage.equals(getString(R.string.listening_to, "")))
                        {
                            shareMessage = getString(R.string.listening_to, AppNames.resolve(this, nothingPlayingRes));
                        }
                    }
                    else
                    {
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    }
    
                    if (shareMessage != null)
                    {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivity(sendIntent);
                    }
                }
            
                return true;
            }
            
            // 11 and 12 queue a download of a cacheable, non-live track. 11 asks for autoplay and
            // 12 does not. Without a bound cache service, the same request is sent as a DOWNLOAD
            // intent carrying the url and autoplay flag.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                
                return true;
            }
            
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                
                return true;
            }
            
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                
                return true;
            }
            
            // Both codes play the chosen row, like tapping it.
            case 14:
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            
            // Pause (16) and stop (17) act only when the service holds this playlist and the row
            // is its current track, so a menu on another row cannot stop unrelated playback.
            case 16:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                
                return true;
            }
            
            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                
                return true;
            }
            
            // Rewinds a track to its start. For the current track the service seeks to 0, and the
            // cached position is also set to 0 when a cache service exists. For other rows only
            // the cached position is reset. The list is redrawn only if something was reset.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.urlAt(index), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPosition(playlist.urlAt(index), 0);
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
                
                return true;
            }
            
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                
                return true;
            }
            
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Runtime checks for changing system settings exist from API 23 on; earlier versions get true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }
    
    /**
     * True unless telephony reports PHONE_TYPE_NONE. A missing TelephonyManager also counts as
     * having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean serviceAvailable = true;
        
        TelephonyManager manager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                serviceAvailable = false;
            }
        }
        
        return serviceAvailable;
    }
    
    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone radio. Each failure shows a toast and returns. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.type.isLive())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        
        startService(intent);
    }
    
    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. setAsSound only passes those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameRes;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        
        return getString(nameRes);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        
        // Share is pinned to the action bar with its icon when shareOnActionBar is set, and
        // removed from the menu otherwise.
        if (shareOnActionBar)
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
        
        // The refresh item exists only for expandable playlists. A busy indicator requested before
        // the menu existed is started here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The base class's three-argument overload finishes building the menu and provides the
        // return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Branches that cannot handle the item set handled to false, and the item then goes to
        // super.onOptionsItemSelected.
        boolean handled = true;
        
        switch ( item.getItemId() )
        {
            case R.id.refresh:
            {
                // Scroll position and track are saved before expanding, so refreshPlaylistView can
                // scroll back once the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String eventMessage = getActivityTitleForAnalytics();
                break;
            }
            
            case R.id.stop:
            {
                if ( audioService != null ){
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;
            }
            
            // Repeat choices are applied only while a playlist exists; without one, the item goes
            // to super.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                
                break;
            }
            
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                
                break;
            }
            
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                
                break;
            }
            
            // After the mode is changed, shuffle items still pass handled=false, so super also
            // receives them.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
        
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
    
            case R.id.share:
            {
                // Share text prefers the service's prepared track title, then the playlist's
                // current item, then a message naming the app. Example: a service title "Song"
                // gives listening_to("Song"), plus " " and the url when the item showsUrl.
                String shareText = "";
                
                if (audioService != null && audioService.isPrepared())
                {
                    String titleText = audioService.getTrackTitle();
    
                    if (titleText != null && titleText.length() > 0 &&
                        !titleText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, titleText);
                    }
    
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.showsUrl())
                    {
                        String url = serviceItem.url;
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    AudioItem currentItem = playlist.currentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                
                String statusMessage = shareText;
                // Both an empty string and listening_to("") count as nothing to share.
                if (statusMessage.length() == 0 || statusMessage.equals(getString(R.string.listening_to, "")))
                {
                    statusMessage = getString(R.string.listening_to, AppNames.resolve(this, nothingPlayingRes));
                }
    
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(sendIntent);
                break;
            }
            
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Expanding the refresh action view is the busy indicator. Without the menu item, the request
     * is saved in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears the deferred flag, so a menu built later does not start an animation for work
     * that has finished.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = false;
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A new playlist
     * with the current shuffle and repeat modes is passed through the manager's static
     * setCurrentPlaylist before the intent goes out. SAVE_AFTER_EXPANDING has the result written
     * to the JSON file. PLAYLIST_EXPANDED or ERROR comes back to PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio349946_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.key = "" + ACTIVITY_FRIENDLY_NAME + "/" + PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        
        Audio349946_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349946_track_files );
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349946_track_titles );
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349946_track_descriptions );
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349946_track_types );
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349946_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService( intent );
    
        startRefreshAnimation();
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if (seekBar != null)
        {
            AudioService service = audioService;
            // The bar works only when the service holds this playlist. Otherwise it is disabled,
            // so dragging cannot seek another screen's audio.
            if (service != null && isServicePlaying())
            {
                seekBar.setEnabled(true );
                // Duration and position are read only once the service reports prepared. Before
                // that, the bar sits at 0 and keeps its old maximum.
                if (service.isPrepared())
                {
                    seekBar.setMax(service.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(service.getTrackTitle());
                    }
                    
                    int position = service.getPosition();
                    String positionText = "0:00";
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    
                    setCurrentTimeText(positionText);
                    
                    // Reuses position for the duration; -1 from the service shows as "0:00" in the
                    // total-time text as well.
                    position = service.getDuration();
                    if (position != -1)
                    {
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        positionText = "0:00";
                    }
                    
                    setTotalTimeText(positionText);
                    if (service.isPlaying())
                    {
                        // Starts the once-a-second progressUpdater, which keeps running for as
                        // long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. Progress set by code, such as the updater, also
                        // calls this listener but is ignored. The time text follows the drag even
                        // when no seek is sent.
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format( progress ));
                        }
                    }
    
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
    
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                
                updatePlayPauseButtons(service.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * On connect, the playlists are matched. An empty service playlist receives ours. A service
     * already holding the same playlist has its instance adopted here and in the adapter, so both
     * work on one object. A pending refresh then starts track 0.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected( ComponentName name, IBinder binder )
            {
                audioService = (AudioService)((AudioBinder)binder).serviceRef.get();
                serviceBound = true;
    
                updateSeekBar();
    
                // A service found paused starts the elapsed time blinking at once, without waiting
                // for a state broadcast.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
    
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
        
                    if (refreshPending)
                    {
                        playTrack( 0 );
                        refreshPending = false;
                    }
                }
    
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                serviceBound = false;
            }
        };
    
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            // The cache index is loaded from "Audio349946_cache.dat" each time the cache service
            // connects.
            @Override
            public final void onServiceConnected( ComponentName name, IBinder binder )
            {
                cacheService = (AudioCacheService)((AudioBinder)binder).serviceRef.get();
                cacheBound = true;
                cacheService.loadCache("Audio349946_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Clearing cacheService sends later cache actions down the intent-based fallbacks
                // in onContextItemSelected.
                cacheBound = false;
                cacheService = null;
            }
        };
    
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    /**
     * State of the track info dialogs. trackInfoItem is the item being looked up. lastBadHtml is
     * the url whose metadata last came back empty. The title through description strings are the
     * dialog text. trackInfoScrollY is the dialog's scroll offset. All of these except the view
     * and the task are saved across recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    volatile String lastBadHtml;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    TrackInfoTask2 trackInfoTask;

    /**
     * playerType is refreshed, the audio service is bound with a START action unless binding is
     * already under way, the cache service is bound every time, and three receivers are
     * registered. Each receiver field is null-checked so a second onStart without onStop cannot
     * register a duplicate.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            
            Intent intent = new Intent( "com.mivorio.dev710560.app822050.audio.action.START", null,
                this, AudioService.class );
            intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        if (audioReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter( "com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED" );
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        
        if(ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter( SetRingtoneReceiver.RINGTONE_SET_ACTION );
            filter.addAction(SetRingtoneReceiver.ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter( "com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        updateSeekBar();
    }
    
    /**
     * Undoes onStart. Expandable playlists are saved unless the manager is already saving or
     * expanding. The cache task is cancelled, both services are unbound, all three receivers are
     * unregistered, and the view references are cleared so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Audio349946_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The audio service is unbound only when a bind was actually requested; unbinding a
        // connection that was never bound is not allowed.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
    
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy()
    {
        // Cancels an info fetch still running, so its callback cannot post dialogs for a finished
        // activity.
        super.onDestroy();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true );
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Sets shuffle on our playlist and on the service's playlist, shuffling each as needed. The
     * service copy is reshuffled only when it does not match ours, so a shared playlist is not
     * shuffled twice. The mode name is stored under PLAYLIST_MODE, which is what getShuffleMode
     * reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.matches(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
    
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE );
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after already sees
                // the new value.
                edit.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int colorRes = inactiveColor;
            
            // SHUFFLE keeps the current icon and takes activeColor. SEQUENTIAL, and any other
            // value, resets the icon and takes inactiveColor.
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    colorRes = activeColor;
                    
                    break;
                }
                
                case SEQUENTIAL:
                default:
                {
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorRes = inactiveColor;
                    
                    break;
                }
            }
            
            shuffleIndicator.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the mode on the service and on our playlist, updates the indicator, stores the name
     * under REPEAT_MODE, and shows the message when one is given. The options menu passes null, so
     * it shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
    
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE );
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int colorRes = inactiveColor;
            
            // ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon
            // and differ only by color, active or inactive.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorRes = inactiveColor;
                    
                    break;
                }
    
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorRes = activeColor;
                    
                    break;
                }
    
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    colorRes = activeColor;
                    
                    break;
                }
                
                default:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorRes = inactiveColor;
                    
                    break;
                }
            }
            
            repeatIndicator.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The playlist goes to the manager through its static setCurrentPlaylist before the intent.
     * The manager then writes it to the JSON file and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.action.SAVE", null,
                this, Audio349946_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349946_playlist.json");
    
        Audio349946_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Creates the adapter once and swaps its playlist after that, restores the scroll position
     * saved as "listIndex" by savePlaybackState, and serves a pending refresh.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio349946));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
    
        if (refreshPending && playlist != null && audioService != null)
        {
            boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // A pending refresh starts track 0 only if the service is idle, or paused on a
            // different playlist, so it never cuts into playback of this playlist.
            if (audioService.isIdle() || (audioService.isPaused() && !sameAsServicePlaylist))
            {
                playTrack(0);
            }
            
            refreshPending = false;
        }
    }
    
    /**
     * Before a reloaded playlist is given to the service, this carries over which track the
     * service was on. Nothing is carried when the service's playlist is neither the old one
     * (isEqualTo) nor the same as the new one (isSameAs); the method then returns without handing
     * anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetState();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    
                    //Find the service's current track in the new playlist.
                    int index = servicePlaylist.currentIndex();
                    // The service's index is trusted only if the item at that index is its current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by its url. Example: a url found at row 3 gives index 3.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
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
                // The new playlist takes the service's playback state, so rows show playing or
                // paused at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Asks the manager to load the saved JSON playlist. The maximum age goes along as
     * MAX_AGE_MILLISECS. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long refreshIfOlderThanMillis)
    {
        Intent intent =
            new Intent("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.action.LOAD", null,
                this, Audio349946_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349946_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIfOlderThanMillis);
        
        startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data)
    {
        // 50 is the code used when opening the write-settings screen. If access was granted there,
        // the saved action goes on to the storage check; otherwise the pending action is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setAudioTypeWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Each pause saves scroll position and track. retainingInstance becomes false until the
        // next onRetainCustomNonConfigurationInstance call.
        savePlaybackState();
        retainingInstance = false;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // After the app returns from the background, the manager's last status picks the next
        // step. EXPANDED expands again, SAVED reloads the file if it is under a day old, and other
        // statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status =
                Audio349946_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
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
        // Set when the activity is handing an instance across a configuration change; onPause
        // clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved. NO_POSITION, as with an empty list, is saved
            // as 0.
            int firstVisibleItemIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
            {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisibleItemIndex);
                    
                    if (playlist != null)
                    {
                        // playerState and currentTrack are saved next to the scroll position only
                        // when a playlist exists.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }
                    
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Registered in onStart for both actions below. Both branches are empty, so results of
     * SetRingtoneService cause no visible change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        static final String RINGTONE_SET_ACTION =
            "com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET";
        static final String ERROR_ACTION =
            "com.mivorio.dev710560.app822050.SetRingtoneService.ERROR";
    
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action))
            {
            }
            else if (ERROR_ACTION.equals(action))
            {
                
            }
        }
    }
    
    /**
     * Applies results from the playlist manager. LOADED and EXPANDED install the new playlist with
     * the stored modes, sync it with the service and redraw. NOT_LOADED falls back to expanding.
     * ERROR clears the busy indicator only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist field changes, because it compares the service's
                // playlist with the old one. The new playlist goes to the service only if the
                // service had none or was on this one.
                boolean refreshService =
                    audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio349946_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
        
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
    
                    // A playlist loaded from file is saved again at once through the manager.
                    savePlaylist();
                    if (refreshService)
                    {
                        AudioService service = audioService;
                        
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    
                    updateSeekBar();
        
                    // After a reload, the elapsed time blinks again if the service is paused on
                    // this playlist.
                    if (audioService != null && isServicePlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean refreshService =
                    audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio349946_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (refreshService)
                    {
                        AudioService service = audioService;
                        
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                
                // The busy indicator stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app822050.Audio349946.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Load and save errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Ticks the shuffle and repeat submenu entries matching the stored modes each time the
        // menu is about to be shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeMenuID =
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleSubMenu.findItem(shuffleModeMenuID);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null)
            {
                int repeatModeMenuID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        repeatModeMenuID = R.id.repeat_mode_single;
                        
                        break;
                    }
                    
                    case ALL_TRACKS:
                    {
                        repeatModeMenuID = R.id.repeat_mode_all;
                        
                        break;
                    }
                    
                    default:
                        break;
                }
                item = repeatSubMenu.findItem(repeatModeMenuID);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Reads PLAYLIST_MODE and defaults to SEQUENTIAL. The fallbacks to the playlist, then the
        // service, then SEQUENTIAL run only if getSharedPreferences returns null. A stored name
        // that is not a ShuffleMode makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE );
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    private Playlist.RepeatMode getRepeatMode()
    {
        // Same pattern for REPEAT_MODE with OFF as the default. An unknown stored name makes
        // valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev710560.app822050.AudioActivity", Context.MODE_PRIVATE );
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        // -1 means no swatch: only the colors are reapplied, and the mini-controls background
        // stays as it was.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout miniControlsLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (miniControlsLayout != null)
            {
                miniControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(themeColor);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        // Shows the banner again once the base class reports a delayed ad load.
        super.onDelayedAdLoad();
    
        AdManager.showBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // The item under lookup is saved only when one exists, and onCreate treats its presence as
        // a fetch in progress.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("PendingPermissionType", pendingRequestCode);
        savedInstanceState.putInt("PendingPermissionItem", pendingTrackIndex);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Ids for the managed dialogs: the info view, and the progress dialog shown while that info is
     * fetched.
     */
    private static final int ID_DIALOG_TRACK_INFO = 2;
    private static final int ID_DIALOG_GET_TRACK_INFO = 3;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
        }
    }

    @Override
    protected Dialog onCreateDialog( final int dialogID )
    {
        switch (dialogID)
        {
            case ID_DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from( this );
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null );

                return new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView( trackInfoView ).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing the info dialog clears showingTrackInfo, so a rotation
                                // does not bring it back.
                                showingTrackInfo = false;
                            }
                        } ).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    } ).
                    create();
            }

            case ID_DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage(getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate(true );
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // creates a new one. With no task running, cancelling leaves every field as it
                // was.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(dialogID);
                        }
                    }
                });

                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(dialogID);
            }
        }
    }

    @Override
    protected void onPrepareDialog( int dialogID, Dialog dialog )
    {
        super.onPrepareDialog(dialogID, dialog);

        TextView textView = null;
        ScrollView scrollView = null;
        switch (dialogID)
        {
            case ID_DIALOG_TRACK_INFO:
            {
                // Fills the info view only while showingTrackInfo is set. An empty title shows a
                // no-title text. Artist, album, year, stream details and description each hide
                // their heading, divider and text when empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title ));
                        }
                    }

                    View label = trackInfoView.findViewById( R.id.artist_heading );
                    View line = trackInfoView.findViewById( R.id.artist_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The restore is posted so it runs after layout, once the
                            // description's height is known; scrolling before that would have
                            // nothing to scroll.
                            scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if (scrollView != null)
                            {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        finalScrollView.scrollTo(0, trackInfoScrollY );
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case ID_DIALOG_GET_TRACK_INFO:
            {
                // Starts the fetch for trackInfoItem. Live streams ask for stream metadata. Other
                // items read the stream or asset details. The results arrive in callbacks that
                // post to the handler, which removes the progress dialog and shows the info
                // dialog. No item shows a toast.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    //This checks to see if the selected item
                    //is a live stream or is file playback.
                    boolean isLive = audioItem.type.isLive();
                    if (isLive)
                    {
	                    boolean needToFetch = false;
	                    // A live url that last returned empty metadata is not fetched again, and
	                    // the dialog opens at once without stream details.
	                    if (isNewBadHtml(audioItem.url))
	                    {
	                        needToFetch = true;
	                    }
                    
	                    if (needToFetch)
	                    {
	                        trackInfoItem = audioItem;
	                        final MetadataFetchTask.OnMetadataCompleteListener listener =
	                            new MetadataFetchTask.OnMetadataCompleteListener()
	                            {
	                                @Override
	                                public final void onMetadataComplete(TrackMetadata fetchedMetadata)
	                                {
		                                showTrackInfo(audioItem, fetchedMetadata);
	                                }
	                            };
	                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
	                        trackInfoTask = fetchTask;
	                        fetchTask.execute(audioItem.url);
                        }
                        else
                        {
		                    showTrackInfo(audioItem, TrackMetadata.empty());
	                    }
                    }
                    else
                    {
                        trackInfoItem = audioItem;

                        final StreamInfoTask.StreamInfoFetchListener listener =
                            new StreamInfoTask.StreamInfoFetchListener()
                            {
                                @Override
                                public final void onStreamInfoFetched(AudioStreamInfo audioStreamInfo)
                                {
                                    // The task and item are cleared first, so a later cancel or
                                    // onDestroy does not touch a finished task.
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    if (audioStreamInfo != null)
                                    {
                                        if (handler != null)
                                        {
                                            final AudioStreamInfo streamInfo = audioStreamInfo;
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public final void run()
                                                {
                                                    removeDialog( ID_DIALOG_GET_TRACK_INFO);

                                                    // Missing stream fields fall back: an empty title
                                                    // uses the item title, a null artist, album or year
                                                    // becomes "", and an empty description uses the
                                                    // no-description text.
                                                    trackInfoTitle = streamInfo.getTitle();
                                                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                                                    {
                                                        trackInfoTitle = audioItem.title;
                                                    }
                                                    trackInfoArtist = streamInfo.getArtist();
                                                    if (trackInfoArtist == null)
                                                    {
                                                        trackInfoArtist = "";
                                                    }
                                                    trackInfoAlbum = streamInfo.getAlbum();
                                                    if (trackInfoAlbum == null)
                                                    {
                                                        trackInfoAlbum = "";
                                                    }
                                                    trackInfoYear = streamInfo.getYear();
                                                    if (trackInfoYear == null)
                                                    {
                                                        trackInfoYear = "";
                                                    }
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = audioItem.description;
                                                    if (trackInfoDescription == null ||
                                                        trackInfoDescription.length() == 0)
                                                    {
                                                        trackInfoDescription = getString(R.string.track_has_no_description);
                                                    }

                                                    trackInfoScrollY = 0;

                                                    showingTrackInfo = true;

                                                    showDialog(ID_DIALOG_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                    else if (handler != null)
                                    {
                                        handler.post(new Runnable()
	                                    {
		                                    @Override
		                                    public final void run()
		                                    {
                                            Toast.makeText(Audio349946.this,
                                                getString(R.string.error_getting_track_info, audioItem.url),
                                                Toast.LENGTH_LONG).show();

                                            removeDialog( ID_DIALOG_GET_TRACK_INFO );
                                            }
                                        });
                                    }
                                }
                            };

                        // Bundled assets are opened by file descriptor under the playlist folder.
                        // Folder "music" with url "a.mp3" opens "music/a.mp3". Without a playlist,
                        // the friendly name is used as the folder; a null or empty folder leaves
                        // the url alone.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask streamTask = new AssetInfoTask(listener);
                            trackInfoTask = streamTask;
                            String url = null;

                            try
                            {
                                url = audioItem.url;

                                String folder = playlist != null ? playlist.folder : ACTIVITY_FRIENDLY_NAME;
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + "/" + url;
                                }

                                streamTask.execute(getAssets().openFd(url));
                            }
                            catch (IOException ex)
                            {
                                // If the asset cannot be opened, the task and item are cleared and
                                // an error toast is posted, and the progress dialog is removed.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Toast.makeText(Audio349946.this,
                                                getString(R.string.error_getting_track_info, audioItem.url),
                                                Toast.LENGTH_LONG).show();

                                            removeDialog( ID_DIALOG_GET_TRACK_INFO );
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.url);
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Toast.makeText(Audio349946.this, R.string.no_track_selected,
                                Toast.LENGTH_LONG).show();

                            removeDialog( ID_DIALOG_GET_TRACK_INFO );
                        }
                    });
                }

                break;
            }
        }
    }
    
    /**
     * False for a null url, and false for the url that last gave empty metadata. Example:
     * lastBadHtml "s1" with url "s1" gives false, so no new fetch.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean isNewBadHtml = false;
        
        if (url != null)
        {
            //True unless this url is the one that last returned bad HTML.
            if (!url.equals(lastBadHtml))
            {
                isNewBadHtml = true;
            }
        }
        
        return isNewBadHtml;
    }
    
    /**
     * The result of a metadata fetch becomes the info dialog. The task references are cleared at
     * once, and the rest is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog( ID_DIALOG_GET_TRACK_INFO);
    
                    // Compared by identity with the shared empty instance, so only that exact
                    // object counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newLine =
                            System.getProperty( "line.separator" );
                        
                        StringBuilder builder = new StringBuilder();
                        String shoutcastTitle = metadata.getName();
                        if (shoutcastTitle.length() > 0)
                        {
                            // A non-empty stream name goes below the item title after two line
                            // separators. The stream details are listed one line each: status,
                            // current and unique listeners, peak, maximum, and bitrate.
                            trackInfoTitle = item.title + newLine + newLine + shoutcastTitle;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        int statusRes = metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
                        builder.append(getString(statusRes)).append(newLine).
                            append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners)).append(newLine).
                            append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine).
                            append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine).
                            append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = builder.toString();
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
                    
                    showDialog(ID_DIALOG_TRACK_INFO);
    
                    // Empty metadata records the url in lastBadHtml, so isNewBadHtml skips the
                    // fetch next time for that stream.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }
    
    /**
     * Set in onCreate from the default display's rotation; -1 remains if no display was returned.
     */
    private int displayRotation = -1;
    private boolean retainingInstance;
}
