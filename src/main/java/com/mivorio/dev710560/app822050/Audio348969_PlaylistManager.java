/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome both as a broadcast Intent and as a status name in SharedPreferences.
 * The loaded or expanded playlist is kept in a static field that other components read through
 * getPlaylist(). The static isLoading/isSaving/isExpanding helpers read the stored status, so they
 * need no service instance. Each request first records a working status (LOADING, EXPANDING,
 * SAVING), then a final one, and only then broadcasts, because broadcastError() reads the
 * in-memory status. A CANCEL request is acted on in onStartCommand() on the main thread, which
 * flags the running loader or expander.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio348969_PlaylistManager extends IntentService {
  /**
   * Shared by the whole process; this service replaces it only after a successful load or expand,
   * so a failed request leaves the previous playlist in place.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns these while onStartCommand() and onDestroy() read
   * them on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;

  /**
   * In-memory copy of the last status written by saveStatus(); the broadcasts read it instead of
   * reading the preferences again.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set when a CANCEL arrives and never cleared in this instance, so a later LOAD or EXPAND
   * handled by the same instance reports a cancelled status.
   */
  private volatile boolean cancelled;

  public Audio348969_PlaylistManager() {
    // Names the worker thread that runs onHandleIntent().
    super("Audio348969_PlaylistManager");
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel no
   * status is saved here, so the caller's LOADING remains.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      PlaylistStatus errorStatus = null;
      try {
        // The time is taken before loading, so the age is measured from when the request started,
        // not from when reading ended.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // check file age - a value of zero or less means interested in any age
          long ageMillis = currentTime - loader.lastModified;
          // With the default one-day limit (86,400,000 ms), a file modified two hours earlier has
          // ageMillis 7,200,000 and counts as fresh; a negative age (a modification time later
          // than currentTime) counts as stale unless maxAgeMillis is zero or less.
          if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
            // file is fresh
            playlist = loader.createPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);
          } else {
            // file is stale - ignore it
            saveStatus(PlaylistStatus.STALE);
          }
        } else if (!loader.isCancelled()) {
          // The loader reported failure without throwing, and this is recorded the same way as an
          // I/O error.
          errorStatus = PlaylistStatus.ERROR_LOADING;
        }
      } catch (FileNotFoundException ex) {
        // Caught before IOException because FileNotFoundException is its subclass; this order
        // gives a missing file its own status.
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException ex) {
        ex.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Skipped for the fresh, stale and cancelled outcomes, which either saved their status above
      // or leave LOADING as it is.
      if (errorStatus != null) {
        saveStatus(errorStatus);
      }
    }
    return playlist;
  }

  /**
   * Reads the stored status so any component can query it; returns UNKNOWN when nothing has been
   * stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // get status from SharedPreferences
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.mivorio.dev710560.app822050.Audio348969.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // The stored value is an enum name written by saveStatus(), so valueOf maps it straight
      // back.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Ends with SAVED and a PLAYLIST_SAVED broadcast, or with ERROR_SAVING and an error broadcast
   * when the playlist or filename is missing or the write throws.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      saveStatus(PlaylistStatus.SAVING);
      // Reuses the loader field, which onDestroy() does not mark cancelled while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          saveStatus(PlaylistStatus.SAVED);
          // broadcast playlist saved
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(
              "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
              filename);
          sendBroadcast(intent);
          // Returning here leaves the error path below for the invalid-argument and exception
          // cases only.
          return;
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    saveStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so the new status is stored before any broadcast that follows,
   * and receivers that call getStatus() see it.
   */
  private void saveStatus(PlaylistStatus status) {
    this.status = status;
    // save status to SharedPreferences
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev710560.app822050.Audio348969.PlaylistManager",
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status field, so callers must call saveStatus() first; filename and
   * playlistId are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    // broadcast playlist error
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
        "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS",
        status.name());
    if (filename != null) {
      intent.putExtra(
          "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
          filename);
    }
    if (playlistId != null) {
      intent.putExtra(
          "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    // EXPANDING counts as loading here, and also as saving in isSaving(), because an expand may be
    // followed by a save.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isRunning(ContextWrapper contextWrapper) {
    // Running means loading or expanding; a save on its own does not count.
    return isLoading(contextWrapper);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // The same field holds loaders for both loads and saves; a loader is not marked cancelled
    // while the status is SAVING.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic. So,
   * if this code takes a long time, it will hold up other requests to the
   * same IntentService, but it will not hold up anything else. When all
   * requests have been handled, the IntentService stops itself, so you
   * should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               Context#startService(android.content.Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.action.LOAD".equals(action)) {
        // Recorded first so isLoading() reports true for the whole load.
        saveStatus(PlaylistStatus.LOADING);
        final String filename = intent
            .getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent; zero or less accepts a file of any age.
        long maxAgeMillis = intent.getLongExtra(
            "com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel can show up through the flag, the loader, or an expander left from an earlier
          // request; loadPlaylist() stores nothing on cancel, so the status is recorded here.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            // loading was cancelled
            saveStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // broadcast playlist loaded
              Intent loadedBroadcastIntent = new Intent();
              loadedBroadcastIntent
                  .setAction("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so receivers that call getPlaylist() get the new
              // playlist; the status stays FRESH as saved by loadPlaylist().
              setPlaylist(playlist);
              loadedBroadcastIntent
                  .putExtra(
                      "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
                      filename);
              sendBroadcast(loadedBroadcastIntent);
            }
          } else {
            // broadcast playlist not loaded
            Intent notLoadedBroadcastIntent = new Intent();
            notLoadedBroadcastIntent
                .setAction("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries STALE, NOT_FOUND or ERROR_LOADING as saved by loadPlaylist().
            notLoadedBroadcastIntent
                .putExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS",
                    status.name());
            notLoadedBroadcastIntent
                .putExtra(
                    "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME",
                    filename);
            sendBroadcast(notLoadedBroadcastIntent);
          }
        } else {
          // A null or empty filename fails without any file being read.
          saveStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.action.EXPAND".equals(action)) {
        // Expanding works on the playlist currently in memory, so a LOAD or an earlier EXPAND must
        // have set it.
        saveStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist playlist = null;
        Playlist origPlaylist = getPlaylist();
        if (origPlaylist != null) {
          playlistId = origPlaylist.id;
          // Each resource ID defaults to 0 when its extra is missing.
          int filesResId = intent.getIntExtra(
              "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(
              "com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
              "com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(
              "com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveAsFilename = intent
              .getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
          // Saving follows only when the flag is true and the filename is not the empty string; a
          // null filename passes this test, and savePlaylist() then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent
              .getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // Checked before any resource is read, so a CANCEL received earlier skips the work.
          if (cancelled) {
            // expanding was cancelled
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else {
            if (origPlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                // The new playlist keeps the original's id, name, artist, artwork URL, album and
                // year, and takes its tracks from the four string arrays.
                expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                if (expander != null) {
                  files = resources.getStringArray(filesResId);
                  titles = resources.getStringArray(titlesResId);
                  descriptions = resources.getStringArray(descriptionsResId);
                  trackTypes = resources.getStringArray(trackTypesResId);
                  expander.artist = origPlaylist.artist;
                  expander.artworkUrl = origPlaylist.artworkUrl;
                  expander.album = origPlaylist.album;
                  expander.year = origPlaylist.year;
                  playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // The expander may have been cancelled from onStartCommand() while the expansion ran.
          if (expander != null && expander.isCancelled()) {
            // expanding was cancelled
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            // EXPANDED is saved before the broadcast; a save that follows moves the status on to
            // SAVING and then to SAVED or ERROR_SAVING.
            saveStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              // broadcast playlist expanded
              Intent expandedBroadcastIntent = new Intent();
              expandedBroadcastIntent
                  .setAction("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setPlaylist(playlist);
              expandedBroadcastIntent
                  .putExtra(
                      "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID",
                      playlist.id);
              sendBroadcast(expandedBroadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, saveAsFilename);
            }
          } else {
            saveStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Without a current playlist there is no id, so the error broadcast carries neither a
          // filename nor a playlist ID.
          saveStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever playlist is currently in memory; savePlaylist() reports ERROR_SAVING if
        // there is none.
        saveStatus(PlaylistStatus.SAVING);
        final String filename = intent
            .getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
        savePlaylist(getPlaylist(), filename);
      } else if ("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread as each Intent arrives, before super queues it, so a CANCEL
      // reaches a load or expand already running on the worker thread.
      if ("com.mivorio.dev710560.app822050.Audio348969.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The CANCEL Intent is still passed to super below, and onHandleIntent() takes no action
        // for it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
