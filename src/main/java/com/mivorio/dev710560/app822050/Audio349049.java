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
 * Acts as the click listener for its own control buttons and as the playlist adapter's row click
 * and long-press listener, so row taps start playback and long presses build the context menu that
 * onContextItemSelected handles.
 */
public class Audio349049 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {
  /**
   * Sent as the PLAYER_TYPE extra on the bind intent in onStart and on the play intent in onClick;
   * AudioServiceReceiver reads the same extra with this value as its default.
   */
  private static final int PLAYER_TYPE_STREAM = 0;
  /**
   * Context-menu group ids. onItemLongClick adds items with one of these as the group and the
   * playlist position as the item id, and onContextItemSelected switches on the group to pick the
   * action. The long-press handler adds the track-info, ringtone, notification, alarm and share
   * groups, while the download, cache, play, pause, stop, clear and delete groups are handled
   * whenever a menu carries them.
   */
  private static final int LONG_PRESS_RINGTONE = 1;
  private static final int LONG_PRESS_NOTIFICATION_SOUND = 2;
  private static final int LONG_PRESS_ALARM_SOUND = 3;
  private static final int LONG_PRESS_SHARE = 4;
  private static final int LONG_PRESS_TRACK_INFO = 6;
  private static final int LONG_PRESS_DOWNLOAD_PLAY_LATER = 11;
  private static final int LONG_PRESS_DOWNLOAD_DO_NOT_PLAY = 12;
  private static final int LONG_PRESS_CANCEL_DOWNLOAD = 13;
  private static final int LONG_PRESS_PLAY_AUDIO = 14;
  private static final int LONG_PRESS_CACHE_AUDIO = 15;
  private static final int LONG_PRESS_PAUSE_AUDIO = 16;
  private static final int LONG_PRESS_STOP_AUDIO = 17;
  private static final int LONG_PRESS_CLEAR_TRACK = 18;
  private static final int LONG_PRESS_DELETE_DOWNLOADED_TRACK = 19;
  /**
   * Each value does three jobs: it is stored in pendingPermissionType, passed as the request code
   * to ActivityCompat.requestPermissions, and mapped to a RingtoneManager type (1 ringtone, 2
   * notification, 3 alarm) by requestRingtonePermission and onRequestPermissionsResult.
   */
  private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
  private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it and, if the
   * permission was granted, resumes the pending sound request.
   */
  private static final int WRITE_PERMISSION_SETTINGS_REQUEST_CODE = 50;
  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They share
   * values with the permission codes, but only showDialog and removeDialog use them, so the two
   * sets do not collide.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int PROGRESS_DIALOG = 3;
  private static boolean defaultFlag = true;
  /**
   * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
   * for the "material" key.
   */
  private static final MivorioActivity.ParentActivityChecker
      parentActivityChecker = new MivorioActivity.ParentActivityChecker();
  /**
   * Body color from the toolbar swatch, painted behind the music controls; it stays unset until
   * onToolbarSwatchReady receives a value other than -1.
   */
  private int trackColor;

  /**
   * Last text given to setTrackTitle. It is saved across recreation and compared with the no_track
   * string to decide whether a stop or a now-playing update should blank the title.
   */
  private String statusText;

  /**
   * Set from the binder in playerConnection and cleared in onDestroy; it is null until the bind
   * completes, so every caller checks it before use.
   */
  private AudioService audioService;  
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between cacheConnection's connect callback and its disconnect or onStop.
   */
  private boolean cacheBound;
  /**
   * Bound cache service; it is null before binding and after onStop, in which case the download
   * and delete actions fall back to start-service intents.
   */
  private AudioCacheService audioCacheService;  
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  /**
   * Cancelled and dropped in onStop so a background pass does not outlive the activity's bindings.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root of the track-info dialog layout, inflated when the dialog is created; onPrepareDialog
   * fills it and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog, restored by a posted scrollTo after the description
   * text is set.
   */
  int trackInfoScrollY;
  /**
   * Contents of the track-info dialog, written by showTrackInfo and kept in the instance state, so
   * a recreated activity can redraw the same dialog without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog is up. It is set before
   * showDialog(PROGRESS_DIALOG), cleared by showTrackInfo, by cancelling the progress dialog and
   * by onDestroy, and saved under "GettingTrackInfo".
   */
  AudioItem pendingItem;

  /**
   * Running metadata task, kept so that cancelling the progress dialog or destroying the activity
   * can stop it.
   */
  TrackInfoStatus infoTask;
  /**
   * Uri of the last live stream whose lookup came back empty; isNewBadHtml compares against it so
   * the same stream is not queried again straight away. It is written from a posted runnable and
   * read when the next lookup starts.
   */
  volatile String lastBadHtml;
  /**
   * Whether the playlist comes from the playlist manager service rather than directly from
   * resources; it selects loading in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshList or service connection starts track 0 and then clears the flag;
   * onCreate sets it false.
   */
  private boolean pendingRefresh;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  private CacheRequest cacheRequest;

