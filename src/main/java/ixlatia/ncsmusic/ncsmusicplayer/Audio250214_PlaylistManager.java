package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, expanding, and saving of playlists on a separate thread and notifies
 * any activity listening for a broadcast.
 */
public class Audio250214_PlaylistManager extends IntentService
{	
// CLASS STATIC METHODS
	
	/**
	 * Retrieves a reference to the most recently loaded or expanded playlist.
	 * 
	 * @return A playlist, or null if none has been set.
	 */
	static Playlist getCurrentPlaylist ()
	{
		// Static, so the value outlives a single service run and is shared with callers on other
		// threads. Both load and expand handling replace it.
		return currentPlaylist;
	}
	
	/**
	 * Reports whether the most recently invoked operation was expanding a template.
	 * 
	 * @param context 
	 * 				The context from which to obtain shared preferences
	 * @return True if currently expanding, false otherwise (see <code>isLoading</code>).
	 */
	static boolean isExpanding (final ContextWrapper context)
	{		
		// Reads the persisted status, so it still reflects the last operation after the service
		// has been destroyed.
		return readStatus (context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reports whether the most recently invoked operation was loading a playlist file.
	 * <p>
	 * This method also returns true when expanding.
	 * 
	 * @param context
	 * 				The context from which to obtain shared preferences
	 * @return True if currently loading or expanding, false otherwise.
	 */
	static boolean isLoading (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus (context);
		
		return status == PlaylistStatus.LOADING  || 
			   status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Reports whether the most recently invoked operation was saving a playlist to a file.
	 * <p>
	 * This method also returns true when expanding, because it can be requested to 
	 * expand and save to a file.
	 * 
	 * @param context 
	 * 				The context from which to obtain shared preferences
	 * @return True if currently saving or expanding, false otherwise.
	 */
	static boolean isSaving (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus (context);
		
		return status == PlaylistStatus.SAVING  || 
			   status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Reads the status from shared preferences.
	 * 
	 * @param context
	 * 				The context from which to obtain shared preferences
	 * @return The most recently persisted operation status
	 */
	static PlaylistStatus readStatus (final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This file name must match the one in setStatus, or readers only ever see UNKNOWN.
		final SharedPreferences preferences = context.getSharedPreferences ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains ("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a current constant
			// name, so renaming a PlaylistStatus constant breaks values stored earlier.
			result = 
					PlaylistStatus.valueOf (preferences.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
		}
		
		return result;
	}
	
	/**
	 * Retains a playlist for later retrieval via <code>getCurrentPlaylist()</code>.
	 * 
	 * @param object
	 * 				The playlist to retain for later retrieval.
	 */
	static void setCurrentPlaylist (final Playlist object)
	{
		currentPlaylist = object;
	}
	    
// INSTANCE VARIABLES
	
	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;	
	
	/**
	 * The current status of the playlist manager service, which is also persisted
	 * in shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	/**
	 * Set when a cancel action is received in <code>onStartCommand()</code>.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * A reference to the playlist IO object.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	
	/**
	 * A reference to the playlist expander object.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
// CONSTRUCTORS
    
	public Audio250214_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super ("Audio250214_PlaylistManager");
	}
	
// INSTANCE METHODS
	
	@Override 
	public void onCreate ()
	{
		super.onCreate ();
	}
	
	/**
	 * A save in progress is left to finish so the file is not cut off midway. Only loads are
	 * stopped, by setting the loader state directly.
	 */
	@Override
	public void onDestroy ()
	{
        // If we were not in the midst of saving, and if a playlist IO object is available
        if ((status != PlaylistStatus.SAVING) && (playlistIo != null))
        {
    		// If an IO operation is still in progress
    		if (playlistIo.isPending () || playlistIo.isRunning ())
    		{
    			// Stop the IO operation immediately
    			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
        }
        
    	// An expansion is cancelled whatever the current status is.
    	if (expander != null)
    	{
    		if (expander.isPending () || expander.isRunning ())
    		{
    			expander.cancel ();
    		}
    	}
		
		super.onDestroy ();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time. That is why cancellation is handled
	 * in onStartCommand, which can run while this method is busy.
	 */
	@Override
	protected void onHandleIntent (final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();

// LOAD
			if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.action.LOAD".equals (action))
			{
				// The status is persisted first so isLoading reports true for the whole operation.
				setStatus (PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME");				
				// The default of 86400000 ms is 24 h (24 * 60 * 60 * 1000). A value of zero or
				// less turns off the age check in loadPlaylist.
				final long maxAgeInMillisecs =
						intent.getLongExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        					
				Playlist playlist = null;
				
				// A null or empty name is reported as ERROR_LOADING without touching any file.
				if ((filename == null) || ("".equals (filename)))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					
					broadcastError (filename, null);
				}
				
				else
				{
					// A null result means the status is now STALE, NOT_FOUND, ERROR_LOADING or
					// still LOADING. It can also be FRESH if the read itself returned nothing.
					playlist = loadPlaylist (filename, maxAgeInMillisecs);
					
					// If the operation was cancelled, report it as an error
					// instead of broadcasting a result.
					if (cancelRequested || 					
						( playlistIo != null && playlistIo.isCancelled ()) || 
						(expander != null && expander.isCancelled ()))
					{
						// Cancellation is checked before the result, so a cancelled load never
						// sends PLAYLIST_LOADED.
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError (filename, null);
					}
										
					else if (playlist == null)
					{
						Intent broadcastIntent = new Intent ();

						broadcastIntent.setAction ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// The status tells the receiver why nothing was loaded.
						broadcastIntent.putExtra (		"ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS", status.name ());
						broadcastIntent.putExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast (broadcastIntent);
					}
					
					// The playlist was loaded, and:
					// (1) it is fresh enough, or
					// (2) no age limit was given.
					else if (playlist != null)
					{
						// Broadcast that the playlist was loaded successfully
						Intent broadcastIntent = new Intent ();

						// Only the filename is broadcast. Receivers fetch the playlist through
						// getCurrentPlaylist, and the status stays FRESH.
						broadcastIntent.setAction ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						
				        // Make the playlist available to the user interface
		    			currentPlaylist = playlist;
	
		    			broadcastIntent.putExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast (broadcastIntent);
					}
				}
			}
			
//EXPAND			
			else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.action.EXPAND".equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				
		    	// The template is read once, so a concurrent setCurrentPlaylist cannot swap it
		    	// mid-expansion.
		    	final Playlist templatePlaylist = currentPlaylist;
		    	
		    	String templateId = null;
		    	int filesResourceId = 0;
		    	int titlesResourceId = 0;
		    	int descriptionsResourceId = 0;
		    	int trackTypesResourceId = 0;
		    	String filename = null;
		    	boolean saveAfterExpanding = false;
		    	
		    	Playlist playlist = null;
				
		    	// The current playlist serves as the template to expand
		    	if (templatePlaylist != null)
		    	{		    		
			    	// Initialise these for the purpose of broadcasting errors
			    	templateId = templatePlaylist.id;
			    	
			    	// All four extras must name string-array resources. A missing extra leaves 0,
			    	// which is not a valid resource ID, so getStringArray would throw
			    	// Resources.NotFoundException.
			    	filesResourceId = 
			    			intent.getIntExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID", 0);
			    	
			    	titlesResourceId = 
			    			intent.getIntExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	
			    	descriptionsResourceId = 
			    			intent.getIntExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	
			    	trackTypesResourceId = 
			    			intent.getIntExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	
			    	filename = intent.getStringExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME");
	        		
			    	// A null filename with the flag set still attempts the save, which
			    	// savePlaylist then reports as ERROR_SAVING.
			    	saveAfterExpanding = !"".equals (filename) &&
			    			intent.getBooleanExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        										
					// If a cancel was requested before the playlist was expanded,
					// report it as an error.
					if (cancelRequested)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError (null, templatePlaylist.id); 
						return;
					}
					
			    	else if (templatePlaylist != null)
			    	{
						// Expand the playlist.
						final Resources resources = getResources ();
						
						// If resources are available for this service's context
						if (resources != null)
						{
							// Stored in the field before expanding so onStartCommand and onDestroy
							// can cancel it from another thread.
							expander = 
									new Playlist.PlaylistExpander (
											templatePlaylist.id, templatePlaylist.title);
							
							if (expander != null)
							{
								// Read the string arrays named by the intent's resource IDs
			    				final String[] files = resources.getStringArray (filesResourceId);
			    				final String[] titles = resources.getStringArray (titlesResourceId);
			    				final String[] descriptions = resources.getStringArray (descriptionsResourceId);
			    				final String[] trackTypes = resources.getStringArray (trackTypesResourceId);
			    				
								// Id and name go to the constructor; the remaining metadata is
								// copied from the template.
								expander.description = templatePlaylist.description;
								expander.author = templatePlaylist.author;
								expander.category = templatePlaylist.category;
								expander.image = templatePlaylist.image;
								playlist = 
								expander.expand (files,titles,descriptions,trackTypes).
										getPlaylist ();
							}
						}
			    	}
		
			    	// If the expansion was cancelled
			    	if (((expander != null) && (expander.isCancelled ())))
			    	{
			    		// If so, then report the cancellation
			    		setStatus (PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError (null, templateId);
			    	}
			    	
			        // A valid playlist was expanded from the template
			    	else if (playlist != null)
			    	{ 
			    		// If a save follows, the status then moves on to SAVING and then SAVED or
			    		// ERROR_SAVING, so the persisted status shows the save outcome.
			    		setStatus (PlaylistStatus.EXPANDED);
			    		
			    		// Broadcast that the playlist is successfully expanded
						Intent broadcastIntent = new Intent ();
		
						broadcastIntent.setAction ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
											
				        // Put this in after expanding, to make it available to the user interface
						if (playlist != null)
						{
							// Replaces the template, so a later SAVE or EXPAND works on the
							// expanded playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							sendBroadcast (broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
							savePlaylist (playlist, filename);
						}
			    	}
			    	
			        // A valid playlist was not expanded from the template 
			    	else
			    	{ 
			    		setStatus (PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError (null, templateId);
			    	}
		    	}
		    	
		    	// No template is available to expand
		    	else
		    	{
		    		// A null id distinguishes a missing template from a failed expansion.
		    		setStatus (PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError (null, null);
		    	}
			}
			
//SAVE
			else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.action.SAVE".equals (action))
			{
				setStatus (PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME");				
				// Saves whatever is current. Null yields ERROR_SAVING.
				savePlaylist (currentPlaylist, filename);
			}

//CANCEL
			else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.action.CANCEL".equals (action)) 
			{
				// Nothing to do here; onStartCommand() handles cancellation.
			}
		}
	}
    
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches an operation
	 * already running. Unlike onDestroy, this also stops a save.
	 */
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
		if ((intent != null) && 
			("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.action.CANCEL".equals (intent.getAction ())))
        {
			cancelRequested = true;
			
            // If a playlist IO object is available
            if (playlistIo != null)
            {
    			// Stop the IO operation immediately
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
        	if (expander != null)
        	{
        		expander.cancel ();
        	}

            // Stopping leads to onDestroy, which cancels any expansion still running.
            stopSelf ();
        }
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand (intent, flags, startId);
	}
    
	// INSTANCE METHODS
	
	private Playlist loadPlaylist (final String filename, final long maxAgeInMillisecs)
	{
		Playlist result = null;
		
		// Replacing the field lets a cancel reach this operation.
		playlistIo = new Playlist.PlaylistLoader ();
		
		// Read the playlist file
        if (playlistIo != null)
        {
	    	try
	    	{
				// Taken before opening, so time spent opening does not count toward the age.
				final long t = System.currentTimeMillis ();
				
				playlistIo.load (this, filename);
		
		    	// A cancelled or failed open returns null. A cancel leaves the status at LOADING, a
		    	// failure sets ERROR_LOADING.
		    	if (playlistIo.isCancelled () || playlistIo.hasFailed ())
		    	{
		    		if (playlistIo.hasFailed ())
		    		{
		    			setStatus (PlaylistStatus.ERROR_LOADING);
		    		}
		    	}
		    	
		    	else
		    	{
			    	// Example: t = 1,000,000 and timestamp = 999,000 give an age of 1,000 ms,
			    	// which is accepted under the default limit. A negative age is STALE whenever
			    	// a limit is given.
			    	final long age = t - playlistIo.timestamp;
			    	
			    	// Accept the playlist if no age limit was given, or if it is young enough
			    	if ((maxAgeInMillisecs <= 0) || ((age >= 0) && (age <= maxAgeInMillisecs)))
			    	{
						result = playlistIo.getPlaylist (this);
	
						// FRESH is set even if read returns null.
						setStatus (PlaylistStatus.FRESH);
			    	}
			    	
			    	// An age limit was given, and the playlist is too old
			    	else
			    	{
						setStatus (PlaylistStatus.STALE);
			    	}
				}
			}
	    	
	        // The playlist file does not exist
	    	catch (FileNotFoundException e)
	    	{
	    		// This catch must stay before the IOException one, since FileNotFoundException is
	    		// a subclass of it.
	    		setStatus (PlaylistStatus.NOT_FOUND);
	    	}
			
			catch (IOException e)
			{
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}		        			
        }
        
        return result;
	}
	
    /**
     * Every path sends exactly one broadcast: PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist (final Playlist playlist, final String filename)
    {
		// If a playlist and a filename are available
    	if ((playlist != null) && (filename != null) && 
    		(!"".equals (filename)))
    	{ 
    		setStatus (PlaylistStatus.SAVING);
    		
    		playlistIo = new Playlist.PlaylistLoader (playlist);
    		
            if (playlistIo != null)
            {
            	try
            	{
            		playlistIo.save (this, filename);

            		setStatus (PlaylistStatus.SAVED);
        			
        			Intent intent = new Intent ();

        			intent.setAction ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_SAVED");
        			intent.addCategory (Intent.CATEGORY_DEFAULT);
        			intent.putExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", filename);
        			
        			sendBroadcast (intent);
            		
            		// Skips the error reporting below.
            		return;
        		}
				
				catch (IOException e)
				{
					e.printStackTrace ();
				}
            }
    	}
    	
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus (PlaylistStatus.ERROR_SAVING);
		
		broadcastError (filename, null);
	}
	
	/**
	 * Updates the status of the service. The new status is kept in memory for the
	 * rest of the service lifetime and persisted in shared preferences.
	 * 
	 * @param value
	 * 				The new status.
	 */
	private void setStatus (final PlaylistStatus value)
	{
		// The in-memory copy feeds the broadcasts; the persisted copy serves the static readers.
		status = value;
			
		// Persist status in shared preferences
		final SharedPreferences appPrefs = 
		getSharedPreferences ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager", Context.MODE_PRIVATE);
		
		if (appPrefs != null)
		{
			// commit writes synchronously on the worker thread, so readStatus sees the new value
			// as soon as this returns.
			final SharedPreferences.Editor editor = appPrefs.edit ();
			
			if (editor != null)
			{				
				editor.putString ("STATUS", status.name ());
				
				// Persist the change
				editor.commit ();
			}
		}
	}
	
	/**
	 * Broadcasts an error together with the current status and any parameters the 
	 * activity may need in response.
	 * 
	 * @param filename
	 * 				The filename of the playlist file, or null
	 * @param id	
	 * 				The ID of the playlist, or null except for expanding a template
	 */
	private void broadcastError (final String filename, final String id)
	{		
		Intent broadcastIntent = new Intent ();

		broadcastIntent.setAction ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell cancellation, missing files and failures apart.
		broadcastIntent.putExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS", status.name ());			

		if (filename != null)
		{
			// The file being loaded or saved
			broadcastIntent.putExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", filename);
		}
		
		// Only set when expanding a template
		if (id != null)
		{
			broadcastIntent.putExtra ("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		
		sendBroadcast (broadcastIntent);
	}
	
}
