/*
 * Runs a track-list screen with a play, pause and seek control bar, while the bound AudioService
 * does the playing and reports its state back through broadcasts to AudioServiceReceiver. The
 * Playlist is built straight from resource arrays, or, when it is expandable, it comes from
 * Audio348942_PlaylistManager, which takes LOAD, SAVE and EXPAND intents and replies with
 * broadcasts that PlaylistManagerReceiver syncs into the service. Shuffle and repeat modes persist
 * in shared preferences and are pushed to both the local list and the service's list. Track
 * metadata is fetched behind progress dialog 3 and then shown in dialog 2, and long-press menu
 * actions set sounds, share tracks or manage cached downloads.
 */
package com.mivorio.dev710560.app822050;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and
 * long-click listener, so every user action on the screen lands in onClick, onItemClick or
 * onItemLongClick in this class.
 */
public class Audio348942 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener
{
  private static boolean initialized = true;
  /**
   * Shared by every instance of the activity; isParentReachable asks it, with the "material" key,
   * whether a parent screen can be reached.
   */
  private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();
  /**
   * Set only when onToolbarSwatchReady receives a background other than -1, and then painted onto
   * the control bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is saved in the instance state so a recreated screen
   * shows the same title, and it is compared with the no_track string to decide whether a stop
   * should blank the title.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Null whenever the cache service is unbound; the context-menu download and delete actions then
   * fall back to sending intents to AudioCacheService instead.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated by onCreateDialog(2) and filled in by onPrepareDialog; onSaveInstanceState reads its
   * scroll view to keep the reading position across recreation.
   */
  private View trackInfoView;
  /**
   * Restored into the dialog's scroll view by onPrepareDialog and reset to 0 whenever new track
   * info arrives.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata is being fetched. onContextItemSelected sets it before showDialog(3), and
   * it is cleared when the fetch finishes, fails or is cancelled. It is saved in the bundle, so a
   * recreated activity knows a fetch was in progress.
   */
  AudioItem trackInfoItem;
  /**
   * Running fetch (Downloader, AssetMetadataTask or StreamMetadataTask), kept so that cancelling
   * the progress dialog or destroying the activity can cancel it.
   */
  MetadataTask infoTask;
  /**
   * URL of the last live stream whose status lookup failed. isNewUrl compares against it, so the
   * same stream is not fetched again and its dialog opens straight away with an empty result. It
   * is volatile so that a write from a fetch callback is seen by other threads.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a list that the playlist manager must expand. It
   * chooses between the manager path and the direct resource path, and it gates reloading in
   * onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshList or service connection starts track 0; each of them clears the
   * flag once it has acted.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records that the refresh spinner should be running while the refresh menu item does not exist
   * yet; onCreateOptionsMenu starts the spinner once the item has been inflated.
   */
  private boolean progressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it is set true only on the expandable-playlist
   * paths.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible; the dialog's OK and cancel listeners clear it, and
   * it decides whether onPrepareDialog fills the view.
   */
  boolean showingTrackInfo;
  /**
   * The activity's own list. After onServiceConnected adopts the service's list it can be the very
   * same object, so mode changes made here then reach playback directly.
   */
  private Playlist playlist;
  private TrackInfoLoader trackInfoLoader;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to AppNames.getAppName to build the fallback share text when there is no track to
   * describe.
   */
  int appIndex = -1;
  /**
   * Sound type waiting on a permission or settings round trip: 1 ringtone, 2 notification, 3
   * alarm, -1 none. pendingIndex holds the list position; both are saved across recreation and
   * reset to -1 when the flow ends.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Placeholder until applyToolbarColors, called at the end of onCreate, replaces it with the
   * toolbar theme's text color or a swatch color; dimColor is then derived from it.
   */
  private int accentColor = -536870913;
  private int dimColor = -536870913;
  /**
   * bindPending turns true as soon as bindService is called and serviceBound once
   * onServiceConnected runs; together they stop onStart from binding twice and tell onStop whether
   * to unbind.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Feature switches for the long-press menu. Each one gates both adding its menu entry and acting
   * on it in onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Toggled by the blinker on each tick to alternate the current-time label.
   */
  private boolean blinkVisible = false;
  /**
   * Created along with the activity on the main thread, so the runnables that metadata callbacks
   * post here run their dialog and field updates on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at the end of onCreate; it stays -1 when no default display is
   * returned.
   */
  private int rotation = -1;

