/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it, with each outcome
 * announced by a broadcast intent. onHandleIntent handles LOAD, EXPAND and SAVE requests one at a
 * time. A successful LOAD or EXPAND replaces the static currentPlaylist, which EXPAND and SAVE
 * then read. Each step records its progress through setStatus, which also writes it to private
 * SharedPreferences so the static readStatus helpers can query it without a service instance.
 * CANCEL is acted on in onStartCommand, where it can flag the loader and expander while a queued
 * job is still running.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349957_PlaylistManager extends IntentService
{
    /**
     * Status of the current job in this instance, starting as UNKNOWN. broadcastError sends its
     * name, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus                status = PlaylistStatus.UNKNOWN;
    /**
     * Shared across the process. It is replaced by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and EXPAND and SAVE read it as their input.
     */
    private static Playlist                        currentPlaylist;
    /**
     * Set by a CANCEL intent in onStartCommand and never cleared here, so LOAD and EXPAND jobs
     * handled later by the same instance also report cancellation.
     */
    private volatile boolean                       cancelled;
    /**
     * Loader for the latest load or save. It is volatile because the worker thread assigns it
     * while onStartCommand and onDestroy read it from the main thread.
     */
    private volatile Playlist.PlaylistLoader       loader;
    private volatile Playlist.PlaylistExpander     expander;

    //===========================================================================================
    // Static methods
    //===========================================================================================

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string must be a
     * PlaylistStatus constant name, as setStatus writes it, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager",
                                                               ContextWrapper.MODE_PRIVATE );

        if ( prefs != null && prefs.contains( "STATUS" ) )
        {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }

    static void setCurrentPlaylist( Playlist currentPlaylist )
    {
        Audio349957_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isExpanding( ContextWrapper ctx )
    {
        return readStatus( ctx ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper ctx )
    {
        PlaylistStatus  status = readStatus( ctx );

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper ctx )
    {
        PlaylistStatus  status = readStatus( ctx );

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    //===========================================================================================
    // Private member methods
    //===========================================================================================

    private void broadcastError( String  filename, String playlistId )
    {
        // Receivers get the status name from the field, so it reflects whatever setStatus last
        // recorded. The filename and playlist id extras are added only when they are non-null.
        Intent  intent = new Intent();

        intent.setAction( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name() );

        if ( filename != null )
        {
            intent.putExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename );
        }

        if ( playlistId != null )
        {
            intent.putExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        sendBroadcast( intent );
    }

    // Remembers the status and persists it so that other components can query it
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager",
                                                        ContextWrapper.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                editor.putString( "STATUS", status.name() );
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns null whenever no playlist was read, and the status tells why: STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING when the loader reports cancellation or failure without
     * throwing. With the default maxAgeMillis of 86,400,000, a file saved 25 hours before the
     * start has an age of 90,000,000 ms. That exceeds the limit, so the result is STALE and the
     * file is never read. A maxAgeMillis of zero or less skips the age check.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        Playlist  playlist = null;

        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // The age is measured from when loading began, before open spends any time on the
                // file.
                long  startTimeMillis = System.currentTimeMillis();

                loader.open( this, filename );

                // If the loading was cancelled then we leave the playlist field set to null
                if ( !loader.isCancelled() && !loader.isFailed() )
                {
                    if ( maxAgeMillis > 0 )
                    {
                        long  playlistAgeMillis = startTimeMillis - loader.savedTimeMillis;

                        // A negative age means the saved time is later than the start time, and
                        // that case is also treated as stale.
                        if ( playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis )
                        {
                            setStatus( PlaylistStatus.STALE );
                            return null;
                        }
                    }

                    playlist = loader.read( this );
                    setStatus( PlaylistStatus.FRESH );
                }
            }
            catch ( FileNotFoundException fnf )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. Otherwise it records ERROR_SAVING and
     * broadcasts an error. On success it records SAVED and broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( playlist != null && filename != null && !"".equals( filename ) )
        {
            // While the status is SAVING, onDestroy leaves the loader running, so a save is not
            // cut off midway.
            setStatus( PlaylistStatus.SAVING );

            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader != null )
            {
                try
                {
                    loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );

                    Intent intent = new Intent();

                    intent.setAction( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename );
                    sendBroadcast( intent );
                }
                catch ( IOException ioe )
                {
                    ioe.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( filename, null );
                }
            }
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }
    //===========================================================================================
    // Constructors
    //===========================================================================================

    public Audio349957_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super( "Audio349957_PlaylistManager" );
    }
    //===========================================================================================
    // Service overrides
    //===========================================================================================

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A load in progress is stopped by setting the loader state directly, but a save is left
        // alone so the file is written in full.
        if ( status != PlaylistStatus.SAVING )
        {
            if ( loader != null && ( loader.isPending() || loader.isRunning() ) )
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives. onHandleIntent
            // would see a CANCEL only after the current job finished, which is too late to stop
            // it.
            if ( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager.action.CANCEL".equals( action ) )
            {
                cancelled = true;
                if ( loader != null )
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if ( expander != null )
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand( intent, flags, startId );
    }



    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager.action.LOAD".equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );

                String  filename = intent.getStringExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME" );
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int
                // arithmetic before widening to long.
                long    maxAgeMillis = intent.getLongExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 );

                if ( filename != null && !"".equals( filename ) )
                {
                    Playlist  playlist = loadPlaylist( filename, maxAgeMillis );

                    // If the loading was cancelled then we bail out here
                    if ( cancelled || ( loader != null && loader.isCancelled() || ( expander != null && expander.isCancelled() ) ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if ( playlist != null )
                    {
                        if ( playlist != null )
                        {
                            Intent loadCompleteIntent = new Intent();

                            loadCompleteIntent.setAction( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            loadCompleteIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist is set before the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist. The status stays FRESH from
                            // loadPlaylist.
                            currentPlaylist = playlist;
                            loadCompleteIntent.putExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( loadCompleteIntent );
                        }
                    }
                    else
                    {
                        // The status extra lets receivers tell a stale, missing or unreadable file
                        // apart.
                        Intent loadCompleteIntent = new Intent();

                        loadCompleteIntent.setAction( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        loadCompleteIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        loadCompleteIntent.putExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.STATUS", status.name() );
                        loadCompleteIntent.putExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME", filename );
                        sendBroadcast( loadCompleteIntent );
                    }
                }
                else
                {
                    // Reached when the filename extra is absent or empty.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if ( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager.action.EXPAND".equals( action ) )
            {
                String      originalPlaylistId = null;
                Playlist    playlist = null;

                setStatus( PlaylistStatus.EXPANDING );

                // A local copy, so the rest of the expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist    sourcePlaylist = currentPlaylist;

                if ( sourcePlaylist != null )
                {
                    originalPlaylistId = sourcePlaylist.id;

                    String[]  files;
                    String[]  titles;
                    String[]  descriptions;
                    String[]  trackTypes;
                    // All four ids default to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an unknown id, and nothing here catches it.
                    int       filesResId = intent.getIntExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int       titlesResId = intent.getIntExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int       descriptionsResId = intent.getIntExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int       trackTypesResId = intent.getIntExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    String    filename = intent.getStringExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME" );
                    // An empty filename turns saving off. A null filename passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean   saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, sourcePlaylist.id );
                        return;
                    }
                    else if ( sourcePlaylist != null )
                    {
                        Resources  resources = getResources();

                        if ( resources != null )
                        {
                            // The new expander keeps the source's id and name, and the lines below
                            // copy its description, image, author and metadata.
                            expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name );
                            if ( expander != null  )
                            {
                                files = resources.getStringArray( filesResId );
                                titles = resources.getStringArray( titlesResId );
                                descriptions = resources.getStringArray( descriptionsResId );
                                trackTypes = resources.getStringArray( trackTypesResId );
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.author = sourcePlaylist.author;
                                expander.metadata = sourcePlaylist.metadata;
                                // The four arrays are passed in matching order, and the expander's
                                // built playlist becomes the expansion result.
                                playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
                    // If the expansion was cancelled then we bail out here
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, originalPlaylistId );
                    }
                    else if ( playlist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );

                        if ( playlist != null )
                        {
                            Intent expandCompleteIntent = new Intent();

                            expandCompleteIntent.setAction( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            expandCompleteIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces the source as the current playlist
                            // before receivers are told.
                            currentPlaylist = playlist;
                            expandCompleteIntent.putExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            sendBroadcast( expandCompleteIntent );
                        }
                        if ( saveAfterExpanding )
                        {
                            // Saving happens after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist( playlist, filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, originalPlaylistId );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager.action.SAVE".equals( action ) )
            {
                // Setting SAVING before reading the extras keeps onDestroy from cancelling the
                // loader, as the status already reads SAVING.
                setStatus( PlaylistStatus.SAVING );

                String filename = intent.getStringExtra( "com.mivorio.dev710560.app822050.PlaylistManager.extra.FILENAME" );

                // With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
                // error.
                savePlaylist( currentPlaylist, filename );
            }
            else if ( "com.mivorio.dev710560.app822050.Audio349957.PlaylistManager.action.CANCEL".equals( action ) )
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