  private Playlist playlist;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * Index handed to AppNames.getName for the fallback share text; it is -1 as initialised.
   */
  int appNameIndex = -1;
  /**
   * Permission request waiting on the user: a request code from above and a playlist position, or
   * -1 when nothing is pending. Both are saved in the bundle, because the settings screen or
   * permission dialog can outlast the activity instance.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * Reused by showToast, so a new message replaces the text of the toast on screen instead of
   * stacking toasts.
   */
  private Toast toast = null;
  /**
   * Tint for enabled controls and text; applyThemeColors replaces this initial value.
   * inactiveColor on the next line tints the shuffle and repeat indicators when their mode is off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * bindRequested is set when bindService is issued, and audioBound is set when the connection
   * arrives. onStop unbinds if either is set, so a bind still in flight is released as well.
   */
  private boolean audioBound = false;
  private boolean bindRequested = false;
  /**
   * These flags decide which entries onItemLongClick adds and whether onContextItemSelected acts
   * on them; as initialised, only sharing is on.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * Controls whether the share item stays in the options menu as an action.
   */
  private boolean optionsShareEnabled = true;
  /**
   * Current phase of the paused-time blink; each blinker tick shows or hides the current time view
   * and flips this flag.
   */
  private boolean blinkOn = false;
  /**
   * Set when refresh progress is requested before the menu exists; onCreateOptionsMenu then
   * expands the refresh item. It is saved in the bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh item is kept in the options menu; it is true when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * Display rotation read in onCreate; it is -1 until then.
   */
  private int rotation = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh item from the last inflated menu, or null when the menu was built without it;
   * showRefreshAction and hideRefreshAction expand and collapse its action view.
   */
  private MenuItem refreshMenuItem;

  /**
   * True while the track-info dialog is on screen; it is cleared by the dialog's OK button or by
   * cancelling it, and it is saved so onCreate knows a dialog is being restored.
   */
  boolean showingTrackInfo;

