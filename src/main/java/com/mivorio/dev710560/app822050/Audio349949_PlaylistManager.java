/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches on the action. LOAD reads a file through a
 * PlaylistLoader and rejects it if it is older than a maximum age. EXPAND builds a new playlist
 * from four string-array resources, seeded with the current playlist's metadata. SAVE writes the
 * current playlist. The result lives in the static currentPlaylist shared through getPlaylist and
 * setPlaylist, and each status change is also committed to private SharedPreferences so other
 * components can read it with getStatus. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the loader and expander the worker is using.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349949_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives each service instance and is shared with every caller of
   * getPlaylist and setPlaylist. LOAD and EXPAND replace it only on success.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. broadcastError reads this field, so it must be set before an error is
   * broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the running load or save so that CANCEL and onDestroy can reach it from
   * the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Kept after an expand finishes, so a cancelled expander also makes a later LOAD in the same
   * instance report CANCELLED_LOADING.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance reports
   * cancellation.
   */
  private volatile boolean cancelled;
  
  public Audio349949_PlaylistManager ()
  {
    // IntentService uses this name for its worker thread.
    super("Audio349949_PlaylistManager");
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. A stored value always comes from
   * setStatus, which writes enum names, so valueOf can map it back.
   */
  static PlaylistStatus getStatus (ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The preferences file name and the "STATUS" key must match those in setStatus.
    SharedPreferences prefs = context.getSharedPreferences ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains ("STATUS"))
        status = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
    }  
    
    return status;
  }
  
  static void setPlaylist (Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getPlaylist ()
  {
    return currentPlaylist;
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename. If either check fails, or the write throws
   * an IOException, it falls through to ERROR_SAVING plus an error broadcast carrying the
   * filename. On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns
   * before the error path.
   */
  private void savePlaylist (Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && ! "".equals (filename))
    {
      setStatus (PlaylistStatus.SAVING);
      // Stored in the field so CANCEL can reach it. onDestroy leaves a loader alone while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader (playlist);
      if (loader != null)
      {
        try
        {
          loader.write (this, filename);
          setStatus (PlaylistStatus.SAVED);
          Intent intent = new Intent ();
          intent.setAction ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory (Intent.CATEGORY_DEFAULT);
          intent.putExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast (intent);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace ();
        }
      }
    }
    setStatus (PlaylistStatus.ERROR_SAVING);
    broadcastError (filename, null);
  }

  /**
   * commit writes synchronously, so a getStatus call made right after this returns sees the new
   * value.
   */
  private void setStatus (PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit ();
      if (editor != null)
      {
        editor.putString ("STATUS", status.name ());
        editor.commit ();
      }
    }
  }
  
  /**
   * Returns the read playlist with status FRESH. Otherwise it returns null and leaves STALE,
   * NOT_FOUND or ERROR_LOADING as the status, or no new status when the open was cancelled.
   */
  private Playlist loadPlaylist (String filename, long maxAge)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader ();
    if (loader != null)
    {
      try
      {
        // The clock is read before open, so the age is measured from the start of the request.
        long time = System.currentTimeMillis ();
        loader.open (this, filename);
        // If open was cancelled, no status is set here. If it failed, ERROR_LOADING is set. The
        // playlist stays null in both cases.
        if (! loader.isCancelled () && ! loader.isFailed ())
        {
          // a non-positive maximum age accepts a playlist of any age
          long age = time - loader.timestamp;
          // With the default maxAge of 86400000 ms, a file stamped 25 hours earlier has an age of
          // 90000000, which is above maxAge, so it is STALE. A timestamp in the future gives a
          // negative age and is also treated as stale.
          if (maxAge > 0 && (age < 0 || age > maxAge))
          {
            setStatus (PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.read (this);
          setStatus (PlaylistStatus.FRESH);
        }
        else if (! loader.isCancelled ())
          setStatus (PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass of IOException.
        setStatus (PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace ();
        setStatus (PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * The STATUS extra comes from the current status field, so each caller sets the status first.
   * filename and playlistId are added only when they are non-null.
   */
  private void broadcastError (String filename, String playlistId)
  {
    Intent intent = new Intent ();
    intent.setAction ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.ERROR");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name ());
    if (filename != null)
      intent.putExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast (intent);
  }
  
  static boolean isExpanding (ContextWrapper context)
  {
    PlaylistStatus status = getStatus (context);
    // Reads the persisted status, so it works from any component without a reference to the
    // service.
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading (ContextWrapper context)
  {
    PlaylistStatus status = getStatus (context);
    // EXPANDING counts as loading here.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving (ContextWrapper context)
  {
    PlaylistStatus status = getStatus (context);
    // EXPANDING also counts as saving, because an expand can end with savePlaylist.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate ()
  {
    super.onCreate ();
  }
  
  @Override
  public void onDestroy ()
  {
    // A loader that is running or pending is cancelled unless a save is in progress, so a running
    // save is never cut off here.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning () || loader.isPending ()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isRunning () || expander.isPending ()))
      expander.cancel ();  
    super.onDestroy ();
  }
  
  @Override
    protected void onHandleIntent (Intent intent)
  {
    if (intent != null) 
    {
      final String action = intent.getAction ();
      if ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.action.LOAD".equals (action)) 
      {
        setStatus (PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms, which is 24 hours, when the intent carries no MAX_AGE_MILLISECS
        // extra.
        final long maxAge = intent.getLongExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        
        // A missing or empty filename fails before any loader is created.
        if (filename == null || "".equals (filename))
        {
          setStatus (PlaylistStatus.ERROR_LOADING);
          broadcastError (filename, null);
          return;
        }
        
        Playlist playlist = loadPlaylist (filename, maxAge);

        // Any of the three cancellation signals wins, even if a playlist was already read. In that
        // case currentPlaylist is left unchanged and the result is CANCELLED_LOADING.
        if (! cancelled && (loader == null || ! loader.isCancelled ()) && (expander == null || ! expander.isCancelled ()))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent ();
              broadcastIntent.setAction ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
              // The broadcast carries only the filename, so receivers fetch the playlist itself
              // through getPlaylist. The status is already FRESH from loadPlaylist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast (broadcastIntent);
            }
          }
          else
          {
            Intent broadcastIntent = new Intent ();
            broadcastIntent.setAction ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
            // STATUS tells the receiver why: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name ());
            broadcastIntent.putExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast (broadcastIntent);
          }
        }
        else
        {
          setStatus (PlaylistStatus.CANCELLED_LOADING);
          broadcastError (filename, null);
        }
      } 
      else if ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.action.EXPAND".equals (action)) 
      {
        setStatus (PlaylistStatus.EXPANDING);
        // Takes a snapshot of the shared playlist. The expansion works from this reference even if
        // setPlaylist replaces it meanwhile.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          // Captured before expanding, so cancellation and failure broadcasts still name the
          // source playlist.
          String playlistId = source.id;
          
          final int filesResId = intent.getIntExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME");
          // Saving requires both the flag and a non-empty filename. A null filename passes the
          // empty check, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = ! "".equals (filename) && intent.getBooleanExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist playlist = null;
          if (cancelled)
          {
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, source.id);
            return;
          }
          else
          {
            Resources resources = getResources ();
            if (resources != null)
            {
              // The expander starts from the source's id and name. Creator, image, annotation and
              // date are then copied onto it before expand runs.
              expander = new Playlist.PlaylistExpander (source.id, source.name);
              
              if (expander != null)
              {
                String[] files = resources.getStringArray (filesResId);
                String[] titles = resources.getStringArray (titlesResId);
                String[] descriptions = resources.getStringArray (descriptionsResId);
                String[] types = resources.getStringArray (trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.creator = source.creator;
                playlistExpander.image = source.image;
                playlistExpander.annotation = source.annotation;
                playlistExpander.date = source.date;
                playlist = playlistExpander.expand (files, titles, descriptions, types).getPlaylist ();
              }
            }
          }
          // A CANCEL that arrives during expand is detected only after expand returns, and it
          // discards whatever was built.
          if (expander != null && expander.isCancelled ())
          {
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, playlistId);
            return;
          }
          if (playlist != null)
          {
            // EXPANDED is set before the broadcast. If a save follows, it moves the status on to
            // SAVING and then to SAVED or ERROR_SAVING.
            setStatus (PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent ();
              broadcastIntent.setAction ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast (broadcastIntent);
            }
            if (saveAfterExpanding)
              savePlaylist (playlist, filename);
          }
          else
          {
            setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, playlistId);
          }
        }
        else
        {
          // There is no current playlist to expand, so the error carries neither a filename nor a
          // playlist id.
          setStatus (PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, null);
        }
      } 
      else if ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.action.SAVE".equals(action)) 
      {
        setStatus (PlaylistStatus.SAVING);
        // If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
        savePlaylist (currentPlaylist, intent.getStringExtra ("com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME"));
      } 
      else if ("com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.action.CANCEL".equals (action)) 
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, so CANCEL reaches the operation in progress
   * instead of queuing behind it. The intent is still passed to super, so CANCEL also reaches
   * onHandleIntent, which does nothing with it.
   */
  @Override
    public int onStartCommand (Intent intent, int flags, int startId)
  {
    if (intent != null && "com.mivorio.dev710560.app822050.Audio349949.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel ();
      stopSelf ();
    }
    return super.onStartCommand (intent, flags, startId);
  }
}
