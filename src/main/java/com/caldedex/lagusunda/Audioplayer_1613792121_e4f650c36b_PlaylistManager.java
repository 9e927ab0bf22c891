/*
 * Runs playlist work on an IntentService worker thread. Each queued intent carries a load, expand,
 * save or cancel action, and onHandleIntent performs it, recording progress in a status kept both
 * in a field and in private shared preferences. Loading reads a playlist file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and hands the result to
 * AudioService. Expanding builds a fuller playlist from the current one plus four string-array
 * resources, and can save it afterwards. Results and failures go out as local broadcasts carrying
 * the filename, playlist ID or status name, while cancel intents are acted on in onStartCommand
 * before they are queued.
 */
package com.caldedex.lagusunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The worker thread handles one intent at a time, while onStartCommand and onDestroy run on the
 * main thread, which is why the fields they share with onHandleIntent are volatile.
 */
public class Audioplayer_1613792121_e4f650c36b_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names are built on PACKAGE_PREFIX, while extras use the shorter
     * EXTRA_PREFIX, so senders and receivers must use these exact strings.
     */
    private static final String PACKAGE_PREFIX = "com.caldedex.lagusunda.Audioplayer_1613792121_e4f650c36b.PlaylistManager.";
    private static final String EXTRA_PREFIX   = "com.caldedex.lagusunda.PlaylistManager.";

    // Shared preferences holding the persisted status.
    private static final String PREFERENCES_NAME = "com.caldedex.lagusunda.Audioplayer_1613792121_e4f650c36b.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus name, written by saveStatus and parsed back by
     * readStatus.
     */
    private static final String STATUS_KEY       = "STATUS";

    // Extra identifiers.
    private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A long in milliseconds; zero or below turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Read only when the expand intent's filename is not the empty string; when true, the expanded
     * playlist is saved to that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() as it stands when the broadcast is built, so receivers learn which
     * state the operation ended in.
     */
    private static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";

    // Broadcast action names.
    private static final String BROADCAST_ACTION_ERROR                  = PACKAGE_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED        = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED      = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED         = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED    = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Action names.
    private static final String ACTION_LOAD    = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND  = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL  = PACKAGE_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE    = PACKAGE_PREFIX + "action.SAVE";

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist; it is replaced by setCurrentPlaylist, a successful load and a successful
     * expansion, and is read as the input to expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set to true only by a cancel intent in onStartCommand, and not reset anywhere in this class.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it, while the static
     * query methods read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Components.
    private volatile Playlist.PlaylistLoader    storage;
    /**
     * Created per expand action and kept here so onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistExpander  expander;
	/**
	 * Assigned in onCreate, which runs before any intent is handled; every broadcast depends on
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

    public Audioplayer_1613792121_e4f650c36b_PlaylistManager()
    {
        super( "Audioplayer_1613792121_e4f650c36b_PlaylistManager" );
    }

    /**
     * Builds an explicit intent for the load action with a max age of 0L, which makes loadPlaylist
     * skip the age check so a file of any age is accepted.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        final Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1613792121_e4f650c36b_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    // If the playlist loading fails the reason is left in the status.
    private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
    {
        storage = new Playlist.PlaylistLoader();

        if( storage != null )
        {
            try
            {
                // Current time, for the age check.
                final long t1 = System.currentTimeMillis();
                // The time is taken before open, so the age below is measured from the moment
                // loading began.
                storage.open( this, filename );

                // A cancel or failure inside open returns null without changing the status, so
                // onHandleIntent decides between a cancellation and a not-loaded broadcast.
                if( storage.isCancelled() || storage.hasFailed() )
                    return null;

                // Check the age of the playlist.
                final long age = t1 - storage.timestamp;

                // Example: t1 = 1,000,000 and timestamp = 900,000 give age 100,000, which passes a
                // limit of 86,400,000; a timestamp later than t1 makes age negative and the file
                // STALE.
                if( maxAgeMilliseconds > 0L )
                {
                    if( age < 0L || age > maxAgeMilliseconds )
                    {
                        setStatus( PlaylistStatus.STALE );
                        return null;
                    }
                }

                // Reached only when open succeeded and the age is acceptable.
                final Playlist playlist = storage.read( this );

                // Store status in shared preferences.
                setStatus( PlaylistStatus.FRESH );

                // Hand the playlist to the audio service.
				AudioService.onPlaylistLoaded( playlist );

                return playlist;
            }
            catch( FileNotFoundException fnf )
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass; it lets the not-loaded broadcast carry NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException ioex )
            {
                ioex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return null;
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );

		if( preferences != null )
		{
			if( preferences.contains( STATUS_KEY ) )
			{
				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name; saveStatus always writes status.name(), so its values round-trip.
				status = PlaylistStatus.valueOf( preferences.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
			}
		}

		return status;
	}

	/**
	 * @return The prefix shared by this service's action and broadcast names.
	 */
	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

    /**
     * Sets the playlist that the expand and save actions work on; it lives only in memory.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist( Playlist playlist, String filename )
    {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if(    playlist != null
            && null != filename
            && ! "".equals( filename ) )
        {
            // While the status is SAVING, onDestroy leaves this loader alone, so a save already
            // started can finish.
            setStatus( PlaylistStatus.SAVING );
            storage = new Playlist.PlaylistLoader( playlist );

            if( storage == null )
                return;

            try
            {
                storage.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( filename );
                return;
            }
            catch( IOException ioex )
            {
                ioex.printStackTrace();
            }
        }

        // Reached on invalid input or an IOException; the return after success keeps successful
        // saves from getting here.
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * The field is updated first, because saveStatus persists it and the broadcasts built
     * afterwards read status.name() from it.
     */
    private void setStatus( PlaylistStatus _status )
    {
        // Store locally.
        status = _status;

        // Persist to shared preferences.
        saveStatus( STATUS_KEY, status );
    }

    private void broadcastPlaylistSaved( String filename )
    {
        final Intent intent = new Intent();
        intent.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
    }

    private void saveStatus( String prefsKey, PlaylistStatus status )
    {
        final SharedPreferences preferences = getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE );

        if( preferences != null )
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if( editor != null )
            {
                editor.putString( prefsKey, status.name() );
                // commit writes synchronously on the calling thread, so a readStatus right after
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null and is then left out, but the status name is always included.
     */
    private void broadcastError( String filename, String playlistID )
    {
        final Intent intent = new Intent();
        intent.setAction( BROADCAST_ACTION_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );

        if( filename != null )
            intent.putExtra( EXTRA_FILENAME, filename );

        if( playlistID != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );

        broadcastManager.sendBroadcast( intent );
    }

	/**
	 * The playlist last set, loaded or expanded, shared by the application.
	 */
	static Playlist getCurrentPlaylist()  { return currentPlaylist; }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Same persisted check, widened to include LOADING.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Groups SAVING with EXPANDING, since an expansion can end in a save.
     */
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

    /**
     * Cancels the loader by setting its state directly, but skips this while the status is SAVING
     * so a file being written is not cut short.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any unfinished loading, unless saving.
        if( status != PlaylistStatus.SAVING )
        {
            if( storage != null )
            {
                if( storage.isReading() || storage.isWriting() )
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel any unfinished expanding.
        if( expander != null )
        {
            // Only a running or pending expander is cancelled.
            if( expander.isRunning() || expander.isPending() )
                expander.cancel();
        }

        super.onDestroy();
    }

	/**
	 * Runs on the single worker thread and picks a branch from the intent's action; a null intent
	 * or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			/************************************************************************************/
			/*									                                              	*/
			/*	  Load Action																	*/
			/*                                                                                  */
			/************************************************************************************/
			if(  ACTION_LOAD.equals( action ) )
			{
				// LOADING is recorded before validation so status checks from other components see
				// the request at once.
				setStatus( PlaylistStatus.LOADING );

				// Access args; the maximum age defaults to one day.
				final String filename            = intent.getStringExtra( EXTRA_FILENAME );
				// createLoadIntent supplies 0 here instead, which disables the age check.
				final long maxAgeMilliseconds    = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

				// Validate args.
				if(    null == filename
					|| "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					// Invoke the central worker method.
					final Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );

					// Was the loading cancelled.
					if(    cancelled
						|| ( storage != null  &&  storage.isCancelled() )  // Only check for cancel if our reference isn't null.
						|| ( expander != null  &&  expander.isCancelled() ) )
					{
						// Cancellation is checked before the result because a cancelled load also
						// returns null, which would otherwise be reported as a plain failure; any
						// of the three sources counts.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist != null )    // Success!
					{
						if( playlist != null )
						{
							// Broadcast a success message.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            // Make sure the current playlist field is based on this successful load.
                            currentPlaylist = playlist;

							// Add the filename and playlist ID.
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							// The playlist's own id lets receivers match the broadcast against
							// getCurrentPlaylist.
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

							// Broadcast the intent to anyone who is listening.
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else // The loading failed.
					{
						// Broadcast a failure message.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Carries NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or LOADING
						// when open failed without throwing.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );

						// Add the filename.
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );

						// Broadcast the intent to anyone who is listening.
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
			}
			/************************************************************************************/
			/*									                                              	*/
			/*	  Expand Action																	*/
			/*                                                                                  */
			/************************************************************************************/
			else if(  ACTION_EXPAND.equals( action ) )
			{
				// The status is set first so isExpanding and the other queries report the work
				// while it runs.
				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = null;
				// The input is read once into a local so a later setCurrentPlaylist cannot change
				// it during this action.
				final Playlist currentPlaylist = getCurrentPlaylist();

				if( currentPlaylist != null )
				{
					final String playlistId = currentPlaylist.id;
					final int filesResourceId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResourceId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResourceId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResourceId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // A null filename makes equals return false, so the save flag is still read;
                    // only an empty filename forces it off.
                    if( ! "".equals( filename ) )
                        saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					// A cancel that arrived earlier ends the action before any resources are read.
					if( cancelled )
					{
						playlist = null;
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
						return;
					}
					else if( currentPlaylist != null )
					{
						final Resources resources = getResources();

						if( resources != null )
						{
							// The expander starts from the current playlist's id and title, and
							// the author, description, location and artwork are handed to it
							// below.
							expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );

							if( expander != null )
							{
								final String[] files = resources.getStringArray( filesResourceId );
								final String[] titles = resources.getStringArray( titlesResourceId );
								final String[] descriptions = resources.getStringArray( descriptionsResourceId );
								final String[] trackTypes = resources.getStringArray( trackTypesResourceId );
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.location = currentPlaylist.location;
								expander.artwork = currentPlaylist.artwork;
								// The four arrays come from resource ids in the intent and are
								// passed in that order; getPlaylist returns the expanded playlist.
								playlist = expander.expand( files, titles, descriptions, trackTypes ).getPlaylist();
							}
						}
					}

					// Was the expanding cancelled.
					if( expander != null  &&  expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						// playlistId was captured from the input playlist, so the error names the
						// playlist being expanded.
						broadcastError( null, playlistId );
					}
					else if( playlist != null )    // Success!
					{
                        // Set the playlist state.
                        setStatus( PlaylistStatus.EXPANDED );

                        // Notify the audio service with the playlist that was expanded.
                        AudioService.onPlaylistExpanded( playlist );

						if( playlist != null )
						{
							// Broadcast a success message.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            // Make sure the current playlist field is based on this successful expansion.
                            Audioplayer_1613792121_e4f650c36b_PlaylistManager.currentPlaylist = playlist;

							// Add the playlist ID.
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

							// Broadcast the intent to anyone who is listening.
							broadcastManager.sendBroadcast( broadcastIntent );
						}

                        // Saving runs after the expanded broadcast, so receivers hear of the
                        // expansion first; savePlaylist then sends its own saved or error
                        // broadcast and moves the status to SAVED or ERROR_SAVING.
                        if( saveAfterExpanding )
                            savePlaylist( playlist, filename );
					}
					else // The expanding failed.
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an ID.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			/************************************************************************************/
			/*									                                              	*/
			/*	  Save Action																	*/
			/*                                                                                  */
			/************************************************************************************/
			else if(  ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again for valid input; setting it here also marks a
				// null playlist or filename as SAVING before they go to ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
			}
			/************************************************************************************/
			/*									                                              	*/
			/*	  Cancel Action																	*/
			/*                                                                                  */
			/************************************************************************************/
			else if(  ACTION_CANCEL.equals( action ) )
			{
                // Do nothing.
                // Intercepted by onStartCommand.
			}
        }
	}
    /**
     * Handles the cancel action as soon as it arrives, rather than queuing
     * it behind the work in onHandleIntent.
     * @param intent Contains the action to cancel the loading or expanding process.
     * @param flags Passed on to the super class.
     * @param startId Passed on to the super class.
     * @return One of the START_... field values.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread as each start request arrives, so a cancel can reach work still
        // running in onHandleIntent.
        if(    intent != null
            && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            // Set the cancelled flag, checked by onHandleIntent.
            cancelled = true;

            // Mark the loader as cancelled.
            if( storage != null )
            {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if( expander != null )
            {
                expander.cancel();
            }

            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand( intent, flags, startId );
    }
}
