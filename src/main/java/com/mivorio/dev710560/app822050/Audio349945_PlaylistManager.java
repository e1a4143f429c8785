/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one intent at a
 * time, and announces each outcome with a broadcast. The current playlist lives in a static field,
 * so a LOAD (or setLoadedPlaylist) must come before EXPAND or SAVE, which act on whatever that
 * field holds. Every status change is committed to SharedPreferences, so the static query methods
 * can report progress from any ContextWrapper without a service instance. CANCEL is intercepted in
 * onStartCommand on the main thread, where it sets flags that the worker checks after a load or an
 * expansion returns.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349945_PlaylistManager extends IntentService {

   public Audio349945_PlaylistManager() {
      super("Audio349945_PlaylistManager");
   }

   /**
    * Static so the playlist outlives this instance, which IntentService stops once its queue is
    * empty; successful LOAD and EXPAND replace it, and EXPAND and SAVE read it.
    */
   private static Playlist loadedPlaylist;
   /**
    * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
    * nothing clears it, so later LOAD or EXPAND requests handled by the same instance are reported
    * as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Holds the most recent expander so onStartCommand and onDestroy can cancel it from another
    * thread.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Holds the most recent loader (load or save) so onStartCommand and onDestroy can mark it
    * cancelled.
    */
   private volatile Playlist.PlaylistLoader fileLoader;
   /**
    * In-memory copy of the last status set here; broadcastError and the not-loaded broadcast send
    * its name as the STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * Returns UNKNOWN when the preferences are unavailable or no status has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper cw) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static void setLoadedPlaylist(Playlist pl) {
      Audio349945_PlaylistManager.loadedPlaylist = pl;
   }

   /**
    * Returns the deserialized playlist, or null when the file is missing, unreadable, too old, or
    * the loader reports cancelled or failed; in that last case the status is left unchanged
    * (LOADING from the caller).
    */
   private Playlist loadPlaylist(String filename, long ageMilliSecs) {
      Playlist playlist = null;
      fileLoader = new Playlist.PlaylistLoader();
      if (fileLoader != null) {
         try {
            // note the system time this load request started
            long startTime = System.currentTimeMillis();

            // load the playlist from the file
            fileLoader.load(this, filename);

            // check the loader succeeded and the task has not been cancelled then get the playlist instance
            if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
               // if age is greater than allowable then set status and do not proceed, otherwise get the
               // deserialized playlist object
               long age = startTime - fileLoader.timestamp;
               // An age limit of 0 or less disables the check; otherwise a file stamped 25 hours
               // before the start gives an age of 90000000, which exceeds the 86400000 default, so
               // the status becomes STALE and null is returned; a negative age, from a timestamp
               // after the start, is also stale.
               if (ageMilliSecs > 0 && (age < 0 || age > ageMilliSecs)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = fileLoader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * A null playlist, or a null or empty filename, skips the save and goes straight to
    * ERROR_SAVING with an error broadcast; a successful save ends in SAVED and a PLAYLIST_SAVED
    * broadcast carrying the filename.
    */
   private void savePlaylist(Playlist pl, String filename) {
      boolean succeeded = false;

      if (pl != null && filename != null && !"".equals(filename)) {

         setStatus(PlaylistStatus.SAVING);

         // create a file loader with the provided playlist object
         fileLoader = new Playlist.PlaylistLoader(pl);
         if (fileLoader != null) {
            try {
               // use the PlaylistLoader to save the playlist
               fileLoader.save(this, filename);
               // Set only after save returns, so an IOException leaves it false and falls through
               // to the error path below.
               succeeded = true;
               setStatus(PlaylistStatus.SAVED);

               // build and send a broadcast message indicating the playlist was saved
               Intent local = new Intent();
               local.setAction("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_SAVED");
               local.addCategory(Intent.CATEGORY_DEFAULT);
               local.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(local);
            }
            catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      if (!succeeded) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * commit writes synchronously, so the new status is stored before the next step runs and
    * readStatus calls from other components see it.
    */
   private void setStatus(PlaylistStatus newStatus) {
      // set new status field value
      status = newStatus;

      // persist new status
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("STATUS", newStatus.name());
            ed.commit();
         }
      }
   }

   /**
    * The current status name lets receivers tell which operation failed or was cancelled; filename
    * and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent local = new Intent();
      local.setAction("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.ERROR");
      local.addCategory(Intent.CATEGORY_DEFAULT);
      local.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         local.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         local.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      sendBroadcast(local);
   }

   static PlaylistStatus getStatus(ContextWrapper cw) {
      return readStatus(cw);
   }

   static boolean isExpanding(ContextWrapper cw) {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING also counts as loading.
    */
   static boolean isLoading(ContextWrapper cw) {
      PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING also counts as saving.
    */
   static boolean isSaving(ContextWrapper cw) {
      PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   /**
    * A save in progress is left to finish, while a pending or running loader of any other kind is
    * marked cancelled; the expander is cancelled in either case.
    */
   @Override
   public void onDestroy() {
      // if processing is in progress make sure it is instructed to stop
      if (status != PlaylistStatus.SAVING) {
         if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();

         if ("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.action.LOAD".equals(action)) {
            // LOAD: the status is LOADING until loadPlaylist or a branch below replaces it.
            setStatus(PlaylistStatus.LOADING);

            boolean broadcastIntent = false;
            Playlist loaded = null;

            // get the supplied file name and maximum age millisecs
            final String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms (24 hours) when the intent carries no age limit.
            final long ageMillisecs = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if (filename != null && !"".equals(filename)) {
               loaded = loadPlaylist(filename, ageMillisecs);
               // Checked after loadPlaylist returns, so a CANCEL that arrived during the load
               // turns the result into CANCELLED_LOADING with no loaded or not-loaded broadcast; a
               // cancelled expander left over from an earlier EXPAND also triggers this branch.
               if (this.cancelled || fileLoader != null && fileLoader.isCancelled() || expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else {
                  broadcastIntent = true;
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            // broadcast whether the playlist was loaded or not
            if (broadcastIntent) {
               // A null result here means the file was stale, missing, unreadable or failed, and
               // the not-loaded broadcast carries the status so receivers can tell which.
               if (loaded != null) {
                  Intent local = new Intent();
                  local.setAction("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  local.addCategory(Intent.CATEGORY_DEFAULT);
                  // Assigned before the broadcast is sent, so receivers that call
                  // getLoadedPlaylist get the new playlist.
                  loadedPlaylist = loaded;
                  local.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                  sendBroadcast(local);
               } else {
                  Intent local = new Intent();
                  local.setAction("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  local.addCategory(Intent.CATEGORY_DEFAULT);
                  local.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name());
                  local.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
                  sendBroadcast(local);
               }
            }
         } else if ("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.action.EXPAND".equals(action)) {
            // set status indicating expansion in progress
            setStatus(PlaylistStatus.EXPANDING);

            // take the currently loaded pl
            Playlist pl = loadedPlaylist;
            // Without a loaded playlist, EXPAND ends in ERROR_EXPANDING with an error broadcast
            // that has neither filename nor id.
            if (pl != null) {
               boolean broadcastIntent = false;
               boolean saveAfter;

               // get the parameters for the expander
               String playlistId = pl.id;
               // Each of the four IDs, 0 when its extra is absent, is passed to getStringArray
               // below, so callers must supply all of them.
               int filesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

               // get the parameter that indicates playlist storage after expansion
               String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
               // A missing filename is null and passes the empty-string test, in which case
               // savePlaylist rejects it and reports ERROR_SAVING after the expansion.
               saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               // go and expand the pl
               Playlist expanded = null;
               // Cancellation seen before expanding is reported here, and the status check further
               // down keeps it from being broadcast a second time.
               if (this.cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, pl.id);
               } else {
                  if (pl != null) {
                     Resources res = getResources();
                     if (res != null) {
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (expander != null) {
                           String[] expandedFiles = res.getStringArray(filesResId);
                           String[] expandedTitles = res.getStringArray(titlesResId);
                           String[] expandedDescriptions = res.getStringArray(descriptionsResId);
                           String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
                           // The expander is built from id and title only, so the remaining
                           // metadata is copied across for the expanded playlist to keep.
                           expander.description = pl.description;
                           expander.artwork = pl.artwork;
                           expander.author = pl.author;
                           expander.copyright = pl.copyright;
                           expanded = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).getPlaylist();
                        }
                     }
                  }
               }
               // if the expander was cancelled then broadcast the cancellation
               if (this.cancelled || expander != null && expander.isCancelled()) {
                  // Skips a duplicate error broadcast when the cancellation was already reported
                  // before expanding.
                  if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               } else {
                  // test if pl was expanded, if so then signal broadcast of expansion
                  if (expanded != null) {
                     broadcastIntent = true;
                     setStatus(PlaylistStatus.EXPANDED);
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }

                  if (broadcastIntent) {
                     if (expanded != null) {
                        Intent local = new Intent();
                        local.setAction("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before broadcasting, so receivers read the
                        // expanded one.
                        loadedPlaylist = expanded;
                        local.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(local);
                     }
                     // save the expanded pl if requested
                     if (saveAfter) {
                        // Runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
                        // first and then PLAYLIST_SAVED or an error.
                        savePlaylist(expanded, filename);
                     }
                  }
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if ("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.action.SAVE".equals(action)) {
            // set status indicating a save in progress
            setStatus(PlaylistStatus.SAVING);

            // attempt to save the pl
            final String filename = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
            // SAVE writes whatever playlist is currently held; if none is held, savePlaylist
            // reports ERROR_SAVING.
            Playlist pl = loadedPlaylist;
            savePlaylist(pl, filename);
         } else if ("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation of the service handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL can reach a loader or expander
    * while the worker is still busy with an earlier intent; the intent is still passed to super,
    * so it is queued and later reaches the empty CANCEL branch in onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // if it is determined the service should stop and not restart, ensure loading and parsing is terminated
      // and that the service stops itself
      if (intent != null) {
         String action = intent.getAction();
         if ("com.mivorio.dev710560.app822050.Audio349945.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if (fileLoader != null) {
               fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
