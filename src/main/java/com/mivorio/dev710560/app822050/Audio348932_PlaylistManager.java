package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service to load, expand and save a playlist

public class Audio348932_PlaylistManager extends IntentService
{	
	/**
	 * IntentService handles intents one at a time, in arrival order, on a single worker thread. A
	 * save requested after an expand therefore sees the expanded playlist.
	 */
	public Audio348932_PlaylistManager()
	{
		super("Audio348932_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;		
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * savePlaylist sets SAVING too, so a save after an expand is also left to finish.
	 */
	@Override
    public void onDestroy()
	{
		// Cancel the loader if it is still busy, unless a save was requested
		if (this.status != PlaylistStatus.SAVING
			&& this.playlistFile != null
			&& (this.playlistFile.isLoading() || this.playlistFile.isSaving()))
		{
			this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Cancel the expander if it is still busy
		if (this.expander != null
			&& (this.expander.isExpanding()
				|| this.expander.isCaching()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// The default max age is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day. Zero
			// or less turns the age check off in loadPlaylist.
			if (ACTION_LOAD.equals(action))
			{
				// Remember status
				this.setStatus(PlaylistStatus.LOADING);
				
				// Get filename of serialized playlist file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Get max age (if any) of saved playlist file. Default is 1 day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
				
				// Fail if no filename was given
				if (filename == null || "".equals(filename))
				{
					// A missing filename goes out as an ACTION_ERROR broadcast, not as
					// PLAYLIST_NOT_LOADED.
					this.setStatus(PlaylistStatus.ERROR_LOADING);			
					this.broadcastError(filename, null);
					return;				
				}
								
				// Load from file
				Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);				
				
				// Stop here if loading was cancelled
				if (this.cancelled
					|| (this.playlistFile != null
						&& this.playlistFile.isCancelled())
					|| (this.expander != null
						&& this.expander.isCancelled()))
				{
					// The cancel check comes before the result check, so a cancel wins even if a
					// playlist was read.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// Broadcast if playlist was actually loaded now
				else if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						// The status is left at FRESH, as loadPlaylist set it.
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist; // Save so listeners can get it when we broadcast
						i.putExtra(EXTRA_FILENAME, filename);
					    sendBroadcast(i);					    
					}
				}
				else
				{
					// Tell clients we were unable to load the file
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
				    // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
				    // ERROR_LOADING, so receivers can tell why nothing loaded.
				    i.putExtra(EXTRA_STATUS, status.name());
				    i.putExtra(EXTRA_FILENAME, filename);
				    sendBroadcast(i);
				}
				
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Remember status
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Get playlist to expand. Assume it's still in memory, so it's quicker to expand.
				final Playlist playlist = currentPlaylist;
				
				// Did we get one?				
				if (playlist != null)
				{
					// We'll return a string indicating which playlist was expanded
					String expandedPlaylistId = playlist.id;
					
					// Get lists of items to add to the playlist
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Get the filename to save the expanded playlist to (if any)
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Don't expand if we were cancelled
					Playlist expandedPlaylist = null;
					// Only the flag is checked here. An expander cancelled while addTracks runs is
					// caught further down.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					// Expand playlist
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Create a playlist expander with the settings from the current playlist
							this.expander = new Playlist.PlaylistExpander(expandedPlaylistId, playlist.title);
							// Expand the file lists into the playlist 
							if (this.expander != null)
							{
								// A missing res-id extra gives 0, which is never a valid resource
								// id, so getStringArray throws Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] tracktypes = resources.getStringArray(tracktypesResId);
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.author = playlist.author;
								this.expander.link = playlist.link;
								expandedPlaylist = 
									this.expander.addTracks(
										files, 
										titles,
										descriptions,
										tracktypes
									).toPlaylist();
							}
						}						
					}

					// Broadcast if we were cancelled
					if (this.expander != null
						&& this.expander.isCancelled())
					{
						// A cancel during addTracks drops any result and leaves currentPlaylist
						// unchanged.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandedPlaylistId);
						return;
					}
					
					// Once playlist is expanded, broadcast so clients can listen and extract the info.
					if (expandedPlaylist != null)
					{
						// Remember status
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast the expanded playlist
						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// This is replaced before the broadcast, which carries only the id, so
							// receivers fetch the playlist through getCurrentPlaylist.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						    sendBroadcast(i);					    
						}
						// The save comes after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or an error. The status then moves from EXPANDED to SAVING
						// to SAVED.
						if (saveAfterExpand)
						{
							this.savePlaylist(expandedPlaylist, filename);							
						}						
					}	
					else
					{
						// Remember status
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Tell clients we were unable to expand the file
						this.broadcastError(null, expandedPlaylistId);
					}					
				}
				else
				{					
					// Remember status
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Tell clients we were unable to expand the file
					this.broadcastError(null, null);
				}				
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Remember status
				this.setStatus(PlaylistStatus.SAVING);

				// Get filename to save playlist to, and serialize it
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is handled. If it is null,
				// the result is ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		} 		
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while onHandleIntent is still busy on the worker thread. This is why those fields
	 * are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Remember we have been cancelled
			this.cancelled = true;

			// Cancel loading and expanding
			if (this.playlistFile != null)
			{
				this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			
			// Stop service
			this.stopSelf();
		}
		// Passing the intent on also queues the cancel for onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reads the persisted status, which outlives the service. valueOf throws
	 * IllegalArgumentException if the stored name is no longer a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    	if (prefs != null && prefs.contains(PREF_STATUS))
    	{
    	    String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    	    status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
	}

	/**
	 * commit() writes synchronously, so a readStatus that follows sees the new value. It blocks
	 * the worker thread until the write completes.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
	  	
    	final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
    	if (prefs != null)
    	{
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	if (prefsEditor != null)
	    	{
    	    	prefsEditor.putString(PREF_STATUS, status.name());
	    		prefsEditor.commit();
	    	}
	    }
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving too, as an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reports the current status field, so set the status before calling this. Filename and id
	 * extras are added only when non-null, and receivers must allow for their absence.
	 */
	private void broadcastError(
		final String filename,
		final String playlistId)
	{
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}		
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Tell anyone listening what went wrong
	    sendBroadcast(i);		
	}
	
	// Where the playlist file is kept so it can be cancelled from onDestroy()
	private volatile Playlist.PlaylistLoader playlistFile;
	
	// Where the expander is kept so it can be cancelled from onDestroy() or onStartCommand()
	private volatile Playlist.PlaylistExpander expander;
	
	// Set to true from within onStartCommand() when a cancel request arrives
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared across service instances and with callers of the getter and setter,
	 * and it survives onDestroy within the process.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Returns null unless the file opened and is no older than the limit. Each outcome also sets
	 * the status that the caller broadcasts.
	 */
	private Playlist loadPlaylist(
		String filename, 
		long maxCacheDurationMillis)
	{
		Playlist playlist = null;
		
		// The loader is stored in the field before open(), so a cancel arriving during open can
		// mark it CANCELLED.
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile == null)
		{
			return playlist;
		}
		try
		{
			final long now = System.currentTimeMillis();
			this.playlistFile.open(this, filename);
			// Return if loading was cancelled or failed
			if (this.playlistFile.isCancelled()
				|| this.playlistFile.hasFailed())
			{
				if (!this.playlistFile.isCancelled())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// The current time is taken before open(), so time spent opening does not count as
			// age. With a limit of 86400000 and a save 90000000 ms ago, the result is STALE. A
			// save time in the future is STALE unless there is no limit.
			long ageInMillis = now - this.playlistFile.savedAt;
			if (maxCacheDurationMillis <= 0 // No expiry set
				|| (ageInMillis >= 0 // Saved time not in the future
					&& ageInMillis <= maxCacheDurationMillis)) 
			{				
				// FRESH is set even if readPlaylist returns null. The caller then sends
				// PLAYLIST_NOT_LOADED carrying FRESH.
				playlist = this.playlistFile.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				return playlist;
			}
			else
			{
				this.setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e)
		{
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * SAVED and PLAYLIST_SAVED are produced only when write returns without an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Serialize playlist to file
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		// Kept in playlistFile so a cancel request can mark the writer CANCELLED.
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		if (this.playlistFile == null)
		{
			return;
		}
		try
		{
			this.playlistFile.write(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			// Tell anyone listening that the playlist was saved
		    Intent i = new Intent();
		    i.setAction(ACTION_PLAYLIST_SAVED);
		    i.addCategory(Intent.CATEGORY_DEFAULT);
		    i.putExtra(EXTRA_FILENAME, filename);
		    sendBroadcast(i);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}		
	}
	

	private static final String PREFS_NAME = "com.mivorio.dev710560.app822050.Audio348932.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID= "com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_LOAD = "com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.action.CANCEL";
    public static final String ACTION_ERROR = "com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.ERROR";	
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app822050.Audio348932.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