  /**
   * Builds the controls, restores saved state and then takes one of three playlist paths. It waits
   * for a manager that is already loading or expanding, asks the manager to load an expandable
   * list, or builds the list synchronously from the resource arrays.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio348942_activity_title);
    // The control bar is optional in the layout. The stub is swapped for music_controls, and an
    // inflated id of -1 lets the inflated root keep the id declared in its own layout. If
    // inflation yields nothing, the stub is hidden (visibility 8 is GONE).
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(8);
    }
    // Each button is looked up only if it is not already cached, and wired only if it exists, so a
    // layout that lacks a given control still works.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setOnClickListener(this);
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);
    this.recycler = ((RecyclerView)findViewById(R.id.recycler));
    // Fixed size tells the RecyclerView that its own size does not depend on the adapter's
    // content, so item changes do not force a full relayout.
    this.recycler.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recycler.setLayoutManager(this.layoutManager);
    boolean restoringTrackInfo;
    // restoringTrackInfo ends up true when the info dialog was showing or a metadata fetch was still
    // running at save time.
    if (savedInstanceState != null)
    {
      // Track-info fields are restored even when no dialog was up; onPrepareDialog reads them only
      // while showingTrackInfo is true.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A pending fetch item means dialog 3 was up. Counting it as restoring makes the list load
      // below pass a max age of 0 instead of one day.
      if (this.trackInfoItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Reapplies the saved title at once, so the control bar is not blank until the service
      // reports again.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      // Restored so that a permission or write-settings result arriving after recreation still
      // knows which sound type and which list position to set.
      this.pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
      this.pendingIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
    }
    else
    {
      restoringTrackInfo = false;
    }
    this.pendingRefresh = false;
    // Does not start a new load while the manager is already busy. That result will arrive as a
    // broadcast to PlaylistManagerReceiver once onStart registers it.
    if (!Audio348942_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio348942_track_types, R.array.Audio348942_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The max age is 86400000 ms (one day), or 0 when a track-info dialog is being restored.
        // The list itself arrives later with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
        // makes the receiver expand instead.
        loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable list is built synchronously from the four resource arrays with the
        // stored shuffle and repeat modes, and it is shown at once through refreshList.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio348942/playlist_822050_710560_348942";
        Playlist.PlaylistExpander loadedExpander = expander.loadFromResources(this, R.array.Audio348942_track_files, R.array.Audio348942_track_titles, R.array.Audio348942_track_descriptions, R.array.Audio348942_track_types);
        loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadedExpander.shuffleMode = getShuffleMode();
        loadedExpander.repeatMode = getRepeatMode();
        loadedExpander.className = getClass().getName();
        this.playlist = loadedExpander.build();
        refreshList();
      }
    }
    else
    {
      // On a fresh start with a busy manager, expandability is recomputed because there is no
      // bundle to read it from; on recreation, the restored values are kept.
      if (savedInstanceState == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio348942_track_types, R.array.Audio348942_track_files);
      // Shows the refresh spinner while an expand is running. If the menu is not built yet,
      // startRefresh defers it through progressWhenReady.
      if (Audio348942_PlaylistManager.isExpanding(this))
        startRefresh();
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume while
    // this screen is in front.
    setVolumeControlStream(3);
    AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.rotation = display.getRotation();
    // -1 means there is no swatch color yet, so applyToolbarColors takes the accent from the
    // toolbar theme and tints the controls with it.
    applyToolbarColors(-1);
  }

  /**
   * Saves the scroll position, current track and playback state each time the screen leaves the
   * foreground, so that refreshList can scroll back later.
   */
  protected void onPause()
  {
    super.onPause();
    saveListIndex();
    this.retainingInstance = false;
  }

