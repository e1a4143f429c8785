/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. LOAD reads a stored playlist through a loader task
 * and rejects it if it is too old. EXPAND rebuilds the current playlist from string-array
 * resources and can chain into a save, and SAVE writes the current playlist. The result of LOAD or
 * EXPAND goes into a static field that other code reads and sets through package-level accessors.
 * Each status change is mirrored into SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks work without a service instance, while CANCEL is acted on in onStartCommand
 * by setting volatile fields the worker checks.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349049_PlaylistManager extends IntentService {
   /**
    * Shared by every instance and by callers in the package; it is replaced after a successful
    * LOAD or EXPAND and read by SAVE and EXPAND.
    */
   private static Playlist currentPlaylist;

   /**
    * Loader for the current load or save. It is volatile because onStartCommand and onDestroy run
    * on the main thread and mark it cancelled while the worker is using it.
    */
   private volatile Playlist.PlaylistLoader fileTask;
   /**
    * Expander for the current EXPAND, cancelled from the main thread in the same way as the
    * loader.
    */
   private volatile Playlist.PlaylistExpander expandTask;
   /**
    * Last status set by setStatus; error and not-loaded broadcasts include its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a CANCEL intent and never cleared here; LOAD checks it after loading and EXPAND checks
    * it before building.
    */
   private volatile boolean cancelled;

   public Audio349049_PlaylistManager() {
      super("Audio349049_PlaylistManager");
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Reads the status persisted by setStatus and falls back to UNKNOWN when nothing is stored; it
    * needs only a ContextWrapper, so any component can call it.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager", 0);
      if(prefs != null && prefs.contains("STATUS")) {
         // The stored text must be an enum constant name, because valueOf throws
         // IllegalArgumentException for anything else.
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Sends the ERROR broadcast with the current status name. File name and playlist id are added
    * only when non-null, so receivers must allow for either one being absent.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(errorIntent);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean expanding;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         expanding = true;
      } else {
         expanding = false;
      }

      return expanding;
   }

   /**
    * EXPANDING counts here and also in isSaving, so both checks report true during an expansion.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean loading;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         loading = false;
      } else {
         loading = true;
      }

      return loading;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean saving;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         saving = false;
      } else {
         saving = true;
      }

      return saving;
   }

   /**
    * Returns the stored playlist only when the loader neither finished nor failed and the file is
    * young enough. Otherwise it returns null, after setting STALE, NOT_FOUND or ERROR_LOADING, or
    * with the status left as it was when the loader reports finished or failed.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.fileTask = new Playlist.PlaylistLoader();
      if(this.fileTask != null) {
         PlaylistStatus errorStatus;
         try {
            long now = System.currentTimeMillis();
            this.fileTask.load(this, fileName);
            if(!this.fileTask.isFinished() && !this.fileTask.isFailed()) {
               // Age is measured from the moment before the load started. With the 24-hour default
               // of 86,400,000 ms, a file modified 25 hours ago has an age of 90,000,000, which
               // exceeds the limit, so STALE is set and null is returned. A maxAgeMillis of zero
               // or less skips this check.
               long age = now - this.fileTask.lastModified;
               // A stored playlist older than the allowed age (or dated in the future) is not used
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = this.fileTask.read(this);
               this.setStatus(PlaylistStatus.FRESH);
               return playlist;
            }

            return playlist;
         } catch (FileNotFoundException notFound) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException ioError) {
            ioError.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * Writes a playlist through a loader built around it and broadcasts PLAYLIST_SAVED on success.
    * A null playlist, a null or empty name, or an IOException instead sets ERROR_SAVING and sends
    * the ERROR broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Storing the loader in fileTask lets onDestroy see the save, which it leaves running
         // because the status is SAVING.
         this.fileTask = new Playlist.PlaylistLoader(playlist);
         if(this.fileTask != null) {
            try {
               this.fileTask.save(this, fileName);
            } catch (IOException ioError) {
               ioError.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.broadcastError(fileName, null);
               return;
            }

            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(savedIntent);
         }
      } else {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }

   }

   /**
    * Updates the in-memory status and persists its name under the key that readStatus reads.
    * commit writes synchronously, so a readStatus call right after this returns already sees the
    * new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager", 0);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   public void onCreate() {
      super.onCreate();
   }

   /**
    * Stops unfinished work when the service is destroyed. A pending or running loader is marked
    * cancelled unless a save is in progress, and a pending or running expander is cancelled.
    */
   public void onDestroy() {
      if(this.status != PlaylistStatus.SAVING && this.fileTask != null && (this.fileTask.isRunning() || this.fileTask.isPending())) {
         this.fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending())) {
         this.expandTask.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one intent at a time. LOAD, EXPAND and SAVE each set a starting
    * status first, so observers see progress before the work begins; null intents and unknown
    * actions do nothing.
    */
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
            // Defaults to 86,400,000 ms, which is 24 hours, when the extra is absent.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               if(this.cancelled || this.fileTask != null && this.fileTask.isFinished() || this.expandTask != null && this.expandTask.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
                  return;
               }

               if(loaded != null) {
                  if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The static playlist is replaced before the broadcast goes out, so a
                     // receiver that calls getCurrentPlaylist gets the new one.
                     currentPlaylist = loaded;
                     loadedIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(loadedIntent);
                  }
               } else {
                  // This broadcast carries the status left by loadPlaylist, such as STALE or
                  // NOT_FOUND, so receivers can tell the reasons apart.
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  notLoadedIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", fileName);
                  this.sendBroadcast(notLoadedIntent);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else {
            String playlistId;
            if("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Expansion starts from the playlist left by an earlier LOAD or EXPAND. If there is
               // none, it ends at once with ERROR_EXPANDING and an error broadcast without a
               // playlist id.
               Playlist source = currentPlaylist;
               if(source != null) {
                  playlistId = source.id;
                  int filesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String saveFileName = intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
                  boolean saveAfterExpanding;
                  // A null file name passes this test; savePlaylist then sets ERROR_SAVING for it.
                  if(!"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  } else {
                     saveAfterExpanding = false;
                  }

                  Playlist expanded;
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, source.id);
                     expanded = null;
                     return;
                  } else if(source != null) {
                     Resources resources = this.getResources();
                     expanded = null;
                     if(resources != null) {
                        // The expander is built from the source's id and name and is then given
                        // the source's creation time, title, directory and locked flag before it
                        // builds.
                        this.expandTask = new Playlist.PlaylistExpander(source.id, source.name);
                        expanded = null;
                        if(this.expandTask != null) {
                           // The four arrays come from resource ids passed in the intent, and each
                           // id defaults to 0 when its extra is missing.
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           this.expandTask.createdAt = source.createdAt;
                           this.expandTask.title = source.title;
                           this.expandTask.directory = source.directory;
                           this.expandTask.locked = source.locked;
                           expanded = this.expandTask.build(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                     }
                  } else {
                     expanded = null;
                  }

                  // Cancellation is checked again after building, so a cancel that arrives during
                  // the build discards the result even when one was produced.
                  if(this.expandTask != null && this.expandTask.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  } else if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // As with LOAD, the static playlist is replaced before the broadcast.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.sendBroadcast(expandedIntent);
                     }

                     // The save runs only after the EXPANDED broadcast, so the status then moves
                     // on to SAVING and ends as SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, saveFileName);
                        return;
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else if("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.action.SAVE".equals(action)) {
               // SAVE writes whichever playlist is current; if there is none, savePlaylist reports
               // ERROR_SAVING.
               this.setStatus(PlaylistStatus.SAVING);
               this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME"));
            } else if("com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.action.CANCEL".equals(action)) {
               // Cancellation is handled in onStartCommand
            }
         }
      }

   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued for the worker. A CANCEL
    * therefore takes effect while earlier work is still running, instead of waiting its turn.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.mivorio.dev710560.app822050.Audio349049.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.fileTask != null) {
            this.fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if(this.expandTask != null) {
            this.expandTask.cancel();
         }

         // After the flags are set, the service is asked to stop, and onDestroy then cancels any
         // unfinished tasks a second time.
         this.stopSelf();
      }

      // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
