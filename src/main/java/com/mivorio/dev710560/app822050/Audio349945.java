/*
 * Runs one screen of an Android app that lists an audio playlist, controls playback through a
 * bound AudioService, and tracks downloads through a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays, or asks Audio349945_PlaylistManager to load
 * it from a JSON file. In the second case the loaded or expanded list comes back as a broadcast to
 * PlaylistManagerReceiver, which adopts it and hands it to the playback service. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * every service call is guarded against a null or stale reference. Taps, list rows and
 * context-menu entries become intents to the services, and service broadcasts drive the seek bar,
 * title, play/pause buttons and paused-state blinking. Shuffle and repeat modes are kept in shared
 * preferences; the track-info dialogs and the ringtone permission steps keep their progress in
 * fields that survive recreation through the saved instance state.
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

public class Audio349945 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean debugEnabled = true;
   /**
    * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
    * under the "material" style.
    */
   private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();
   /**
    * Toolbar swatch background, stored by onToolbarSwatchReady and painted onto the controls bar.
    */
   private int controlsBackgroundColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
    * restored with the instance state, and the service receiver compares it with the no_track
    * string.
    */
   private String statusText;
   /**
    * Set only by playlistConnection and cleared only in onDestroy; binding is asynchronous, so
    * nearly every use checks it for null first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set when cacheConnection connects and cleared in onStop; audioCacheService below is null
    * whenever the cache service is not bound.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Background pass that reconciles cache entries; onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
    * it and onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track-info description, captured on save and reapplied in
    * onPrepareDialog after layout.
    */
   int trackInfoScrollY;
   /**
    * These six strings are the content of the track-info dialog; fillStreamInfo or the
    * TrackInfoTask listener sets them, and they round-trip through the instance state so the
    * dialog can be rebuilt.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null restored
    * value makes onCreate load the playlist with a max age of 0.
    */
   AudioItem gettingTrackInfoItem;
   /**
    * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URL of the last live stream whose metadata came back null or as TrackMetadata.empty();
    * isNewHtml uses it so that stream is not fetched again. It is volatile because showStreamInfo
    * reaches it from the task's callback path.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resource arrays need expanding; this decides whether the playlist goes
    * through the manager service and whether onStop saves it.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next refreshList or service connection starts track 0 once and then clears the
    * flag.
    */
   private boolean autoRefreshPending;
   private boolean retainingInstance;
   /**
    * Created in onCreate and used without a null check by playTrack, onClick and the receivers, so
    * those paths need onCreate to have run.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action item; null until the options menu is built, or when refresh is not offered.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records that refresh progress was requested before the menu item existed; onCreateOptionsMenu
    * applies it.
    */
   private boolean progressWanted;
   /**
    * Whether the refresh item stays in the options menu; saved with the instance state.
    */
   private boolean refreshNeeded;
   /**
    * True while the track-info dialog is meant to be on screen; onPrepareDialog fills the dialog
    * only when this is set.
    */
   boolean showingTrackInfo;
   /**
    * The screen's playlist; on connection it may be replaced by the service's own instance so both
    * hold the same object.
    */
   private Playlist playlist;
   private CacheTask cacheTask;
   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Index handed to AppNames.getName when share text would otherwise be empty.
    */
   int fallbackNameIndex;
   /**
    * Ringtone request waiting on a permission step: the request code (1 ringtone, 2 notification,
    * 3 alarm) and the row index. -1 in either means none is pending.
    */
   private int pendingRequestCode;
   private int pendingItemIndex;
   private PlayerType playerType;
   private Toast toast;
   /**
    * Tints for the controls; applyToolbarColors overwrites both before they matter, so the start
    * values only cover the time before that.
    */
   private int activeColor;
   private int inactiveColor;
   /**
    * serviceBound is true after connection and serviceBinding while a bind is in flight; onStart
    * checks both to avoid binding twice, and onStop unbinds if either is set.
    */
   private boolean serviceBound;
   private boolean serviceBinding;
   /**
    * These flags decide which context-menu entries onCreateContextMenu adds and which ones
    * onContextItemSelected acts on.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareAsAction;
   private boolean blinkOn;
   /**
    * Created during construction, so posted runnables run on the thread that built the activity;
    * background task callbacks use it to reach the UI.
    */
   private final Handler uiHandler;
   /**
    * Display rotation captured in onCreate.
    */
   private int displayRotation;
   private ServiceConnection playlistConnection;
   private ServiceConnection cacheConnection;
   private BlinkController progressBlinker;
   private Runnable progressRunnable;

   public Audio349945() {
      this.fallbackNameIndex = -1;
      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.activeColor = -536870913;
      this.inactiveColor = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneEnabled = false;
      this.notificationEnabled = false;
      this.alarmEnabled = false;
      this.shareEnabled = true;
      this.shareAsAction = true;
      this.blinkOn = false;
      this.uiHandler = new Handler();
      this.displayRotation = -1;
      // Runs on connect: it takes the service through the binder's serviceReference, refreshes the
      // seek bar and blinks if the service is paused. If the service already holds a non-empty
      // playlist that passes sameAs against ours, the screen and adapter adopt the service's
      // instance; otherwise ours is pushed. In both cases autoplay is turned off and startIndex is
      // reset to 0.
      this.playlistConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast needs the binder to be a ServiceBinder, or this throws ClassCastException.
            Audio349945.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio349945.this.serviceBound = true;
            Audio349945.this.updateSeekBar();
            if(Audio349945.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               Audio349945.this.startBlinking();
            }

            if(Audio349945.this.playlist != null && Audio349945.this.audioService != null) {
               Playlist servicePlaylist = Audio349945.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  // A non-empty service playlist that fails sameAs is left alone, so the service
                  // keeps playing the other list and this screen's controls stay inactive.
                  if(Audio349945.this.playlist.sameAs(servicePlaylist)) {
                     Audio349945.this.playlist = servicePlaylist;
                     Audio349945.this.audioService.startIndex = 0;
                     Audio349945.this.audioService.setAutoplay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio349945.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio349945.this.audioService.setPlaylist(Audio349945.this.playlist);
                  Audio349945.this.audioService.startIndex = 0;
                  Audio349945.this.audioService.setAutoplay(false);
               }

               // Deferred autoplay: a start requested before the service was bound happens here,
               // once.
               if(Audio349945.this.autoRefreshPending) {
                  Audio349945.this.playTrack(0);
                  Audio349945.this.autoRefreshPending = false;
               }
            }

            Audio349945.this.updateModeIndicators();
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Audio349945.this.serviceBound = false;
         }
      };
      // On connect it stores the cache service and points it at this screen's own cache file, so
      // entries are kept per screen.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio349945.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio349945.this.cacheServiceBound = true;
            Audio349945.this.audioCacheService.switchCache("Audio349945_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName componentName) {
            Audio349945.this.cacheServiceBound = false;
            Audio349945.this.cacheTask = null;
         }
      };
      // Each tick shows or hides the current-time text and then flips blinkOn. Starting from
      // false, the first tick hides the text, the second shows it, and so on; stopBlinking forces
      // it visible again.
      this.progressBlinker = new BlinkController(new Runnable() {
         @Override
         public final void run() {
            if(Audio349945.this.currentTimeText != null) {
               TextView currentTimeText = Audio349945.this.currentTimeText;
               int visibility;
               if(Audio349945.this.blinkOn) {
                  visibility = View.VISIBLE;
               } else {
                  visibility = View.INVISIBLE;
               }

               currentTimeText.setVisibility(visibility);
               Audio349945.this.blinkOn = !Audio349945.this.blinkOn;
            }

         }
      });
      // Polls the service for the position and updates the seek bar and time text. A position of
      // -1 shows "0:00". It reposts itself every 1000 ms only while the service reports playing,
      // so the loop ends when playback halts, and updateSeekBar starts it again.
      this.progressRunnable = new Runnable() {
         @Override
         public final void run() {
            if(Audio349945.this.audioService != null && Audio349945.this.seekBar != null) {
               int position = Audio349945.this.audioService.getPosition();
               if(position != -1) {
                  Audio349945.this.seekBar.setProgress(position);
                  Audio349945.this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  Audio349945.this.seekBar.setProgress(position);
                  Audio349945.this.setCurrentTimeText("0:00");
               }

               if(Audio349945.this.audioService.isPlaying()) {
                  Audio349945.this.seekBar.postDelayed(Audio349945.this.progressRunnable, 1000L);
               }

            }
         }
      };
   }

   /**
    * Builds the share text: the title, then any of artist, album and year in parentheses, then the
    * URL for remote items. For example, title "Song", artist "A", no album and year "2001" gives
    * "Song (A, 2001)"; if the item is remote, " " and the URL follow. With no title only the URL
    * is used. A null item yields the listening_to string with an empty argument, which callers
    * test for.
    */
   private String buildNowPlayingText(AudioItem currentItem) {
      String result = "";
      if(currentItem != null) {
         String title = currentItem.title;
         if(title != null && title.length() > 0) {
            String artist = currentItem.artist;
            String album = currentItem.album;
            // Despite its name, this variable holds the item's year.
            String track = currentItem.year;
            boolean hasArtist;
            if(artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if(album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if(track != null && track.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + track;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + track;
                  }
               } else if(hasYear) {
                  details = details + track;
               }

               title = details + ")";
            }

            if(currentItem.isRemote()) {
               // By this point the title has at least one character, so the space before the URL
               // is always added.
               if(title.length() > 0) {
                  title = title + " ";
               }

               result = title + currentItem.url;
            } else {
               result = title;
            }
         } else {
            title = currentItem.url;
            if(title != null && title.length() > 0) {
               result = currentItem.url;
            }
         }
      }

      return this.getString(R.string.listening_to, result);
   }

   /**
    * Records the request, then checks WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED). If it is
    * granted, the sound is set right away and the pending fields are cleared. If a rationale is
    * due, a confirm dialog explains first; otherwise the permission is requested directly. The
    * request code doubles as the sound type, and onRequestPermissionsResult finishes the job using
    * pendingItemIndex.
    */
   private void setRingtoneWithPermission(int requestCode, int index) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = index;
      int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if(result == 0) {
         switch(requestCode) {
         case 1:
            this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
         }

         this.pendingRequestCode = -1;
         this.pendingItemIndex = -1;
      } else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio349945.this.pendingRequestCode = -1;
               Audio349945.this.pendingItemIndex = -1;
            }
         };
         DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               switch(which) {
               // -2 is the negative button and -1 the positive button of DialogInterface.
               case -2:
                  Audio349945.this.pendingRequestCode = -1;
                  Audio349945.this.pendingItemIndex = -1;
                  return;
               case -1:
                  // The pending fields are left set here so onRequestPermissionsResult can still
                  // read the row index.
                  ActivityCompat.requestPermissions(Audio349945.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio349945.this.pendingRequestCode);
                  return;
               default:
                  Audio349945.this.pendingRequestCode = -1;
                  Audio349945.this.pendingItemIndex = -1;
               }

            }
         };
         this.showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
      } else {
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }

   }

   /**
    * Asks the manager service to load the saved JSON playlist if it is no older than maxAgeMillis.
    * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
    * leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.action.LOAD", null, this, Audio349945_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349945_playlist.json");
      intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   // Fills the track info fields for a live stream from its fetched metadata.
   private void fillStreamInfo(AudioItem item, TrackMetadata metadata) {
      String shoutcastInfo;
      // Empty is tested by identity with TrackMetadata.empty(), so only that exact instance, or
      // null, counts as no metadata.
      if(metadata != null && metadata != TrackMetadata.empty()) {
         String newline = System.getProperty("line.separator");
         if(metadata.getDescription().length() > 0) {
            this.trackInfoTitle = item.title + newline + newline + metadata.getDescription();
         } else {
            this.trackInfoTitle = item.title;
         }

         // Five lines joined by the platform line separator: online or offline status, current and
         // unique listeners, peak listeners, max listeners, and bitrate.
         shoutcastInfo = new StringBuilder().append(this.getString(metadata.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(newline).append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline).append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline).append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline).append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastInfo = "";
      }

      this.trackInfoShoutcast = shoutcastInfo;
      // Artist, album and year are blanked so onPrepareDialog hides those rows for a stream.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Can be reached from a task callback, so the task state is cleared at once and the UI work is
    * posted to uiHandler. That work removes the progress dialog (id 3), fills the fields, resets
    * the scroll and shows the info dialog (id 2).
    */
   private void showStreamInfo(final AudioItem item, final TrackMetadata metadata) {
      this.trackInfoTask = null;
      this.gettingTrackInfoItem = null;
      if(this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
               Audio349945.this.removeDialog(3);
               Audio349945.this.fillStreamInfo(item, metadata);
               Audio349945.this.trackInfoScrollY = 0;
               Audio349945.this.showingTrackInfo = true;
               Audio349945.this.showDialog(2);
               // Remembering a URL that gave no metadata makes the next request for it show the
               // empty result right away without fetching again.
               if(metadata == null || metadata == TrackMetadata.empty()) {
                  Audio349945.this.lastBadHtml = item.url;
               }
            }
         });
      }

   }

   /**
    * SEQUENTIAL sets the plain shuffle icon in the inactive tint. SHUFFLE keeps the current
    * drawable but tints it active. Any other value falls back to the inactive look.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.inactiveColor;
            break;
         case SHUFFLE:
            color = this.activeColor;
            break;
         default:
            shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the screen's playlist and to the service's playlist, then updates the
    * indicator and persists PLAYLIST_MODE for getPlaylistMode. A non-empty message is shown as a
    * toast, and callers pass null to stay silent.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // When both references are one object it has already been shuffled above, so the service
         // copy is shuffled only when it is a different instance.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameInstance(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
      if(prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if(ed != null) {
            ed.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so a getPlaylistMode call straight after sees the new
            // value.
            ed.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF shows the repeat icon in the inactive tint. ONE_TRACK switches to the repeat-one icon in
    * the active tint. ALL_TRACKS shows the repeat icon and ends in the active tint, because the
    * final setColorFilter replaces the earlier primary-color filter.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         int color;
         switch(mode) {
         case OFF:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.inactiveColor;
            break;
         case ONE_TRACK:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.activeColor;
            break;
         case ALL_TRACKS:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = this.activeColor;
            break;
         default:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Pushes the mode to the service and to the screen's playlist, refreshes the indicator and
    * persists REPEAT_MODE for getRepeatMode. A null or empty message shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
      if(prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if(ed != null) {
            ed.putString("REPEAT_MODE", mode.name());
            ed.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      // The same listener serves OK and Cancel, so it has to switch on the button value it is
      // given.
      AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
      AlertDialog dialog = builder.create();
      dialog.show();
   }

   /**
    * Shows the pause button only when playback is on and the service is playing this screen's
    * playlist; otherwise the play button shows. Both views are looked up lazily and cached.
    */
   private void setPlayPauseButtons(boolean isPlaying) {
      boolean newPlayingState = false;
      if(isPlaying && this.isPlayingPlaylist()) {
         newPlayingState = true;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(newPlayingState) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(newPlayingState) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Reports false when the cache service is not bound or the URL is empty; otherwise it checks
    * that the cache service's file path for the URL exists. CacheSyncTask calls this from its
    * background thread.
    */
   private boolean isCachedFileAvailable(String url) {
      return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getCachedFilePath(url)).exists();
   }

   /**
    * True only for a non-null URL that differs from lastBadHtml. For example, with lastBadHtml
    * "u", a URL "u" gives false and the empty stream info is shown without fetching.
    */
   private boolean isNewHtml(String errorHtml) {
      return errorHtml != null && !errorHtml.equals(this.lastBadHtml);
   }

   /**
    * Stores the pending request, then asks the user. OK opens the system write-settings screen for
    * this package with request code 50, and onActivityResult resumes from there; Cancel or back
    * clears the pending request.
    */
   private void requestWriteSettingsPermission(int requestCode, int index) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = index;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Audio349945.this.pendingRequestCode = -1;
               Audio349945.this.pendingItemIndex = -1;
               return;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev710560.app822050"));
               Audio349945.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio349945.this.pendingRequestCode = -1;
               Audio349945.this.pendingItemIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio349945.this.pendingRequestCode = -1;
            Audio349945.this.pendingItemIndex = -1;
         }
      });
   }

   // Hands the newly loaded playlist to the service, keeping the current track where the service already plays the same list.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // The steps run in this order: Playlist.clearCaches comes before the comparisons. If the
      // service list isEqualTo the screen's playlist, which callers have already set to
      // newPlaylist, the index step is skipped. A list that fails sameAs against newPlaylist makes
      // the method return without touching the service.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.clearCaches();
            if(!servicePlaylist.isEqualTo(this.playlist)) {
               if(!servicePlaylist.sameAs(newPlaylist)) {
                  return;
               }

               // The service's own index is kept when its item matches the service's current item;
               // otherwise the current item is looked up in the new list, first by item and then
               // by URL. If neither finds it, the index stays -1 and is not applied.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOfItem(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUrl(currentItem.url);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The service's playback state is copied so the new list shows the same playing or
            // paused status.
            newPlaylist.playbackState = this.audioService.getState();
         }

         // A service with no playlist gets the new one as it is, with no index or state carried
         // over.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }

   }

   /**
    * Keeps a single Toast and changes its text, so quick successive messages replace each other on
    * screen instead of queuing. Empty or null messages are dropped.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   private void applyToolbarColors(int newColor) {
      // -1 means no color was given: the primary color of the toolbar theme becomes the active
      // color, and with no toolbar theme activeColor keeps its value.
      if(newColor == -1) {
         int toolBarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if(toolBarTheme != 0) {
            newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolBarTheme));
            this.activeColor = newColor;
         }
      } else {
         this.activeColor = newColor;
      }

      // The inactive tint starts equal to the active one and is replaced by the toolbar theme's
      // accent color, worked out with activeColor as an argument, when such a theme exists.
      this.inactiveColor = this.activeColor;
      int toolBarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(toolBarTheme != 0) {
         this.inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeContext(this, toolBarTheme), this.activeColor);
      }

      ImageView controlImage = (ImageView)this.findViewById(R.id.play);
      if(controlImage != null) {
         controlImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      controlImage = (ImageView)this.findViewById(R.id.pause);
      if(controlImage != null) {
         controlImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView controlText = (TextView)this.findViewById(R.id.track_title);
      if(controlText != null) {
         controlText.setTextColor(this.activeColor);
      }

      controlText = (TextView)this.findViewById(R.id.time_current);
      if(controlText != null) {
         controlText.setTextColor(this.activeColor);
      }

      controlImage = (ImageView)this.findViewById(R.id.prev);
      if(controlImage != null) {
         controlImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      controlImage = (ImageView)this.findViewById(R.id.next);
      if(controlImage != null) {
         controlImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start in the inactive tint; the update*Indicator methods repaint them
      // later to match the mode.
      controlImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(controlImage != null) {
         controlImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      controlImage = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(controlImage != null) {
         controlImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      controlText = (TextView)this.findViewById(R.id.time_total);
      if(controlText != null) {
         controlText.setTextColor(this.activeColor);
      }

   }

   /**
    * Checks in order that external storage is "mounted", that there is a playlist, that the index
    * is valid, that the item is not a live stream, and, for the ringtone type, that the device has
    * telephony. Each failure shows a long toast. On success, SetRingtoneService gets the item, the
    * playlist folder and the type, and its result comes back as a broadcast to
    * SetRingtoneReceiver.
    */
   private void setRingtone(int index, int type) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            }

            if(item != null) {
               if(item.type.isLive()) {
                  Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG);
                  toast.show();
               } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                  toast.show();
               } else {
                  Intent service = new Intent(this, SetRingtoneService.class);
                  service.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_ITEM", item);
                  service.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  service.putExtra("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(service);
               }
            } else {
               Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
               toast.show();
            }
         } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
         }
      } else {
         Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG);
         toast.show();
      }

   }

   /**
    * Looks up and caches the total-time view on first use and skips the update if the layout has
    * none.
    */
   private void setTotalTimeText(String timeString) {
      if(this.totalTimeText == null) {
         this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeText != null) {
         this.totalTimeText.setText(timeString);
      }

   }

   /**
    * Selects the index in the screen's playlist. Playback starts only if the adapter has an item
    * there and the service reference is set. The playlist is pushed with autoplay off, and a play
    * intent carries the index as TRACK_INDEX.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if((adapter != null?(AudioItem)adapter.getItem(index):null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoplay(false);
         Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         i.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", index);
         this.startService(i);
         // Clearing the cached title view makes the next updateSeekBar take the title from the
         // service again.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceBinding = true;
            // Flag 1 is BIND_AUTO_CREATE. When not yet bound, onServiceConnected refreshes the
            // seek bar; when bound, it is refreshed here.
            this.bindService(i, this.playlistConnection, 1);
         } else {
            this.updateSeekBar();
         }
      }

   }

   private void setCurrentTimeText(String timeString) {
      if(this.currentTimeText == null) {
         this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeText != null) {
         this.currentTimeText.setText(timeString);
      }

   }

   private static String getAnalyticsEventName() {
      // Returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps the three RingtoneManager types to their display labels and throws
    * IllegalArgumentException for any other value, so callers must pass one of those three.
    */
   private String getRingtoneTypeName(int type) {
      int resId = 0;
      switch(type) {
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

      return this.getString(resId);
   }

   /**
    * Stores the text in statusText before looking up the view, so the title survives recreation
    * even if the view is not there yet.
    */
   private void setTrackTitle(String titleString) {
      this.statusText = titleString;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(titleString);
      }

   }

   /**
    * Builds a named playlist skeleton that carries the current shuffle and repeat modes and this
    * class name. It is stored as the manager's loaded playlist before the EXPAND intent is sent.
    * The intent names the track resource arrays and asks for a save to JSON afterwards. Refresh
    * progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio349945_PlaylistManager.class);
      Playlist.Builder expander = new Playlist.Builder(this);
      expander.name = "Audio349945/playlist_822050_710560_349945";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = this.getPlaylistMode();
      expander.repeatMode = this.getRepeatMode();
      expander.className = this.getClass().getName();
      Audio349945_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349945_track_files);
      intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349945_track_titles);
      intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349945_track_descriptions);
      intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349945_track_types);
      intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349945_playlist.json");
      intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Creates the adapter on first use, with this activity as both click and context-menu listener,
    * and later only swaps its playlist. It then scrolls to the listIndex saved by
    * savePlaylistState and handles any pending autoplay.
    */
   private void refreshList() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio349945);
         this.recyclerView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      SharedPreferences prefs = this.getPreferences(0);
      if(prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if(this.autoRefreshPending && this.playlist != null && this.audioService != null) {
         boolean samePlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
         // Grouped as isStopped() || (isPaused() && !samePlaylist): a stopped service always
         // starts track 0, and a paused one does so only when it holds a different list. The
         // pending flag is cleared either way.
         if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
            this.playTrack(0);
         }

         this.autoRefreshPending = false;
      }

   }

   /**
    * The default OFF name keeps valueOf safe on a missing key, but an unknown stored name makes
    * valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks apply only
    * when no preferences are returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
      if(prefs != null) {
         String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(modeName);
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app822050.AudioActivity", 0);
      if(prefs != null) {
         String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeName);
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, together with
    * the playlist's playback state and current index, in this activity's private preferences.
    * refreshList reads listIndex back.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
               ed.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  ed.putString("playerState", this.playlist.playbackState.name());
                  ed.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               ed.commit();
            }
         }
      }

   }

   /**
    * True only when the service holds a playlist that passes sameAs against this screen's
    * playlist. Controls, seeking and receivers key off this test, so another screen's playback
    * leaves them idle.
    */
   private boolean isPlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist());
   }

   /**
    * From API 23 writing system settings needs a separate grant that Settings.System.canWrite
    * reports; below that the check is skipped.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * Forces the text visible after stopping, so it is not left hidden partway through a blink.
    */
   private void stopBlinking() {
      if(this.progressBlinker != null && this.currentTimeText != null) {
         this.progressBlinker.stop();
         this.currentTimeText.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone; a missing manager is
    * treated as having telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      boolean hasPhone;
      if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         hasPhone = false;
      } else {
         hasPhone = true;
      }

      return hasPhone;
   }

   /**
    * Expands the refresh action view if the menu item exists; otherwise progressWanted records the
    * request so onCreateOptionsMenu can apply it.
    */
   private void showRefreshAction() {
      boolean needsProgress = true;
      if(this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
         needsProgress = false;
      }

      this.progressWanted = needsProgress;
   }

   private void hideRefreshAction() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressWanted = false;
   }

   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Looks the seek bar up again every time, since onStop drops the cached view. It is enabled
    * only while the service plays this screen's playlist. With a track loaded, max is set to the
    * duration and position and both times are filled in, with -1 shown as "0:00". Polling starts
    * if playing, and the listener sends user drags to the service only when this playlist is the
    * one playing.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               String currentTime;
               // The title is taken from the service only after playTrack or onStop has cleared
               // the cached view.
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getTrackTitle());
               }

               int position = this.audioService.getPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  currentTime = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  currentTime = "0:00";
               }

               this.setCurrentTimeText(currentTime);
               int totalTime = this.audioService.getDuration();
               String timeString;
               if(totalTime != -1) {
                  timeString = TimeFormatter.format(totalTime);
               } else {
                  timeString = "0:00";
               }

               this.setTotalTimeText(timeString);
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio349945.this.audioService != null) {
                     if(Audio349945.this.isPlayingPlaylist()) {
                        Audio349945.this.audioService.seekTo(progress);
                     }

                     Audio349945.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            };
            this.seekBar.setOnSeekBarChangeListener(listener);
            this.setPlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * The playlist is handed over through the manager's static slot before the SAVE intent, and the
    * manager reads it from there; completion comes back as PLAYLIST_SAVED.
    */
   private void savePlaylistToFile() {
      Intent intent = new Intent("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.action.SAVE", null, this, Audio349945_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", "Audio349945_playlist.json");
      Audio349945_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startBlinking() {
      if(this.progressBlinker != null) {
         this.progressBlinker.start();
      }

   }

   /**
    * Both indicators follow the persisted modes, not the playlist's fields.
    */
   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getPlaylistMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row with no adapter position, are ignored.
      if(position >= 0) {
         this.playTrack(position);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * The group id encodes the action and the item id carries the row, and onContextItemSelected
    * reads both. Group 6 is track info, 1 ringtone (also needs telephony), 2 notification, 3 alarm
    * and 4 share, each shown only when its flag is on.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio349945_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Asks the shared checker whether the parent screen can be reached, passing this activity
      // and the "material" style.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used when opening the write-settings screen. If writing is now
      // allowed, the pending request resumes with its permission check; otherwise it is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
               this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();
         Intent serviceIntent;
         // Play pushes the playlist and starts at its current index, or 0 with no playlist, with
         // PLAYER_TYPE 0.
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex = 0;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               }

               serviceIntent.putExtra("com.mivorio.dev710560.app822050.extra.TRACK_INDEX", trackIndex);
               serviceIntent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
               this.startService(serviceIntent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            }
         } else if(id == R.id.prev) {
            // With this playlist playing, prev goes to the service. Otherwise only the screen's
            // selection moves and the rows are redrawn; nothing plays.
            if(this.isPlayingPlaylist()) {
               serviceIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
               toast.show();
            }
         } else if(id == R.id.next) {
            // Same split as prev: the service advances when it plays this list, and otherwise the
            // local playlist advances with AdvanceReason.MANUAL.
            if(this.isPlayingPlaylist()) {
               serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
               toast.show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * The item id is the row position and the group id is the action, as set up by
    * onCreateContextMenu and the adapter's menu. A case that breaks out still reaches the final
    * return true, so the item counts as handled even when its conditions fail; only unknown groups
    * or a position of -1 go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      if(position != -1) {
         switch(item.getGroupId()) {
         case 1:
            if(this.ringtoneEnabled) {
               // Without the write-settings grant, the user is sent to the system screen first,
               // and onActivityResult resumes the request.
               if(this.canWriteSettings()) {
                  this.setRingtoneWithPermission(1, position);
               } else {
                  this.requestWriteSettingsPermission(1, position);
               }

               return true;
            }
            break;
         case 2:
            if(this.notificationEnabled) {
               if(this.canWriteSettings()) {
                  this.setRingtoneWithPermission(2, position);
               } else {
                  this.requestWriteSettingsPermission(2, position);
               }

               return true;
            }
            break;
         case 3:
            if(this.alarmEnabled) {
               if(this.canWriteSettings()) {
                  this.setRingtoneWithPermission(3, position);
               } else {
                  this.requestWriteSettingsPermission(3, position);
               }

               return true;
            }
            break;
         case 4:
            if(this.shareEnabled) {
               Intent i = null;
               if(this.playlist != null) {
                  AudioItem currentItem = this.playlist.getItem(position);
                  if(currentItem != null) {
                     String nowPlaying = this.buildNowPlayingText(currentItem);
                     // Text equal to listening_to with an empty argument means the item gave
                     // nothing, so the app name from AppNames is used instead.
                     if(nowPlaying.equals(this.getString(R.string.listening_to, new Object[]{""}))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.fallbackNameIndex)});
                     }

                     i = new Intent("android.intent.action.SEND");
                     i.setType("text/plain");
                     i.putExtra("android.intent.extra.TEXT", nowPlaying);
                  } else {
                     Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                     toast.show();
                  }
               } else {
                  Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                  toast.show();
               }

               if(i != null) {
                  this.startActivity(i);
                  return true;
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem currentItem = this.playlist.getItem(position);
               if(currentItem != null) {
                  currentItem.type.isLive();
                  // Setting this item and showing the progress dialog is all that happens here;
                  // onPrepareDialog for id 3 starts the fetch.
                  this.gettingTrackInfoItem = currentItem;
                  this.showDialog(3);
               }
            }
            break;
         // Groups 11 and 12 both download a cacheable, non-live item, with autoplay true and false
         // respectively. They call the bound cache service directly, or send a DOWNLOAD intent
         // when it is not bound.
         case 11:
            if(this.playlist != null) {
               AudioItem currentItem = this.playlist.getItem(position);
               if(currentItem != null && currentItem.isCacheable() && !currentItem.type.isLive()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(currentItem.url, false, true);
                  } else {
                     Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", currentItem.url);
                     intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", true);
                     this.startService(intent);
                  }

                  getAnalyticsEventName();
                  this.getActivityTitleForAnalytics();
                  return true;
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem currentItem = this.playlist.getItem(position);
               if(currentItem != null && currentItem.isCacheable() && !currentItem.type.isLive()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(currentItem.url, false, false);
                     return true;
                  }

                  Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", currentItem.url);
                  intent.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
                  this.startService(intent);
                  return true;
               }
            }
            break;
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem currentItem = this.playlist.getItem(position);
               if(currentItem != null) {
                  this.audioCacheService.cancelDownload(currentItem.url);
                  return true;
               }
            }
            break;
         case 14:
         case 15:
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return true;
         // Pause (16) and stop (17) act only when the row is the current item of the list the
         // service is playing.
         case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentItem(position)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoplay(false);
               Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(i);
               return true;
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentItem(position)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoplay(false);
               Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(i);
               return true;
            }
            break;
         // Restart: for the playing row it seeks to 0 and also zeroes the cached progress. For any
         // other row it only zeroes cached progress, which needs the cache service to be bound.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean needDataSetChanged = false;
               if(this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentItem(position)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoplay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                  }

                  needDataSetChanged = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                  needDataSetChanged = true;
               }

               if(needDataSetChanged) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Delete goes to the bound cache service, or is sent as a DELETE intent when the service
         // is not bound.
         case 19:
            if(this.playlist != null) {
               AudioItem currentItem = this.playlist.getItem(position);
               if(currentItem != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteAudio(currentItem.url);
                     return true;
                  }

                  Intent intent = new Intent("com.mivorio.dev710560.app822050.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", currentItem.url);
                  this.startService(intent);
                  return true;
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio349945_activity_title);
      // The music controls are inflated from a stub; if inflation gives no view, the stub is
      // hidden.
      ViewStub controlsIncludeStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsIncludeStub != null) {
         controlsIncludeStub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
         controlsIncludeStub.setInflatedId(-1);
         View inflatedView = controlsIncludeStub.inflate();
         if(inflatedView == null) {
            controlsIncludeStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Becomes true when a track-info fetch was running before recreation, which forces a fresh
      // playlist load below.
      boolean restoringTrackInfo = false;
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // These keys must match the ones written in onSaveInstanceState.
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.gettingTrackInfoItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         this.pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
         this.pendingItemIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
      }

      this.autoRefreshPending = false;
      // If the manager is not loading, an expandable playlist is loaded from JSON with a max age
      // of 86400000 ms (one day), or 0 while track info is showing or restoring. A non-expandable
      // one is built straight from the resource arrays and shown at once.
      if(!Audio349945_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio349945_track_types, R.array.Audio349945_track_files);
         if(this.playlistExpandable) {
            this.refreshNeeded = true;
            long maxAgeMillis = 86400000L;
            if(this.showingTrackInfo || restoringTrackInfo) {
               maxAgeMillis = 0L;
            }

            this.loadPlaylist(maxAgeMillis);
         } else {
            Playlist.Builder expander = new Playlist.Builder(this);
            expander.name = "Audio349945/playlist_822050_710560_349945";
            Playlist.Builder trackExpander = expander.withTracks(this, R.array.Audio349945_track_files, R.array.Audio349945_track_titles, R.array.Audio349945_track_descriptions, R.array.Audio349945_track_types);
            trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            trackExpander.shuffleMode = this.getPlaylistMode();
            trackExpander.repeatMode = this.getRepeatMode();
            trackExpander.className = this.getClass().getName();
            this.playlist = trackExpander.build();
            this.refreshList();
         }
      } else {
         // If the manager is already loading, its broadcast supplies the playlist once onStart
         // registers the receiver. On a fresh start only the flags are worked out, and progress is
         // shown if it is expanding.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio349945_track_types, R.array.Audio349945_track_files);
            this.refreshNeeded = this.playlistExpandable;
         }

         if(Audio349945_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // Records the display rotation.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 makes applyToolbarColors derive the colors from the toolbar theme until
      // onToolbarSwatchReady supplies real ones.
      this.applyToolbarColors(-1);
   }

   /**
    * Id 2 is the track-info dialog, and its OK and cancel both clear showingTrackInfo. Id 3 is an
    * indeterminate progress dialog. Cancelling it stops the running task and removes the dialog,
    * so the next showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         LayoutInflater factory = LayoutInflater.from(this);
         this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
         AlertDialog.Builder builder2 = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio349945.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio349945.this.showingTrackInfo = false;
            }
         });
         return builder2.create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Audio349945.this.trackInfoTask != null) {
                  Audio349945.this.trackInfoTask.cancel(true);
                  Audio349945.this.trackInfoTask = null;
                  Audio349945.this.gettingTrackInfoItem = null;
                  Audio349945.this.removeDialog(3);
               }

            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or removed when
    * shareAsAction is off. Refresh stays only when refreshNeeded, and any progress requested
    * earlier is applied now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(!this.shareAsAction) {
         menu.removeItem(R.id.share);
      } else {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }

      if(this.refreshNeeded) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.progressWanted) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any info fetch so its callback does not post dialogs to a destroyed screen, and drops
    * the service reference.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.gettingTrackInfoItem = null;
      this.audioService = null;
   }

   /**
    * Options that leave handled false go on to the superclass. The repeat items do so when there
    * is no playlist, and the shuffle items always do, after setting the mode.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
         toast.show();
         break;
      case R.id.refresh:
         // The scroll state is saved before expanding, so refreshList can restore it when
         // PLAYLIST_EXPANDED arrives.
         this.savePlaylistState();
         this.expandPlaylist();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         } else {
            handled = false;
         }
         break;
      case R.id.share:
         String nowPlaying = "";
         // With a track loaded, the text is the service's title, unless it is the no_track string,
         // plus the URL for remote items. Otherwise the screen's current item is used. Empty
         // results fall back to the app name.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String trackTitle = this.audioService.getTrackTitle();
            if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
               nowPlaying = this.getString(R.string.listening_to, new Object[]{trackTitle});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(nowPlaying.length() > 0) {
                  nowPlaying = nowPlaying + " ";
               }

               nowPlaying = nowPlaying + currentItem.url;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         if(nowPlaying.length() == 0 || nowPlaying.equals(this.getString(R.string.listening_to, new Object[]{""}))) {
            nowPlaying = this.getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.fallbackNameIndex)});
         }

         Intent share = new Intent("android.intent.action.SEND");
         share.setType("text/plain");
         share.putExtra("android.intent.extra.TEXT", nowPlaying);
         this.startActivity(share);
         break;
      case R.id.shuffle_mode_off:
         this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(i);
         }
         break;
      default:
         handled = false;
      }

      if(!handled) {
         if(super.onOptionsItemSelected(item)) {
            return true;
         }

         return false;
      }

      return true;
   }

   /**
    * Persists scroll and playback state each time the screen loses focus.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingInstance = false;
   }

   /**
    * Managed dialogs come here on every showDialog. Id 2 fills each section and hides its heading,
    * line and text when the value is empty. Id 3 starts the fetch for gettingTrackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch(id) {
      case 2:
         if(!this.showingTrackInfo || this.trackInfoView == null) {
            return;
         }

         TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
         if(titleText != null) {
            String titleString;
            if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
               titleString = this.trackInfoTitle;
            } else {
               titleString = this.getString(R.string.track_has_no_title);
            }

            titleText.setText(titleString);
         }

         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
         if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }

            if(artistText != null) {
               artistText.setText(this.trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         } else {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }

            if(artistText != null) {
               artistText.setVisibility(View.GONE);
            }
         }

         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
         if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }

            if(albumText != null) {
               albumText.setText(this.trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         } else {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }

            if(albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }

         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
         if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }

            if(yearText != null) {
               yearText.setText(this.trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         } else {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }

            if(yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }

         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
         if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }

            if(shoutcastText != null) {
               shoutcastText.setText(this.trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         } else {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }

            if(shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
         if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }

            if(descriptionText != null) {
               descriptionText.setText(this.trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
               if(scroller != null) {
                  // Posted so the scroll is applied after the dialog lays out the new text;
                  // scrolling earlier would be cut to the old content height.
                  scroller.post(new Runnable() {
                     @Override
                     public final void run() {
                        scroller.scrollTo(0, Audio349945.this.trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }

            if(descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }

         return;
      case 3:
         final AudioItem item = this.gettingTrackInfoItem;
         if(item != null) {
            // Live items: a new URL starts a MetadataFetchTask whose callback runs showStreamInfo,
            // while a URL already in lastBadHtml shows the empty result at once.
            if(item.type.isLive()) {
               if(this.isNewHtml(item.url)) {
                  this.gettingTrackInfoItem = item;
                  MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() {
                     @Override
                     public final void onMetadataFetched(TrackMetadata metadata) {
                        Audio349945.this.showStreamInfo(item, metadata);
                     }
                  };
                  MetadataFetchTask task = new MetadataFetchTask(metadataListener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.url});
                  return;
               }

               this.showStreamInfo(item, TrackMetadata.empty());
               return;
            }

            this.gettingTrackInfoItem = item;
            // Shared callback for the asset and stream tasks. It clears the task state, then posts
            // to the UI thread to swap the progress dialog for the info dialog, using the item's
            // own title when the fetched one is empty.
            TrackInfoTask.Listener handler = new TrackInfoTask.Listener() {
               @Override
               public final void onTrackInfoFetched(final String title, final String album, final String artist, final String year) {
                  Audio349945.this.trackInfoTask = null;
                  Audio349945.this.gettingTrackInfoItem = null;
                  if(Audio349945.this.uiHandler != null) {
                     Audio349945.this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio349945.this.removeDialog(3);
                           if(title != null && title.length() > 0) {
                              Audio349945.this.trackInfoTitle = title;
                           } else {
                              Audio349945.this.trackInfoTitle = item.title;
                           }

                           Audio349945.this.trackInfoAlbum = album;
                           Audio349945.this.trackInfoArtist = artist;
                           Audio349945.this.trackInfoYear = year;
                           Audio349945.this.trackInfoShoutcast = "";
                           Audio349945.this.trackInfoDescription = item.description;
                           Audio349945.this.trackInfoScrollY = 0;
                           Audio349945.this.showingTrackInfo = true;
                           Audio349945.this.showDialog(2);
                        }
                     });
                  }

               }
            };
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(handler);
               this.trackInfoTask = assetTask;

               try {
                  String url = item.url;
                  // The asset path is the playlist folder plus the URL, with "Audio349945" as the
                  // folder when there is no playlist. For example, folder "Audio349945" and URL
                  // "a.mp3" give "Audio349945/a.mp3"; an empty or null folder uses the URL alone.
                  String folder = this.playlist != null?this.playlist.folder:"Audio349945";
                  String path = folder != null && !"".equals(folder)?folder + "/" + url:url;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.gettingTrackInfoItem = null;
                  if(this.uiHandler != null) {
                     this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio349945.this.removeDialog(3);
                           Toast t = Toast.makeText(Audio349945.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT);
                           t.show();
                        }
                     });
                  }

                  return;
               }
            }

            // Non-asset items are read from their URL by StreamInfoTask.
            StreamInfoTask streamTask = new StreamInfoTask(handler);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.url});
            return;
         }

         // With no item to fetch, the progress dialog is dismissed and no_track is toasted.
         if(this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio349945.this.removeDialog(3);
                  Toast t = Toast.makeText(Audio349945.this, R.string.no_track, Toast.LENGTH_SHORT);
                  t.show();
               }
            });
         }
      }

   }

   /**
    * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
    * menu opens; repeat falls back to the off entry for any unmatched value.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if(menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if(subMenu != null) {
            Playlist.ShuffleMode mode = this.getPlaylistMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
               menuItem = subMenu.findItem(R.id.shuffle_mode_off);
            } else {
               menuItem = subMenu.findItem(R.id.shuffle_mode_on);
            }

            if(menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if(menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int repeatResId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               repeatResId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatResId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            menuItem = subMenu.findItem(repeatResId);
            if(menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1 to 3 set the matching sound type for pendingItemIndex if the first result is granted;
    * an empty results array counts as denied. The pending fields are cleared afterwards for every
    * code, including ones passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
      switch(requestCode) {
      case 1:
         if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, results);
      }

      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * For an expandable playlist, the manager status decides the next step: EXPANDED starts another
    * expansion, and SAVED reloads the file with the one-day max age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio349945_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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

   /**
    * Marks that the instance is being retained across a configuration change; onPause resets the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys onCreate reads back. The info dialog's scroll is taken from the live view
    * only while the dialog is showing; otherwise the key is left out and onCreate defaults it to
    * 0.
    */
   @Override
   public void onSaveInstanceState(Bundle state) {
      super.onSaveInstanceState(state);
      if(this.gettingTrackInfoItem != null) {
         state.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
      }

      state.putString("LastBad7Html", this.lastBadHtml);
      state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scroller = this.trackInfoView.findViewById(R.id.scrollview);
         if(scroller != null) {
            this.trackInfoScrollY = scroller.getScrollY();
            state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      state.putString("TrackInfoTitle", this.trackInfoTitle);
      state.putString("TrackInfoAlbum", this.trackInfoAlbum);
      state.putString("TrackInfoArtist", this.trackInfoArtist);
      state.putString("TrackInfoYear", this.trackInfoYear);
      state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      state.putString("TrackInfoDescription", this.trackInfoDescription);
      state.putBoolean("StartProgressWhenActionReady", this.progressWanted);
      state.putBoolean("NeedRefreshAction", this.refreshNeeded);
      state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      state.putInt("PendingPermissionType", this.pendingRequestCode);
      state.putInt("PendingPermissionItem", this.pendingItemIndex);
      state.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The player type is read again on each start from PodcastPreferences.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // The playback service is bound only when it is neither bound nor being bound, with flag 1
      // (BIND_AUTO_CREATE), and the START intent carries PLAYER_TYPE 0.
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playlistConnection, 1);
      }
      // The cache service is bound on every start and unbound on every stop, so the two calls stay
      // paired.
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);

      // Each receiver is registered only if the field is null; onStop unregisters it and nulls the
      // field, so a start/stop cycle registers each once.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev710560.app822050.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev710560.app822050.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // Updates the controls for any service reference that is already set; onServiceConnected
      // updates them again when the bind completes.
      this.updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Saves the playlist to file unless the manager is already saving it.
      if(this.playlistExpandable && !Audio349945_PlaylistManager.isSaving(this)) {
         this.savePlaylistToFile();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding also covers a bind that was still in flight.
      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playlistConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }
      this.unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
      this.audioCacheService = null;

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Cached views are dropped so updateSeekBar and setTrackTitle look them up again after the
      // next start.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   /**
    * A background of -1 leaves the controls bar color unchanged. The foreground goes to
    * applyToolbarColors, where -1 again means derive from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.controlsBackgroundColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.controlsBackgroundColor);
         }
      }

      this.applyToolbarColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      // Sets the layout the base class puts on screen.
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev710560.app822050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev710560.app822050.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * LOADED adopts the manager's playlist with the persisted modes, syncs it with the service,
    * redraws, saves it and updates the controls. NOT_LOADED falls back to expanding from
    * resources. EXPANDED does the same as LOADED minus the save, since the manager saves after
    * expanding, and hides the refresh progress. An ERROR with the ERROR_EXPANDING status also
    * hides the progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean updateService = true;
         if(loaded) {
            // Grouped as audioService == null || (service list non-null && !sameAs(old list)). It
            // is tested before this.playlist is replaced, so the direct push below happens only
            // when the service had no list or had one that passes sameAs against the previous
            // playlist.
            if(Audio349945.this.audioService == null || Audio349945.this.audioService.getPlaylist() != null && !Audio349945.this.audioService.getPlaylist().sameAs(Audio349945.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio349945.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio349945.this.getPlaylistMode();
            Playlist loadedPlaylist = Audio349945_PlaylistManager.getLoadedPlaylist();
            if(loadedPlaylist != null) {
               Audio349945.this.playlist = loadedPlaylist;
               Audio349945.this.playlist.repeatMode = repeatMode;
               Audio349945.this.playlist.shuffleMode = shuffleMode;
               Audio349945.this.syncServicePlaylist(Audio349945.this.playlist);
               Audio349945.this.refreshList();
               Audio349945.this.updateModeIndicators();
               Audio349945.this.savePlaylistToFile();
               // When updateService is true, the audioService reference was non-null at the check
               // above.
               if(updateService) {
                  Audio349945.this.audioService.setPlaylist(Audio349945.this.playlist);
                  Audio349945.this.audioService.startIndex = 0;
               }

               Audio349945.this.updateSeekBar();
               // Blinking resumes if the service is paused on this list, the same as after a fresh
               // connection.
               if(Audio349945.this.audioService != null && Audio349945.this.isPlayingPlaylist() && Audio349945.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio349945.this.startBlinking();
               }
            }

            return;
         }

         if("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio349945.this.expandPlaylist();
            return;
         }

         if("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio349945.this.audioService == null || Audio349945.this.audioService.getPlaylist() != null && !Audio349945.this.audioService.getPlaylist().sameAs(Audio349945.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio349945.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio349945.this.getPlaylistMode();
            Playlist expandedPlaylist = Audio349945_PlaylistManager.getLoadedPlaylist();
            if(expandedPlaylist != null) {
               Audio349945.this.playlist = expandedPlaylist;
               Audio349945.this.playlist.repeatMode = repeatMode;
               Audio349945.this.playlist.shuffleMode = shuffleMode;
               Audio349945.this.syncServicePlaylist(Audio349945.this.playlist);
               Audio349945.this.refreshList();
               Audio349945.this.updateModeIndicators();
               if(updateService) {
                  Audio349945.this.audioService.setPlaylist(Audio349945.this.playlist);
                  Audio349945.this.audioService.startIndex = 0;
               }
            }

            Audio349945.this.hideRefreshAction();
            return;
         }

         if(!"com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusExtra = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS");
            if(statusExtra != null) {
               // valueOf throws IllegalArgumentException if the status text is not a
               // PlaylistStatus name.
               PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio349945.this.hideRefreshAction();
                  return;
               default:
                  return;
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
    * Every broadcast is ignored unless the service is playing this screen's playlist, so another
    * screen's playback does not disturb these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio349945.this.isPlayingPlaylist()) {
            return;
         }

         if("com.mivorio.dev710560.app822050.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.STATE");
            intent.getIntExtra("com.mivorio.dev710560.app822050.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold a PlaybackState name; a missing one makes valueOf throw
            // NullPointerException, and an unknown one IllegalArgumentException.
            switch(AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows the service's title and the pause button, stops blinking and resets
            // the progress to 0:00.
            case Preparing:
               if(Audio349945.this.audioService != null) {
                  Audio349945.this.setTrackTitle(Audio349945.this.audioService.getTrackTitle());
               }

               Audio349945.this.setPlayPauseButtons(true);
               Audio349945.this.stopBlinking();
               if(Audio349945.this.seekBar != null) {
                  Audio349945.this.seekBar.setProgress(0);
               }

               Audio349945.this.setCurrentTimeText("0:00");
               break;
            // Stopped resets the seek bar, shows play, stops blinking, and blanks the title unless
            // it already reads no_track.
            case Stopped:
               Audio349945.this.resetSeekBar();
               Audio349945.this.setPlayPauseButtons(false);
               Audio349945.this.stopBlinking();
               if(Audio349945.this.statusText != null && !Audio349945.this.statusText.equals(Audio349945.this.getString(R.string.no_track))) {
                  Audio349945.this.setTrackTitle("");
               }
               break;
            case Playing:
               Audio349945.this.updateSeekBar();
               Audio349945.this.setPlayPauseButtons(true);
               Audio349945.this.stopBlinking();
               break;
            case Paused:
               Audio349945.this.setPlayPauseButtons(false);
               Audio349945.this.startBlinking();
               break;
            default:
               break;
            }

            // Rows are redrawn after any state change so their playing marks follow the service.
            RecyclerView.Adapter adapter = Audio349945.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         // The SEEK_POSITION extra defaults to 0 and moves the bar and time text without asking
         // the service.
         if("com.mivorio.dev710560.app822050.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio349945.this.seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev710560.app822050.extra.SEEK_POSITION", 0);
               Audio349945.this.seekBar.setProgress(position);
               Audio349945.this.setCurrentTimeText(TimeFormatter.format(position));
            }

            return;
         }

         // An empty text becomes no_track. A non-empty one is blanked while the service is stopped
         // and the title is not already no_track, which stops stale text showing after a stop.
         if("com.mivorio.dev710560.app822050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.NOW_PLAYING_TEXT");
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(Audio349945.this.audioService != null && Audio349945.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio349945.this.statusText != null && !Audio349945.this.statusText.equals(Audio349945.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Audio349945.this.getString(R.string.no_track);
            }

            Audio349945.this.setTrackTitle(nowPlaying);
            return;
         }

         // TRACK_CHANGED causes no change here; ERROR shows its message in the title when one is
         // given.
         if(!"com.mivorio.dev710560.app822050.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev710560.app822050.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio349945.this.setTrackTitle(errorMessage);
            }
         }

      }
   }

   // Brings the cache entries of the playlist in line with the files on storage and the player's state.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Every read in doInBackground goes through this reference without a null check, so it must
       * be set before the task runs.
       */
      Audio349945 activity;

      /**
       * Runs off the UI thread and checks isCancelled before each item. With the playback service
       * set, it fixes each item's downloaded flag, queued downloads and stale playing states, then
       * writes the live state for the current item. Without it, only the downloaded flags are
       * fixed. It returns whether any entry changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         boolean changed = false;
         if(playlist != null && activity.audioCacheService != null) {
            boolean storageReady = DeviceState.isStorageReady();
            boolean canDownload = DeviceState.canDownload();
            if(activity.audioService != null) {
               boolean isCurrentPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
               // When the service plays another list, the placeholder AudioItem.empty() is matched
               // instead of the service's current item.
               AudioItem currentItem = isCurrentPlaylist?activity.audioService.getCurrentItem():AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String url = item.url;
                     boolean isCurrentItem = item.matches(currentItem);
                     if(activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        // An entry marked downloaded loses that mark when storage is not ready or
                        // its file is gone.
                        if(cacheItem.downloaded && !(storageReady && activity.isCachedFileAvailable(url))) {
                           activity.audioCacheService.setDownloaded(url, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries start downloading only when the device allows it and the
                        // item is cacheable and not live; otherwise an entry left PLAYING or
                        // STREAMING for a non-current item is set to STOPPED.
                        if(canDownload && state == CacheItem.CacheState.QUEUED) {
                           if(item.isCacheable() && !item.type.isLive()) {
                              activity.audioCacheService.download(item.url, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                           activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     if(isCurrentPlaylist && isCurrentItem) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        // The current item gets STREAMING or PLAYING from the service, or PAUSED;
                        // when the service is neither playing nor paused, its state is left as it
                        // is.
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              service = activity.audioCacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = activity.audioCacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!activity.audioService.isPaused()) {
                              continue;
                           }

                           service = activity.audioCacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        service.setState(url, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               int count = activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String url = item.url;
                     if(activity.audioCacheService.hasItem(url) && activity.audioCacheService.getCacheItem(url).downloaded && !(storageReady && activity.isCachedFileAvailable(url))) {
                        activity.audioCacheService.setDownloaded(url, false);
                        changed = true;
                     }
                  }
               }
            }
         } else if(activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Rows are redrawn only when the pass changed something and was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object changedResult) {
         Boolean result = (Boolean)changedResult;
         if(!isCancelled() && result && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