  /**
   * Inflates the menu and then adjusts two items. Share is pinned to the toolbar or removed, and
   * refresh is kept only when needRefreshAction is true.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // Action flag 2 is SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar instead of in
        // the overflow.
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable lists. A spinner that was requested before the
    // menu existed (progressWhenReady) is started now that refreshItem is known.
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        startRefresh();
    }
    else
    {
      // Clearing refreshItem makes any later startRefresh record progressWhenReady instead of
      // touching a removed item.
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  protected void onUserLeaveHint()
  {
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio348942_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Writes every key that onCreate reads back; the key strings must match exactly on both sides,
   * including "LastBad7Html" and "GettingTrackInfo".
   */
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    final View trackInfoScrollView;
    // The scroll offset is captured only while dialog 2 is up. Otherwise the key is absent, and
    // onCreate falls back to 0.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollView != null)
      {
        trackInfoScrollY = trackInfoScrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putInt("PendingPermissionType", pendingType);
    bundle.putInt("PendingPermissionItem", pendingIndex);
    bundle.putString("StatusText", statusText);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * On return from the background, an expandable list is re-read according to the manager's saved
   * status. EXPANDED starts a fresh expand, SAVED reloads the file with a one-day max age, and any
   * other status leaves the current list alone.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.onRestart();
      PlaylistStatus status = Audio348942_PlaylistManager.readStatus(this);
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

  /**
   * Binds both services and registers three receivers. Each receiver is guarded by a null check so
   * a repeated start does not register it twice, and onStop undoes each of these steps and nulls
   * the fields again.
   */
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindPending))
    {
      this.bindPending = true;
      // The START action and player type 0 travel in the bind intent. Flag 1 is BIND_AUTO_CREATE,
      // so binding creates the service if it is not running.
      Intent startIntent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
      bindService(startIntent, this.serviceConnection, 1);
    }
    // The cache service is bound on every start; its onServiceConnected switches it to this list's
    // own cache file.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
      audioServiceFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, audioServiceFilter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
    }
    // Runs before either service has connected. With no service yet, the seek bar is disabled
    // until onServiceConnected calls this again.
    updateSeekBar();
  }

  /**
   * Saves an expandable list to file unless the manager is already saving or expanding it. It then
   * releases everything onStart acquired and stops the refresh spinner.
   */
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio348942_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylistToFile();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Also unbinds a bind that is still in flight (bindPending), because bindService has already
    // been called with this connection.
    if ((this.serviceBound) || (this.bindPending))
    {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }
    unbindService(this.cacheConnection);
    this.cacheBound = false;
    this.cacheService = null;
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Dropping these references makes setTrackTitle and updateSeekBar look the views up again
    // after a restart. A null trackTitleView also makes updateSeekBar reload the now-playing
    // title.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefresh();
  }

  /**
   * Cancels a running metadata fetch so that no result posts dialog changes to a destroyed
   * activity, then drops the fetch item and the service reference.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
  }

  protected void onResume()
  {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A background of -1 means the swatch gave no color, so only the foreground tint is applied.
   * Otherwise the control bar takes the toolbar background too.
   */
  protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground)
  {
    if (toolbarBackground != -1)
    {
      this.toolbarColor = toolbarBackground;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColors(toolbarForeground);
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu opens. SEQUENTIAL
   * checks shuffle off and anything else checks shuffle on; repeat defaults to the off entry
   * unless the mode is ONE_TRACK or ALL_TRACKS.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null)
    {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem shuffleChoice = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleChoice != null)
          shuffleChoice.setChecked(true);
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null)
    {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatChoiceId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          repeatChoiceId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatChoiceId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem repeatChoice = subMenu.findItem(repeatChoiceId);
        if (repeatChoice != null)
          repeatChoice.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    boolean handled = false;
    
    switch (id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, 1).show();
        handled = true;
        break;
        
      // Saves the scroll position first, because the expand replaces the list and refreshList then
      // scrolls back to the saved index.
      case R.id.refresh:
        saveListIndex();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
        
      case R.id.repeat_mode_off:
        // Repeat choices from the menu pass a null toast, so they change the mode silently, unlike
        // the indicator button in onClick.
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
        
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
        
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
        
      case R.id.share: {
        // The share text prefers the live service. It uses the now-playing text, unless that is
        // empty or the no_track string, wrapped in listening_to, and adds the item's URI when the
        // item is remote. Without a prepared service it falls back to the local current item.
        String nowPlaying = "";
        if (audioService != null && audioService.isPrepared()) {
          String text = audioService.getNowPlayingText();
          if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, text);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }
            nowPlaying = nowPlaying + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = getNowPlayingText(playlist.getCurrentItem());
        }
        String shareText;
        // Comparing with listening_to formatted with "" catches an empty wrapped title. An item
        // with neither title nor URI yields exactly that string, so the app name is shared
        // instead.
        if (nowPlaying.length() == 0 || nowPlaying.equals(getString(R.string.listening_to, ""))) {
          shareText = getString(R.string.listening_to, AppNames.getAppName(this, appIndex));
        } else {
          shareText = nowPlaying;
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
        
      case R.id.stop:
        if (audioService != null) {
          // The stop request goes to the service as a startService call with the service's own
          // stop action, addressed to its class.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }
    
    if (handled) return true;
    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * The stored preference name wins, and valueOf throws IllegalArgumentException if the stored
   * string is not a RepeatMode name. Only when no preferences object is returned does it fall back
   * to the playlist, then the service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatModeFromPrefs;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
    if (prefs != null) {
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatModeFromPrefs = Playlist.RepeatMode.valueOf(name);
    } else {
      repeatModeFromPrefs = null;
    } 
    if (repeatModeFromPrefs == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      return Playlist.RepeatMode.OFF;
    } 
    return repeatModeFromPrefs;
  }
  
  /**
   * Applies the mode to the service and the local list, redraws the indicator and stores it under
   * REPEAT_MODE with a synchronous commit, so getRepeatMode reads it back immediately. A toast is
   * shown only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }
  
  /**
   * Each mode picks an icon and ends at the shared setColorFilter after the switch. OFF gets the
   * plain repeat icon in dimColor, ONE_TRACK the repeat-one icon in accentColor, and ALL_TRACKS
   * the plain icon in accentColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int colorResourceId;
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorResourceId = dimColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorResourceId = accentColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          colorResourceId = accentColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          return;
      } 
      repeatIndicator.setColorFilter(colorResourceId, PorterDuff.Mode.SRC_IN);
    } 
  }
  
  /**
   * Same lookup order as getRepeatMode, under the PLAYLIST_MODE key, with SEQUENTIAL as both the
   * stored default and the last fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode modeFromPrefs;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      modeFromPrefs = Playlist.ShuffleMode.valueOf(name);
    } else {
      modeFromPrefs = null;
    } 
    if (modeFromPrefs == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      return Playlist.ShuffleMode.SEQUENTIAL;
    } 
    return modeFromPrefs;
  }
  
  /**
   * Turning shuffle on reorders the local list. The service's list is reordered too unless it
   * already has the local list's order, which avoids shuffling twice when both point to one
   * Playlist. Turning shuffle off only changes the mode field and does not reorder anything here.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    } 
    Playlist activePlaylist = null;
    if (audioService != null) {
      activePlaylist = audioService.getPlaylist();
    }
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!activePlaylist.hasSameOrder(playlist)) {
            activePlaylist.shuffle();
          }
        } else {
          activePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    } 
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }
  
  /**
   * SEQUENTIAL resets the shuffle icon and dims it. SHUFFLE keeps whatever drawable is current and
   * tints it with the accent color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int colorResourceId;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          colorResourceId = dimColor;
          break;
        case SHUFFLE:
          colorResourceId = accentColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          return;
      } 
      shuffleIndicator.setColorFilter(colorResourceId, PorterDuff.Mode.SRC_IN);
    } 
  }

  /**
   * Reuses a single Toast, so rapid taps replace the message on screen instead of queueing several
   * toasts; empty text shows nothing.
   */
  private void showToast(String toast) {
    if (toast != null && toast.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null) {
        this.toast.setText(toast);
        this.toast.show();
      }
    } 
  }
  
  /**
   * Id 2 builds the track-info dialog around a freshly inflated trackInfoView, and id 3 builds an
   * indeterminate progress dialog; other ids go to the superclass. Both dialog-2 listeners clear
   * showingTrackInfo, so a later save does not reopen the dialog.
   */
  protected Dialog onCreateDialog(int i) {
    Dialog dialog;
    switch (i) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
        
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the fetch and removes dialog 3, discarding the instance
        // so that the next showDialog(3) builds a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            } 
          }
        });
        dialog = progressDialog;
        break;
        
      default:
        dialog = super.onCreateDialog(i);
        break;
    } 
    return dialog;
  }
  
  /**
   * Runs on each showDialog. For id 2 it copies the trackInfo fields into the view. For id 3 it
   * starts the fetch whose callback later replaces dialog 3 with dialog 2.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String title = trackInfoTitle;
          // A missing or empty title shows the track_has_no_title string rather than a blank row.
          if (title == null || title.length() <= 0) {
            title = getString(R.string.track_has_no_title);
          }
          titleText.setText(title);
        } 
        View artistContainer = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each optional field shows its heading, divider and text when the value is non-empty, and
        // hides all three (8 is GONE) otherwise. Album, year, stream status and description repeat
        // the same pattern below.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistContainer != null) {
            artistContainer.setVisibility(0);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(0);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(0);
          } 
        } else {
          if (artistContainer != null) {
            artistContainer.setVisibility(8);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        } 
        View albumContainer = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumContainer != null) {
            albumContainer.setVisibility(0);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(0);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(0);
          } 
        } else {
          if (albumContainer != null) {
            albumContainer.setVisibility(8);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        } 
        View yearContainer = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearContainer != null) {
            yearContainer.setVisibility(0);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(0);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(0);
          } 
        } else {
          if (yearContainer != null) {
            yearContainer.setVisibility(8);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        } 
        View shoutcastContainer = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastContainer != null) {
            shoutcastContainer.setVisibility(0);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(0);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          } 
        } else {
          if (shoutcastContainer != null) {
            shoutcastContainer.setVisibility(8);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        } 
        View descriptionContainer = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionContainer != null) {
            descriptionContainer.setVisibility(0);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(0);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(0);
            // The saved scroll is restored through post, so it runs after the dialog has laid out
            // the description; scrolling earlier would have no content height to move into.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          } 
        } else {
          if (descriptionContainer != null) {
            descriptionContainer.setVisibility(8);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        } 
      } 
    } else if (id == 3) {
      // Local final copy, so the callbacks below still hold the item after trackInfoItem has been
      // cleared.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        // A live stream gets a status lookup through Downloader unless its URL failed last time,
        // in which case the dialog opens at once with an empty result.
        if (item.type.isLiveStream()) {
          if (isNewUrl(item.uri)) {
            trackInfoItem = item;
            Downloader.Listener callback = new Downloader.Listener() {
              public void onResult(ResultItem resultItem) {
                showTrackInfo(item, resultItem);
              }

              public void onError() {
                // Remembering the failed URL makes isNewUrl reject it the next time info is
                // requested for this stream.
                lastBadHtml = item.uri;
                showTrackInfo(item, ResultItem.empty());
              }
            };
            Downloader downloader = new Downloader(callback);
            infoTask = downloader;
            downloader.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ResultItem.empty());
          return;
        }
        trackInfoItem = item;
        // Shared by the asset and stream tasks. It clears the task state, then on the main thread
        // swaps dialog 3 for dialog 2, filled with the received tags and the item's description,
        // with the stream-status field blanked.
        MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
          public void onMetadataReceived(final String title, final String artist, final String album, final String year) {
            infoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                public void run() {
                  removeDialog(3);
                  trackInfoTitle = title;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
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
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
          infoTask = assetTask;
          try {
            String assetFilePath = item.uri;
            String folder = playlist != null ? playlist.folder : "Audio348942";
            // Joins folder and URI: folder "Audio348942" and uri "a.mp3" give "Audio348942/a.mp3".
            // A null or empty folder leaves the bare uri, and without a playlist the folder
            // defaults to "Audio348942".
            String path = folder != null && !"".equals(folder) ? folder + "/" + assetFilePath : assetFilePath;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                public void run() {
                  removeDialog(3);
                }
              });
            }
            return;
          } 
        }
        // Any other non-live item is probed as a stream by its URI.
        StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
        infoTask = streamTask;
        streamTask.execute(new String[] { item.uri });
        return;
      }
      // Without an item there is nothing to fetch, so the spinner is simply removed.
      if (handler != null) {
        handler.post(new Runnable() {
          public void run() {
            removeDialog(3);
          }
        });
      } 
    } 
  }

  /**
   * On connect it takes the service out of the BinderWrapper, refreshes the controls and
   * reconciles playlists. A service with an empty list gets this one. A service already holding
   * the same list becomes the owner, and the activity and adapter switch to its instance so both
   * share one Playlist.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService)((BinderWrapper)service).reference.get();
      serviceBound = true;
      updateSeekBar();
      // Restarts the time blink when playback was left paused.
      if (audioService.getState() == AudioService.PlaybackState.Paused && 
        blinker != null) {
        blinker.start();
      }
      
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setResuming(false);
        } else if (playlist.isSameList(serviceList)) {
          playlist = serviceList;
          
          audioService.startIndex = 0;
          audioService.setResuming(false);
          
          PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        } 
        // A refresh that was waiting for the service starts track 0 now and is cleared.
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        } 
      } 
      // Indicators are drawn last, after the service is known, from the stored modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

    /**
     * Points the cache service at this list's own cache file on every connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio348942.this.cacheService = (AudioCacheService) ((BinderWrapper) service).reference.get();
            Audio348942.this.cacheBound = true;
            Audio348942.this.cacheService.switchCache("Audio348942_cache.dat");
        }

        // Clears only the bound flag and the info loader; cacheService itself is dropped in
        // onStop.
        public void onServiceDisconnected(ComponentName name) {
            Audio348942.this.cacheBound = false;
            Audio348942.this.trackInfoLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        // Each tick flips between visibility 0 (VISIBLE) and 4 (INVISIBLE). INVISIBLE keeps the
        // view's space, so the control bar does not shift while blinking.
        public void run() {
            if (Audio348942.this.timeCurrentView != null) {
                Audio348942.this.timeCurrentView.setVisibility(Audio348942.this.blinkVisible ? 0 : 4);
                Audio348942.this.blinkVisible = !Audio348942.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the position once a second while playing. It reposts itself on the seek bar with a
     * 1000 ms delay only while isPlaying is true, so pausing or stopping ends the loop. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    } 
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles cache records with files on disk and with playback, and
     * returns whether any record changed. onPostExecute then redraws the list. onStop cancels the
     * task, and both loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio348942 activity;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean dirty = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Storage and network state are read once per pass, not once per item.
                boolean storageReady = NetworkState.isStorageReady();
                boolean connected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    // Playback state applies only when the service is playing this very list;
                    // otherwise an empty item is used as the comparison value for every row.
                    boolean activeList = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
                    AudioItem currItem = activeList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUri = audioItem.uri;
                            boolean matchesCurrent = audioItem.matches(currItem);
                            if (this.activity.cacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(mediaUri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is not ready, is reset to not downloaded.
                                if (cacheItem.downloaded && !(storageReady && this.activity.isCacheFilePresent(mediaUri))) {
                                    this.activity.cacheService.setDownloaded(mediaUri, false);
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With a connection, queued items that are downloadable and not
                                // live streams are started. An item still marked PLAYING or
                                // STREAMING that is no longer the current one is set to STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!activeList || !matchesCurrent)) {
                                    this.activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service.
                            // When the service is neither playing nor paused, the record is left
                            // as it is.
                            if (activeList && matchesCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(mediaUri, newState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files.
                    int count = this.activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(itemUri) && this.activity.cacheService.getItem(itemUri).downloaded
                                    && !(storageReady && this.activity.isCacheFilePresent(itemUri))) {
                                this.activity.cacheService.setDownloaded(itemUri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(dirty);
        }

        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean) result;
            // The list is redrawn only when the pass was not cancelled and at least one record
            // changed.
            if (!isCancelled() && isDirty.booleanValue() && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs a cache service and a non-empty uri; it then checks whether the service's file path
     * for that uri exists on disk.
     */
    private boolean isCacheFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null URL or for the URL that failed last time, so only a new URL gets a status
     * lookup.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Accepts types 1, 2 and 4 and throws for anything else. The menu and permission flow call the
     * alarm type 3, so every caller maps 3 to 4 before calling setSound.
     */
    private String getSoundName(int type) {
        String soundTypeName = null;
        switch (type) {
            case 1:
                soundTypeName = getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return soundTypeName;
    }
    
    /**
     * Checks in order that external storage is "mounted", that a playlist exists and that the
     * index is valid. It then refuses live streams, and refuses ringtones without telephony, with
     * a toast for each failure. Otherwise it hands the work to SetRingtoneService.
     */
    private void setSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundName(type) }), 1).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        // The service receives the item, its folder and the type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundName(type) }), 1).show();
        }
    }
    
    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE; a check result other than 0 means
     * not granted. When a rationale is due, a dialog asks first; otherwise the permission is
     * requested with the type as the request code. If already granted, the sound is set at once.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2: 
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case -1: 
                                // Uses pendingType as the request code, so
                                // onRequestPermissionsResult maps it back: 1 ringtone, 2
                                // notification, 3 alarm (set as type 4).
                                ActivityCompat.requestPermissions(Audio348942.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                                break;
                            default: 
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        } else {
            // Type 3 becomes sound type 4, the alarm case of getSoundName; an unknown type sets
            // nothing, but the pending values are still cleared.
            switch (type) {
                case 1: 
                    setSound(index, 1);
                    break;
                case 2: 
                    setSound(index, 2);
                    break;
                case 3: 
                    setSound(index, 4);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }
    
    /**
     * Asks the user to allow modifying system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult resumes with pendingType and
     * pendingIndex. Cancel or dismissing clears both.
     */
    private void setSoundWithWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: 
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case -1: 
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
                        startActivityForResult(intent, 50);
                        break;
                    default: 
                        pendingType = -1;
                        pendingIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener that tells them apart by which: -1 is the positive button
     * and -2 the negative one.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Sends the file name and the max age to the manager. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.action.LOAD", null, this, Audio348942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio348942_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    /**
     * The list is placed in the manager through setCurrentPlaylist before the SAVE intent is
     * started, so that it is in place when the request is made.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.action.SAVE", null, this, Audio348942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio348942_playlist.json");
        Audio348942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Starts a full expand. A template playlist carrying the key, the modes and the class name
     * goes to the manager, and the intent names the four resource arrays and the target file and
     * asks for a save after expanding. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio348942_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio348942/playlist_822050_710560_348942";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist playlistTemplate = expander.build();
        Audio348942_PlaylistManager.setCurrentPlaylist(playlistTemplate);
        
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio348942_track_files);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio348942_track_titles);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio348942_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio348942_track_types);
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio348942_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps its adapter across reloads.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio348942);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Scrolls back to the row saved by saveListIndex, or to 0 when nothing was saved.
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        } 
        
        // A pending start plays track 0 only when the service is stopped, or paused on another
        // list; a service already busy with this list is left alone. The flag is cleared either
        // way.
        if ((pendingRefresh) && (playlist != null) && (audioService != null)) {
            boolean sameList = playlist.isSameList(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList))) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * A result of -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible as
     * with an empty list, is stored as 0. The current track and playback state are saved
     * alongside.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Moves the local cursor, hands this list to the service and asks it to play from the given
     * row.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // Goes on only when the adapter has an item at the index and the service is known; the
        // TRACK_INDEX extra tells the service where to start.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResuming(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
            startService(intent);
            // A null trackTitleView makes updateSeekBar reload the now-playing title for the new
            // track.
            trackTitleView = null;
            // When not bound yet, it binds with the same play intent and returns; the seek bar is
            // then updated by onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, 1);
                return;
            }
            updateSeekBar();
        }
    }
    
    /**
     * True only when a service exists and holds the same list as this activity; most control and
     * broadcast handling depends on this.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Installs a freshly loaded list in the service while keeping the service's place. Its index
     * is recovered only when the service list differs from the current one but matches the new
     * one; a different list returns early, and the service keeps its own.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameList(newPlaylist)) {
                        return;
                    }
                    int newIndex = serviceList.getCurrentIndex();
                    // If the service list reports index 4 but its current item is not the item at
                    // 4, the current item is searched in newPlaylist, first as an item and then by
                    // URI. If found at 2, that becomes newPlaylist's index; -1 leaves the index
                    // unchanged.
                    if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            newIndex = newPlaylist.indexOf(currItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state, so rows draw the right
                // status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears the fetch state, then on the main thread replaces dialog 3 with dialog 2 built from
     * the item and the stream status result.
     */
    private void showTrackInfo(final AudioItem item, final ResultItem result) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String streamStatusText;
                    // A status other than 0 reads as online. The block lists the current and
                    // unique listeners, the peak, the maximum and the bitrate, one per line.
                    if ((result != null) && (result != ResultItem.empty())) {
                        String newline = System.getProperty("line.separator");

                        // With item title "Radio" and stream title "Now", the dialog title becomes
                        // "Radio", two line separators, then "Now".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String liveString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        streamStatusText = new StringBuilder().append(liveString).append(newline)
                                .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) })).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) })).append(newline)
                                .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) })).append(newline)
                                .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) })).toString();
                    } else {
                        trackInfoTitle = item.title;
                        streamStatusText = "";
                    }

                    trackInfoShoutcast = streamStatusText;
                    // Artist, album and year are blanked, so dialog 2 hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }
    
    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is preparing: the title is refreshed, pause is shown, the blink
                    // stops, and position and time reset to zero.
                    case Preparing: 
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(0);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // The seek bar may have been nulled by onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no_track string.
                    case Stopped: 
                        if (seekBar == null) {
                            seekBar = ((SeekBar)findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(0);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: 
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(0);
                        }
                        break;
                    // Paused shows the play button and starts the time blink, which Playing and
                    // Preparing stop.
                    case Paused: 
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes the no_track string. While stopped, a real title
                        // is blanked unless no_track is already showing.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else if (audioService != null) {
                            AudioService.PlaybackState playState = audioService.getState();
                            if (playState == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
                                    nowPlayingText = "";
                                }
                            }
                        } 
                        setTrackTitle(nowPlayingText);
                        return;
                    }
                    
                    if (!"com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action)) {
                        // An error message from the service replaces the title text.
                        if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {
                            String error = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
                            if (error != null) {
                                setTrackTitle(error);
                            }
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver { 
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies manager results. LOADED and EXPANDED install the new list with the stored modes,
     * sync it into the service and redraw. NOT_LOADED starts an expand, and only ERROR_EXPANDING
     * among the errors stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old list before it is replaced: true when the service has no
                // list or holds the one being replaced, so it should move to the new one.
                boolean isActive = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio348942_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list takes the stored modes rather than the ones it was saved
                    // with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } 
                    updateSeekBar();
                    if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused) && 
                            (blinker != null)) {
                        blinker.start();
                    }
                }
            } else {
                if ("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No stored list could be used, so it is built again from the resource arrays.
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isActive = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameList(playlist)));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loadedPlaylist = Audio348942_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (isActive) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        
                        // The spinner stops even when the manager handed back no list.
                        stopRefresh();
                    } else {
                        if (!"com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            if ("com.mivorio.dev710560.app822050.Audio348942.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusName = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                    switch (status) {
                                        // Saving and loading errors are ignored here; only an
                                        // expand error needs the spinner stopped.
                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                            break;
                                        case ERROR_EXPANDING: 
                                            stopRefresh();
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            }
                        }
                    }
                } 
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries encode the action in the group id and the list position in the item id, which
     * onContextItemSelected reads back. Track info (group 6) is added only for a real item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onItemLongClick(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play hands this list to the service and starts at the current index, or 0 without a
     * playlist. Pause and stop go straight to the service.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local cursor moves and the rows redraw, without starting
                // playback.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recycler.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
                // mode.
                switch (repeatMode) {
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
    }
    
    /**
     * Reverses the encoding from onItemLongClick: item id is the list position and group is the
     * action. Groups 1 to 3 start the sound flow, choosing the settings step first when the app
     * cannot write system settings.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                Intent intent = null;
                switch (group) {
                    case 1: 
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, position);
                            } else {
                                setSoundWithWriteSettings(1, position);
                            }
                            return true;
                        } 
                        break;
                    case 2: 
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, position);
                            } else {
                                setSoundWithWriteSettings(2, position);
                            }
                            return true;
                        } 
                        break;
                    case 3: 
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, position);
                            } else {
                                setSoundWithWriteSettings(3, position);
                            }
                            return true;
                        } 
                        break;
                    // Shares the item's now-playing text, or the app name when the item gives only
                    // the empty wrapped string.
                    case 4: 
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String nowPlaying = getNowPlayingText(audioItem);
                                    String shareText = nowPlaying.equals(getString(R.string.listening_to, ""))
                                            ? getString(R.string.listening_to, AppNames.getAppName(this, appIndex)) : nowPlaying;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                } 
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            } 
                        } 
                        break;
                    // Group 11 downloads and then plays, group 12 only downloads. Both refuse
                    // items that are live streams or not downloadable, and both use an intent to
                    // AudioCacheService when the cache service is not bound.
                    case 11: 
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent downloadAndPlayIntent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadAndPlayIntent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
                                    downloadAndPlayIntent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                                    startService(downloadAndPlayIntent);
                                } 
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } 
                        } 
                        break;
                    case 12: 
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                    return true;
                                } 
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            } 
                        } 
                        break;
                    case 13: 
                        if ((playlist != null) && 
                                (cacheService != null)) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            } 
                        } 
                        break;
                    // Groups 14 and 15 both start playback at the chosen row.
                    case 14: 
                    case 15: 
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause (16) and stop (17) act only on the row the service is currently
                    // playing from this list.
                    case 16: 
                        if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setResuming(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        } 
                        break;
                    case 17: 
                        if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setResuming(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        } 
                        break;
                    // Rewinding the current item also seeks the service to 0; for any other item,
                    // only the stored cache progress is reset.
                    case 18: 
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                                audioService.startIndex = 0;
                                audioService.setResuming(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUri(position), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                                changed = true;
                            } 
                            if (changed) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            } 
                        }
                        break;
                    case 19: 
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteAudio(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            } 
                        } 
                        break;
                    default: 
                        return super.onContextItemSelected(item);
                } 
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        } 
        return super.onContextItemSelected(item);
    }
    
    /**
     * grantResults[0] == 0 is PERMISSION_GRANTED. The pending values are cleared after every
     * result, granted or not.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: 
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setSound(pendingIndex, 1);
                }
                break;
            case 2: 
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setSound(pendingIndex, 2);
                }
                break;
            case 3: 
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setSound(pendingIndex, 4);
                }
                break;
            default: 
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
        pendingType = -1;
        pendingIndex = -1;
    }
    
    /**
     * Request code 50 is the write-settings screen. If the setting is now allowed, the stored
     * request continues into the storage permission step; otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            } 
        } 
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 0 is PHONE_TYPE_NONE; a missing TelephonyManager also counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService("phone");
        return (tm == null) || (tm.getPhoneType() != 0);
    }
    
    /**
     * From API 23 the system's write-settings grant is checked; earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Builds "title (album, artist, year)" from the non-empty parts, adds the URI for remote items
     * and wraps it all in listening_to. A title "Intro" with only artist "Band" gives "Intro
     * (Band)"; an untitled item uses its URI alone.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            nowPlayingText = audioItem.title;
            String albumName = audioItem.album;
            String artistName = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
            boolean hasArtist = (artistName != null) && (artistName.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if ((hasAlbum) || (hasArtist) || (hasYear)) {
                nowPlayingText = nowPlayingText + " (";
                if (hasAlbum) {
                    nowPlayingText = nowPlayingText + albumName;
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + ", " + artistName;
                    }
                    if (hasYear) {
                        nowPlayingText = nowPlayingText + ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlayingText = nowPlayingText + artistName;
                    if (hasYear) {
                        nowPlayingText = nowPlayingText + ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText = nowPlayingText + year;
                } 
                nowPlayingText = nowPlayingText + ")";
            } 
            if (audioItem.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText = nowPlayingText + " ";
                }
                nowPlayingText = nowPlayingText + audioItem.uri;
            } 
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            nowPlayingText = audioItem.uri;
        } 
        nowPlayingText = getString(R.string.listening_to, new Object[] { nowPlayingText });
        return nowPlayingText;
    }

    /**
     * color -1 means take the accent from the toolbar theme's text color; otherwise the given
     * color is the accent. Play, pause, skip and time labels get the accent, while shuffle and
     * repeat start dimmed.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // dimColor equals the accent unless a toolbar theme exists to derive a dimmed shade from.
        dimColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }
    
    /**
     * With the refresh item available, its action view is expanded at once; otherwise
     * progressWhenReady asks onCreateOptionsMenu to do it once the item exists.
     */
    private void startRefresh() {
        boolean reallyStart = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            reallyStart = false;
        }
        progressWhenReady = reallyStart;
    }
    
    /**
     * Collapses the spinner if the item exists and clears any deferred start.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }
    
    /**
     * statusText is stored even when no title view is found, so onSaveInstanceState still keeps
     * the text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }
    
    private void setTimeCurrent(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = ((TextView)findViewById(R.id.time_current));
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }
    
    private void setTimeTotal(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = ((TextView)findViewById(R.id.time_total));
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }
    
    /**
     * Looks the seek bar up again on each call. It is enabled only while the service plays this
     * list, with its max set to the track duration and a 1000 ms position poll scheduled while
     * playing.
     */
    private void updateSeekBar() {
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && (isPlaylistActive())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    String timeText;
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setTimeCurrent(timeText);
                    duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only a user drag seeks, and only on an active list; the time label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  {
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        } 
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        } 
    }
    
    /**
     * Pause shows only while playing this list, and play shows otherwise; visibility 8 is GONE and
     * 0 is VISIBLE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = (isPlaying) && (isPlaylistActive());
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }
}
