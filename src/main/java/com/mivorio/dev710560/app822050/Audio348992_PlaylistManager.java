/*
 * Runs playlist load, save and expand requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. Each request moves a PlaylistStatus through
 * setStatus, which keeps it in a field and also commits it to private shared preferences so other
 * components can poll it through readStatus and the three is... helpers. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later save and expand requests read, so
 * those need an earlier load or a call to setCurrentPlaylist. Cancel requests skip the queue in
 * onStartCommand and flag the running loader or expander.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio348992_PlaylistManager extends IntentService
{
	/**
	 * Name of the private preferences file that holds only the PREF_STATUS entry, shared by
	 * setStatus and readStatus.
	 */
	private static final String SHARED_PREFERENCES_NAME = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"A"+'u'+'d'+'i'+'o'+"3"+"4"+'8'+'9'+"9"+"2"+'.'+"P"+'l'+"a"+'y'+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r';
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Intent actions that onHandleIntent and onStartCommand match with equals, so senders must use
	 * these exact strings.
	 */
	private static final String ACTION_LOAD = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"A"+'u'+'d'+'i'+'o'+"3"+"4"+'8'+'9'+"9"+"2"+'.'+"P"+'l'+"a"+'y'+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"a"+'c'+'t'+'i'+'o'+'n'+'.'+"L"+"O"+'A'+"D";
	private static final String ACTION_SAVE = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"A"+'u'+'d'+'i'+'o'+"3"+"4"+'8'+'9'+"9"+"2"+'.'+"P"+'l'+"a"+'y'+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"a"+'c'+'t'+'i'+'o'+'n'+'.'+"S"+"A"+'V'+'E';
	private static final String ACTION_EXPAND = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"A"+'u'+'d'+'i'+'o'+"3"+"4"+'8'+'9'+"9"+"2"+'.'+"P"+'l'+"a"+'y'+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"a"+'c'+'t'+'i'+'o'+'n'+'.'+"E"+"X"+'P'+'A'+'N'+'D';
	private static final String ACTION_CANCEL = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"A"+'u'+'d'+'i'+'o'+"3"+"4"+'8'+'9'+"9"+"2"+'.'+"P"+'l'+"a"+'y'+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"a"+'c'+'t'+'i'+'o'+'n'+'.'+"C"+"A"+'N'+'C'+'E'+'L';
	/**
	 * Intent extra keys; the same EXTRA_FILENAME and EXTRA_STATUS keys are used both on incoming
	 * requests and on outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"P"+"l"+'a'+"y"+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"e"+'x'+'t'+'r'+'a'+'.'+"F"+"I"+'L'+'E'+'N'+'A'+'M'+'E';
	private static final String EXTRA_FILES_RES_ID = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"P"+"l"+'a'+"y"+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"e"+'x'+'t'+'r'+'a'+'.'+"F"+"I"+'L'+'E'+'S'+'_'+"R"+"E"+'S'+'_'+"I"+'D';
	private static final String EXTRA_TITLES_RES_ID = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"P"+"l"+'a'+"y"+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"e"+'x'+'t'+'r'+'a'+'.'+"T"+"I"+'T'+'L'+'E'+'S'+'_'+"R"+"E"+'S'+'_'+"I"+'D';
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"P"+"l"+'a'+"y"+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"e"+'x'+'t'+'r'+'a'+'.'+"D"+"E"+'S'+'C'+'R'+'I'+'P'+'T'+'I'+'O'+'N'+'S'+'_'+"R"+"E"+'S'+'_'+"I"+'D';
	private static final String EXTRA_TRACK_TYPES_RES_ID = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"P"+"l"+'a'+"y"+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"e"+'x'+'t'+'r'+'a'+'.'+"T"+"R"+'A'+'C'+'K'+'_'+"T"+"Y"+'P'+"E"+'S'+'_'+"R"+"E"+'S'+'_'+"I"+'D';
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"P"+"l"+'a'+"y"+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"e"+'x'+'t'+'r'+'a'+'.'+"S"+"A"+'V'+'E'+'_'+"A"+"F"+'T'+'E'+'R'+'_'+"E"+"X"+'P'+'A'+'N'+'D'+'I'+'N'+'G';
	private static final String EXTRA_STATUS = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"P"+"l"+'a'+"y"+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"e"+'x'+'t'+'r'+'a'+'.'+"S"+"T"+'A'+'T'+'U'+'S';
	private static final String EXTRA_MAX_AGE_MILLISECS = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"P"+"l"+'a'+"y"+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"e"+'x'+'t'+'r'+'a'+'.'+"M"+"A"+'X'+'_'+"A"+'G'+'E'+'_'+"M"+"I"+'L'+'L'+'I'+'S'+'E'+'C'+'S';
	private static final String EXTRA_PLAYLIST_ID = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"P"+"l"+'a'+"y"+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"e"+'x'+'t'+'r'+'a'+'.'+"P"+"L"+'A'+'Y'+'L'+'I'+'S'+'T'+'_'+"I"+'D';
	
	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT; LOADED and SAVED carry the filename,
	 * EXPANDED carries the playlist id, and NOT_LOADED and ERROR carry the status name.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"A"+'u'+'d'+'i'+'o'+"3"+"4"+'8'+'9'+"9"+"2"+'.'+"P"+'l'+"a"+'y'+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"b"+'r'+'o'+'a'+'d'+'c'+'a'+'s'+'t'+'.'+"P"+"L"+'A'+'Y'+'L'+'I'+'S'+'T'+'_'+"L"+"O"+'A'+'D'+'E'+'D';
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"A"+'u'+'d'+'i'+'o'+"3"+"4"+'8'+'9'+"9"+"2"+'.'+"P"+'l'+"a"+'y'+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"b"+'r'+'o'+'a'+'d'+'c'+'a'+'s'+'t'+'.'+"P"+"L"+'A'+'Y'+'L'+'I'+'S'+'T'+'_'+"N"+"O"+'T'+'_'+"L"+"O"+'A'+'D'+'E'+'D';
	private static final String BROADCAST_PLAYLIST_EXPANDED = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"A"+'u'+'d'+'i'+'o'+"3"+"4"+'8'+'9'+"9"+"2"+'.'+"P"+'l'+"a"+'y'+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"b"+'r'+'o'+'a'+'d'+'c'+'a'+'s'+'t'+'.'+"P"+"L"+'A'+'Y'+'L'+'I'+'S'+'T'+'_'+"E"+"X"+'P'+"A"+'N'+'D'+'E'+'D';
	private static final String BROADCAST_PLAYLIST_SAVED = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"A"+'u'+'d'+'i'+'o'+"3"+"4"+'8'+'9'+"9"+"2"+'.'+"P"+'l'+"a"+'y'+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"b"+'r'+'o'+'a'+'d'+'c'+'a'+'s'+'t'+'.'+"P"+"L"+'A'+'Y'+'L'+'I'+'S'+'T'+'_'+"S"+"A"+'V'+'E'+'D';
	private static final String BROADCAST_ERROR = 'c'+"o"+'m'+'.'+"a"+'n'+"d"+'r'+"o"+'m'+"o"+'.'+"d"+'e'+'v'+"7"+'1'+"0"+'5'+"6"+'0'+'.'+"a"+'p'+"p"+'8'+'2'+"2"+'0'+"5"+'0'+'.'+"A"+'u'+'d'+'i'+'o'+"3"+"4"+'8'+'9'+"9"+"2"+'.'+"P"+'l'+"a"+'y'+"l"+"i"+"s"+'t'+"M"+"a"+"n"+'a'+"g"+'e'+'r'+'.'+"b"+'r'+'o'+'a'+'d'+'c'+'a'+'s'+'t'+'.'+"E"+"R"+'R'+'O'+'R';
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so it outlives each service instance and is the hand-off point between a load or
	 * expand and a later save or expand.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been committed; otherwise maps the stored enum name
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * These three helpers re-read preferences on each call, so they see the value from the last
	 * setStatus commit, not the service's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	public Audio348992_PlaylistManager()
	{
		super("Audio348992_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Playlist saving can't be cancelled
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Reads only the header first so a stale file is rejected without loading its body; returns
	 * null for stale, missing, failed or cancelled loads, with status set to tell those apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before readHeader, so time spent reading the header does not count toward
				// the age.
				long now = System.currentTimeMillis();
				
				loader.readHeader(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillisecs = now - loader.timestamp;
					
					// A non-positive maxAgeMillisecs turns the age check off; a timestamp in the
					// future (negative age) counts as stale, and so does, for example, an age of
					// 90,000,000 ms against the default limit of 86,400,000.
					if(maxAgeMillisecs > 0L && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is caught before IOException because it is a subclass; a
				// missing file reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Ends with status SAVED and a SAVED broadcast, or with ERROR_SAVING and an error broadcast
	 * when the playlist is null, the filename is null or empty, or the write throws IOException.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename)
	{
		if(currentPlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field so a cancel or onDestroy can see it, though
			// onDestroy does not cancel it while status is SAVING.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent playlistSaved = new Intent();
					playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistSaved);
					
					// Returning here skips the shared error path below, which every failure falls
					// through to.
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Writes the field first, because broadcastError reads the field for EXTRA_STATUS; commit is
	 * synchronous, so the new value is in preferences before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Either argument may be null and is then left out; load errors pass only the filename, and
	 * expand errors pass only the playlist id.
	 */
	private void broadcastError(String requestedPlaylist, String resultingPlaylist)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(requestedPlaylist != null)
			errorIntent.putExtra(EXTRA_FILENAME, requestedPlaylist);
		if(resultingPlaylist != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist);
		sendBroadcast(errorIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel arriving after the load finished still wins, because the cancelled
					// flag set by onStartCommand is checked before the result.
					if(cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(loadedPlaylist != null)
					{
						if(loadedPlaylist != null)
						{
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Only a successful load replaces the shared playlist; the status
							// stays FRESH as set in loadPlaylist.
							currentPlaylist = loadedPlaylist;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistLoaded);
						}
					}
					else
					{
						// Reached for STALE, NOT_FOUND or ERROR_LOADING; receivers tell these
						// apart by EXTRA_STATUS.
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistNotLoaded);
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Expands the playlist held in currentPlaylist with track data from four
				// string-array resources, then optionally saves the result.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist initializedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if(initializedPlaylist != null)
				{
					String playlistId = initializedPlaylist.id;

					// Each of the four ids must name a string-array resource; they default to 0
					// when the extra is absent.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces this off; a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel flagged before expansion starts ends the request here with
					// CANCELLED_EXPANDING.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initializedPlaylist.id);
						return;
					}
					else if(initializedPlaylist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							expander = new Playlist.PlaylistExpander(initializedPlaylist.id, initializedPlaylist.title);
							if(expander != null)
							{
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								
								// The expander is given the artist, album and both directories of
								// the source playlist, so the expanded playlist keeps them.
								expander.artist = initializedPlaylist.artist;
								expander.filesDirectory = initializedPlaylist.filesDirectory;
								
								expander.album = initializedPlaylist.album;
								expander.externalFilesDirectory = initializedPlaylist.externalFilesDirectory;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
				// The cancel check comes before the null check, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if a playlist was built.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					if(expandedPlaylist != null)
					{
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the shared one before the broadcast, so
						// receivers reading getCurrentPlaylist see the new one.
						currentPlaylist = expandedPlaylist;
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(playlistExpanded);
					}
					
					// Runs after the EXPANDED broadcast, so the final stored status becomes SAVED
					// or ERROR_SAVING, not EXPANDED.
					if(saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				}
				else
				{
					// Reached when no playlist has been loaded or set.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while another request is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// This flag is never cleared, so later queued load or expand requests on this same
				// instance also end as cancelled.
				cancelled = true;
				
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if(expander != null)
					expander.cancel();
					
				// Stopping the service leads to onDestroy, which cancels whatever loader or
				// expander is still pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
