package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist loading/saving manager.
 * This runs requests on a background thread to
 * load, expand or save playlists,
 * while broadcasting status to a number of receivers.
 */
public class Audio250055_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * the static getter and setter.
	 */
	private static Playlist 		currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread by onDestroy and onStartCommand,
	 * hence volatile.
	 */
	private volatile PlaylistStatus	status 		= PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread by a cancel request and never cleared within this instance. Every
	 * later request this instance handles sees it.
	 */
	private volatile boolean		cancelled;
	
	
	/**
	 * Constructor.
	 */
	public Audio250055_PlaylistManager()
	{
		super( "Audio250055_PlaylistManager" );
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	
	/**
	 * Called once the service is shutdown,
	 * any running loader or expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// While SAVING, the loader field holds the writer created by savePlaylist, so it is left
		// alone and a write in progress is not marked cancelled.
		if ( status != PlaylistStatus.SAVING )
		if ( loader != null )
		if ( loader.isPending() || loader.isRunning() )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ( expander != null )
		if ( expander.isPending() || expander.isRunning() )
			expander.cancel();
		
		super.onDestroy();
	}
	
	
	/**
	 * @param intent The Intent supplied to startService(Intent).
	 * This may be null. Runs on the worker thread.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				
				// The default is 86,400,000 ms (24 hours). Zero or less disables the age check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra
					( 
						EXTRA_MAX_AGE_MILLISECS,
						86400000L
					);
				
				if ( filename != null && !"".equals( filename ) )
				{
					Playlist playlist = loadPlaylist( filename, maxAge );
					
					// A cancel can arrive while the load runs. Any of the three flags suppresses
					// the result, and currentPlaylist is kept.
					if ( !cancelled
						&& ( loader == null || !loader.isCancelled() )
						&& ( expander == null || !expander.isCancelled() ) )
					{
						if ( playlist != null )
						{
							Intent out = new Intent();
							out.setAction( BROADCAST_PLAYLIST_LOADED );
							out.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							out.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( out );
						}
						else
						{
							Intent out = new Intent();
							out.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							out.addCategory( Intent.CATEGORY_DEFAULT );
							// This is the status left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING, the last also when the loader failed without
							// throwing.
							out.putExtra( EXTRA_STATUS, status.name() );
							out.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( out );
						}
					}
					else
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				}
				else 
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// Snapshot of the static, so a concurrent setCurrentPlaylist cannot swap the
				// playlist during expansion.
				Playlist expandingThis = currentPlaylist;
				Playlist expanded = null;
				
				String expandingThisId = null;
				
				if ( expandingThis != null )
				{
					expandingThisId = expandingThis.id;
					
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					
					String filename = intent.getStringExtra
						( 
							EXTRA_FILENAME 
						);
					
					// A null filename passes this check. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename ) && 
						intent.getBooleanExtra
						( 
							EXTRA_SAVE_AFTER_EXPANDING, 
							false 
						);
					
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, expandingThis.id );
						return;
					}
					else if ( expandingThis != null )
					{
						Resources res = getResources();
						
						if ( res != null )
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander( expandingThis.id, expandingThis.title );
							
							if ( expander != null )
							{
								expander.author = expandingThis.author;
								expander.category = expandingThis.category;
								expander.description = expandingThis.description;
								expander.image = expandingThis.image;
								
								expanded = expander.expand
									( 
										res.getStringArray( filesResId ),
										res.getStringArray( titlesResId ),
										res.getStringArray( descriptionsResId ),
										res.getStringArray( trackTypesResId )
									).getPlaylist();
							}
						}
					}
					
					// Checked after expand returns, because a cancel may arrive while it runs.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, expandingThisId );
					}
					else if ( expanded != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						
						if ( expanded != null )
						{
							Intent out = new Intent();
							out.setAction( BROADCAST_PLAYLIST_EXPANDED );
							out.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaced before the optional save, so the saved playlist is the
							// expanded one.
							currentPlaylist = expanded;
							out.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
							sendBroadcast( out );
						}
						
						if ( saveAfterExpanding )
							savePlaylist( expanded, filename );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						
						broadcastError( null, expandingThisId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// Marked before any check, so isSaving reports true at once. savePlaylist sets
				// ERROR_SAVING on a null playlist or empty name.
				setStatus( PlaylistStatus.SAVING );
				
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				
				savePlaylist( currentPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	/**
	 * Handles cancel requests as soon as they arrive,
	 * before queued requests are processed.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread before the intent is queued. A cancel therefore reaches a loader
		// or expander that is still busy on the worker thread.
		if ( intent != null )
		{
			String action = intent.getAction();
			
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				
				if ( loader != null )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if ( expander != null )
					expander.cancel();
				
				// Stopping the service ends the worker, so requests still queued behind the
				// running one are not handled.
				stopSelf();
			}
		}
		// Also queues the cancel intent, which onHandleIntent ignores.
		return super.onStartCommand( intent, flags, startId );
	}
	
	
	/**
	 * Loads a playlist from file unless it is older than maxAge.
	 * 
	 * @param filename
	 * @param maxAge Maximum age in milliseconds, 0 or less for any age.
	 * @return The loaded playlist or null.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist loaded = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if ( loader != null )
		{
			try 
			{
				// Taken before reading the header, so the read time does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load( this, filename );
				
				if ( !loader.isCancelled() )
				if ( !loader.hasFailed() )
				{
					// Example: a file stamped 25 hours ago gives age 90,000,000 ms. That is above
					// the 86,400,000 default, so the result is STALE. A negative age, from a
					// timestamp in the future, is also STALE.
					long age = now - loader.timestamp;
					
					if 	( 	maxAge > 0 	&&
							(  
								age < 0 
							||	age 
								> maxAge
							) 
						)
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						loaded = loader.getPlaylist( this );
						
						setStatus( PlaylistStatus.FRESH );
					}
				}
				else
					setStatus( PlaylistStatus.ERROR_LOADING );
			} 
			catch ( FileNotFoundException e ) 
			{
				// Must precede the IOException handler, since FileNotFoundException is a subclass
				// of it.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{ 
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return loaded;
	}
	
	
	/**
	 * Retrieves current status from sharedpreferences.
	 */
	static PlaylistStatus readStatus( ContextWrapper theContext )
	{
		// Returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences =
			theContext.getSharedPreferences
			( 
				PREFERENCES_FILE,
				MODE_PRIVATE 
			);
		
		if ( sharedPreferences != null )
		if ( sharedPreferences.contains( PREFERENCES_STATUS ) )
			status = PlaylistStatus.valueOf
				( 
					sharedPreferences.getString( PREFERENCES_STATUS, 
							status.name() ) 
				);
		
		return status;
	}
	
	
	/**
	 * Stores the status in memory and in sharedpreferences.
	 * 
	 * @param status
	 */
	private void setStatus( PlaylistStatus status )
	{
		// Persisted so other components can query the state through the static is* methods without
		// binding. commit writes synchronously before returning.
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences
			( 
				PREFERENCES_FILE,
				MODE_PRIVATE 
			);
		
		if ( sharedPreferences != null )
		{
			SharedPreferences.Editor e = sharedPreferences.edit();
			
			if ( e != null )
			{
				e.putString( PREFERENCES_STATUS, status.name() );
				e.commit();
			}
		}
	}
	
	
	/**
	 * 
	 * @param currentPlaylist
	 */
	static void setCurrentPlaylist( Playlist currentPlaylist )
	{
		Audio250055_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist != null )
		if ( filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			
			// Reuses the loader field for writing. onDestroy relies on the SAVING status to leave
			// it running.
			loader = new Playlist.PlaylistLoader( playlist );
			
			if ( loader != null )
			{ 
				try 
				{
					loader.save( this, filename );
					
					setStatus( PlaylistStatus.SAVED );
					
					Intent i = new Intent();
					
					i.setAction( BROADCAST_PLAYLIST_SAVED );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					i.putExtra( EXTRA_FILENAME, filename );
					
					sendBroadcast( i );
					
					// Skips the shared error path below.
					return;
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		
		// Reached on a null playlist, a null or empty filename, or a failed write.
		setStatus( PlaylistStatus.ERROR_SAVING );
		
		broadcastError( filename, null );
	}
	
	
	/**
	 * Broadcasts the current status as an error.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent i = new Intent();
		i.setAction( BROADCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries whatever status was set last, so callers set the status before calling this.
		i.putExtra( EXTRA_STATUS, status.name() );
		
		if ( filename != null )
			i.putExtra( EXTRA_FILENAME, filename );
		
		if ( playlistId != null )
			i.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		
		sendBroadcast( i );
	}
	
	
	/**
	 * Is true while a playlist is EXPANDING.
	 * 
	 * @param preferencesContext The androidContext of the activity this is called from.
	 * 
	 */
	static boolean isExpanding( ContextWrapper preferencesContext )
	{
		return readStatus( preferencesContext ) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Is true while a playlist is LOADING or EXPANDING.
	 * 
	 * @param preferencesContext The androidContext of the activity this is called from.
	 * 
	 */
	static boolean isLoading( ContextWrapper preferencesContext )
	{
		PlaylistStatus status = readStatus( preferencesContext );
		
		// EXPANDING counts as loading as well.
		return 
			status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING 
		;
	}
	
	
	/**
	 * Is true while a playlist is SAVING or EXPANDING.
	 * 
	 * @param preferencesContext The androidContext of the activity this is called from.
	 * 
	 */
	static boolean isSaving( ContextWrapper preferencesContext )
	{
		PlaylistStatus status = readStatus( preferencesContext );
		
		// EXPANDING counts as saving too, since an expand may end with a save.
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING
		;
	}
	
	
	/** Shared preferences file holding the status. */
	
	private static final String PREFERENCES_FILE =
		"ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager";
	
	
	/** Status key in the shared preferences. */
	
	private static final String PREFERENCES_STATUS = "STATUS";
	
	
	/** Playlist expansion results broadcast. */
	
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	
	/** Playlist load results broadcast. */
	
	static final String BROADCAST_PLAYLIST_LOADED =
		"ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	
	/** Playlist load results broadcast. */
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	
	/** Playlist saved broadcast. */
	
	static final String BROADCAST_PLAYLIST_SAVED =
		"ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	
	/** Error broadcast. */
	
	static final String BROADCAST_ERROR =
		"ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.ERROR";
	
	
	/** Expand the current playlist from resource arrays. */
	
	public static final String ACTION_EXPAND =
		"ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.action.EXPAND";
	
	
	/** Load a playlist from file. */
	
	public static final String ACTION_LOAD =
		"ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.action.LOAD";
	
	
	/** Save the current playlist. */
	
	public static final String ACTION_SAVE =
		"ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.action.SAVE";
	
	
	/** Request PlaylistManager to cancel and shut down. */
	
	public static final String ACTION_CANCEL =
		"ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.action.CANCEL";
	
	
	/** Playlist file name. */
	
	public static final String EXTRA_FILENAME =
		"ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME";
	
	
	/** Max file age millisecs. */
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	
	/** Playlist id. */
	
	public static final String EXTRA_PLAYLIST_ID =
		"ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/** Resource id to names of arrays of files containing playlist files. */
	
	public static final String EXTRA_FILES_RES_ID =
		"ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID";
	
	
	/** Resource id to names of arrays containing track titles. */
	
	public static final String EXTRA_TITLES_RES_ID =
		"ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID";
	
	
	/** Resource id to names of arrays containing track descriptions. */
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	
	/** Resource id to names of arrays containing integers representing playlist track
	 * types. */
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * Status extra.
	 */
	public static final String EXTRA_STATUS =
		"ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS";
	
	
	/** Save the playlist once it has been expanded. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