  /**
   * Delegates to the shared checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentActivityChecker.isReachable(this, "material");
  }

  /**
   * Returns the configured parent class names from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources()
        .getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
    // A body color of -1 means none was found, and the controls' background is then left
    // unchanged. The title color is handled either way, and -1 there is resolved from the toolbar
    // theme.
    if (bodyColor != -1) {
      trackColor = bodyColor;
      LinearLayout linearLayout =
          (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(trackColor);
      }
    }
    applyThemeColors(titleColor);
  }
  
  // Posts dialog updates back to the UI thread.
  private final Handler handler = new Handler();

  /**
   * Resolves the active and inactive tints and applies them to the control views. A titleColor of
   * -1 asks the toolbar theme for its title color; if the toolbar_theme attribute resolves to 0,
   * activeColor keeps its previous value. Transport buttons and time texts take activeColor, while
   * shuffle and repeat start with inactiveColor until their update methods recolour them. Views
   * missing from the layout are skipped.
   */
  private void applyThemeColors(int titleColor) {
    if (titleColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(
          this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this,
                toolbarTheme));
      }
    } else {
      activeColor = titleColor;
    }
    // Without a toolbar theme, the inactive tint falls back to the active one.
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
          activeColor);
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(activeColor);
    }
    TextView currentText = (TextView)findViewById(R.id.time_current);
    if (currentText != null) {
      currentText.setTextColor(activeColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalText = (TextView)findViewById(R.id.time_total);
    if (totalText != null) {
      totalText.setTextColor(activeColor);
    }
  }
  
  /**
   * Supplies the layout that the base class installs.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio349049_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Inflates the controls and wires their listeners, restores saved state, then either builds the
   * playlist from resources or leaves it to the playlist manager, whose answer arrives by
   * broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio349049_activity_title);
    
    // The music controls arrive as a ViewStub. NO_ID keeps the inflated root's own id, and if
    // inflation yields nothing the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
    // visibility often; the other buttons only need a listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // recyclerView is used without a null check, so the layout must contain R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True when track info was showing or being fetched before a restart.
    boolean restoringTrackInfo = false;
    // Keys here must match those written in onSaveInstanceState exactly, including "LastBad7Html".
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem =
          (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means the progress dialog was up, so a restore is in progress even if
      // no info dialog was showing.
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle =
          savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Shows the restored status right away instead of waiting for a service broadcast.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
      pendingPermissionType =
          savedInstanceState.getInt("PendingPermissionType", -1);
      pendingPermissionItem =
          savedInstanceState.getInt("PendingPermissionItem", -1);
    }
    pendingRefresh = false;
    // When the manager is not already loading, the playlist source is decided now; otherwise a
    // load started earlier reports back through PlaylistManagerReceiver.
    if (!Audio349049_PlaylistManager.isLoading(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio349049_track_types,
              R.array.Audio349049_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The load accepts a saved copy up to 24 * 60 * 60 * 1000 = 86,400,000 ms old; while track
        // info is showing or being restored, it passes 0 instead.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
      } else {
        // Resource-only playlist: the tracks come from the four arrays, the saved shuffle and
        // repeat modes are applied, and the list is shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio349049/playlist_822050_710560_349049";
        Playlist.PlaylistExpander loaded = expander.addTracks(this,
            R.array.Audio349049_track_files,
            R.array.Audio349049_track_titles,
            R.array.Audio349049_track_descriptions,
            R.array.Audio349049_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = getRepeatMode();
        loaded.className = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      // On a fresh start the expandable flag is computed here; after recreation the restored
      // values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = needRefreshAction =
            Playlist.isExpandable(this, R.array.Audio349049_track_types,
                R.array.Audio349049_track_files);
      }
      // If the manager is mid-expansion, the refresh progress is shown until PLAYLIST_EXPANDED or
      // an error arrives.
      if (Audio349049_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display =
        ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // Passing -1 resolves the title color from the toolbar theme.
    applyThemeColors(-1);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Fills the managed dialogs each time they are shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // The info dialog is filled only while showingTrackInfo is true and its view has been
    // inflated. Each optional section below hides its heading, separator line and text together
    // when its value is null or empty.
    if ((id == TRACK_INFO_DIALOG) && showingTrackInfo &&
        (trackInfoView != null)) {
      TextView textView =
          (TextView)trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        // A null or empty title falls back to the track_has_no_title string.
        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
            trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View protocolView = trackInfoView.findViewById(R.id.artist_heading);
      View separatorView = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (protocolView != null) {
          protocolView.setVisibility(View.VISIBLE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (protocolView != null) {
          protocolView.setVisibility(View.GONE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      protocolView = trackInfoView.findViewById(R.id.album_heading);
      separatorView = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (protocolView != null) {
          protocolView.setVisibility(View.VISIBLE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (protocolView != null) {
          protocolView.setVisibility(View.GONE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      protocolView = trackInfoView.findViewById(R.id.year_heading);
      separatorView = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (protocolView != null) {
          protocolView.setVisibility(View.VISIBLE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (protocolView != null) {
          protocolView.setVisibility(View.GONE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      protocolView = trackInfoView.findViewById(R.id.shoutcast_heading);
      separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (protocolView != null) {
          protocolView.setVisibility(View.VISIBLE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (protocolView != null) {
          protocolView.setVisibility(View.GONE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      protocolView = trackInfoView.findViewById(R.id.description_heading);
      separatorView = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (protocolView != null) {
          protocolView.setVisibility(View.VISIBLE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          // The scroll is posted so that it runs after the new text is laid out; ScrollView clamps
          // scrollTo to its current content height.
          final ScrollView scrollView =
              (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
      } else {
        if (protocolView != null) {
          protocolView.setVisibility(View.GONE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    } else if (id == PROGRESS_DIALOG) {
      // Showing the progress dialog starts the lookup for pendingItem. Each branch ends in
      // showTrackInfo, which removes this dialog and opens the info dialog.
      final AudioItem item = pendingItem;
      if (item != null) {
        TrackInfoLoader.Listener listener = null;
        // A live stream is queried through Downloader only if it is not the stream that last
        // returned nothing; a repeat goes straight to empty info.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingItem = item;
            listener = new TrackInfoLoader.Listener() {
                public final void onTrackInfo(ResultItem trackInfo) {
                  showTrackInfo(item, trackInfo);
                }
              };
            Downloader downloader = new Downloader(listener);
            infoTask = downloader;
            downloader.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, ResultItem.empty());
          }
        } else {
          pendingItem = item;
          listener = new TrackInfoLoader.Listener() {
              public final void onTrackInfo(ResultItem trackInfo) {
                showTrackInfo(item, trackInfo);
              }
            };
          // Bundled assets are read through a file descriptor. The asset path is the playlist
          // folder plus the uri: folder "Audio349049" and uri "a.mp3" give "Audio349049/a.mp3". A
          // null or empty folder leaves the uri alone.
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
            infoTask = assetTask;
            try {
              String filePath = item.uri;
              String folder = playlist != null ? playlist.folder : "Audio349049";
              if (folder != null && !"".equals(folder)) {
                filePath = folder + "/" + filePath;
              }
              assetTask.execute(new AssetFileDescriptor[] {
                  getAssets().openFd(filePath)});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                      removeDialog(PROGRESS_DIALOG);
                      showTrackInfo(item, ResultItem.empty());
                    }
                  });
              }
            }
          } else {
            // Other tracks are queried by uri in the background.
            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
            infoTask = streamTask;
            streamTask.execute(new String[] {item.uri});
          }
        }
      } else {
        // With nothing to fetch, for example a restored progress dialog with no item, the dialog
        // is removed on a later pass of the message loop.
        if (handler != null) {
          handler.post(new Runnable() {
              public final void run() {
                removeDialog(PROGRESS_DIALOG);
              }
            });
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved modes. Any shuffle mode other than SEQUENTIAL
   * checks the "on" entry, and a repeat mode outside the three cases checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.ShuffleMode mode = getPlaylistMode();
        int menuId = 
            mode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem subItem = sub.findItem(menuId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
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
          default:
        }
        MenuItem subItem = sub.findItem(menuId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Share is shown as an action or removed. The refresh item is kept only when needRefreshAction
   * is true, and a refresh requested before the menu existed is started now. The method ends in
   * the base class's three-argument overload.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (optionsShareEnabled) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * Marks that a configuration change is retaining the instance; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // Cancels any metadata lookup so its callback cannot reach a destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the info dialog only while it is showing; otherwise no
    // offset is written and onCreate restores 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    outState.putInt("PendingPermissionType", pendingPermissionType);
    outState.putInt("PendingPermissionItem", pendingPermissionItem);
  }

  /**
   * Unhandled items go to the base class. The shuffle cases leave handled false, so they also
   * reach the base class after changing the mode; the repeat cases count as handled only when a
   * playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int menuItemId = item.getItemId();
    switch (menuItemId) {
      case R.id.goto_current_track: // Go To Currently Playing Track
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop: // Stop
        // Stop goes through the service's stop action intent rather than a direct call.
        if (audioService != null) {
          startService(
              new Intent(audioService.getStopAction(),
                  null, this,
                  audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.refresh: // Refresh
        // Refresh saves the scroll and track state, then starts a full re-expansion that shows
        // progress until the manager answers.
        savePreferences();
        expandPlaylist();
        sendPlayerEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.share: // Share
        // While the service has a prepared track, the text is listening_to with the now-playing
        // text (skipped when it equals no_track), plus the item's uri if it has a link; otherwise
        // the selected playlist item is used. Empty text, or listening_to with an empty argument,
        // falls back to the app name.
        String shareText = "";
        if ((audioService != null) && audioService.isPrepared()) {
          String trackName = audioService.getNowPlayingText();
          if ((trackName != null) && (trackName.length() > 0) &&
              !trackName.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackName);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.hasLink()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          shareText =
              getListeningText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0 || shareText.equals(getString(R.string.listening_to, ""))) {
          shareText = getString(R.string.listening_to,
              AppNames.getName(this, appNameIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true; // Handled
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true; // Handled
  }

  @Override
  protected void onPause() {
    super.onPause();
    
    // Saves list position and playback state whenever the screen leaves the foreground.
    savePreferences();
    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Back from the write-settings screen: if the permission is now granted, it continues to the
   * storage permission step with the saved type and position; otherwise the request is forgotten.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_PERMISSION_SETTINGS_REQUEST_CODE) {
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
          requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // The request code is the pending type, so a grant maps straight to the matching
    // RingtoneManager type for the saved position.
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST_CODE:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_PERMISSION_REQUEST_CODE:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_PERMISSION_REQUEST_CODE:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after any result, whether granted, denied or unrelated.
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, and, with a playlist,
   * its playback state name and current index, all in the activity's private preferences;
   * refreshList reads "listIndex" back. commit writes synchronously.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int listVisibleIndex =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listVisibleIndex == -1) {
        listVisibleIndex = 0;
      }
      SharedPreferences stateSettings = getPreferences(MODE_PRIVATE);
      if (stateSettings != null) {
        SharedPreferences.Editor editor = stateSettings.edit();
        if (editor != null) {
          editor.putInt("listIndex", listVisibleIndex);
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
   * Applies the mode to the local playlist, then to the service's playlist, and persists it under
   * "PLAYLIST_MODE". The service list is reshuffled only when there is no local list or its order
   * differs from the local one, so a shared or already matching list is not shuffled a second
   * time.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastPhrase) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist listenerList = null;
    if (audioService != null) {
      listenerList = audioService.getPlaylist();
    }
    if (listenerList != null) {
      listenerList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (((playlist != null) && !listenerList.hasSameOrder(playlist))
            || (playlist == null)) {
          listenerList.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences stateSettings =
        getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity",
            MODE_PRIVATE);
    if (stateSettings != null) {
      SharedPreferences.Editor editor = stateSettings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastPhrase != null) && (toastPhrase.length() > 0)) {
      showToast(toastPhrase);
    }
  }

  /**
   * Pushes the mode to the service and the local playlist, updates the icon, and persists the mode
   * under "REPEAT_MODE" in the same preferences file that getRepeatMode reads.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastPhrase) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences stateSettings =
        getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity",
            MODE_PRIVATE);
    if (stateSettings != null) {
      SharedPreferences.Editor editor = stateSettings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastPhrase != null) && (toastPhrase.length() > 0)) {
      showToast(toastPhrase);
    }
  }

  /**
   * True when the bound service's playlist comes from the same source as this screen's list; it
   * does not check whether anything is playing. The controls, the seek bar and the broadcast
   * handling all gate on it.
   */
  private boolean isCurrentPlaylistPlaying() {
    return (audioService != null) && (playlist != null) &&
        playlist.hasSameSource(audioService.getPlaylist());
  }
  
  /**
   * From API 23, changing system sound settings needs the user's grant; on earlier versions it is
   * allowed by default.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Answers true when the device has a phone radio, and also when no TelephonyManager is returned;
   * it is used to block ringtones on devices without a radio.
   */
  private boolean isCellularAvailable() {
    TelephonyManager telephonyManager =
        (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null) ||
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * True only with a bound cache service, a non-empty uri and an existing file at the service's
   * cache path.
   */
  private boolean isCachedFileAvailable(String uri) {
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
        new File(audioCacheService.getCachePath(uri)).exists();
  }

  /**
   * Records the pending request, then asks for confirmation. OK opens the system write-settings
   * screen for this package, with a result code handled in onActivityResult. The same listener
   * serves both buttons, so Cancel and dismissal both clear the pending request.
   */
  private void requestWriteSettingsPermission(int parameters, int id) {
    pendingPermissionType = parameters;
    pendingPermissionItem = id;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent writeSettingsIntent =
                  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              writeSettingsIntent.setData(
                  Uri.parse("package:com.mivorio.dev710560.app822050"));
              startActivityForResult(writeSettingsIntent,
                  WRITE_PERMISSION_SETTINGS_REQUEST_CODE);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionType = -1;
              pendingPermissionItem = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialog) {
          pendingPermissionType = -1;
          pendingPermissionItem = -1;
        }
      });
  }

  /**
   * Second step of setting a sound. With storage permission already granted, it sets the sound at
   * once and clears the pending request. Otherwise it asks for the permission, first explaining
   * why when the system says so. The type doubles as the request code, so
   * onRequestPermissionsResult can finish the job.
   */
  private void requestRingtonePermission(int parameters, int id) {
    pendingPermissionType = parameters;
    pendingPermissionItem = id;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio349049.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, parameters);
      }
    } else {
      switch (parameters) {
        case RINGTONE_PERMISSION_REQUEST_CODE:
          setRingtone(id, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_PERMISSION_REQUEST_CODE:
          setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_PERMISSION_REQUEST_CODE:
          setRingtone(id, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionItem = -1;
    }
  }

  /**
   * Asks the manager service to load the saved playlist file no older than maxAge; the answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent(
        "com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.action.LOAD",
        null, this, Audio349049_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
        "Audio349049_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Called from metadata task callbacks; the task state is cleared at once and the dialog work is
   * posted to the handler's thread. With no metadata, only the track title is shown. Otherwise the
   * title gains two line breaks and the current song title ("Station A" and "Tune" give "Station
   * A", a blank line, then "Tune"), and the stream section lists status, listeners, peak, maximum
   * and bitrate on separate lines.
   */
  void showTrackInfo(final AudioItem item, ResultItem tag) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      final ResultItem metadata = tag;
      handler.post(new Runnable() {
          public final void run() {
            removeDialog(PROGRESS_DIALOG);
            if ((metadata == null) || (metadata == ResultItem.empty())) {
              trackInfoTitle = item.title;
              trackInfoShoutcast = "";
            } else {
              String newline = System.getProperty("line.separator");
              trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                  item.title + newline + newline +
                  metadata.getSongTitle() : item.title;
              // A non-zero status reads as online, zero as offline.
              String onlineText = metadata.status != 0 ? getString(R.string.metadata_status_online) :
                  getString(R.string.metadata_status_offline);
              trackInfoShoutcast = 
                  onlineText + newline +
                  getString(R.string.metadata_current_listeners, metadata.currentListeners,
                      metadata.uniqueListeners) + newline +
                  getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                  getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                  getString(R.string.metadata_bitrate, metadata.bitrate);
            }
            // Artist, album and year are blanked so sections from an earlier dialog do not linger.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);
            // A live stream that produced no metadata is remembered, so the next info request for
            // it skips the download.
            if (item.type.isLiveStream() && isNewBadHtml(item.uri) &&
                ((metadata == null) || (metadata == ResultItem.empty()))) {
              lastBadHtml = item.uri;
            }
          }
        });
    }
  }

  /**
   * Shuffle on keeps the current drawable and takes the active tint; sequential and any other mode
   * restore the shuffle drawable with the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button =
        (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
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
   * One-track repeat uses the repeat-one drawable, while off and all-tracks use the plain repeat
   * drawable. Off and unknown modes take the inactive tint, and the other two take the active
   * tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView view =
        (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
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
   * Binds both services and registers three receivers, each undone in onStop. The audio bind is
   * guarded by the two flags so it is issued once per start, and each receiver is created only
   * when its field is null.
   */
  @Override
  protected void onStart() {
    super.onStart();
    
    playbackMode = PodcastPreferences.getPlaybackMode(this);
    if (!audioBound && !bindRequested) {
      bindRequested = true;
      Intent audioIntent =
          new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this,
              AudioService.class);
      audioIntent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
      // BIND_AUTO_CREATE creates the service if needed; the connection lands in playerConnection.
      bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start; cacheConnection switches it to this screen's
    // cache file.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    // Service broadcasts for state, now-playing text, position, track change and errors go to
    // AudioServiceReceiver.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast" +
          ".STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast" +
          ".NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast" +
          ".POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast" +
          ".TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev710560.app822050.broadcast" +
          ".ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    // Results from the ringtone service.
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    // Load, save, expand and error reports from the playlist manager go to
    // PlaylistManagerReceiver.
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast" +
          ".PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast" +
          ".PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast" +
          ".PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast" +
          ".PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast" +
          ".ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // Redraws the seek bar from the service if it is already bound; otherwise the connection
    // callback does it.
    updateSeekBar();
  }
  
  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is written back to its file on every stop unless the manager is
    // already saving.
    if (playlistExpandable && !Audio349049_PlaylistManager.isSaving(this)) {
      savePlaylistToFile();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding when only a bind was requested also withdraws that pending bind.
    if (audioBound || bindRequested) {
      unbindService(playerConnection);
      audioBound = false;
      bindRequested = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    audioCacheService = null;
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping the cached title and seek bar views makes the next updateSeekBar look them up again
    // and rewrite the title.
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }
  
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * For a manager-backed playlist, an expanded status triggers a fresh expansion, and a saved
   * status triggers a reload that accepts a copy up to 86,400,000 ms old; other statuses do
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio349049_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  /**
   * Retries the content ad once the base class signals a delayed load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Hands the manager an empty playlist, configured with this screen's key and modes, through its
   * static setter, then sends the four resource array ids and the file name; the manager saves
   * after expanding. Refresh progress stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio349049_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio349049/playlist_822050_710560_349049";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio349049_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio349049_track_files);
    intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio349049_track_titles);
    intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio349049_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio349049_track_types);
    intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
        "Audio349049_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * The adapter is created once and afterwards only given the new playlist; then the list scrolls
   * to the row saved by savePreferences.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this,
              this, this,
              playlist, R.layout.audio_list_row_audio349049));
    } else {
      PlaylistAdapter adapter =
          (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences stateSettings = getPreferences(MODE_PRIVATE);
    if (stateSettings != null) {
      int index = stateSettings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    // With a pending refresh, track 0 starts when the service is stopped, or when it is paused on
    // a different playlist.
    if (pendingRefresh && (playlist != null) && (audioService != null)) {
      boolean current =
          playlist.hasSameSource(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !current)) {
        playTrack(0);
      }
      pendingRefresh = false;
    }
  }

  /**
   * The seek bar is enabled only while the service's playlist is this one. For a prepared track,
   * its maximum is the duration and its progress the position, and -1 from the service is shown as
   * 0:00. While the track plays, seekUpdater is scheduled one second out and keeps rescheduling
   * itself.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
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
            seekBar.postDelayed(seekUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only drags by the user seek, and only when this playlist is the one playing; the time
        // text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (fromUser && (audioService != null)) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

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
   * Passes the playlist through the manager's static setter before sending the SAVE intent, since
   * the intent carries only the file name.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent(
        "com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.action.SAVE",
        null, this, Audio349049_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
        "Audio349049_playlist.json");
    Audio349049_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException on a
   * stored name the enum does not have. The fallback chain runs only if no preferences object is
   * returned.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences stateSettings =
        getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity",
            MODE_PRIVATE);
    if (stateSettings != null) {
      String modeStr =
          stateSettings.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeStr);
    }
    if (mode == null) {
      mode = playlist != null ? playlist.shuffleMode :
          audioService != null ? audioService.getShuffleMode() :
          Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Same pattern for "REPEAT_MODE", with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences stateSettings =
        getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity",
            MODE_PRIVATE);
    if (stateSettings != null) {
      String modeStr =
          stateSettings.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeStr);
    }
    if (mode == null) {
      mode = playlist != null ? playlist.repeatMode :
          audioService != null ? audioService.getRepeatMode() :
          Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * True for a non-null uri that differs from the last empty stream; with no stream remembered,
   * every non-null uri is new.
   */
  private boolean isNewBadHtml(String fileName) {
    return (fileName != null) && !fileName.equals(lastBadHtml);
  }
  
  /**
   * Needs mounted external storage, a playlist and a valid position. Live streams are refused, and
   * so are ringtones on a device with no phone radio; otherwise SetRingtoneService receives the
   * item, the playlist folder and the sound type.
   */
  private void setRingtone(int id, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(id) ?
            playlist.getItem(id) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
          } else if (!isCellularAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Readable name of the sound type for messages; any type outside the three throws.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
  
  /**
   * Null or empty phrases are ignored. The single toast is created on first use, and only its text
   * is replaced afterwards.
   */
  private void showToast(String phrase) {
    if ((phrase != null) && (phrase.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(phrase);
        toast.show();
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case TRACK_INFO_DIALOG:
        LayoutInflater inflater =
            LayoutInflater.from(this);
        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        trackInfoView =
            inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                    int whichButton) {
                  showingTrackInfo = false;
                }
              })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              })
            .create();
        break;
      case PROGRESS_DIALOG:
        // Cancelling stops the lookup and removes the dialog, so the next showDialog rebuilds it
        // and onPrepareDialog starts a new fetch.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                pendingItem = null;
                removeDialog(PROGRESS_DIALOG);
              }
            }
          });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Expands the refresh item's action view if the menu exists; otherwise it remembers the request
   * for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view and clears any deferred request.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Gets the service object through the binder wrapper's reference. An empty service playlist
   * receives this one. A service playlist from the same source replaces the local list, so both
   * share a single object, and the adapter is pointed at it. The icons are then refreshed from the
   * saved modes.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name,
        IBinder service) {
      audioService = 
          (AudioService) ((BinderWrapper)service).serviceRef.get();
      audioBound = true;
      updateSeekBar();
      // A paused service starts the blinking current-time display.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
        } else if (playlist.hasSameSource(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter =
              (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      updateShuffleIcon(getPlaylistMode());
      updateRepeatIcon(getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName name) {
      audioBound = false;
    }
  };

  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        // Switches the cache service to this screen's cache file on each connection.
        public final void onServiceConnected(ComponentName name,
            IBinder service) {
          audioCacheService = 
              (AudioCacheService) ((BinderWrapper)service).serviceRef.get();
          cacheBound = true;
          audioCacheService.switchCache(
              "Audio349049_cache.dat");
        }

        // Losing the cache service also drops the pending cache request.
        public final void onServiceDisconnected(ComponentName name) {
          cacheBound = false;
          cacheRequest = null;
        }
      };
  
  /**
   * Each tick flips the current time view between visible and invisible; it does nothing until
   * that view has been looked up.
   */
  private BlinkHelper blinker = new BlinkHelper(new Runnable() {
      public final void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(
              blinkOn ? View.VISIBLE : View.INVISIBLE);
          blinkOn = !blinkOn;
        }
      }
    });

  /**
   * Records the text in statusText so it survives recreation, and caches the title view.
   */
  private void setTrackTitle(String phrase) {
    statusText = phrase;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(phrase);
    }
  }

  /**
   * Builds the event name "audio_event".
   */
  private static String sendPlayerEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Selects the index locally and takes the item from the adapter. When both the item and the
   * service exist, it hands the playlist to the service and sends a play intent with the index.
   * Clearing titleView makes the next seek bar update rewrite the title. If the service is not yet
   * bound, the same intent is used to bind it.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter =
        (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
      startService(intent);
      titleView = null;
      if (!audioBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Exactly one of play and pause is visible: pause shows only while this screen's playlist is
   * playing.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = isPlaying && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Runs every 1000 ms while the service reports playing, and stops rescheduling once it does not.
   * onStop clears seekBar, which also ends the updates.
   */
  private Runnable seekUpdater = new Runnable() {
      public final void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(seekUpdater, 1000L);
            }
          }
        }
      }
    };

  /**
   * Looks the view up on first use.
   */
  private void setTotalTimeText(String phrase) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(phrase);
    }
  }

  private void setCurrentTimeText(String phrase) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(phrase);
    }
  }

  // Hands the service the loaded playlist, keeping its current track when both lists match.
  private void syncServicePlaylist(Playlist loaded) {
    if ((audioService != null) && (loaded != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // When the service list is not this screen's current playlist object, the loaded list is
        // adopted only if it comes from the same source; otherwise the service is left untouched.
        if (!servicePlaylist.isSameAs((Object) playlist)) {
          if (!servicePlaylist.hasSameSource(loaded)) {
            return;
          }
          // The service's index is kept if its item is still the service's current item. Otherwise
          // the current item is searched for in the loaded list, first as an item and then by uri,
          // giving -1 if it is absent. For example, if the service sits at index 3 but its current
          // track is at 5 in the new list, index 5 is selected.
          int listIndex = servicePlaylist.getCurrentIndex();
          if ((listIndex == -1) || !AudioItem.areEqual(servicePlaylist.getItem(listIndex),
              audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              listIndex = loaded.indexOf(item);
              if (listIndex == -1) {
                listIndex = loaded.indexOfUri(item.uri);
              }
            } else {
              listIndex = -1;
            }
          }
          if (loaded.isValidIndex(listIndex)) {
            loaded.setCurrentIndex(listIndex);
          }
        }
        // The loaded list takes over the service's playback state before it is handed over.
        loaded.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }

  /**
   * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to the
   * service only when it plays this playlist; otherwise they move the local selection and redraw
   * the rows. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
   * toast.
   */
  @Override
  public void onClick(View source) {
    if (source != null) {
      int sourceId = source.getId();
      if (sourceId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          intent.putExtra(
              "com.mivorio.dev710560.app822050.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra(
              "com.mivorio.dev710560.app822050.extra.PLAYER_TYPE",
              PLAYER_TYPE_STREAM);
          startService(intent);
          sendPlayerEvent();
          getActivityTitleForAnalytics();
        }
      } else if (sourceId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (sourceId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (sourceId == R.id.prev) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (sourceId == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (sourceId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (sourceId == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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
          default:
            break;
        }
      }
    }
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    sendPlayerEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item's group selects the action, and its id carries the row position. The header is the
   * track title, with a track-info entry, when the item exists; a ringtone entry also needs a
   * phone radio.
   */
  @Override
  public final void onItemLongClick(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(LONG_PRESS_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && isCellularAvailable()) {
        menu.add(LONG_PRESS_RINGTONE,
            position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(LONG_PRESS_NOTIFICATION_SOUND,
            position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(LONG_PRESS_ALARM_SOUND,
            position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(LONG_PRESS_SHARE,
            position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * An item id of -1 goes to the base class; otherwise the group picks the action and the id is
   * the playlist position. Recognised groups return true even when their guards stop them from
   * acting.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int group = menuItem.getGroupId();
    switch (group) {
      // Stores the item and opens the progress dialog; onPrepareDialog starts the lookup.
      case LONG_PRESS_TRACK_INFO:
        if (playlist != null) {
          AudioItem item = playlist.getItem(id);
          if (item != null) {
            item.type.isLiveStream();
            pendingItem = item;
            showDialog(PROGRESS_DIALOG);
          }
        }
        break;
      case LONG_PRESS_RINGTONE:
        // Setting a sound first obtains write-settings permission if needed, then storage
        // permission, then calls setRingtone.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
          } else {
            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
          }
        }
        break;
      case LONG_PRESS_NOTIFICATION_SOUND:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
          } else {
            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
          }
        }
        break;
      case LONG_PRESS_ALARM_SOUND:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(ALARM_PERMISSION_REQUEST_CODE, id);
          } else {
            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, id);
          }
        }
        break;
      case LONG_PRESS_SHARE:
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
              String shareText = getListeningText(item);
              if (shareText.equals(getString(R.string.listening_to, ""))) {
                shareText = getString(R.string.listening_to,
                    AppNames.getName(this, appNameIndex));
              }
              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              startActivity(shareIntent);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
        break;
      // Only downloadable, non-live items are fetched. With a bound cache service the call is
      // direct; otherwise a DOWNLOAD intent starts the service, with AUTOPLAY true here and false
      // in the next case.
      case LONG_PRESS_DOWNLOAD_PLAY_LATER:
        if (playlist != null) {
          AudioItem item = playlist.getItem(id);
          if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(item.uri, false, true);
            } else {
              Intent intent =
                  new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", 
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
              startService(intent);
            }
            sendPlayerEvent();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case LONG_PRESS_DOWNLOAD_DO_NOT_PLAY:
        if (playlist != null) {
          AudioItem item = playlist.getItem(id);
          if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(item.uri, false, false);
            } else {
              Intent intent =
                  new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", 
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case LONG_PRESS_CANCEL_DOWNLOAD:
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem item = playlist.getItem(id);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      case LONG_PRESS_PLAY_AUDIO:
      case LONG_PRESS_CACHE_AUDIO:
        playTrack(id);
        sendPlayerEvent();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the service plays this playlist and the chosen row is its
      // current track.
      case LONG_PRESS_PAUSE_AUDIO:
        if ((audioService != null) && (playlist != null) &&
            playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
          Intent intent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case LONG_PRESS_STOP_AUDIO:
        if ((audioService != null) && (playlist != null) &&
            playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Resets the saved position to 0. On the track currently playing from this playlist, it also
      // seeks the service to the start; otherwise it needs the cache service. The rows are redrawn
      // only if something was reset.
      case LONG_PRESS_CLEAR_TRACK:
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.savePosition(playlist.getItemUri(id), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.savePosition(playlist.getItemUri(id), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file through the bound service, or through a DELETE intent when the
      // service is not bound.
      case LONG_PRESS_DELETE_DOWNLOADED_TRACK:
        if (playlist != null) {
          AudioItem item = playlist.getItem(id);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteAudio(item.uri);
            } else {
              Intent intent =
                  new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE", 
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  /**
   * Builds "title (owner, artist, performer)" from only the non-empty parts, and appends the uri
   * when the item has a link; title "Song", artist "A" and performer "B" give "Song (A, B)".
   * Without a title, the uri is used. A null item, or one with neither, yields listening_to with
   * an empty argument, which callers compare against to swap in the app name.
   */
  private String getListeningText(AudioItem audioItem) {
    String artistList = "";
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        String owner = audioItem.owner;
        String artist = audioItem.artist;
        String performer = audioItem.performer;
        boolean hasOwner = (owner != null) && (owner.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasPerformer = (performer != null) && (performer.length() > 0);
        if (hasOwner || hasArtist || hasPerformer) {
          trackTitle += " (";
          if (hasOwner) {
            trackTitle += owner;
            if (hasArtist) {
              trackTitle += ", " + artist;
            }
            if (hasPerformer) {
              trackTitle += ", " + performer;
            }
          } else if (hasArtist) {
            trackTitle += artist;
            if (hasPerformer) {
              trackTitle += ", " + performer;
            }
          } else if (hasPerformer) {
            trackTitle += performer;
          }
          trackTitle += ")";
        }
        if (audioItem.hasLink()) {
          artistList = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) +
              audioItem.uri;
        } else {
          artistList = trackTitle;
        }
      } else {
        String streamName = audioItem.uri;
        if ((streamName != null) && (streamName.length() > 0)) {
          artistList = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, artistList);
  }

  /**
   * The same listener handles OK and Cancel and tells them apart by the which argument.
   */
  private void showConfirmDialog(String message, 
      DialogInterface.OnClickListener listener, 
      DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
      alert
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Background pass that reconciles cache records with the playlist. Downloaded entries whose file
   * is gone, or whose storage is unavailable, are marked not downloaded. With auto-cache on,
   * queued downloadable non-live entries are downloaded. Playing or streaming states on any entry
   * other than the service's current one are reset to STOPPED, and the current entry gets
   * STREAMING, PLAYING or PAUSED. The result tells whether anything changed. The activity field
   * must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio349049 activity;
    
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean autocache = NetworkState.isAutoCacheEnabled();
        if (activity.audioService != null) {
          boolean sameAudio =
              activity.playlist.hasSameSource(activity.audioService.getPlaylist());
          // When the service plays another playlist, entries are compared with AudioItem.empty()
          // instead of a real track.
          AudioItem selected = sameAudio ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled on each step, so the cancel in onStop ends it early.
          for (int i = 0; (i < count) && !isCancelled(); ++i) {
            AudioItem entry = activity.playlist.getItem(i);
            if (entry != null) {
              String uri = entry.uri;
              boolean isSelected = entry.matches(selected);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem =
                    activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean available =
                      storageAvailable && activity.isCachedFileAvailable(uri);
                  if (!available) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState status = cacheItem.state;
                if (autocache && (status == CacheItem.CacheState.QUEUED)) {
                  if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                    activity.audioCacheService.download(entry.uri, false, false);
                  }
                } else if (((status == CacheItem.CacheState.PLAYING) ||
                    (status == CacheItem.CacheState.STREAMING)) &&
                    (!sameAudio || !isSelected)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (sameAudio && isSelected) {
                if (activity.audioService.isPlaying()) {
                  activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ?
                      CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound player, only missing downloads are corrected.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); ++i) {
            AudioItem entry = activity.playlist.getItem(i);
            if (entry != null) {
              String uri = entry.uri;
              if (activity.audioCacheService.hasItem(uri) &&
                  activity.audioCacheService.getItem(uri).downloaded &&
                  !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                activity.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      // Redraws the rows only when the pass changed something and was not cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter =
              activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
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
   * Broadcasts are ignored unless the service's playlist is this screen's. State changes parse the
   * state name with valueOf and update the buttons, seek bar, title and blinking, and the rows are
   * redrawn after each state change.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
        String stateText =
            intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
        intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
        switch (AudioService.PlaybackState.valueOf(stateText)) {
          // Preparing shows pause, stops the blinking and resets the time to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the seek bar and the time, and clears the title unless it already shows
          // no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing restarts the seek bar updates through updateSeekBar.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position =
              intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty now-playing text shows no_track. While the service is stopped and the title is
        // something other than no_track, incoming text is blanked.
        String statusCustom =
            intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
        if ((statusCustom != null) && (statusCustom.length() != 0)) {
          if ((audioService != null) &&
              (audioService.getState() ==
              AudioService.PlaybackState.Stopped) &&
              (statusText != null) &&
              !statusText.equals(getString(R.string.no_track))) {
            statusCustom = "";
          }
        } else {
          statusCustom = getString(R.string.no_track);
        }
        setTrackTitle(statusCustom);
      } else if ("com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {
        // An error message replaces the title.
        String errorMsg =
            intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
        if (errorMsg != null) {
          setTrackTitle(errorMsg);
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
   * Receives playlist manager reports. A loaded or expanded playlist replaces the local one, takes
   * the saved modes, is synced with the service and is shown. A load that found nothing starts an
   * expansion, and ERROR_EXPANDING only hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the replacement: true when the service has no playlist, or one from the
        // same source as the old local list.
        boolean sameAudio =
            (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().hasSameSource(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist audio = Audio349049_PlaylistManager.getCurrentPlaylist();
        if (audio != null) {
          playlist = audio;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded list is written back to its file; the expanded case skips this because the
          // manager was asked to save after expanding.
          savePlaylistToFile();
          if (sameAudio) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // Restarts the blinking time if this playlist is current and paused.
          if ((audioService != null) && isCurrentPlaylistPlaying() &&
              (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean sameAudio =
            (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().hasSameSource(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist audio = Audio349049_PlaylistManager.getCurrentPlaylist();
        if (audio != null) {
          playlist = audio;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          if (sameAudio) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatus = intent.getStringExtra(
            "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          switch (PlaylistStatus.valueOf(playlistStatus)) {
            case ERROR_EXPANDING:
              hideRefreshAction();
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
}
